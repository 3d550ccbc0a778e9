package brilato.mpr;

/**
 * Stand-in for the framework's reader of matrices written as text. There is one text form here,
 * the one {@link MPR#toString()} writes.
 */
public class MPRParser {

	/**
	 * @return the parser that reads the given text
	 */
	public static MPRParser discover(String text) {
		return new MPRParser();
	}

	public MPR parse(String text) {
		String[] rows = text.trim().split(";");
		MPR mpr = new MPR(rows.length);
		for (int i = 0; i < rows.length; i++) {
			String[] cells = rows[i].split(",");
			for (int j = 0; j < cells.length; j++) {
				mpr.values[i][j] = Float.valueOf(cells[j]);
			}
		}
		return mpr;
	}
}
