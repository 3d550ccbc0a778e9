package brilato.mpr.gui.composite;

import brilato.mpr.MPR;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Stand-in for the framework's editor of a pairwise comparison matrix: a grid of cells with the
 * compared elements' names as row and column headers. When editable, a cell above the diagonal
 * takes a number (on Enter or when it loses the focus) and sets it with its reciprocal; text that
 * is not a number changes nothing.
 */
public class MPRDialogPairwiseCriteriaComposite extends Composite {

	protected MPR mpr;
	protected List<String> names;
	private boolean editable;
	private Text[][] cells;

	public MPRDialogPairwiseCriteriaComposite(Composite parent, int style) {
		super(parent, style);
		setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
	}

	/**
	 * @param elements the matrix and the names of its elements
	 */
	@SuppressWarnings("unchecked")
	public void setElements(Object[] elements) {
		mpr = (MPR) elements[0];
		names = (List<String>) elements[1];
		createTable();
	}

	protected void createTable() {
		for (Control child : getChildren()) {
			child.dispose();
		}
		int n = mpr.getNumberOfAlternatives();
		setLayout(new GridLayout(n + 1, true));
		new Label(this, SWT.NONE);
		for (int j = 0; j < n; j++) {
			new Label(this, SWT.CENTER).setText(names.get(j));
		}
		cells = new Text[n][n];
		for (int i = 0; i < n; i++) {
			new Label(this, SWT.NONE).setText(names.get(i));
			for (int j = 0; j < n; j++) {
				cells[i][j] = createCell(i, j);
			}
		}
		redrawTable();
		requestLayout();
	}

	private Text createCell(int i, int j) {
		Text cell = new Text(this, SWT.BORDER | SWT.CENTER);
		cell.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		cell.setEditable(editable && i < j);
		if (i < j) {
			// Enter takes the value instead of pressing the dialog's default button.
			cell.addListener(SWT.Traverse, e -> e.doit = e.detail != SWT.TRAVERSE_RETURN);
			cell.addListener(SWT.DefaultSelection, e -> takeValue(i, j));
			cell.addListener(SWT.FocusOut, e -> takeValue(i, j));
		}
		return cell;
	}

	private void takeValue(int i, int j) {
		try {
			mpr.setValueSymmetrically(i, j, Double.parseDouble(cells[i][j].getText().trim()));
		} catch (NumberFormatException e) {
			// Not a number: the matrix keeps its value, shown again below.
		}
		redrawTable();
	}

	public void setEditable(boolean editable) {
		this.editable = editable;
		for (int i = 0; i < cells.length; i++) {
			for (int j = 0; j < cells.length; j++) {
				cells[i][j].setEditable(editable && i < j);
			}
		}
	}

	/**
	 * Shows the matrix's current values again.
	 */
	public void redrawTable() {
		for (int i = 0; i < cells.length; i++) {
			for (int j = 0; j < cells.length; j++) {
				cells[i][j].setText(String.valueOf(mpr.getValue(i, j)));
			}
		}
	}
}
