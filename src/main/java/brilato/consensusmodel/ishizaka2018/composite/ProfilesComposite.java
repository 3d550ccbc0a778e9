package brilato.consensusmodel.ishizaka2018.composite;

import brilato.consensusmodel.ishizaka2018.provider.ProfilesContentProvider;
import brilato.gdmp.GDMP;
import brilato.structure.pair.Triplet;

import de.kupzog.ktable.KTable;
import de.kupzog.ktable.SWTX;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.EclipseContextFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;

/**
 * Class that alows to show the profiles table in the classification definition 
 *
 */
public class ProfilesComposite extends Composite {

	/**
	 * Cursor customized for mimics an excel
	 */
	private static final String EXCEL_CURSOR = "/icons/tableCursor.gif";
	/**
	 * Cell height
	 */
	private static final int CELL_HEIGHT = 40;
	/**
	 * Cell width for criteria
	 */
	private static final int CELL_WIDTH_CRITERIA = 150;
	/**
	 * Cell width for profiles
	 */
	private static final int CELL_WIDTH_PROFILES = 80;
	/**
	 * Font size
	 */
	private static final int FONT_SIZE = 8;

	/**
	 * Profiles chosen for each expert/criteria
	 */
	private Map<Triplet<Integer, Integer, Integer>, Float> experts_profiles = null;
	/**
	 * Criteria to define
	 */
	private List<String> criteria;
	/**
	 * Classes to define
	 */
	private String[] classes;
	/**
	 * Number of profiles to choose
	 */
	private int numberOfProfiles = -1;
	/**
	 * {@link GDMP} model
	 */
	private GDMP gdmp;
	/**
	 * Main consensus table
	 */
	private KTable consensusTable;
	/**
	 * Provider of the consensus table
	 */
	private ProfilesContentProvider consensusTableProvider;
	/**
	 * Indicates if is editable one cell
	 */
	private boolean editable = true;
	/**
	 * Selection index expert
	 */
	private int selectionIndexExpert = -1;

	@Inject
	@Optional
	private Display display;
	/**
	 * Context of the table
	 */
	private IEclipseContext context;
	/**
	 * Content provider context
	 */
	private IEclipseContext contentProviderContext;

	/**
	 * Main constructor of the class {@link ProfilesComposite}.
	 * 
	 * @param parent the parent component
	 * @param style  the new style
	 */
	public ProfilesComposite(Composite parent, int style) {
		super(parent, style);
		GridLayoutFactory.fillDefaults().spacing(0, 0).applyTo(this);
		this.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		createContents();
	}

	/**
	 * Creates the contents of the {@link ProfilesComposite}
	 */
	private void createContents() {
		createConsensusTable();
	}

	/**
	 * Creates the consensus table
	 */
	private void createConsensusTable() {
		// Table creation
		consensusTable = new KTable(this, 1090781184);
		consensusTable.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, true, 1, 1));
		setConsensusTableCursor();
		disableConsensusTableTraverse();
	}

	/**
	 * Sets an image cursor to the consensus table
	 */
	private void setConsensusTableCursor() {
		final Image excelCursor = SWTX.loadImageResource(display, EXCEL_CURSOR);

		final Rectangle cursorBounds = excelCursor.getBounds();
		final Point cursorSize = new Point(cursorBounds.width / 2, cursorBounds.height / 2);

		// The cursor hotspot is the image's top-left corner; the size passed to the table is half
		// the image's width and height. The cursor keeps its own copy of the image, and goes with
		// the composite.
		final Cursor cursor = new Cursor(display, excelCursor.getImageData(), 0, 0);
		excelCursor.dispose();
		consensusTable.setDefaultCursor(cursor, cursorSize);
		addDisposeListener(e -> cursor.dispose());

	}

	/**
	 * Disables the traverse in the table so the enter key is disabled
	 */
	private void disableConsensusTableTraverse() {
		consensusTable.addTraverseListener(e -> {
			// Only Return is blocked; other traversal keys still move focus.
			if (e.detail == SWT.TRAVERSE_RETURN) {
				e.doit = false;
			}
		});

	}

	/**
	 * Updates the values of the table
	 */
	private void updateLayout() {
		consensusTable.requestLayout();
	}

	/**
	 * Sets the model, number of profiles, experts profiles, criteria and
	 * classes, in that order
	 * 
	 * @param elements elements to show in the table
	 */
	public void setElements(Object... elements) {
		// Order matters: the model and profile count must be set before the profiles, because that
		// step builds the provider context from them. Criteria and classes then write into that
		// context, which exists only if the model was not null.
		gdmp = (GDMP) elements[0];
		setNumberOfProfiles((int) elements[1]);
		setExpertProfiles((Map<Triplet<Integer, Integer, Integer>, Float>) elements[2]);
		setCriteria((List<String>) elements[3]);
		setClasses((String[]) elements[4]);

	}

	/**
	 * Sets the number of profiles to select
	 * 
	 * @param numberOfProfiles number of profiles
	 */
	private void setNumberOfProfiles(int numberOfProfiles) {
		this.numberOfProfiles = numberOfProfiles;

	}

	/**
	 * Set the different profiles of each expert
	 * 
	 * @param expertsProfiles profiles of each expert
	 */
	private void setExpertProfiles(Map<Triplet<Integer, Integer, Integer>, Float> expertsProfiles) {
		experts_profiles = expertsProfiles;
		updateInformation();
		updateLayout();

	}

	/**
	 * Updates the model information in the table
	 */
	private void updateInformation() {
		// Each update replaces the provider's child context, so the previous one is disposed
		// first.
		disposeContext();
		if (gdmp != null) {
			// One extra row for the class names and one extra column for the criteria names, e.g.
			// 3 criteria and 4 profiles give 4 rows and 5 columns.
			consensusTable.setNumRowsVisibleInPreferredSize(
					gdmp.getCriteria().size() + 1/* (number of category) names row */);
			consensusTable.setNumColsVisibleInPreferredSize(
					numberOfProfiles + 1/* (number of criteria) names col */);
			generateContentProvider();
			consensusTable.setModel(consensusTableProvider);
		}
	}

	/**
	 * Updates the criteria list in the table
	 * 
	 * @param criteria criteria list
	 */
	private void setCriteria(List<String> criteria) {
		this.criteria = criteria;
		// Needs the context created by updateInformation, so it can only be called after profiles
		// were set with a non-null model.
		contentProviderContext.set("criteria", getCriteria());
		updateLayout();

	}

	/**
	 * Updates the classes list in the table
	 * 
	 * @param classes classes list
	 */
	private void setClasses(String[] classes) {
		this.classes = classes;
		contentProviderContext.set("classes", getClasses());
		updateLayout();

	}

	/**
	 * Set if is editable a cell
	 * 
	 * @param editable editable cell
	 */
	public void setEditable(boolean editable) {
		this.editable = editable;
		// Same precondition as setCriteria: the provider context must already exist.
		contentProviderContext.set("editable", editable);
		updateLayout();
	}

	/**
	 * Set the index selection
	 * 
	 * @param selectionIndexExpert selected expert index
	 */
	public void setSelectionIndexExpert(int selectionIndexExpert) {
		this.selectionIndexExpert = selectionIndexExpert;
		contentProviderContext.set("selectionIndexExpert", selectionIndexExpert);
		updateLayout();

	}

	/**
	 * Disposes the context (frees memory).
	 */
	private void disposeContext() {
		if (contentProviderContext != null) {
			contentProviderContext.dispose();
		}
	}

	/**
	 * Assigns a content provider to show the profiles
	 */
	private void generateContentProvider() {
		// A fresh root context is created on every update, and all values the provider reads are
		// set before it is built.
		context = EclipseContextFactory.create();
		contentProviderContext = context.createChild();
		contentProviderContext.set("fontSize", FONT_SIZE);
		contentProviderContext.set("cellWidthCriteria", CELL_WIDTH_CRITERIA);
		contentProviderContext.set("cellWidthProfiles", CELL_WIDTH_PROFILES);
		contentProviderContext.set("cellHeight", CELL_HEIGHT);
		contentProviderContext.set("selectionIndexExpert", selectionIndexExpert);
		contentProviderContext.set("editable", editable);
		contentProviderContext.set("num_profiles", numberOfProfiles);
		contentProviderContext.set("classes", getClasses());
		contentProviderContext.set("criteria", getCriteria());
		contentProviderContext.set("PROVIDER_INFORMATION", experts_profiles);
		// The table is registered under its class so the provider can receive it by type.
		contentProviderContext.set(KTable.class, consensusTable);
		// The provider is injected from this context, so each key above must match the name the
		// provider asks for.
		consensusTableProvider = ContextInjectionFactory.make(ProfilesContentProvider.class, contentProviderContext);
	}

	/**
	 * Method to return the criteria names list
	 * 
	 * @return copy of the criteria names, empty if none
	 */
	private List<String> getCriteria() {
		// Returns a copy, so later changes to the field's list do not reach the list already
		// stored in the context.
		List<String> result = new LinkedList<>();
		if (criteria != null) {
			for (int i = 0; i < criteria.size(); i++) {
				result.add(criteria.get(i));
			}
		} else {
			return result;
		}
		return result;
	}

	/**
	 * Method to return the classes names list
	 * 
	 * @return list of the classes names, empty if none
	 */
	private Object getClasses() {
		// Returns a List of the array's entries despite the Object return type.
		List<String> result = new LinkedList<>();
		if (classes != null) {
			for (int i = 0; i < classes.length; i++) {
				result.add(classes[i]);
			}
		} else {
			return result;
		}
		return result;
	}

	/**
	 * Only repaints; the model and the provider context are not rebuilt.
	 */
	public void redrawTable() {
		consensusTable.redraw();
	}

}
