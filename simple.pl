grandfather(X, Z) :- father(X, Y), father(Y, Z).
father(nahor, terah).
father(terah, abraham).
father(terah, haran).
father(abraham, isaac).
father(haran, lot).
