package brilato.structure.pair;

/**
 * Stand-in for the framework's triplet, used as a map key: equal when its parts are equal.
 */
public record Triplet<A, B, C>(A t1, B t2, C t3) {

	public A getT1() {
		return t1;
	}

	public B getT2() {
		return t2;
	}

	public C getT3() {
		return t3;
	}
}
