package org.eclipse.wb.swt;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.graphics.Image;

/**
 * Stand-in for WindowBuilder's generated resource helper with images: a plug-in's image, loaded
 * once from the classpath and cached.
 */
public class ResourceManager extends SWTResourceManager {

	private static final Map<String, Image> IMAGES = new HashMap<>();

	/**
	 * @param plugin the plug-in's id
	 * @param path   the image's path inside the plug-in, such as "icons/x.png"
	 */
	public static Image getPluginImage(String plugin, String path) {
		return IMAGES.computeIfAbsent(plugin + '/' + path, key -> {
			try (InputStream in = ResourceManager.class.getClassLoader().getResourceAsStream(path)) {
				return new Image(null, in);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		});
	}
}
