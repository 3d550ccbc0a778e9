/*
 * Caches colours by RGB and fonts by name, size and style.
 */
package org.eclipse.wb.swt;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.RGB;

/**
 * Stand-in for WindowBuilder's generated resource helper: colours and fonts, made once and cached.
 */
public class SWTResourceManager {

	private static final Map<RGB, Color> COLORS = new HashMap<>();
	private static final Map<String, Font> FONTS = new HashMap<>();

	public static Color getColor(int r, int g, int b) {
		return COLORS.computeIfAbsent(new RGB(r, g, b), Color::new);
	}

	public static Font getFont(String name, int size, int style) {
		return FONTS.computeIfAbsent(name + '|' + size + '|' + style, key -> new Font(null, name, size, style));
	}
}
