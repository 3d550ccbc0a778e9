/*
 * Builds a dialog for entering pairwise comparison matrices between each alternative and each
 * class profile, for every expert and criterion of the selected decision problem. One matrix is
 * kept per key of (expert index, criterion index, alternative index, profile index) in a static
 * map. The map is filled when the dialog area is built and is read back through the static getter.
 * Four tables on the left each select one index of the key, and the matrix panel on the right
 * shows the matching matrix. Export writes the whole map to a text file, one key and matrix per
 * line, and import rebuilds the map from such a file.
 */
package brilato.consensusmodel.ishizaka2018.dialog;

import brilato.consensusmodel.Configuration;
import brilato.consensusmodel.ishizaka2018.icons.Icons;
import brilato.consensusmodel.ishizaka2018.l10n.Messages;
import brilato.consensusmodel.service.IConsensusModelService;
import brilato.gdmp.GDMP;
import brilato.gdmp.service.IGDMPService;
import brilato.mpr.MPR;
import brilato.mpr.MPRParser;
import brilato.mpr.gui.composite.MPRDialogPairwiseAlternativesProfilesComposite;
import brilato.structure.pair.Quadruple;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import org.eclipse.e4.core.services.nls.Translation;
import org.eclipse.e4.ui.services.IStylingEngine;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.wb.swt.ResourceManager;

public class PairwiseLimitingProfilesAlternativesDialog extends TitleAreaDialog {
	/**
	 * Plugin whose bundle holds the title, header and panel images loaded through ResourceManager.
	 */
	private static final String PLUGIN_ID = "brilato.consensusmodel.ishizaka2018";
	private static final String DIALOG_CLASS_SHELL = "DialogClassShell";
	private static final String TABLE_VIEWER_CLASS_COMPOSITE = "TableViewerClassComposite";
	/**
	 * Used by both the save and the open file dialogs, so exported and imported files share the
	 * same .txt filter.
	 */
	private static final String[] FILTER_NAMES = {"txt files (*.txt)"};
	private static final String[] FILTER_EXTS = {"*.txt"};
	private static final String LIMITING_PROFILE_PREFIX = "p";
	/**
	 * Used as a profile name stem and also as the element type passed for the profiles table,
	 * where getInput falls back to the profile list.
	 */
	public static final String FIELD_LIMITING_PROFILE = "lim_profile";
	public static final String FIELD_CENTRAL_PROFILE = "cen_profile";
	/**
	 * Size hints for each of the four selection panels in the left column.
	 */
	private static final Integer TABLE_HEIGHT = 180;
	private static final Integer TABLE_WIDTH = 200;

	private Composite container;
	private Composite containerTwoColumns;
	private Composite leftColumn;
	private Composite rightColumn;
	private Composite expertsPanel;
	private Composite criteriaPanel;
	private Composite alternativesPanel;
	private Composite limitingProfilePanel;
	private MPRDialogPairwiseAlternativesProfilesComposite mprPanel;
	private Composite buttonsPanel;
	private TableViewer expertsViewer;
	private TableViewer criteriaViewer;
	private TableViewer alternativesViewer;
	private TableViewer profilesViewer;
	/**
	 * Generated profile names, rebuilt by setProfiles; the profiles table and the matrix panel are
	 * given this list.
	 */
	private List<String> profiles;
	/**
	 * Number of profiles: equal to the class count with central profiles, one less otherwise.
	 */
	private int numberOfProfiles;
	private Configuration configuration;
	/**
	 * Problem the map was last filled for; compared by simple name to decide between rebuilding
	 * and keeping the map.
	 */
	private GDMP gdmp;

	/**
	 * These injected fields are used while the dialog area is built, so injection has to happen
	 * before the dialog is opened.
	 */
	@Inject private IConsensusModelService consensusModelService;
	@Inject private IGDMPService gdmpService;
	@Inject private IStylingEngine engine;
	@Translation	 @Inject private Messages messages;
	@Translation	 @Inject private Icons icons;

	/**
	 * Static, so every instance shares it and the static getter returns the live map; each
	 * constructor replaces it with a new empty map, which drops matrices from any earlier
	 * instance.
	 */
	private static Map<Quadruple<Integer, Integer, Integer, Integer>, MPR> pairwiseMatrices;

	public PairwiseLimitingProfilesAlternativesDialog() {
		super(null);
		pairwiseMatrices = new LinkedHashMap<>();
		profiles = new LinkedList<>();
	}

	public PairwiseLimitingProfilesAlternativesDialog(Shell parentShell) {
		super(parentShell);
		pairwiseMatrices = new LinkedHashMap<>();
		profiles = new LinkedList<>();
	}

	/**
	 * Without a selected problem only the styled, empty area is returned, and no map entries or
	 * tables are created.
	 */
	@Override
	protected Control createDialogArea(Composite parent) {
		container = (Composite)super.createDialogArea(parent);
		GridLayoutFactory.fillDefaults().margins(0, 0).applyTo(container);

		styleDialog();

		if (gdmpService.getSelection() != null) {
			configuration = consensusModelService.getConfiguration();		
			checkConditionsInitializePairwise();
			createControls();
		}

		return container;
	}

	private void styleDialog() {
		engine.setClassname(getShell(), DIALOG_CLASS_SHELL);
		getShell().setText(messages.pairwise_comparison_profiles);
		setTitleImage(ResourceManager.getPluginImage(PLUGIN_ID, icons.pairwise));
		setTitle(messages.pairwise_comparison_profiles);
		setMessage(messages.introduce_pairswise_profiles, IMessageProvider.NONE);		
	}

	/**
	 * A new instance always takes the first branch because gdmp starts null; the keep-existing
	 * branch is reached only when the same problem is already held.
	 */
	private void checkConditionsInitializePairwise() {
		if (gdmp == null)
			initializePairwaiseMatrices();
		else if (!gdmp.getSimpleName().equals(gdmpService.getSelection().getSimpleName())) {
			initializePairwaiseMatrices();
		} else
			changesPairwaiseMatrices();
	}

	/**
	 * Creates one fresh 2x2 matrix per key. With 2 experts, 3 criteria, 4 alternatives and 4
	 * classes without central profiles (3 profiles) this puts 2*3*4*3 = 72 entries. Entries are
	 * put, not cleared first, so keys outside the new ranges stay in the map.
	 */
	private void initializePairwaiseMatrices() {
		boolean centralProfiles = (Boolean) configuration.getValue("central profiles");
		int numberOfClasses = ((String[]) configuration.getValue("classes")).length;
		numberOfProfiles = centralProfiles ? numberOfClasses : numberOfClasses-1;

		setProfiles(centralProfiles);

		// Stores the selection so later calls can compare its simple name.
		gdmp = gdmpService.getSelection();
		for(int expert = 0; expert < gdmp.getExperts().size(); expert++)
			for(int criterion = 0; criterion < gdmp.getCriteria().size(); criterion++)
				for(int alternative = 0; alternative < gdmp.getAlternatives().size(); alternative++)
					for (int c = 0; c < numberOfProfiles; c++) {
						Quadruple<Integer, Integer, Integer, Integer> q = new Quadruple<>(expert, criterion, alternative, c);
						pairwiseMatrices.put(q, new MPR(2));
					}
	}

	/**
	 * Same key ranges as initializePairwaiseMatrices, but a matrix already under a key is kept and
	 * only missing keys get a new 2x2 matrix. The local gdmp hides the field, so the stored
	 * problem is not changed here.
	 */
	private void changesPairwaiseMatrices() {
		boolean centralProfiles = (Boolean) configuration.getValue("central profiles");
		int numberOfClasses = ((String[]) configuration.getValue("classes")).length;
		numberOfProfiles = centralProfiles ? numberOfClasses : numberOfClasses-1;

		setProfiles(centralProfiles);

		GDMP gdmp = gdmpService.getSelection();
		for(int expert = 0; expert < gdmp.getExperts().size(); expert++)
			for(int criterion = 0; criterion < gdmp.getCriteria().size(); criterion++)
				for(int alternative = 0; alternative < gdmp.getAlternatives().size(); alternative++)
					for (int c = 0; c < numberOfProfiles; c++) {
						Quadruple<Integer, Integer, Integer, Integer> q = new Quadruple<>(expert, criterion, alternative, c);
						MPR mpr = pairwiseMatrices.get(q);
						pairwiseMatrices.put(q, mpr == null ? new MPR(2) : mpr);						
					}
	}

	/**
	 * Names are one-based: with central profiles and 3 classes the list is cen_profile1,
	 * cen_profile2, cen_profile3; without them and 3 classes it is lim_profile1, lim_profile2.
	 */
	private void setProfiles(boolean centralProfiles) {
		profiles.clear();
		for(int i=0; i < numberOfProfiles; i++) {
			profiles.add(centralProfiles ? FIELD_CENTRAL_PROFILE+(i+1) : FIELD_LIMITING_PROFILE+(i+1));
		}
	}

	/**
	 * Left column holds the four selection tables, right column holds the matrix panel followed by
	 * the buttons; the right column is built second so mprPanel exists before any selection can
	 * fire checkSelection.
	 */
	private void createControls() {		
		containerTwoColumns = new Composite(container, SWT.NONE);
		GridLayoutFactory.fillDefaults().numColumns(2).spacing(185, 0).applyTo(containerTwoColumns);

		createLeftColumn();
		createRightColumn();
	}

	private void createLeftColumn() {
		leftColumn = new Composite(containerTwoColumns, SWT.BORDER);
		leftColumn.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		leftColumn.setLayout(new GridLayout(1, true));

		createExpertsPanel();
		createCriteriaPanel();
		createAlternativesPanel();
		createLimitingProfilePanel();
	}

	private void createExpertsPanel() {
		expertsPanel = new Composite(leftColumn, SWT.BORDER);
		GridLayoutFactory.fillDefaults().spacing(0, 0).numColumns(1).equalWidth(false).applyTo(expertsPanel);
		GridDataFactory.fillDefaults().grab(true, false).hint(TABLE_WIDTH, TABLE_HEIGHT).applyTo(expertsPanel);
		engine.setClassname(expertsPanel, TABLE_VIEWER_CLASS_COMPOSITE);

		// Header row with icon and title, then the table fills the rest of the panel below it.
		createHeader(expertsPanel, messages.experts, icons.experts);

		Composite viewerComposite = createViewerComposite(expertsPanel);		
		TableColumnLayout tableColumnLayout = createTableColumnLayout(viewerComposite);
		expertsViewer = createViewer(viewerComposite, "e", "experts");
		// The table rows are the expert elements themselves; their row order gives the expert
		// index used in the map key.
		expertsViewer.setInput(gdmpService.getSelection().getExperts().toArray());
		layoutTableColumns(tableColumnLayout, expertsViewer);
		expertsViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				checkSelection();
			}
		});
	}

	/**
	 * A matrix is shown only when all four tables have a selection; the row indices form the key,
	 * so row 1 of experts, 0 of criteria, 2 of alternatives and 1 of profiles looks up (1, 0, 2,
	 * 1). The panel and buttons are disposed and recreated in that order so the buttons stay below
	 * the new panel in the right column. When any table has no selection, the current panel is
	 * just made read-only.
	 */
	private void checkSelection() {
		if (expertsViewer.getTable().getSelectionIndex() != -1 && criteriaViewer.getTable().getSelectionIndex() != -1
				&& alternativesViewer.getTable().getSelectionIndex() != -1
				&& profilesViewer.getTable().getSelectionIndex() != -1) {
			MPR mpr = pairwiseMatrices.get(new Quadruple<Integer, Integer, Integer, Integer>(expertsViewer.getTable().getSelectionIndex(),
					criteriaViewer.getTable().getSelectionIndex(), alternativesViewer.getTable().getSelectionIndex(), profilesViewer.getTable().getSelectionIndex()));
			mprPanel.dispose();
			buttonsPanel.dispose();
			mprPanel = new MPRDialogPairwiseAlternativesProfilesComposite(rightColumn, SWT.NO_BACKGROUND);
			mprPanel.setElements(new Object[] {mpr});
			mprPanel.setEditable(true);
			mprPanel.setSelectionIndexAlternative(alternativesViewer.getTable().getSelectionIndex());
			mprPanel.setSelectionIndexProfile(profilesViewer.getTable().getSelectionIndex());
			createButtonsComposite();
		}
		else
			mprPanel.setEditable(false);
	}

	/**
	 * Two-column row: icon indented 5 px on both axes, then the text with two trailing spaces.
	 */
	private void createHeader(Composite panel, String message, String icon) {
		Composite header = new Composite(panel, SWT.NONE);
		GridDataFactory.fillDefaults().grab(true, false).applyTo(header);
		GridLayoutFactory.fillDefaults().numColumns(2).applyTo(header);

		Label image = new Label(header, SWT.NONE);
		image.setImage(ResourceManager.getPluginImage(PLUGIN_ID, icon));
		GridDataFactory.swtDefaults().indent(5, 5).applyTo(image);

		Label label = new Label(header, SWT.NONE);
		label.setText(message + "  ");
		GridDataFactory.swtDefaults().indent(5, 0).applyTo(label);
	}

	/**
	 * Grabs both directions so the table fills the space left under the header.
	 */
	private Composite createViewerComposite(Composite panel) {
		Composite viewerComposite = new Composite(panel, SWT.NONE);		
		GridDataFactory.fillDefaults().grab(true, true).applyTo(viewerComposite);	
		return viewerComposite;
	}

	/**
	 * The layout is set on the composite here and given column data later in layoutTableColumns,
	 * after the columns exist.
	 */
	private TableColumnLayout createTableColumnLayout(Composite viewerComposite) {
		TableColumnLayout tableLayout = new TableColumnLayout();
		viewerComposite.setLayout(tableLayout);
		return tableLayout;
	}

	private TableViewer createViewer(Composite viewerComposite, String prefix, String element) {
		TableViewer viewer = new TableViewer(viewerComposite, SWT.LEFT | SWT.FULL_SELECTION);
		viewer.setContentProvider(ArrayContentProvider.getInstance());

		createViewerColumns(viewer, prefix, element);
		setViewerDesign(viewer);
		return viewer;
	}

	/**
	 * The ID column shows the prefix plus the one-based position of the element in its source
	 * list, so the third alternative shows x3. indexOf finds the first match, so duplicate names
	 * all show the first position. The name column shows String elements and leaves others blank.
	 */
	private void createViewerColumns(TableViewer viewer, String prefix, String elementType) {
		createTableViewerColumn(viewer, messages.id, new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				return element != null ? prefix+(getInput(elementType).indexOf(element)+1) : null;
			}
		});

		createTableViewerColumn(viewer, messages.name, new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				if (element instanceof String)
					return (String) element;
				return "";
			}
		});
	}

	/**
	 * Columns are fixed in width for the user; their sizes come only from layoutTableColumns.
	 */
	private void createTableViewerColumn(TableViewer viewer, String text, ColumnLabelProvider provider) {
		TableViewerColumn tableViewerColumn = new TableViewerColumn(viewer, SWT.LEFT);
		tableViewerColumn.setLabelProvider(provider);
		TableColumn tableColumn = tableViewerColumn.getColumn();
		tableColumn.setResizable(false);
		tableColumn.setText(text);
	};

	private void setViewerDesign(TableViewer viewer) {
		Table table = viewer.getTable();
		table.setHeaderVisible(true);
		table.setLinesVisible(true);		
	}

	/**
	 * Packs both columns to their content, then gives the ID column no share of spare width and a
	 * minimum of its width plus 10, at least 30; a packed width of 25 gives 35. The name column
	 * takes all spare width. Exactly two columns are expected, as createViewerColumns makes.
	 */
	private void layoutTableColumns(TableColumnLayout tableLayout, TableViewer viewer) {
		TableColumn[] columns = viewer.getTable().getColumns();
		Arrays.stream(columns).forEach(TableColumn::pack);
		Integer[] widths = Arrays.stream(columns).map(TableColumn::getWidth)
				.toArray(Integer[]::new);
		tableLayout.setColumnData(columns[0], new ColumnWeightData(0, Math.max(30, widths[0] + 10)));
		tableLayout.setColumnData(columns[1], new ColumnWeightData(100, widths[1]));  
	}

	/**
	 * Source list for the ID column: an empty list without a selection, the selection's list for
	 * the element type when it has one, otherwise the profile names.
	 */
	@SuppressWarnings("unchecked")
	private List<String> getInput(String elementType) {
		if (gdmpService.getSelection() == null)
			return new ArrayList<>(); 

		if (gdmpService.getSelection().get(elementType) != null)
			return (List<String>) gdmpService.getSelection().get(elementType);
		
		return profiles;
	}

	private void createCriteriaPanel() {
		criteriaPanel = new Composite(leftColumn, SWT.BORDER);
		GridLayoutFactory.fillDefaults().spacing(0, 0).numColumns(1).equalWidth(false).applyTo(criteriaPanel);
		GridDataFactory.fillDefaults().hint(TABLE_WIDTH, TABLE_HEIGHT).grab(true, false).applyTo(criteriaPanel);	
		engine.setClassname(criteriaPanel, TABLE_VIEWER_CLASS_COMPOSITE);
		
		createHeader(criteriaPanel, messages.criteria, icons.criteria);
		
		Composite viewerComposite = createViewerComposite(criteriaPanel);
		TableColumnLayout tableColumnLayout = createTableColumnLayout(viewerComposite);
		criteriaViewer = createViewer(viewerComposite, "c", "criteria");
		// Criteria rows follow the selection's criteria order, which gives the criterion index in
		// the key.
		criteriaViewer.setInput(gdmpService.getSelection().getCriteria().toArray());
		layoutTableColumns(tableColumnLayout, criteriaViewer);
		criteriaViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				checkSelection();
			}
		});
	}

	private void createAlternativesPanel() {
		alternativesPanel = new Composite(leftColumn, SWT.BORDER);
		GridLayoutFactory.fillDefaults().spacing(0, 0).numColumns(1).equalWidth(false).applyTo(alternativesPanel);
		GridDataFactory.fillDefaults().hint(TABLE_WIDTH, TABLE_HEIGHT).grab(true, false).applyTo(alternativesPanel);
		engine.setClassname(alternativesPanel, TABLE_VIEWER_CLASS_COMPOSITE);
		
		createHeader(alternativesPanel, messages.alternatives, icons.alternatives);
		
		Composite viewerComposite = createViewerComposite(alternativesPanel);
		TableColumnLayout tableColumnLayout = createTableColumnLayout(viewerComposite);
		alternativesViewer = createViewer(viewerComposite, "x", "alternatives");
		// Alternative rows follow the selection's alternatives order, which gives the alternative
		// index in the key.
		alternativesViewer.setInput(gdmpService.getSelection().getAlternatives().toArray());
		layoutTableColumns(tableColumnLayout, alternativesViewer);
		alternativesViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				checkSelection();
			}
		});
	}

	private void createLimitingProfilePanel() {
		limitingProfilePanel = new Composite(leftColumn, SWT.BORDER);
		GridLayoutFactory.fillDefaults().spacing(0, 0).numColumns(1).equalWidth(false).applyTo(limitingProfilePanel);
		GridDataFactory.fillDefaults().hint(TABLE_WIDTH, TABLE_HEIGHT).grab(true, false).applyTo(limitingProfilePanel);
		engine.setClassname(limitingProfilePanel, TABLE_VIEWER_CLASS_COMPOSITE);
		
		createHeader(limitingProfilePanel, messages.profiles, icons.profiles);
		
		Composite viewerComposite = createViewerComposite(limitingProfilePanel);
		TableColumnLayout tableColumnLayout = createTableColumnLayout(viewerComposite);
		// Profile IDs use the p prefix, so lim_profile2 or cen_profile2 both show as p2.
		profilesViewer = createViewer(viewerComposite, LIMITING_PROFILE_PREFIX, FIELD_LIMITING_PROFILE);
		// An array copy of the current list is passed, so the table holds the names as they were
		// when it was built.
		profilesViewer.setInput(profiles.toArray());
		layoutTableColumns(tableColumnLayout, profilesViewer);
		profilesViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				checkSelection();
			}
		});
	}

	private void createRightColumn() {
		rightColumn = new Composite(containerTwoColumns, SWT.NONE);
		GridLayoutFactory.fillDefaults().applyTo(rightColumn);

		createMPRPanel();
		createButtonsComposite();
	}

	/**
	 * Starts with a placeholder 2x2 matrix plus the alternatives and profile lists, read-only
	 * until checkSelection finds a full selection and replaces the panel.
	 */
	private void createMPRPanel() {
		mprPanel = new MPRDialogPairwiseAlternativesProfilesComposite(rightColumn, SWT.NO_BACKGROUND);
		GridDataFactory.swtDefaults().align(GridData.FILL, GridData.FILL).grab(true, true).minSize(-1, 150).applyTo(mprPanel);
		MPR mpr = new MPR(2);
		mprPanel.setElements(new Object[] {mpr, gdmpService.getSelection().getAlternatives(), profiles});
		mprPanel.setEditable(false);
	}

	/**
	 * Two equal-width columns, export then import; recreated by checkSelection each time the
	 * matrix panel is replaced.
	 */
	private void createButtonsComposite() {
		buttonsPanel = new Composite(rightColumn, SWT.NONE);
		GridLayoutFactory.fillDefaults().spacing(5, 0).numColumns(2).equalWidth(true).applyTo(buttonsPanel);

		createExportButton();
		createImportButton();
	}

	private void createExportButton() {
		Button exportButton = new Button(buttonsPanel, SWT.NONE);
		exportButton.setText(MessageFormat.format(messages.export_x, messages.pairwise_matrices.toLowerCase()));
		exportButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				FileDialog dlg = createFileSaveDialog();
				String fileName = dlg.open();
				if (fileName != null)
					writeProfiles(fileName);
			}

			// Writes one line per key in map insertion order, as
			// expert>criterion>alternative>profile>matrix text, for example 0>1>2>0 followed by
			// the matrix's toString output. The trailing separator is removed because println adds
			// one.
			private void writeProfiles(String fileName) {
				StringBuilder content = new StringBuilder();

				for(Quadruple<Integer, Integer, Integer, Integer> key: pairwiseMatrices.keySet()) {
					content.append(key.getQ1() + ">" + key.getQ2() + ">" + key.getQ3() + ">" + key.getQ4() + ">" + pairwiseMatrices.get(key).toString());
					content.append(System.getProperty("line.separator"));
				}

				// Delete last line separator, if there is one
				if (content.length() > 0)
					content.setLength(content.length() - System.getProperty("line.separator").length());

				saveToFile(fileName, content);
			}

			// Write errors are reported in an error dialog titled with the button text; nothing is
			// written back to the map.
			private void saveToFile(String fileName, StringBuilder content) {
				try {
					PrintWriter writer;
					// The file is written as UTF-8 and overwritten if it exists.
					writer = new PrintWriter(fileName, "UTF-8");
					writer.println(content.toString());
					writer.close();
				} catch (FileNotFoundException | UnsupportedEncodingException e1) {
					MessageDialog.openError(getShell(), exportButton.getText(), e1.toString());
				}
			}
		});
	}

	private FileDialog createFileSaveDialog() {
		FileDialog dlg = new FileDialog(getShell(), SWT.SAVE);
		dlg.setFilterNames(FILTER_NAMES);
		dlg.setFilterExtensions(FILTER_EXTS);
		return dlg;
	}

	private void createImportButton() {
		Button importButton = new Button(buttonsPanel, SWT.NONE);
		importButton.setText(MessageFormat.format(messages.import_x, messages.pairwise_matrices.toLowerCase()));
		importButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				String fileName = createFileLoadDialog();
				if(fileName != null) {
					readProfiles(fileName);
				}
			}

			// Each line is split on '>' and the first four fields are parsed as key indices; the
			// fifth is handed to MPRParser.discover, which picks a parser for that text, and its
			// parse result is stored under the key. A later line with the same key replaces the
			// earlier one.
			private void readProfiles(String fileName) {
				// Existing matrices are replaced only once every line is read. A file that cannot
				// be read, or a line with fewer than five fields or a non-numeric index, leaves
				// them as they were.
				Map<Quadruple<Integer, Integer, Integer, Integer>, MPR> read = new LinkedHashMap<>();
				
				FileReader fr = null;
				BufferedReader br = null;
				String sCurrentLine;

				try {
					fr = new FileReader(fileName);
					br = new BufferedReader(fr);
					int exp, crit, alt, profile;
					String mpr;
					while ((sCurrentLine = br.readLine()) != null) {
						String [] info = sCurrentLine.split(">");
						exp = Integer.parseInt(info[0]);
						crit = Integer.parseInt(info[1]);
						alt = Integer.parseInt(info[2]);
						profile = Integer.parseInt(info[3]);
						mpr = info[4];
						MPRParser textForGenerateMPR = MPRParser.discover(mpr);
						read.put(new Quadruple<Integer, Integer, Integer, Integer>(exp, crit, alt, profile), textForGenerateMPR.parse(mpr));
					}
					// The old contents are dropped, so keys missing from the file disappear from
					// the map.
					pairwiseMatrices.clear();
					pairwiseMatrices.putAll(read);
					// Redraw and reselection run only after a complete read, so the shown matrix
					// reflects the imported map.
					mprPanel.redrawTable();
					setSelection();

				} catch (IOException | NumberFormatException | IndexOutOfBoundsException e) {
					MessageDialog.openError(getShell(), importButton.getText(), e.toString());
				} finally {
					// Both readers are closed whether or not the read succeeded; a close failure
					// is only printed.
					try {
						if (br != null)
							br.close();
						if (fr != null)
							fr.close();
					} catch (IOException ex) {
						ex.printStackTrace();
					}
				}
			}

			// Keeps each table's current row, or row 0 where none is selected, and selects it
			// again. Each setSelection fires the table's listener, so checkSelection runs four
			// times and rebuilds the panel with the imported matrix once all four tables hold a
			// selection.
			private void setSelection() {
				int selectionExpert = 0, selectionCriterion = 0, selectionAlternative = 0, selectionProfile = 0;
				if (expertsViewer.getTable().getSelectionIndex() != -1)
					selectionExpert = expertsViewer.getTable().getSelectionIndex();
				if (criteriaViewer.getTable().getSelectionIndex() != -1)
					selectionCriterion = criteriaViewer.getTable().getSelectionIndex();
				if (alternativesViewer.getTable().getSelectionIndex() != -1)
					selectionAlternative = alternativesViewer.getTable().getSelectionIndex();
				if (profilesViewer.getTable().getSelectionIndex() != -1)
					selectionProfile = profilesViewer.getTable().getSelectionIndex();

				expertsViewer.setSelection(new StructuredSelection(expertsViewer.getElementAt(selectionExpert)), true);
				criteriaViewer.setSelection(new StructuredSelection(criteriaViewer.getElementAt(selectionCriterion)), true);
				alternativesViewer.setSelection(new StructuredSelection(alternativesViewer.getElementAt(selectionAlternative)), true);
				profilesViewer.setSelection(new StructuredSelection(profilesViewer.getElementAt(selectionProfile)), true);
			}

		});

	}

	/**
	 * Returns the chosen path, or null when the dialog is cancelled, which the import listener
	 * treats as doing nothing.
	 */
	private String createFileLoadDialog() {
		FileDialog dlg = new FileDialog(getShell(), SWT.OPEN );
		dlg.setFilterNames(FILTER_NAMES);
		dlg.setFilterExtensions(FILTER_EXTS);
		return dlg.open();
	}

	@Override
	protected void okPressed() {
		super.okPressed();
	}

	/**
	 * Returns the shared static map itself, keyed by (expert, criterion, alternative, profile) row
	 * indices; edits made through the dialog or a later import show up in it.
	 */
	public static Map<Quadruple<Integer, Integer, Integer, Integer>, MPR> getPairwiseAlterativesProfiles() {
		return pairwiseMatrices;
	}

}
