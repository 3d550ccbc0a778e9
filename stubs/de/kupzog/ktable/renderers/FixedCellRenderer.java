package de.kupzog.ktable.renderers;

import de.kupzog.ktable.KTableCellRenderer;

/**
 * Stand-in for the KTable widget library's renderer of fixed (header) cells.
 */
public class FixedCellRenderer extends KTableCellRenderer {

	/**
	 * @param style the library's look flags, which this stand-in does not draw
	 */
	public FixedCellRenderer(int style) {
	}
}
