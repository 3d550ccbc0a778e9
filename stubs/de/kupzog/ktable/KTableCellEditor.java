package de.kupzog.ktable;

import org.eclipse.swt.graphics.Rectangle;

/**
 * Stand-in for the KTable widget library's cell editor: opened over a cell, it writes what is
 * entered through the model's setContentAt.
 */
public abstract class KTableCellEditor {

	public abstract void open(KTable table, KTableDefaultModel model, int col, int row, Rectangle bounds);
}
