package SelbeRex.prolog;

import java.util.Vector;

/**
 * The Program class: the Predicates read from Prolog text, the parsing
 * of clauses and goals, and the solving of queries against them.
 */
public class Program{
	/**
	 * the operators of the built-in goals, searched in this order
	 * @see SelbeRex.prolog.Functor
	 */
	private static final String[] GOAL_OPS = {"=<", ">=", " is ", "=", "<", ">"};
	/**
	 * the codes of GOAL_OPS
	 */
	private static final int[] GOAL_CODES = {778, 779, 780, 775, 776, 777};

	/**
	 * the arithmetic operators, two of each precedence, lowest first
	 */
	private static final String[] ARITH_OPS = {"+", "-", "*", " mod "};
	/**
	 * the codes of ARITH_OPS
	 */
	private static final int[] ARITH_CODES = {771, 774, 770, 773};

	/**
	 * the Predicates of this Program, in order of first appearance
	 */
	public Vector predicates = new Vector();

	/**
	 * Reads the clauses of the given text into this Program.  Returns ""
	 * if every clause was read, else a line for each one that was not.
	 */
	public String parse(String text){
		String errors = "";
		int start = 0;
		for(int i = 0; i < text.length(); i++){
			// a clause ends at a '.' followed by white space or the end
			if(text.charAt(i) != '.' ||
			   (i+1 < text.length() && !Character.isWhitespace(text.charAt(i+1))))
				continue;
			// Runs of white space become one space, so "e(u)\nf(v)." is read and reported as the
			// single clause "e(u) f(v)".
			String clause = text.substring(start, i).replaceAll("\\s+", " ").trim();
			start = i+1;
			if(!addClause(clause))
				errors += "Error: cannot read the clause " + clause + ".\n";
		}
		// Text after the last clause-ending '.' is reported, but white space alone is not.
		String rest = text.substring(start).replaceAll("\\s+", " ").trim();
		if(!rest.equals(""))
			errors += "Error: no closing '.' after " + rest + "\n";
		return errors;
	}

	/**
	 * Adds the clause (without its '.') to its Predicate.  Returns false
	 * if it is not a clause.
	 */
	private boolean addClause(String clause){
		int neck = clause.indexOf(":-");
		Term head = parseTerm(neck == -1 ? clause : clause.substring(0, neck));
		// A built-in such as "X = Y." cannot be a clause head.
		if(head == null || head.func.builtIn())
			return false;
		Vector body = new Vector();
		if(neck != -1){
			String rest = clause.substring(neck+2);
			// The body is split only at commas outside brackets, so commas inside arguments and
			// lists stay. An empty conjunct parses to null and rejects the whole clause.
			int comma = topLevel(rest, ",", false);
			while(true){
				Term t = parseTerm(comma == -1 ? rest : rest.substring(0, comma));
				if(t == null)
					return false;
				body.addElement(t);
				if(comma == -1)
					break;
				rest = rest.substring(comma+1);
				comma = topLevel(rest, ",", false);
			}
		}
		// Everything is parsed before any Predicate is made or Rule added, so a rejected clause
		// leaves the Program unchanged. The same name with another arity gets its own Predicate.
		Predicate p = predContains(head.func.name, head.func.arity);
		if(p == null){
			p = new Predicate(head.func.name, head.func.arity);
			predicates.addElement(p);
		}
		p.rules.addElement(new Rule(head, body));
		return true;
	}

	/**
	 * Returns the Program as text, one clause a line.
	 */
	public String textRep(){
		String text = "";
		for(int i = 0; i < predicates.size(); i++){
			Vector rules = ((Predicate)predicates.elementAt(i)).rules;
			for(int j = 0; j < rules.size(); j++){
				Rule r = (Rule)rules.elementAt(j);
				// A newline goes only between clauses, with none after the last.
				if(!text.equals(""))
					text += "\n";
				text += r.head.toString();
				for(int k = 0; k < r.body.size(); k++)
					text += (k == 0 ? " :- " : ", ") + r.body.elementAt(k).toString();
				text += ".";
			}
		}
		return text;
	}

	/**
	 * Parses a goal, with a new Predicate of its name and arity.
	 * Returns null if the text is not a goal.
	 */
	public Goal parseGoal(String goal){
		Term t = parseTerm(goal);
		if(t == null)
			return null;
		return t.termToGoal();
	}

	/**
	 * Parses a goal into a compound Term, built-ins included.  Returns
	 * null if the text is not a goal.
	 */
	private static Term parseTerm(String goal){
		goal = goal.trim();
		// Built-ins are tried first, since "N is f(X)" has a '(' but is not a compound.
		Goal g = parseBuiltInGoal(goal);
		if(g != null)
			return new Term(new Functor(g.pred.type), g.terms);
		int open = goal.indexOf("(");
		// The name must start with a lower-case letter, and the ')' matching the first '(' must be
		// the last character, so "a(x) b" is rejected.
		if(open < 1 || !goal.substring(0, open).trim().matches("[a-z]\\w*") ||
		   findNextRight(open, goal) != goal.length()-1 || !matchBrackets(goal))
			return null;
		return new Term(goal);
	}

	/**
	 * Returns the Predicate of the given name and arity, or null if this
	 * Program has none.
	 */
	public Predicate predContains(String name, int arity){
		for(int i = 0; i < predicates.size(); i++){
			Predicate p = (Predicate)predicates.elementAt(i);
			if(p.name.equals(name) && p.arity == arity)
				return p;
		}
		return null;
	}

	/**
	 * Returns the index of the ')' matching the '(' at open, or -1.
	 */
	public static int findNextRight(int open, String s){
		return findClosing(open, s, '(', ')');
	}

	/**
	 * Returns the index of the ']' matching the '[' at open, or -1.
	 */
	public static int findNextRightSquare(int open, String s){
		return findClosing(open, s, '[', ']');
	}

	/**
	 * Returns the index of the close bracket matching the open bracket
	 * at open, or -1.
	 */
	private static int findClosing(int open, String s, char left, char right){
		// The character at open is counted, so open must index the left bracket.
		int depth = 0;
		for(int i = open; i < s.length(); i++){
			if(s.charAt(i) == left)
				depth++;
			else if(s.charAt(i) == right && --depth == 0)
				return i;
		}
		return -1;
	}

	/**
	 * Returns true if the round and square brackets of s are balanced
	 * and properly nested.
	 */
	public static boolean matchBrackets(String s){
		String open = "";
		for(int i = 0; i < s.length(); i++){
			char c = s.charAt(i);
			if(c == '(' || c == '[')
				open += c;
			else if(c == ')' || c == ']'){
				// A close bracket must match the most recent unclosed one, so "(]" fails.
				if(open.equals("") || open.charAt(open.length()-1) != (c == ')' ? '(' : '['))
					return false;
				open = open.substring(0, open.length()-1);
			}
		}
		return open.equals("");
	}

	/**
	 * Returns the index of the first (or the last) op in s outside any
	 * brackets, or -1.
	 */
	private static int topLevel(String s, String op, boolean last){
		int depth = 0;
		int found = -1;
		for(int i = 0; i < s.length(); i++){
			char c = s.charAt(i);
			if(c == '(' || c == '[')
				depth++;
			else if(c == ')' || c == ']')
				depth--;
			else if(depth == 0 && s.startsWith(op, i)){
				if(!last)
					return i;
				found = i;
			}
		}
		return found;
	}

	/**
	 * Appends the elements of from to the Vector to.
	 */
	public static void append(Vector to, Vector from){
		for(int i = 0; i < from.size(); i++)
			to.addElement(from.elementAt(i));
	}

	/**
	 * Parses a built-in goal: X = Y, X < Y, X > Y, X =< Y, X >= Y or
	 * X is E.  Returns null if the text is not one.
	 */
	public static Goal parseBuiltInGoal(String goal){
		// GOAL_OPS puts "=<" and ">=" before "=", "<" and ">", so "X =< Y" is not split at "=". "
		// is " needs its spaces, so a name containing "is" is not split. at > 0: an operator at
		// the very start leaves no left side.
		for(int k = 0; k < GOAL_OPS.length; k++){
			int at = topLevel(goal, GOAL_OPS[k], false);
			if(at > 0){
				Term[] terms = parseSides(goal, at, GOAL_OPS[k].length());
				return terms == null ? null : new Goal(Predicate.getPred(GOAL_CODES[k]), terms);
			}
		}
		return null;
	}

	/**
	 * Parses the two sides of the operator of the given length at at.
	 * Returns null if either is not a Term.
	 */
	private static Term[] parseSides(String s, int at, int length){
		Term[] terms = new Term[2];
		terms[0] = parseArithmetic(s.substring(0, at));
		terms[1] = parseArithmetic(s.substring(at + length));
		if(terms[0] == null || terms[1] == null)
			return null;
		return terms;
	}

	/**
	 * Parses an arithmetic expression of +, -, * and mod, left to right
	 * with the usual precedence, down to its integers, variables or
	 * other Terms.  Returns null for empty or unbalanced text, or a
	 * conjunction.
	 */
	private static Term parseArithmetic(String s){
		s = s.trim();
		if(s.equals("") || !matchBrackets(s) || topLevel(s, ",", false) != -1)
			return null;
		// k steps over the pairs (+, -) and then (*, mod), the lowest precedence first.
		for(int k = 0; k < ARITH_OPS.length; k += 2){
			// the last operator of the lowest precedence splits the expression
			int op = topLevel(s, ARITH_OPS[k+1], true) > topLevel(s, ARITH_OPS[k], true) ? k+1 : k;
			int at = topLevel(s, ARITH_OPS[op], true);
			// at > 0 keeps a leading "-", as in "-2", from being split. That text falls through to
			// Term.
			if(at > 0){
				Term[] terms = parseSides(s, at, ARITH_OPS[op].length());
				return terms == null ? null : new Term(new Functor(ARITH_CODES[op]), terms);
			}
		}
		// Outer parentheses are dropped only when the first '(' closes at the end, so "(1)+(2)"
		// was already split above.
		if(s.startsWith("(") && findNextRight(0, s) == s.length()-1)
			return parseArithmetic(s.substring(1, s.length()-1));
		return new Term(s);
	}

	/**
	 * Solves the conjunction of the given Goals against this Program and
	 * prints a line of the named variables' values for each solution,
	 * then "yes" if there was one, else "no".
	 */
	public void printQuery(Vector goals){
		Vector query = new Vector(goals.size());
		for(int i = 0; i < goals.size(); i++){
			Goal g = (Goal)goals.elementAt(i);
			// A user goal's arity is taken from its argument count.
			Functor f = g.pred.type == 0 ? new Functor(g.pred.name, g.terms.length) : new Functor(g.pred.type);
			// a copy, free of any unification made before
			query.addElement(new Term(new Term(f, g.terms)));
		}
		// One Term per variable name across the whole conjunction. The names come back in order of
		// first appearance, for the answer lines.
		Vector names = Rule.shareVariables(query);
		System.out.println(solve(query, names) ? "yes" : "no");
	}

	/**
	 * Solves the given goal Terms depth-first, printing the values of
	 * the named variables for each solution.  Returns true if there was one.
	 */
	private boolean solve(Vector goals, Vector names){
		// The empty conjunction is a solution. A query with no named variables prints only "yes".
		if(goals.size() == 0){
			String answer = "";
			for(int i = 0; i < names.size(); i++){
				Term v = (Term)names.elementAt(i);
				answer += (i == 0 ? "" : ", ") + v.name + " = " + v.fixTermsRecursively().toString();
			}
			if(!answer.equals(""))
				System.out.println(answer);
			return true;
		}
		Term goal = (Term)goals.elementAt(0);
		// The tail goes into a new Vector, leaving the caller's goals intact for its other
		// alternatives.
		Vector rest = new Vector(goals.size());
		append(rest, goals);
		rest.removeElementAt(0);
		Vector trail = new Vector();
		// Bindings reachable from this goal are saved before any unification, and restored after
		// the built-in or after each rule.
		saveBindings(goal, trail);
		boolean found = false;
		if(goal.func.builtIn()){
			found = solveBuiltIn(goal) && solve(rest, names);
			undoBindings(trail);
			return found;
		}
		Predicate p = predContains(goal.func.name, goal.func.arity);
		for(int i = 0; p != null && i < p.rules.size(); i++){
			// Each attempt uses a fresh copy, so bindings do not leak between rules or recursive
			// calls.
			Rule r = ((Rule)p.rules.elementAt(i)).copy();
			if(r.ruleHead().unify(goal.termToGoal(), true) != null){
				Vector next = new Vector(r.body.size() + rest.size());
				append(next, r.body);
				append(next, rest);
				// The loop goes on after a success, so every answer is printed.
				if(solve(next, names))
					found = true;
			}
			// This is undone after every rule, even one that did not unify, since unify may bind
			// some arguments before failing.
			undoBindings(trail);
		}
		return found;
	}

	/**
	 * Solves a built-in goal: unifies for '=' and 'is', compares the
	 * values for the others.  Returns false if it fails.
	 */
	private static boolean solveBuiltIn(Term goal){
		Term left = goal.terms[0].lastUnified();
		Term right = goal.terms[1].lastUnified();
		if(goal.func.type == 775)
			return left.unify(right, true) != null;
		// 'is' evaluates only the right side. If that fails (an unbound variable, or mod by 0),
		// the goal fails. The left side is unified with the number's text, so "3 is 1+2" holds.
		Integer b = right.solveArithmetic();
		if(goal.func.type == 780)
			return b != null && left.unify(new Term(b.toString()), true) != null;
		Integer a = left.solveArithmetic();
		// An unbound side makes a comparison fail, not throw.
		if(a == null || b == null)
			return false;
		switch(goal.func.type){
			case 776 :
				return a.intValue() < b.intValue();
			case 777 :
				return a.intValue() > b.intValue();
			case 778 :
				return a.intValue() <= b.intValue();
			// The default covers >=, code 779.
			default :
				return a.intValue() >= b.intValue();
		}
	}

	/**
	 * Records what each Term reachable from t is unified with, so that
	 * undoBindings can restore it on backtracking.
	 */
	private static void saveBindings(Term t, Vector trail){
		// A Term already on the trail is skipped. This keeps its first saved value and stops
		// cycles.
		for(int i = 0; i < trail.size(); i++){
			if(((Substitution)trail.elementAt(i)).first == t)
				return;
		}
		// Unbound Terms are saved too, with null, so undoing unbinds them.
		trail.addElement(new Substitution(t, t.unifiedWith));
		if(t.unifiedWith != null)
			saveBindings(t.unifiedWith, trail);
		if(t.type == Term.C_COMPOUND){
			for(int i = 0; i < t.terms.length; i++)
				saveBindings(t.terms[i], trail);
		}
	}

	/**
	 * Restores the unifications recorded by saveBindings.
	 */
	private static void undoBindings(Vector trail){
		for(int i = 0; i < trail.size(); i++){
			Substitution s = (Substitution)trail.elementAt(i);
			s.first.unifiedWith = s.second;
		}
	}
}
