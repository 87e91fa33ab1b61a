package SelbeRex.prolog;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Vector;
import org.junit.Test;

/**
 * Tests of the solver: Tester's runs, parsing and the answers of queries.
 */
public class ProgramTest{
	/**
	 * Runs the given code and returns what it prints, one "\n" a line.
	 */
	private static String output(Runnable code){
		// System.out is restored in finally, so a failing run does not leave later output
		// captured.
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out));
		try{
			code.run();
		} finally {
			System.setOut(old);
		}
		// Line ends are normalised so expected strings can use "\n" on any platform.
		return out.toString().replace("\r\n", "\n");
	}

	/**
	 * Returns what printQuery prints for the conjunction of the goals,
	 * linked to the Program as Tester links them.
	 */
	private static String query(Program p, String... goals){
		Vector v = new Vector();
		for(int i = 0; i < goals.length; i++){
			Goal g = p.parseGoal(goals[i]);
			Predicate pred = p.predContains(g.pred.name, g.pred.arity);
			if(pred != null)
				g.pred = pred;
			v.addElement(g);
		}
		return output(() -> p.printQuery(v));
	}

	/**
	 * Returns a Program of the given text, checking that it parses.
	 */
	private static Program program(String text){
		Program p = new Program();
		// The assertion makes a bad program text fail here rather than at a query.
		assertEquals("", p.parse(text));
		return p;
	}

	@Test
	public void testerWithoutArgumentsListsUnifiesAndSolves(){
		String out = output(() -> Tester.main(new String[0]));
		assertEquals("\n"
			+ "grandfather(X, Z) :- father(X, Y), father(Y, Z).\n"
			+ "father(nahor, terah).\nfather(terah, abraham).\nfather(terah, haran).\n"
			+ "father(abraham, isaac).\nfather(haran, lot).\n"
			+ "grandfather(X, haran)\nfather(X, Y)\nfather(Y, haran)\n"
			+ "grandfather(X, isaac)\nS = nahor, X = terah\nyes\n", out);
	}

	@Test
	public void testerWithArgumentsSolvesPlusAndTheGoalsGiven(){
		String out = output(() -> Tester.main(new String[]{"x", "grandfather(G, lot)", "N is 2*3+1", "N > 5", "plus(X"}));
		assertTrue(out.contains("\nplus(0, X, X).\nplus(s(X), Y, s(Z)) :- plus(X, Y, Z).\n"));
		assertTrue(out.endsWith("\nN > 5\nnull\nT = s(s(s(0))), G = terah, N = 7\nyes\n"));
		out = output(() -> Tester.main(new String[]{"x", "grandfather(G, lot)", "N is 2*3+1", "N < 5"}));
		assertTrue(out.endsWith("\nN < 5\nno\n"));
	}

	@Test
	public void builtInGoalsCompareComputeAndUnify(){
		Program p = program("max(X, Y, X) :- X >= Y.\nmax(X, Y, Y) :- X < Y.\n"
			+ "p(a).\np(b).\n");
		assertEquals("yes\n", query(p, "2 < 3", "3 > 2", "3 =< 3", "3 >= 3"));
		// "A < 1" fails because A is unbound, rather than throwing.
		String[] untrue = {"3 < 3", "3 > 3", "4 =< 3", "2 >= 3", "A < 1"};
		for(int i = 0; i < untrue.length; i++)
			assertEquals(untrue[i], "no\n", query(p, untrue[i]));
		// This reads as ((7 mod 3) + (2*4)) - 7, i.e. 1 + 8 - 7 = 2.
		assertEquals("N = 2\nyes\n", query(p, "N is 7 mod 3 + 2 * 4 - 7"));
		assertEquals("no\n", query(p, "N is M + 1"));
		// mod takes the divisor's sign, and no value by 0
		assertEquals("N = -2, M = 1\nyes\n", query(p, "N is 0 - 2", "M is N mod 3"));
		assertEquals("no\n", query(p, "N is 7 mod 0"));
		assertEquals("X = [a, b], T = [b]\nyes\n", query(p, "X = [a|T]", "T = [b]"));
		// in rule bodies, and undone on backtracking
		assertEquals("M = 7\nyes\n", query(p, "max(3, 7, M)"));
		assertEquals("M = 7\nyes\n", query(p, "max(7, 3, M)"));
		// Y = X is undone between the two answers of p(X).
		assertEquals("X = a, Y = a\nX = b, Y = b\nyes\n", query(p, "p(X)", "Y = X"));
	}

	@Test
	public void listBoundInsideACompoundStaysAList(){
		Program p = program("member(X, [X|_]).\nmember(X, [_|T]) :- member(X, T).\n"
			+ "wrap(f([a,b])).\nhas(f(X), E) :- member(E, X).\n");
		assertEquals("X = [a, b], E = a\nX = [a, b], E = b\nyes\n", query(p, "wrap(f(X))", "member(E, X)"));
		assertEquals("E = a\nE = b\nyes\n", query(p, "has(f([a,b]), E)"));
	}

	@Test
	public void parseReportsBadClausesAndKeepsTheRest(){
		Program p = new Program();
		// "b(x\n." and "c(y) :- a(y." are unbalanced, and "X" is not compound. "e(u)\nf(v)." is
		// one clause, and "g(w)" lacks a '.', giving five lines.
		String err = p.parse("a(x).\nb(x\n.\nc(y) :- a(y.\nX.\nd(z).\ne(u)\nf(v).\ng(w)\n");
		String[] lines = err.split("\n");
		assertEquals(5, lines.length);
		assertTrue(lines[0].contains("b(x"));
		assertTrue(lines[1].contains("c(y) :- a(y"));
		assertTrue(lines[2].contains("X"));
		assertTrue(lines[3].contains("e(u) f(v)"));
		assertTrue(lines[4].contains("g(w)"));
		// Only the accepted clauses remain, in order.
		assertEquals("a(x).\nd(z).", p.textRep());
		// a second call adds to the same program, and textRep reads back
		assertEquals("", p.parse("h(N, [A, B | T]) :- N is (A+(B*2)), T = [], N >= 1."));
		Program q = program(p.textRep());
		assertEquals(p.textRep(), q.textRep());
	}

	@Test
	public void parseGoalRejectsWhatIsNotAGoal(){
		Program p = new Program();
		assertNull(p.parseGoal(""));
		assertNull(p.parseGoal("plus(X"));
		// The parentheses of toString show that * binds tighter than +.
		assertEquals("N is ((2*3)+1)", p.parseGoal("N is 2*3+1").toString());
	}

	@Test
	public void recursiveListPredicateGivesEveryAnswer(){
		Program p = program("app([], L, L).\napp([H|T], L, [H|R]) :- app(T, L, R).\n");
		// Answers come in rule order, so X = [] is first.
		assertEquals("X = [], Y = [a, b]\nX = [a], Y = [b]\nX = [a, b], Y = []\nyes\n",
			query(p, "app(X, Y, [a,b])"));
		assertEquals("T = [b, c]\nyes\n", query(p, "app([a|T], [d], [a,b,c,d])"));
		assertEquals("yes\n", query(p, "app([a], [b], [a,b])"));
		// a list after the bar is the tail; a bar inside the first element is its own
		assertEquals("Z = [a, b, c]\nyes\n", query(p, "app([a|[b]], [c], Z)"));
		assertEquals("T = [b], R = [c]\nyes\n", query(p, "app([[a|T]|R], [], [[a,b],c])"));
		assertEquals("no\n", query(p, "app(X, [c], [a,b])"));
		// a goal whose predicate has no clauses fails
		assertEquals("no\n", query(p, "app(X, Y, [a])", "nothing(X)"));
	}
}
