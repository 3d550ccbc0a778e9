package brilato.structure.pair;

/**
 * Stand-in for the framework's quadruple, used as a map key: equal when its parts are equal.
 */
public record Quadruple<A, B, C, D>(A q1, B q2, C q3, D q4) {

	public A getQ1() {
		return q1;
	}

	public B getQ2() {
		return q2;
	}

	public C getQ3() {
		return q3;
	}

	public D getQ4() {
		return q4;
	}
}
