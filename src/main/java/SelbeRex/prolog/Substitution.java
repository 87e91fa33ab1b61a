package SelbeRex.prolog;

/**
 * The Substitution class: a pair of Terms, the first to be replaced
 * by the second.
 */
public class Substitution{
	/**
	 * the Term to replace
	 */
	public Term first;

	/**
	 * what replaces it
	 */
	public Term second;

	/**
	 * Creates the Substitution of second for first.
	 */
	public Substitution(Term first, Term second){
		// On the solver's trail, first is a Term and second its saved binding, null when unbound.
		this.first = first;
		this.second = second;
	}
}
