package SelbeRex.prolog;

/**
 * The Goal class: a Predicate applied to argument Terms, as asked in a
 * query or a rule body, or given by a rule head.
 */
public class Goal{
	/**
	 * the Predicate of this Goal
	 */
	public Predicate pred;

	/**
	 * the arguments
	 */
	public Term[] terms;

	/**
	 * Creates the Goal of the given Predicate on the given arguments.
	 */
	public Goal(Predicate pred, Term[] terms){
		this.pred = pred;
		this.terms = terms;
	}

	/**
	 * Try to unify the Goal g with this Goal, argument by argument.
	 * Returns the unified Goal, or null if they do not unify.
	 */
	public Goal unify(Goal g, boolean occursCheck){
		// Only the Predicate name and the argument count are compared. The Predicate's own arity
		// and type play no part.
		if(!pred.name.equals(g.pred.name) || terms.length != g.terms.length)
			return null;
		Term[] unified = new Term[terms.length];
		for(int i = 0; i < terms.length; i++){
			// A later argument that fails does not undo the unifications made for earlier ones
			// here. Program.solve restores them from its trail.
			unified[i] = terms[i].lastUnified().unify(g.terms[i].lastUnified(), occursCheck);
			if(unified[i] == null)
				return null;
		}
		return new Goal(pred, unified);
	}

	/**
	 * Get the String representation of this Goal: infix for built-ins
	 */
	public String toString(){
		// Built-ins always have two arguments and print infix, e.g. "N is ((2*3)+1)".
		if(pred.type != 0)
			return terms[0].toString() + " " + pred.name + " " + terms[1].toString();
		String result = pred.name + "(" + terms[0].toString();
		for(int i = 1; i < terms.length; i++){
			result += ", " + terms[i].toString();
		}
		return result + ")";
	}
}
