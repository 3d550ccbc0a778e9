package brilato.structure;

/**
 * Stand-in for the framework's base class of an expert's preference structure.
 */
public abstract class Structure {

	/**
	 * @return the collective structure of the first numberOfExperts structures
	 */
	public abstract Structure groupPreferences(int numberOfExperts, int numberOfAlternatives, int numberOfCriteria,
			Structure[] structures);

	/**
	 * @return the values to show, row by row
	 */
	public abstract Float[][] obtainVisualizeValues();
}
