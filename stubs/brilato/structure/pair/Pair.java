package brilato.structure.pair;

/**
 * Stand-in for the framework's pair, used as a map key: equal when both parts are equal.
 */
public record Pair<L, R>(L left, R right) {

	public L getLeft() {
		return left;
	}

	public R getRight() {
		return right;
	}
}
