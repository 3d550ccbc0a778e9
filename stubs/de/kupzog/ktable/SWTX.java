package de.kupzog.ktable;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

/**
 * Stand-in for the KTable widget library's helpers: loading an image from the classpath.
 */
public class SWTX {

	/**
	 * @param display the display, or null for the current one
	 * @param name    the image's path on the classpath, such as "/icons/x.gif"
	 */
	public static Image loadImageResource(Display display, String name) {
		try (InputStream in = SWTX.class.getResourceAsStream(name)) {
			return new Image(display, in);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
