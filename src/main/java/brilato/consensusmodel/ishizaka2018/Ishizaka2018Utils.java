/*
 * Static helpers with no shared state that turn model data into plain forms. A pairwise-comparison
 * matrix becomes a square grid, a weight vector becomes fractions rounded to three decimals, and a
 * class list becomes occurrence counts ordered from most to least frequent.
 */
package brilato.consensusmodel.ishizaka2018;

import brilato.mpr.MPR;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.math3.linear.RealVector;

public class Ishizaka2018Utils {

	public static double[][] transformMPR(MPR mpr) {
		// Each value is narrowed through float, so the grid keeps only single precision.
		double[][] result = new double[mpr.getNumberOfAlternatives()][mpr.getNumberOfAlternatives()];

		for (int i = 0; i < result.length; i++) {
			for (int j = 0; j < result[i].length; j++) {

				// Pairwise comparison value of alternative i over
				// alternative j
				result[i][j] = (float) mpr.getValue(i, j);
			}
		}

		return result;

	}

	public static Float[] normalizeVector(RealVector weightingVector) {
		Float[] result = new Float[weightingVector.getDimension()];
		// If the entries sum to zero, every division below gives NaN or infinity.
		double acum = 0;
		for (Double d : weightingVector.toArray()) {
			acum += d;
		}
		for (int i = 0; i < weightingVector.getDimension(); i++) {
			// Example: entries 1, 1, 1 give 333.33 per thousand, rounded to 0.333 each, so the
			// results can sum to 0.999 rather than 1.
			result[i] = (float) (Math.round((weightingVector.toArray()[i] / acum) * 1000)) / 1000;
		}
		return result;
	}

	public static Map<Integer, Integer> countRepeatedClasses(List<Integer> classes) {
		Map<Integer, Integer> classesRepetitions = new LinkedHashMap<Integer, Integer>();
		for (int i = 0; i < classes.size(); ++i) {
			// Repeated classes overwrite their own key with the same count, and the map keeps
			// first-appearance order: [2, 1, 2] gives {2=2, 1=1}.
			classesRepetitions.put(classes.get(i), Collections.frequency(classes, classes.get(i)));

		}

		return sortingClasses(classesRepetitions);
	}

	private static Map<Integer, Integer> sortingClasses(Map<Integer, Integer> classesRepetitions) {
		// The sort is stable, so classes with equal counts stay in first-appearance order, and the
		// LinkedHashMap keeps the sorted order.
		return classesRepetitions.entrySet().stream()
				.sorted(Map.Entry.comparingByValue(Comparator.reverseOrder()))
				.collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (oldValue, newValue) -> oldValue, LinkedHashMap::new));
	}
}
