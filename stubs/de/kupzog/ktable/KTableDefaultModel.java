package de.kupzog.ktable;

/**
 * Stand-in for the KTable widget library's base model: the table reads contents, renderers and
 * editors through the public methods, which hand on to the do... methods a model implements.
 */
public abstract class KTableDefaultModel {

	public Object getContentAt(int col, int row) {
		return doGetContentAt(col, row);
	}

	public void setContentAt(int col, int row, Object value) {
		doSetContentAt(col, row, value);
	}

	public KTableCellEditor getCellEditor(int col, int row) {
		return doGetCellEditor(col, row);
	}

	public KTableCellRenderer getCellRenderer(int col, int row) {
		return doGetCellRenderer(col, row);
	}

	public int getFixedRowCount() {
		return getFixedHeaderRowCount() + getFixedSelectableRowCount();
	}

	public int getFixedColumnCount() {
		return getFixedHeaderColumnCount() + getFixedSelectableColumnCount();
	}

	/**
	 * Prepares the model. Here there is nothing to prepare: the table reads the sizes from
	 * {@link #getInitialColumnWidth(int)} and {@link #getInitialRowHeight(int)} whenever it paints.
	 */
	public void initialize() {
	}

	public abstract Object doGetContentAt(int col, int row);

	public abstract void doSetContentAt(int col, int row, Object value);

	public abstract KTableCellEditor doGetCellEditor(int col, int row);

	public abstract KTableCellRenderer doGetCellRenderer(int col, int row);

	public abstract int doGetRowCount();

	public abstract int doGetColumnCount();

	public abstract int getFixedHeaderRowCount();

	public abstract int getFixedHeaderColumnCount();

	public abstract int getFixedSelectableRowCount();

	public abstract int getFixedSelectableColumnCount();

	public abstract boolean isColumnResizable(int col);

	public abstract int getInitialFirstRowHeight();

	public abstract int getRowHeightMinimum();

	public abstract boolean isFixedCell(int col, int row);

	public abstract boolean isHeaderCell(int col, int row);

	public abstract int getInitialColumnWidth(int column);

	public abstract int getInitialRowHeight(int row);
}
