package SelbeRex.prolog;

import java.util.Vector;

/**
 * The Rule class: one clause of a Program, a head Term and the body
 * Terms, in which each variable name stands for one Term object.
 */
public class Rule{
	/**
	 * the head of this Rule
	 */
	public Term head;

	/**
	 * the body of this Rule: a Vector of Terms, empty for a fact
	 */
	public Vector body;

	/**
	 * Creates the Rule of the given head and body, joining the variables
	 * of the same name into one Term.
	 */
	public Rule(Term head, Vector body){
		this.head = head;
		this.body = body;
		Vector all = new Vector(body.size()+1);
		all.addElement(head);
		Program.append(all, body);
		// Head and body share one Term per variable name, so a binding made through the head
		// reaches the body.
		shareVariables(all);
	}

	/**
	 * Makes each variable name in the given compound Terms one Term object,
	 * and returns those variables (but '_') in order of first appearance.
	 */
	public static Vector shareVariables(Vector terms){
		Vector named = new Vector();
		for(int i = 0; i < terms.size(); i++){
			Term t = (Term)terms.elementAt(i);
			Vector leaves = t.getVariables();
			for(int j = 0; j < leaves.size(); j++){
				Term leaf = (Term)leaves.elementAt(j);
				// Each '_' stays separate and is never returned.
				if(leaf.type != Term.C_VARIABLE || leaf.name.equals("_"))
					continue;
				Term same = null;
				// named covers every Term in the Vector, so names are joined across Terms as well
				// as within one.
				for(int k = 0; k < named.size() && same == null; k++){
					if(((Term)named.elementAt(k)).name.equals(leaf.name))
						same = (Term)named.elementAt(k);
				}
				if(same == null){
					named.addElement(leaf);
				} else {
					// a list tail keeps its variable a list wherever it stands
					same.isList = same.isList || leaf.isList;
					// A repeat is replaced by the first Term of its name before the leaves go back
					// through putVariables.
					leaves.setElementAt(same, j);
				}
			}
			t.putVariables(leaves, 0);
		}
		return named;
	}

	/**
	 * Returns a copy of this Rule with fresh variables.
	 */
	public Rule copy(){
		Vector newBody = new Vector(body.size());
		for(int i = 0; i < body.size(); i++)
			newBody.addElement(new Term((Term)body.elementAt(i)));
		// The new Rule's constructor joins the copied variables by name again.
		return new Rule(new Term(head), newBody);
	}

	/**
	 * Returns the head of this Rule as a Goal sharing its variables.
	 */
	public Goal ruleHead(){
		return head.termToGoal();
	}

	/**
	 * Returns the body of this Rule as a Vector of Goals, with the
	 * current unifications applied.
	 */
	public Vector applyUnification(){
		Vector goals = new Vector(body.size());
		for(int i = 0; i < body.size(); i++)
			goals.addElement(((Term)body.elementAt(i)).fixTerms().termToGoal());
		return goals;
	}
}
