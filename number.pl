plus(0, X, X).
plus(s(X), Y, s(Z)) :- plus(X, Y, Z).
