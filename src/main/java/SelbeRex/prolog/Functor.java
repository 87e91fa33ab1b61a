package SelbeRex.prolog;

/**
 * The Functor class: the name and arity of a compound Term, and for
 * built-ins the code that says which one it is.
 */
public class Functor{
	/**
	 * the names of the built-ins, indexed by their code less 770:
	 * 770 '*', 771 '+', 772 the list cell, 773 'mod', 774 '-', then the
	 * built-in goals 775 '=', 776 '<', 777 '>', 778 '=<', 779 '>=', 780 'is'
	 */
	private static final String[] BUILTIN_NAMES = {"*", "+", ".", "mod", "-",
		"=", "<", ">", "=<", ">=", "is"};

	/**
	 * the name of this Functor
	 */
	public String name;

	/**
	 * the number of subterms
	 */
	public int arity;

	/**
	 * the code of a built-in, or 0 for a user functor
	 */
	public int type;

	/**
	 * is this a built-in?
	 */
	public boolean builtin;

	/**
	 * Creates a user Functor with the given name and arity.
	 */
	public Functor(String name, int arity){
		this.name = name;
		this.arity = arity;
	}

	/**
	 * Creates the built-in Functor of the given code.
	 */
	public Functor(int type){
		// The code must be 770 to 780, or the table index throws. Every built-in has arity 2, the
		// list cell included.
		this(BUILTIN_NAMES[type - 770], 2);
		this.type = type;
		builtin = true;
	}

	/**
	 * Returns true if this is a built-in.
	 */
	public boolean builtIn(){
		return builtin;
	}

	/**
	 * Check if this Functor has the same name and arity as the given one
	 */
	public boolean equals(Functor f){
		// This overloads rather than overrides Object.equals, and compares only name and arity,
		// never type or builtin.
		return name.equals(f.name) && arity == f.arity;
	}
}
