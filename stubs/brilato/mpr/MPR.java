package brilato.mpr;

import brilato.structure.Structure;

import java.util.Arrays;
import java.util.Random;
import java.util.stream.Collectors;

/**
 * Stand-in for the framework's multiplicative preference relation: a reciprocal pairwise
 * comparison matrix on the 1/9..9 scale, where cell (i, j) tells how much i is preferred to j.
 */
public class MPR extends Structure implements Cloneable {

	private static final Random RANDOM = new Random();

	Float[][] values;

	/**
	 * @param n number of compared elements; every comparison starts at 1
	 */
	public MPR(int n) {
		values = new Float[n][n];
		for (Float[] row : values) {
			Arrays.fill(row, 1F);
		}
	}

	public Float getValue(int i, int j) {
		return values[i][j];
	}

	/**
	 * Sets cell (i, j) to value and cell (j, i) to its reciprocal.
	 */
	public void setValueSymmetrically(int i, int j, double value) {
		values[i][j] = (float) value;
		values[j][i] = (float) (1 / value);
	}

	public int getNumberOfAlternatives() {
		return values.length;
	}

	/**
	 * Makes this an n x n matrix of random reciprocal comparisons on the 1/9..9 scale.
	 */
	public void random(int n) {
		values = new MPR(n).values;
		for (int i = 0; i < n; i++) {
			for (int j = i + 1; j < n; j++) {
				int grade = 1 + RANDOM.nextInt(9);
				setValueSymmetrically(i, j, RANDOM.nextBoolean() ? grade : 1.0 / grade);
			}
		}
	}

	@Override
	public MPR clone() throws CloneNotSupportedException {
		MPR copy = (MPR) super.clone();
		copy.values = Arrays.stream(values).map(Float[]::clone).toArray(Float[][]::new);
		return copy;
	}

	@Override
	public Float[][] obtainVisualizeValues() {
		return values;
	}

	/**
	 * The collective matrix is the cell by cell geometric mean of the experts' matrices, which
	 * keeps it reciprocal.
	 */
	@Override
	public Structure groupPreferences(int numberOfExperts, int numberOfAlternatives, int numberOfCriteria,
			Structure[] structures) {
		MPR collective = new MPR(numberOfAlternatives);
		for (int i = 0; i < numberOfAlternatives; i++) {
			for (int j = 0; j < numberOfAlternatives; j++) {
				double product = 1;
				for (int expert = 0; expert < numberOfExperts; expert++) {
					product *= ((MPR) structures[expert]).values[i][j];
				}
				collective.values[i][j] = (float) Math.pow(product, 1.0 / numberOfExperts);
			}
		}
		return collective;
	}

	/**
	 * One line: the rows separated by ';', the cells of a row by ','. {@link MPRParser} reads it
	 * back.
	 */
	@Override
	public String toString() {
		return Arrays.stream(values)
				.map(row -> Arrays.stream(row).map(String::valueOf).collect(Collectors.joining(",")))
				.collect(Collectors.joining(";"));
	}
}
