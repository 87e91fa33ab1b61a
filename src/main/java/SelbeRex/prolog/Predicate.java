package SelbeRex.prolog;

import java.util.Vector;

/**
 * The Predicate class: a name and arity, with the Rules that define it
 * in program order.
 */
public class Predicate{
	/**
	 * the name of this Predicate
	 */
	public String name;

	/**
	 * the number of arguments
	 */
	public int arity;

	/**
	 * the code of a built-in (see Functor), or 0 for a user Predicate
	 */
	public int type;

	/**
	 * the Rules of this Predicate, in program order
	 */
	public Vector rules = new Vector();

	/**
	 * Creates a user Predicate with no Rules.
	 */
	public Predicate(String name, int arity){
		this.name = name;
		this.arity = arity;
	}

	/**
	 * Returns the built-in Predicate of the given code.
	 */
	public static Predicate getPred(int type){
		// The Predicate is made fresh on each call and is never added to a Program, so it has no
		// Rules.
		Predicate p = new Predicate(new Functor(type).name, 2);
		p.type = type;
		return p;
	}
}
