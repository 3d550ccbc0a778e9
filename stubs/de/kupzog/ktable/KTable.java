package de.kupzog.ktable;

import java.util.function.IntUnaryOperator;
import java.util.stream.IntStream;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;

/**
 * Stand-in for the KTable widget library's table: a canvas that paints every cell of its model
 * with the cell's renderer, sized by the model's column widths and row heights, and opens the
 * model's editor of a cell that is clicked.
 */
public class KTable extends Canvas {

	private KTableDefaultModel model;
	private int numRowsVisible;
	private int numColsVisible;

	/**
	 * @param style SWT.BORDER, and the library's own flags, which this stand-in does not use
	 */
	public KTable(Composite parent, int style) {
		super(parent, style & SWT.BORDER);
		addPaintListener(e -> paint(e.gc));
		addListener(SWT.MouseDown, e -> edit(e.x, e.y));
	}

	public void setModel(KTableDefaultModel model) {
		this.model = model;
		redraw();
	}

	/**
	 * The preferred size shows this many rows.
	 */
	public void setNumRowsVisibleInPreferredSize(int rows) {
		numRowsVisible = rows;
	}

	/**
	 * The preferred size shows this many columns.
	 */
	public void setNumColsVisibleInPreferredSize(int cols) {
		numColsVisible = cols;
	}

	public void setDefaultCursor(Cursor cursor, Point size) {
		setCursor(cursor);
	}

	@Override
	public Point computeSize(int wHint, int hHint, boolean changed) {
		if (model == null) {
			return super.computeSize(wHint, hHint, changed);
		}
		return new Point(sum(numColsVisible, model::getInitialColumnWidth), sum(numRowsVisible, model::getInitialRowHeight));
	}

	private static int sum(int count, IntUnaryOperator size) {
		return IntStream.range(0, count).map(size).sum();
	}

	private Rectangle cellBounds(int col, int row) {
		return new Rectangle(sum(col, model::getInitialColumnWidth), sum(row, model::getInitialRowHeight),
				model.getInitialColumnWidth(col), model.getInitialRowHeight(row));
	}

	private void paint(GC gc) {
		gc.fillRectangle(getClientArea());
		if (model == null) {
			return;
		}
		for (int row = 0; row < model.doGetRowCount(); row++) {
			for (int col = 0; col < model.doGetColumnCount(); col++) {
				model.getCellRenderer(col, row).drawCell(gc, cellBounds(col, row), model.getContentAt(col, row));
			}
		}
	}

	private void edit(int x, int y) {
		for (int row = 0; model != null && row < model.doGetRowCount(); row++) {
			for (int col = 0; col < model.doGetColumnCount(); col++) {
				Rectangle bounds = cellBounds(col, row);
				KTableCellEditor editor = bounds.contains(x, y) ? model.getCellEditor(col, row) : null;
				if (editor != null) {
					editor.open(this, model, col, row, bounds);
				}
			}
		}
	}
}
