/*
 * Loads Prolog source files into one Program, builds goals, and prints unification and query
 * results. With no arguments it unifies a hand-built goal with the first rule of the first
 * predicate, prints the rule's body goals, then runs a query; with arguments it also loads
 * number.pl and runs each argument as a goal.
 */
package SelbeRex.prolog;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.Vector;

public class Tester {
    public static void main(String[] args) {
        Program pr = new Program();
        String err = pr.parse(Tester.readFile("simple.pl"));
        System.out.println(err);
        
						if(args.length == 0){
								System.out.println(pr.textRep());
								Term[] t = new Term[2];
								t[0] = new Term("S");
								t[1] = new Term("haran");
								// Needs at least one parsed predicate with at least one rule, or
								// elementAt throws.
								Goal g = new Goal((Predicate)pr.predicates.elementAt(0), t);
								Rule r = (Rule)((Predicate)pr.predicates.elementAt(0)).rules.elementAt(0);
								Goal h = r.ruleHead();
								// The true flag enables the occurs check; a null result means the
								// head did not unify.
								Goal i = h.unify(g, true);
								if(i != null) System.out.println(i.toString());
								
								Vector v = r.applyUnification();
								for(int j = 0; j < v.size(); j++){
										System.out.println(((Goal)v.elementAt(j)).toString());
								}
	
								v = new Vector(2);
								v.addElement(g);
								g = pr.parseGoal("grandfather(X,isaac)");
								System.out.println(g.toString());
								if(g != null){
										v.addElement(g);
										// check for a predicate match, update the pred or add it
										Predicate p = pr.predContains(g.pred.name, g.pred.arity);
										if(p != null)
												g.pred = p;
										else pr.predicates.addElement(g.pred);
								}
								pr.printQuery(v);
						} else {

								err = pr.parse(Tester.readFile("number.pl"));
								System.out.println(err);
								System.out.println(pr.textRep()); 

								Vector v = new Vector(args.length);
								// The first argument is replaced by a fixed query.
								args[0] = "plus(T,s(s(0)),s(s(s(s(s(0))))))";
								for(int i = 0; i < args.length; i++){
        				Goal g = pr.parseGoal(args[i]);
        				System.out.println(String.valueOf(g));
	        			if(g != null){
  	        			v.addElement(g);
             			// check for a predicate match, update the pred or add it
             			Predicate p = pr.predContains(g.pred.name, g.pred.arity);
             			if(p != null)
	             			g.pred = p;
   	          		else pr.predicates.addElement(g.pred);
     	   			}
		    	}

						pr.printQuery(v);

						}
    }

		/**
		 * On any read error this prints the message and returns an empty string.
		 */
		private static String readFile(String fileName){
			try {
				//Read it using the Readers
				BufferedReader in = new BufferedReader(new FileReader(fileName));
				String line;
				String all = "";
				line = in.readLine();
				while(line != null){
					all+= line+"\n";
					line = in.readLine();
				}
				in.close();
				return all;
			} catch(Exception e) {
				System.out.println("Error: "+e.toString());
				return "";
			}
		}
}
