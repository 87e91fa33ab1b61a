package SelbeRex.prolog;

import java.util.Vector;

/**
 * The Term class, used in all parts of the Prolog solver for
 * representing Terms.  It supports unification and substitutions on the 
 * structures of Terms.
 */
public class Term{
	/**
	 * type value for variables
	 * @see SelbeRex.prolog.Term#type
	 */
	public static final int C_VARIABLE = 0;
	/**
	 * type value for constants and numbers 
	 * @see SelbeRex.prolog.Term#type
	 */
	public static final int C_CONSTANT = 1;
	/**
	 * type value for complex terms
	 * @see SelbeRex.prolog.Term#type
	 */
	public static final int C_COMPOUND = 2;

	/**
	 * the type of this Term, one of:
	 * {@linkplain SelbeRex.prolog.Term#C_VARIABLE}, 
	 * {@linkplain SelbeRex.prolog.Term#C_CONSTANT}, or 
	 * {@linkplain SelbeRex.prolog.Term#C_COMPOUND}
	 */
	public int type;
	/**
	 * the subterms
	 */
	protected Term[] terms;
	
	/**
	 * the name of this Term
	 */
	protected String name;
	
	/**
	 * Term's original name, before parsing
	 */
	protected String realName;
	
	/**
	 * does this term represent a list? (i.e. "[the, quick, brown, fox]")
	 */
	public boolean isList = false;
	
	/**
	 * the functor of this Term
	 */
	protected Functor func;
	
	/**
	 * either null or the Term this Term was unified with
	 */
	public Term unifiedWith;
	
	
	/**
	 * Creates a new Term by parsing the String into its 
	 * Term components.
	 */
	public Term(String term){
		name = "";
		realName = "";
		// The positions of the first '(' and the first '[' choose the case. With neither, it is a
		// name or an operator goal. If '(' comes first or there is no '[', it is a compound.
		// Otherwise it is a list.
		int bracket = term.indexOf("(");
		int square = term.indexOf("[");
		/* Case 1: constant or variable */
		if(bracket == -1 && square == -1){
			// A bare term holding '=', '<' or '>' is stored as a compound whose functor carries
			// the built-in predicate's type.
			if(term.indexOf("=") == -1 &&
			   term.indexOf("<") == -1 &&
			   term.indexOf(">") == -1){
				name = term;
				realName = term;
				// The input must be non-empty, or substring throws. A first character that
				// lower-casing leaves unchanged makes a constant unless it is '_': "abraham" and
				// "42" are constants, while "X" and "_G1" are variables.
				String firstLetter = term.substring(0,1);
				/* lower case and not beginning with '_' is a constant */
				if(firstLetter.toLowerCase().equals(firstLetter) && !term.startsWith("_"))
					type = C_CONSTANT;	
				/* else variable */
				else type = C_VARIABLE;
			} else {
			/* if it's one of these characters, this is a built-in */
				Goal g = Program.parseBuiltInGoal(term);
				type = C_COMPOUND;
				func = new Functor(g.pred.type);
				terms = g.terms;
			}
			/* Case 2: Compound term */
		} else if(square == -1 || (square >= bracket && bracket != -1)) {
			int i = term.indexOf("(");
			String fname = term.substring(0,i).trim();
			// If the first argument is itself a compound or a list opening before the first comma,
			// j is moved past its closing bracket so that commas inside it do not split the
			// arguments.
			int compound = term.indexOf("(", i+1);
			int list = term.indexOf("[", i+1);
			int j = term.indexOf(",");
			int end = term.length()-1;
			if(compound > -1 && compound < j &&
			   (list == -1 || compound < list)){
				// next term is compound by itself
				int next = Program.findNextRight(compound, term);
				// On a parse error the constructor returns early. Name and realName stay empty,
				// type keeps its default 0 (C_VARIABLE), and terms stays null.
				if(next == -1){
					/* there's an error */
					name = "";
					realName = "";
					return;
				}
				// terminate here
				j = next+1; 
			} else if (list > -1 && list < j){
				// next term is a list
				int next = Program.findNextRightSquare(list, term);
				if(next == -1){
					/* there's an error */
					name = "";
					realName = "";
					return;
				}
				// terminate here
				j = next+1;
			}
			Vector newTerms = new Vector();
			// iterate through terms, delimited by ','
			i++;
			// indexOf gives -1 once no commas remain, which ends the loop. The last argument is
			// then taken at the cap-off step.
			while(j > 0){
				// get the next term
				String nextTerm = term.substring(i, j).trim();
				// make sure the brackets match 
				if(!Program.matchBrackets(nextTerm)){ 
					name = "";
					realName = "";
					return;
				}
				// update pointers
				i = j+1;
				// construct the next term
				newTerms.addElement(new Term(nextTerm));
				// Search only from j onward, so brackets in arguments already consumed are not
				// seen again.
				compound = term.indexOf("(", j);
				list = term.indexOf("[", j);
				int nextComma = term.indexOf(",", i);
				if(compound != -1 && compound < nextComma &&
				   (list == -1 || compound < list)){
					// next term is compound by itself
					int next = Program.findNextRight(compound, term);
					// terminate here
					j = next+1; 
				} else if (list > -1 && list < nextComma){
					// next term is a list
					int next = Program.findNextRightSquare(list, term);
					// terminate here
					j = next+1;
				} else {
					j = term.indexOf(",", i);
				}
			}
			// The last argument runs up to the final character, which is assumed to be ')'. For
			// "f()", i and end are both 2, so no argument is added and the arity is 0.
			if(i < end){
				// cap off the last term
				newTerms.addElement(new Term(term.substring(i,end).trim()));
			}
			terms = new Term[newTerms.size()];
			for(int ind = 0; ind < newTerms.size(); ind++){
				// put the subterms into the array
				terms[ind] = (Term)newTerms.elementAt(ind);
			}
			func = new Functor(fname, terms.length);
			type = C_COMPOUND;
			/* Case 3: List */
		} else {
			// Look for a second '[' after the opening one, which would start a nested list inside
			// the elements.
			square = term.indexOf("[", square+1);
			int middle = term.indexOf("|");
			int nextComma = term.indexOf(","); //to see if it's actually a list within a list
			// next becomes the end of the first element: after its ')' or ']' if it is bracketed,
			// else the first comma, else the string length.
			int next = -1;
			if(bracket != -1 && (bracket < square || square == -1) &&
			   (bracket < nextComma || nextComma == -1)){
				next = Program.findNextRight(bracket, term) + 1;
			} else if(square != -1 && (square < bracket || bracket == -1) &&
					  (square < nextComma || nextComma == -1)){
				next = Program.findNextRightSquare(square, term) + 1;
			} else if(nextComma != -1){
				next = nextComma;
			} else {
				next = term.length();
			}
			if(square != -1 && square < middle && middle < next){
				// that '|' belongs to a list inside the first element
				middle = term.indexOf("|", next);
			}
			// The bracket helpers give -1 on a mismatch, so next is 0 here and parsing stops with
			// empty names.
			if(next <= 0){ // terminate here
				name = "";
				realName = "";
				return;
			}
			// A single element with no '|' and no later comma. "[]" becomes the constant "[]", and
			// "[b]" becomes a list cell holding b and "[]".
			if(middle == -1 && term.indexOf(",", next) == -1 && nextComma < next){
				/* Case 3a: If we only have one element (or nothing, if
				 * length==0) use the function term -> nil and we have no |s */
				if(term.substring(1, term.length()-1).trim().equals("")){
					// This is the only case that creates no further Term, so the recursion on list
					// tails ends at "[]".
					name = "[]";
					realName = "[]";
					type = C_CONSTANT;
					isList = true;
				} else {
					Term t = new Term(term.substring(1, term.lastIndexOf("]")).trim());
					type = C_COMPOUND;
					// Every list cell uses functor type 772. The Functor-based constructor sets
					// isList from that same value.
					func = new Functor(772);
					terms = new Term[2];
					terms[0] = t;
					terms[1] = new Term("[]");
					isList = true;
				}
			} else if(middle != -1 && nextComma < next && term.indexOf(",", next) == -1){
				// 3b: List with a variable at the end
				type = C_COMPOUND;
				func = new Functor(772);
				isList = true;
				terms = new Term[2];
				// "[H|T]" gives H as the head and the variable T as the tail.
				terms[0] = new Term(term.substring(1, middle).trim());
				Term carCdr = new Term(term.substring(middle+1, term.lastIndexOf("]")).trim());
				// A tail that is neither a variable nor a list is wrapped in its own cell, so
				// "[a|b]" is built like "[a,b]".
				if(carCdr.type != C_VARIABLE && !carCdr.isList){
					Term cdrCdr = new Term("[]");
					Term[] tempTerms = new Term[2];
					tempTerms[0] = carCdr;
					tempTerms[1] = cdrCdr;
					terms[1] = new Term(func, tempTerms);
				} else {
					terms[1] = carCdr; 
				}
				// The tail is flagged as a list so that unify refuses to bind it to a non-list
				// constant.
				terms[1].isList = true;
			} else {
				// For "[a,b]", j is 2, so the head is "a" and the rest is reparsed as "[b]".
				// "[a,b|T]" also arrives here and leaves "[b|T]" for case 3b.
				int j = next;
				// 3c: A normal list -> function term pair
				type = C_COMPOUND;
				func = new Functor(772);
				isList = true;
				terms = new Term[2];
				// else get the car
				terms[0] = new Term(term.substring(1,j).trim());
				// and the cdr
				String tempString = term.substring(j+1).trim();
				terms[1] = new Term("["+tempString);
			}
		}
	}
	
	/**
	* Constructs a new Term with the given functor, applying the given
	* Term array as its terms. Created for use in creating Terms from Goals.
	*/
	public Term(Functor functor, Term[] newTerms){
		name = "";
		realName = "";
		func = functor;
		terms = newTerms;
		type = C_COMPOUND;
		if(functor.type == 772)
			isList = true;
	}
	
	/**
	 * Constructs a copy of the given Term, copying its subterms as well.
	 */
	public Term(Term t){
		// The functor is shared rather than copied, unifiedWith is not carried over, and a
		// compound copy gets empty names.
		type = t.type;
		if(type == C_COMPOUND){
			name = "";
			realName = "";
			func = t.func;
			terms = new Term[t.terms.length];
			for(int i = 0; i < t.terms.length; i++)
				terms[i] = new Term(t.terms[i]);
		} else {
			name = t.name;
			realName = t.name;
		}
		isList = t.isList;
	}

	/**
	 * Convert this Term to a Goal.  This is typically called on
	 * a clause in the rule base to turn it into a form that's suitable
	 * to search for unification (using Goal.unify()).
	 */
	public Goal termToGoal(){
		// Only compounds can become goals; anything else yields null.
		if(type != C_COMPOUND)
			return null;
		if(func.builtIn()){
			Predicate p = Predicate.getPred(func.type);
			// Built-in goals get deep copies of the arguments.
			return new Goal(p, copyTerms());
		} else {
			Predicate p = new Predicate(func.name, func.arity);
			// User predicates receive a new array holding the same subterm instances as this Term.
			return new Goal(p, cloneTerms());
		}
	}

	/**
	 * Returns this Term's name as a String
	 */
	public String getName(){
		// This returns the printed form, not the name field.
		return toString();
	}
	/**
	* Returns this Term's original name, before parsing
	*/
	public String getRealName(){
		return realName;
	}
	
	public void setName(String newName){
		name = newName;
	}
	
	/**
	 * Return a Vector of this Term's variables
	 */
	public Vector getVariables(){
		Vector vars;
		// Every non-compound leaf is collected, constants included, depth-first and left to right,
		// once per occurrence. putVariables relies on this same order.
		if(type == C_COMPOUND){
			vars = new Vector(terms.length);
			for (int i = 0; i < terms.length; i++){
				Program.append(vars, terms[i].getVariables());
			}
			return vars;
		} else {
			vars = new Vector(1);
			vars.addElement(this);
			return vars;
		}
	}

	/**
	 * Creates a copy of the Terms in this term, (using the Term copy
	 * constructor), creating an array for use in constructing a Goal.
	 */
	private Term[] copyTerms(){
		// Clone the subterms
		Term[] newTerms = new Term[terms.length];
		for (int i = 0; i < terms.length; i++)
			newTerms[i] = new Term(terms[i]);
		return newTerms;
	}

	/**
	 * Creates a clone of the Terms in this term, (by simply copying the array)
	 * for use in constructing a Goal.
	 */
	private Term[] cloneTerms(){
		// Clone the subterms
		Term[] newTerms = new Term[terms.length];
		for (int i = 0; i < terms.length; i++)
			newTerms[i] = terms[i];
		return newTerms;
	}

	/**
	 * Takes a Vector of Terms and doles them out to this Term's variables
	 */
	public int putVariables(Vector v, int index){
		if(type != C_COMPOUND){
			// can't put any, return where we are at now
			return index;
		} else {
			// Leaves are replaced in place, in the order getVariables yields them. v must hold an
			// element for every leaf from index on.
			for(int i=0; i < terms.length; i++){
				if(terms[i].type != C_COMPOUND){
					terms[i] = (Term)v.elementAt(index);
					index++;
				} else {
					index = terms[i].putVariables(v, index);
				}
			}
			return index;
		}
	}
	
	/**
	 * clear all unified with lists
	 */
	public void clearUnified(){
		unifiedWith = null;
		if(type == C_COMPOUND){
			for(int i = 0; i < terms.length; i++){
				terms[i].clearUnified();
			}
		}
	}

	/**
	 * Returns the subterms of this Term
	 */
	public Term[] getTerms(){
		return terms;
	}
	
	/**
	 * determine the last unified of this term
	 */
	public Term lastUnified(){
		// Follows the binding chain to its end. A compound at the end is rebuilt with resolved
		// subterms unless it contains this Term, which would recurse without end.
		if(unifiedWith == null)
			return this;
		Term t = unifiedWith.lastUnified();
		if(t.type == C_COMPOUND && !t.containsVariable(this))
			return t.fixTerms();
		return t;
	}

	/**
	 * Returns a new Term whose subterms are replaced by the terms
	 * they were last unified with.
	 */
	public Term fixTerms(){
		// A variable or constant resolves to a copy of whatever it is finally bound to.
		if(type != C_COMPOUND)
			return new Term(lastUnified());
		Term[] newTerms = new Term[terms.length];
		for(int i = 0; i < terms.length; i++)
			newTerms[i] = terms[i].lastUnified();
		Term t = new Term(func, newTerms);
		t.isList = isList;
		return t;
	}
	
	/**
	 * Follows the unification chain recursively, rebuilding compound
	 * terms, and stops where a term contains this one.
	 */
	public Term fixTermsRecursively(){
		if(type != C_COMPOUND){
			if(unifiedWith == null) return this;
			// A variable bound to a structure containing itself stops here to avoid endless
			// recursion.
			if(unifiedWith.containsVariable(this)) return unifiedWith;
			else return unifiedWith.fixTermsRecursively();
		}
		Term[] newTerms = new Term[terms.length];
		for(int i = 0; i < terms.length; i++){
			if(terms[i].containsVariable(this)){
				newTerms[i] = terms[i];
			} else {
				newTerms[i] = terms[i].fixTermsRecursively();
			}
		}
		Term t = new Term(func, newTerms);
		t.isList = isList;
		return t;
	}

	/**
	 * Checks whether the given Term instance occurs among the subterms
	 * of this Term.
	 */
	protected boolean containsVariable(Term t){
		if(type != C_COMPOUND){
			return false;
		}
		for(int i = 0; i < terms.length; i++){
			// Matching is by identity, not by name. Two separately parsed "X" terms are different.
			if(terms[i] == t) return true;
			if(terms[i].containsVariable(t)) return true;
		}
		return false;
	}

	/**
	* Try to unify the Term t with this Term
	*/
	public Term unify(Term t, boolean occursCheck){
		// anything unifies with _
		if(t.name.equals("_"))
			return this;
		// Compounds have empty names, so only a leaf named "_" matches anything, and it creates no
		// binding.
		if(name.equals("_"))
			return t;
		// try to handle cases where one Term is a variable:
		if(t.type == C_VARIABLE && !(occursCheck && containsVariable(t))){
			// A plain constant will not take a variable flagged as a list tail. "[]" is flagged as
			// a list, so it is allowed.
			if(type == C_CONSTANT && !isList && t.isList)
				return null;
			t.unifiedWith = this;
			// This clears a binding in the opposite direction so the two variables do not point at
			// each other.
			if(unifiedWith == t)
				unifiedWith = null;
			return this;
		} else if(type == C_VARIABLE && !(occursCheck && t.containsVariable(this))){
			// the other variable is still on the left side, so swap it
			if(t.type == C_CONSTANT && !t.isList && isList)
				return null;
			unifiedWith = t;
			if(t.unifiedWith == this)
				t.unifiedWith = null;
			return t;
		}
		// now we have to deal with the case where we haven't unified yet
		// and neither Term is a variable:

		// unify constants
		else if(type == C_CONSTANT && t.type == C_CONSTANT
				&& t.name.equals(name))
			return this;

		// unify complex terms
		// are they both compounds and have the same functors?
		else if(type == C_COMPOUND && t.type == C_COMPOUND
				&& t.func.name.equals(func.name) 
				&& t.func.arity == func.arity
				&& t.isList == isList){
			// Functor name, arity and list flag must all agree. Each pair of arguments is unified
			// through its current binding. If an argument fails, bindings already made for earlier
			// arguments are not undone here.
			Term[] unified = new Term[terms.length];
			for(int i = 0; i < terms.length; i++){
				// don't modify the subterms of this! 
				// this may be called many times on the same subterms
				// by multiple unification actions
				Term newTerm = terms[i].lastUnified().unify(
					 t.getTerms()[i].lastUnified(), occursCheck);
				if(newTerm == null)
				   return null;
				unified[i] = newTerm;
				unified[i].isList |= terms[i].isList;
			}
			// The combined result is recorded as this Term's binding and returned.
			unifiedWith = new Term(func, unified);
			unifiedWith.isList = isList;
			return unifiedWith;
		} else 
		return null; // empty fails
	}

	/**
	 * If this term is some form of arithmetic expression, this method
	 * returns its value.  If not, null is returned.
	 */
	public Integer solveArithmetic(){
		try{
			// Upper-casing leaves numerals unchanged. Names that also survive it but are not
			// numerals fail parseInt and yield null.
			if(type == C_CONSTANT && name.toUpperCase().equals(name)){
				// numbers are unchanged by upper-casing
				return new Integer(Integer.parseInt(name));
			} else if(type != C_COMPOUND || func == null || !func.builtin){
				return null;
			} else {
				// Both operands are resolved through their bindings first. An unbound or
				// non-numeric operand gives null.
				Integer leftValue = terms[0].lastUnified().solveArithmetic();
				Integer rightValue = terms[1].lastUnified().solveArithmetic();
				if(leftValue == null || rightValue == null)
					return null;
				int left = leftValue.intValue();
				int right = rightValue.intValue();
				switch(func.type){
					case 770 : 
						return new Integer(left*right);
					case 771 : 
						return new Integer(left+right);
					case 774 : 
						return new Integer(left-right);
					case 773 : 
						// The result takes the divisor's sign, so -7 mod 3 is 2. Any of these
						// operations overflows silently in int.
						return new Integer(Math.floorMod(left, right));
					default :
						return null;
				}
			}
		} catch(NumberFormatException | ArithmeticException e){
			// A zero divisor in mod ends up here as null.
			return null;
		}
	}

	/**
	 * Apply recursive substitution to this Term
	 */
	public static Term applySubs(Term newTerm, Vector subs){ 
		// A bare variable or constant is returned as it is.
		if(newTerm.type != C_COMPOUND) return newTerm;
		Vector newTerms = new Vector(newTerm.getVariables().size());
		Vector vars = newTerm.getVariables();
		for(int i = 0; i < vars.size(); i++){
			Term t = (Term)vars.elementAt(i);
			// Every substitution whose name matches is applied, so a later match replaces an
			// earlier one. The replacement is itself substituted before use.
			for (int j = 0; j < subs.size(); j++){
				Substitution s = (Substitution)subs.elementAt(j);
				if(s.first.name.equals(t.name)){
					t = applySubs(s.second, subs);
				}
			}
			newTerms.addElement(t);
		}
		// The replacements go into a copy, so newTerm keeps its own leaves.
		Term t1 = new Term(newTerm);
		t1.putVariables(newTerms, 0);
		return t1; 
	}

	/**
	 * Apply recursive substitution to this Term
	 */
	public Term applySubs(Vector subs, boolean recurse){ 
		if(type != C_COMPOUND){
			// is this variable involved in the substitution?
			for(int i = 0; i < subs.size(); i++){
				Substitution s = (Substitution)subs.elementAt(i);
				if(s.first.name.equals(name)){
					// Only the first matching substitution is used. Recursion is skipped for
					// constants and for replacements containing this Term, as with X bound to
					// f(X).
					if(s.second.type != C_CONSTANT && recurse &&
					   !s.second.containsVariable(this)) 
						return s.second.applySubs(subs, true);
					else {
						// This resets the binding of the substitution's own term before handing it
						// back.
						s.second.unifiedWith = null;
						return s.second;
					}
				}
			}
			return this;
		}
		Term[] newTerms = new Term[terms.length];
		for(int i = 0; i < terms.length; i++){
			if(terms[i].containsVariable(this)){
				newTerms[i] = terms[i];
			} else {
				newTerms[i] = terms[i].applySubs(subs, recurse);
			}
		}
		return new Term(func, newTerms);
	}
	
	/**
	 * Check if this Term is the same as the given Term
	 */
	protected boolean equals(Term t){
		// compare constants
		if(t.type == C_CONSTANT)
			return name.equals(t.name);
		// compare variables
		else if(t.type == C_VARIABLE){
			if(isList != t.isList)
				return false;
			return name.equals(t.name);
		} // compare compounds
		else {
			if(!t.func.equals(func))
				return false;
			for(int i = 0; i < terms.length; i++){
				if(!terms[i].equals(t.terms[i]))
					return false;
			}
			return true;
		}
	}

	/**
	 * See if this Term contains variables, returns true if the
	 * Term is ground.
	 */
	public boolean isGround(){
		if(type == C_VARIABLE) return false;
		if(type == C_CONSTANT) return true;
		for(int i=0;i<terms.length;i++){
			if(!terms[i].isGround())
				return false;
		}
		return true;
	}
	
	/**
	 * get the Term elements of a list
	 */
	public Vector getElements(){
		Vector elements;
		// A constant, including "[]", is a one-element result. A list of n elements therefore
		// yields n+1 entries ending with its terminator.
		if(type == C_CONSTANT){
			elements = new Vector(1);
			elements.addElement(this);
			return elements;
		} else if(!isList){
			return new Vector();
		}	
		// This is a tail variable flagged as a list. A "[]" is added so that toString's last-entry
		// skipping still holds.
		if(type == C_VARIABLE){
			// just return |X]
			Vector two = new Vector(2);
			two.addElement(this);
			two.addElement(new Term("[]"));
			return two;
		}
		elements = new Vector(5,2);
		elements.addElement(terms[0]);
		Program.append(elements, terms[1].getElements());
		return elements;
	}

	/**
	 * Get the String representation of this Term
	 */
	public String toString(){
		if((isList) && (type == C_COMPOUND)){ 
			String result = new String("[");
			Vector elements = getElements();
			// For "[a,b]" the elements are a, b and "[]". The loop stops before the terminator and
			// prints "[a, b]".
			result += ((Term)elements.elementAt(0)).toString();
			for(int i=1; i < elements.size()-1; i++){
				Term t = (Term)elements.elementAt(i);
				// A variable tail just before the terminator prints after " | ", as in "[a | T]".
				if(i == elements.size()-2 && t.type == C_VARIABLE && t.isList)
					result += " | " + t.toString();
				else result += ", " + t.toString();
			}
			result += "]";
			return result;
		}
		if(type != C_COMPOUND){
			return name;
		} else if(!func.builtIn()){
			String result = new String(func.name);
			// This assumes at least one argument.
			result += "(" + terms[0].toString();
			for(int i = 1; i < terms.length; i++){
				result += ", " + terms[i].toString();
			}
			result += ")";
			return result;
		} else {
			String middle = new String("");
			switch(func.type){
				case 770:
					middle = "*"; break;
				case 771:
					middle = "+"; break;
				case 773:
					middle = " mod "; break;
				case 774:
					middle = "-"; break;
				default:
					return termToGoal().toString();
			}
			// Arithmetic operators print infix and parenthesised, as in "(2+3)".
			String result = new String("(" + terms[0].toString());
			result += middle;
			result += terms[1].toString() + ")";
			return result;
		}
	}

}
