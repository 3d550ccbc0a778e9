package brilato.consensusmodel.ishizaka2018;

import brilato.example.Example;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Table;

/**
 * The example's problem with some of its values changed, made into the plug-in's context by the
 * example's own setup, and the steps a user takes in a dialog.
 */
final class TestProblem {

	static IEclipseContext context(String... changes) {
		Display.getDefault();
		Properties problem = new Properties();
		try (Reader in = new FileReader("example/problem.properties")) {
			problem.load(in);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		for (String change : changes) {
			String[] keyValue = change.split("=", 2);
			problem.setProperty(keyValue[0], keyValue[1]);
		}
		return Example.createContext(problem);
	}

	static <T extends Dialog> T open(Class<T> type, IEclipseContext context) {
		T dialog = ContextInjectionFactory.make(type, context);
		dialog.setBlockOnOpen(false);
		dialog.open();
		return dialog;
	}

	static <T extends Control> List<T> find(Composite parent, Class<T> type) {
		List<T> found = new ArrayList<>();
		for (Control child : parent.getChildren()) {
			if (type.isInstance(child)) {
				found.add(type.cast(child));
			}
			if (child instanceof Composite composite) {
				found.addAll(find(composite, type));
			}
		}
		return found;
	}

	static void select(Table table, int index) {
		table.setSelection(index);
		Event event = new Event();
		event.item = table.getItem(index);
		table.notifyListeners(SWT.Selection, event);
	}

	/**
	 * Calls the private method of the listener of the dialog's button whose text starts with the
	 * given word, as the button does once the file chooser gives the file.
	 */
	static void callButton(Dialog dialog, String word, String method, String file) throws ReflectiveOperationException {
		Button button = find(dialog.getShell(), Button.class).stream().filter(b -> b.getText().startsWith(word)).findFirst().get();
		Object listener = button.getTypedListeners(SWT.Selection, SelectionListener.class).findFirst().get();
		var call = listener.getClass().getDeclaredMethod(method, String.class);
		call.setAccessible(true);
		call.invoke(listener, file);
	}
}
