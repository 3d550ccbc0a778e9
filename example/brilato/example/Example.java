/*
 * Turns a properties file into an Eclipse context that the plug-in's three dialogs are injected
 * from. It then shows one button per dialog and a Run button that runs Ishizaka2018 on what the
 * context holds. createContext must come first: it registers the @Translation supplier and sets
 * the script service. It then puts the problem and the configuration behind service lambdas, so
 * the dialogs made from the context and every later run read the same two objects. The run's
 * classification is shown in a wrapping label and printed, and a runtime failure is shown in its
 * place.
 */
package brilato.example;

import brilato.consensumodel.addon.E4DIAddon;
import brilato.consensumodel.addon.ScriptService;
import brilato.consensusmodel.Configuration;
import brilato.consensusmodel.definition.EResultElements;
import brilato.consensusmodel.ishizaka2018.Ishizaka2018;
import brilato.consensusmodel.ishizaka2018.dialog.PairwiseCriteriaDialog;
import brilato.consensusmodel.ishizaka2018.dialog.PairwiseLimitingProfilesAlternativesDialog;
import brilato.consensusmodel.ishizaka2018.dialog.ProfilesDialog;
import brilato.consensusmodel.service.IConsensusModelService;
import brilato.gdmp.GDMP;
import brilato.gdmp.service.IGDMPService;

import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.EclipseContextFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.suppliers.ExtendedObjectSupplier;
import org.eclipse.e4.core.di.suppliers.IObjectDescriptor;
import org.eclipse.e4.core.di.suppliers.IRequestor;
import org.eclipse.e4.core.internal.di.osgi.ProviderHelper;
import org.eclipse.e4.core.services.nls.Translation;
import org.eclipse.e4.ui.services.IStylingEngine;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.w3c.dom.css.CSSStyleDeclaration;

/**
 * Does the framework's part for the plug-in: reads a problem, serves what the plug-in's dialogs
 * inject, opens the dialogs and runs the model on the problem.
 */
public class Example {

	/**
	 * Styling by CSS belongs to the framework's renderer: here it does nothing.
	 */
	private static final IStylingEngine NO_STYLING = new IStylingEngine() {
		@Override
		public void setClassname(Object widget, String classname) {
		}

		@Override
		public void setId(Object widget, String id) {
		}

		@Override
		public void setClassnameAndId(Object widget, String classname, String id) {
		}

		@Override
		public void style(Object widget) {
		}

		@Override
		public CSSStyleDeclaration getStyle(Object widget) {
			// No declaration for any widget, so callers get null whatever widget they pass.
			return null;
		}
	};

	/**
	 * Serves {@code @Translation} outside OSGi, where e4 looks for its supplier in this map first.
	 */
	private static class TranslationSupplier extends ProviderHelper {

		/**
		 * Each call puts a fresh supplier under the same key, the annotation's class name, so
		 * calling createContext several times still leaves one entry.
		 */
		static void register() {
			extendedSuppliers.put(Translation.class.getName(), new ExtendedObjectSupplier() {
				@Override
				public Object get(IObjectDescriptor descriptor, IRequestor requestor, boolean track, boolean group) {
					// Track and group are ignored and a new object is built on every injection, so
					// each injected field gets its own filled copy.
					return translate((Class<?>) descriptor.getDesiredType());
				}
			});
		}

		/**
		 * @return a new object of the type, its public String fields filled from the properties
		 *         file of the same name beside the class
		 */
		private static Object translate(Class<?> type) {
			Properties texts = new Properties();
			// A relative name resolves in the class's package, so a type named Messages is filled
			// from Messages.properties beside it.
			try (InputStream in = type.getResourceAsStream(type.getSimpleName() + ".properties")) {
				texts.load(in);
				// The type needs a public no-argument constructor; without one the reflective
				// failure comes out as the IllegalStateException below.
				Object translation = type.getConstructor().newInstance();
				// Only public fields are seen, and fields of other types keep their constructed
				// values; a String field with no key in the file is set to null.
				for (Field field : type.getFields()) {
					if (field.getType() == String.class) {
						field.set(translation, texts.getProperty(field.getName()));
					}
				}
				return translation;
			} catch (IOException | ReflectiveOperationException e) {
				throw new IllegalStateException("No translation for " + type.getName(), e);
			}
		}
	}

	/**
	 * @param problem the problem's names and the model's parameters
	 * @return the context the plug-in's dialogs are made in, holding the problem and the
	 *         configuration
	 */
	public static IEclipseContext createContext(Properties problem) {
		// Must precede any dialog made from this context, or its @Translation fields would have no
		// supplier.
		TranslationSupplier.register();
		// The field is static, so every context made in this JVM shares the service set by the
		// latest call.
		E4DIAddon.aseService = new ScriptService();

		// Every list key read here must be in the problem: getProperty gives null for a missing
		// key and names cannot split it.
		GDMP gdmp = new GDMP(problem.getProperty("name"), names(problem, "experts"), names(problem, "criteria"),
				names(problem, "alternatives"));
		Configuration configuration = new Configuration();
		configuration.setValue("classes", names(problem, "classes").toArray(new String[0]));
		// Boolean.valueOf gives false for a missing or non-"true" value, so both options are off
		// unless the file says true.
		configuration.setValue("central profiles", Boolean.valueOf(problem.getProperty("central profiles")));
		configuration.setValue("pessimistic vision", Boolean.valueOf(problem.getProperty("pessimistic vision")));
		// Unlike the flags, epsilon is required and must parse as a float.
		configuration.setValue("epsilon", Float.valueOf(problem.getProperty("epsilon")));
		// "cost=1,2" becomes {1, 2} and "weights=0.5,0.5" becomes {0.5F, 0.5F}; their lengths are
		// not checked against the experts here.
		configuration.setValue("cost", names(problem, "cost").stream().map(Integer::valueOf).toArray(Integer[]::new));
		configuration.setValue("weights", names(problem, "weights").stream().map(Float::valueOf).toArray(Float[]::new));

		IEclipseContext context = EclipseContextFactory.create();
		// The lambdas return the same two objects on every request, so run sees whatever the
		// dialogs left in them.
		context.set(IGDMPService.class, () -> gdmp);
		context.set(IConsensusModelService.class, () -> configuration);
		context.set(IStylingEngine.class, NO_STYLING);
		return context;
	}

	private static List<String> names(Properties problem, String key) {
		// "Ana, Ben" gives [Ana, Ben]; an empty value gives one empty name, and the returned list
		// is unmodifiable.
		return Arrays.stream(problem.getProperty(key).split(",")).map(String::trim).toList();
	}

	/**
	 * Runs the model on the context's problem and configuration, with what the dialogs hold.
	 */
	public static Map<EResultElements, Object> run(IEclipseContext context) {
		// A new model object per call, so Run can be pressed any number of times on the same
		// context.
		return new Ishizaka2018().execute(context.get(IGDMPService.class).getSelection(),
				context.get(IConsensusModelService.class).getConfiguration());
	}

	public static void main(String[] args) throws IOException {
		Properties problem = new Properties();
		// The first argument, if any, replaces the default path, which is relative to the working
		// directory.
		try (Reader in = new FileReader(args.length > 0 ? args[0] : "example/problem.properties")) {
			problem.load(in);
		}
		Display display = new Display();
		IEclipseContext context = createContext(problem);

		Shell shell = new Shell(display);
		shell.setText("Ishizaka2018: " + problem.getProperty("name"));
		// Four columns hold the three dialog buttons and Run on one row; the label below spans all
		// four.
		shell.setLayout(new GridLayout(4, false));
		for (Class<? extends Dialog> type : List.of(ProfilesDialog.class, PairwiseCriteriaDialog.class,
				PairwiseLimitingProfilesAlternativesDialog.class)) {
			// Each dialog is made once here and the same instance is reopened by every click on
			// its button.
			Dialog dialog = ContextInjectionFactory.make(type, context);
			Button open = new Button(shell, SWT.PUSH);
			// "PairwiseCriteriaDialog" is labelled "PairwiseCriteria".
			open.setText(type.getSimpleName().replace("Dialog", ""));
			open.addListener(SWT.Selection, e -> dialog.open());
		}
		Button run = new Button(shell, SWT.PUSH);
		run.setText("Run");
		Label classification = new Label(shell, SWT.WRAP);
		classification.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 4, 1));
		run.addListener(SWT.Selection, e -> {
			String text;
			try {
				// String.valueOf shows "null" when the result has no classification entry.
				text = String.valueOf(run(context).get(EResultElements.classification_of_alternatives));
			} catch (RuntimeException exception) {
				// Any runtime failure of the model is shown in the label instead of ending the
				// event loop.
				text = exception.toString();
			}
			classification.setText(text);
			// Asks for a new layout so the wrapped label gets the height its new text needs.
			classification.requestLayout();
			System.out.println(text);
		});

		shell.pack();
		// At least 700 pixels wide whatever the packed width, and a fixed height of 120.
		shell.setSize(Math.max(shell.getSize().x, 700), 120);
		shell.open();
		// The event loop runs until the shell is closed, then the display is released.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		display.dispose();
	}
}
