package de.kupzog.ktable.editors;

import de.kupzog.ktable.KTable;
import de.kupzog.ktable.KTableCellEditor;
import de.kupzog.ktable.KTableDefaultModel;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Text;

/**
 * Stand-in for the KTable widget library's text editor: a text field over the cell holding its
 * content. Enter or leaving the field writes the text to the model; Escape drops it.
 */
public class KTableCellEditorText extends KTableCellEditor {

	private Text text;

	@Override
	public void open(KTable table, KTableDefaultModel model, int col, int row, Rectangle bounds) {
		text = new Text(table, SWT.NONE);
		text.setBounds(bounds);
		text.setText(String.valueOf(model.getContentAt(col, row)));
		text.selectAll();
		text.setFocus();
		text.addListener(SWT.FocusOut, e -> close(model, col, row, true));
		text.addListener(SWT.Traverse, e -> {
			if (e.detail == SWT.TRAVERSE_RETURN || e.detail == SWT.TRAVERSE_ESCAPE) {
				e.doit = false;
				close(model, col, row, e.detail == SWT.TRAVERSE_RETURN);
			}
		});
	}

	private void close(KTableDefaultModel model, int col, int row, boolean save) {
		Text editing = text;
		if (editing == null) {
			return;
		}
		text = null;
		if (save) {
			model.setContentAt(col, row, editing.getText());
		}
		editing.dispose();
	}
}
