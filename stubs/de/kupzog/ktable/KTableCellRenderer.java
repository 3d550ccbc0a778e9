package de.kupzog.ktable;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;

/**
 * Stand-in for the KTable widget library's cell renderer: it draws one cell's text with its
 * colours, font and alignment, and the cell's border.
 */
public abstract class KTableCellRenderer {

	private Color foreground;
	private Color background;
	private Font font;
	/**
	 * Bits 1 and 2 place the text left and right, bits 16 and 32 at the top and bottom; both or
	 * neither of a pair centre it.
	 */
	private int alignment;

	public void setForeground(Color foreground) {
		this.foreground = foreground;
	}

	public void setBackground(Color background) {
		this.background = background;
	}

	public void setFont(Font font) {
		this.font = font;
	}

	public void setAlignment(int alignment) {
		this.alignment = alignment;
	}

	public void drawCell(GC gc, Rectangle cell, Object content) {
		gc.setBackground(background);
		gc.fillRectangle(cell);
		gc.setForeground(Display.getCurrent().getSystemColor(SWT.COLOR_WIDGET_NORMAL_SHADOW));
		gc.drawRectangle(cell.x, cell.y, cell.width - 1, cell.height - 1);
		gc.setForeground(foreground);
		gc.setFont(font);
		String text = String.valueOf(content);
		Point size = gc.textExtent(text);
		gc.drawText(text, place(alignment, cell.x, cell.width, size.x), place(alignment >> 4, cell.y, cell.height, size.y), true);
	}

	private static int place(int bits, int start, int length, int size) {
		switch (bits & 3) {
		case 1:
			return start + 2;
		case 2:
			return start + length - size - 2;
		default:
			return start + (length - size) / 2;
		}
	}
}
