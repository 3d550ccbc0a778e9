/*
 * Lets the user enter, export and import one value for each combination of expert, criterion and
 * profile of the selected decision problem, all held in one static map. When the dialog area is
 * built and the service has a selection, the map is first zeroed or kept. Then a two-column layout
 * puts the experts table on the left and a ProfilesComposite on the right. Choosing an expert
 * rebuilds the right panel for that expert and makes it editable. The buttons below write the map
 * to a text file or replace it from one, and other code reads the map through getProfiles.
 */
package brilato.consensusmodel.ishizaka2018.dialog;

import brilato.consensusmodel.Configuration;
import brilato.consensusmodel.ishizaka2018.composite.ProfilesComposite;
import brilato.consensusmodel.ishizaka2018.icons.Icons;
import brilato.consensusmodel.ishizaka2018.l10n.Messages;
import brilato.consensusmodel.service.IConsensusModelService;
import brilato.gdmp.GDMP;
import brilato.gdmp.service.IGDMPService;
import brilato.structure.pair.Triplet;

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

public class ProfilesDialog extends TitleAreaDialog {
	/**
	 * Plugin whose bundle holds the images that ResourceManager loads for the title and the
	 * headers.
	 */
	private static final String PLUGIN_ID = "brilato.consensusmodel.ishizaka2018";
	/**
	 * CSS class names handed to the styling engine for the shell and for the experts panel.
	 */
	private static final String DIALOG_CLASS_SHELL = "DialogClassShell";
	private static final String TABLE_VIEWER_CLASS_COMPOSITE = "TableViewerClassComposite";
	
	/**
	 * File dialog filter labels and patterns are matched by index, so the two arrays must stay the
	 * same length.
	 */
	private static final String[] FILTER_NAMES = { "txt files (*.txt)" };
	private static final String[] FILTER_EXTS = { "*.txt" };
	
	/**
	 * Dialog area from the superclass; the two-column composite and then the buttons row are added
	 * to it in that order, so the buttons sit below the columns.
	 */
	private Composite container;
	
	private Composite containerTwoColumns;

	private Composite leftColumn;
	private Composite rightColumn;
	
	private Composite expertsPanel;

	private ProfilesComposite profilesPanel;

	private TableViewer expertsViewer;

	private TableColumnLayout tableLayout;

	/**
	 * Profiles per expert and criterion, derived from the configuration each time the map is built
	 * or refreshed; it bounds the k index of every key.
	 */
	private int numberOfProfiles;

	private Configuration configuration;
	/**
	 * Selection the map was last built for, null until the first build; its simple name decides
	 * whether existing values can be kept.
	 */
	private GDMP gdmp;

	@Inject
	private IGDMPService gdmpService;
	
	@Inject
	private IConsensusModelService consensusModelService;
	
	@Inject
	private IStylingEngine engine;
	
	@Translation
	@Inject
	private Messages messages;
	
	@Translation
	@Inject
	private Icons icons;

	/**
	 * Shared by all instances, with zero-based expert, criterion and profile indexes as keys.
	 * Insertion order is kept, which fixes the line order of exported files.
	 */
	private static Map<Triplet<Integer/*e_id*/, Integer/*i_id*/, Integer/*k_id*/>, Float/*Profile Value*/> profiles;
	
	/**
	 * Each constructor replaces the static map with an empty one, so a newly made dialog starts
	 * with no values and getProfiles then returns this new map.
	 */
	public ProfilesDialog(){
		super(null);
		profiles = new LinkedHashMap<>();
	}
	
	public ProfilesDialog(Shell parentShell) {
		super(parentShell);
		profiles = new LinkedHashMap<>();
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		container = (Composite) super.createDialogArea(parent);
        GridLayoutFactory.fillDefaults().margins(0, 0).applyTo(container);
        styleDialog();
        
        // With no selection only the title area is styled and the area stays empty; the
        // configuration, the map and every widget field are left as they were.
        if(gdmpService.getSelection() != null){
        	this.configuration = consensusModelService.getConfiguration();
        	checkConditionsInitializeProfiles();
        	createControls();
        }
 
        return container;
	}
	/*
	 * If the profiles were already initialized, we do not want to override the changes already made.
	 * But if the GDMP has changed, profiles should be initialized.
	 */
	private void checkConditionsInitializeProfiles(){
		// A dialog instance starts with gdmp null, so its first build always zeroes the map;
		// values are kept only when the same instance builds its area again for a selection with
		// the same simple name.
		if(this.gdmp == null){
			initializeProfiles();
		} else if(this.gdmp.getSimpleName().equals(this.gdmpService.getSelection().getSimpleName())){
			changesProfiles();
		} else{
			initializeProfiles();
		}
	}
	
	private void styleDialog(){
		engine.setClassname(this.getShell(), DIALOG_CLASS_SHELL);
		this.getShell().setText(this.messages.profiles);
		setTitleImage(ResourceManager.getPluginImage(PLUGIN_ID, this.icons.profiles_dialog));
		setTitle(this.messages.profiles);
		setMessage(this.messages.introduce_profiles, IMessageProvider.NONE);
	}
	
	private void initializeProfiles(){
		// The casts require the configuration to hold a Boolean under "central profiles" and a
		// String array under "classes". With 4 classes, central profiles give 4 profiles and
		// otherwise 3.
		boolean centralProfiles = (Boolean) this.configuration.getValue("central profiles");
		
		int numberOfClasses = ((String[]) this.configuration.getValue("classes")).length;
		
		numberOfProfiles = centralProfiles ? numberOfClasses : (numberOfClasses - 1);
		
		this.gdmp = this.gdmpService.getSelection();
		
		// Puts 0.0 under every key of the expert, criterion and profile grid, added in e, then i,
		// then k order; 2 experts, 3 criteria and 3 profiles give 18 keys.
		for(int e = 0; e < this.gdmp.getExperts().size(); e++){
			for(int i = 0; i < this.gdmp.getCriteria().size(); i++){
				for(int k = 0; k < numberOfProfiles; k++){
					Triplet<Integer, Integer, Integer> curState = new Triplet<>(e, i, k);
					profiles.put(curState, 0.0f);
				}
			}
		}
	}
	
	private void changesProfiles(){
		boolean centralProfiles = (Boolean) this.configuration.getValue("central profiles");
		
		int numberOfClasses = ((String[]) this.configuration.getValue("classes")).length;
		
		numberOfProfiles = centralProfiles ? numberOfClasses : (numberOfClasses - 1);
		
		this.gdmp = this.gdmpService.getSelection();
		
		for(int e = 0; e < this.gdmp.getExperts().size(); e++){
			for(int i = 0; i < this.gdmp.getCriteria().size(); i++){
				for(int k = 0; k < numberOfProfiles; k++){
					Triplet<Integer, Integer, Integer> curState = new Triplet<>(e, i, k);
					// Existing values are kept and only missing keys get 0.0, so more experts,
					// criteria or classes add zeros; keys beyond the new ranges stay in the map.
					Float profile = profiles.get(curState);
					profiles.put(curState, profile == null ? 0.0f : profile);
				}
			}
		}
	}

	private void createControls(){	
		// GridLayout with two columns fills cells in creation order, so the left column must be
		// created before the right one.
		containerTwoColumns = new Composite(this.container, SWT.NONE);
		GridLayout gridLayout =  new GridLayout(2, false);
		containerTwoColumns.setLayout(gridLayout);
		GridData gridDataParent = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
		containerTwoColumns.setLayoutData(gridDataParent);
		
		this.createLeftColumn();
		this.createRightColumn();
		
		this.createButtonsComposite();
	}

	private void createLeftColumn(){
		leftColumn = new Composite(containerTwoColumns, SWT.BORDER);
		leftColumn.setLayout(new GridLayout(1, true));
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		leftColumn.setLayoutData(gd);

		createExpertsPanel();
	}

	private void createExpertsPanel(){
		expertsPanel = new Composite(leftColumn, SWT.NONE);
		expertsPanel.setLayout(new GridLayout(1, true));
		expertsPanel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		this.engine.setClassname(expertsPanel, TABLE_VIEWER_CLASS_COMPOSITE);

		createHeader(expertsPanel, this.messages.experts, this.icons.experts);

		// "e" is the prefix of the id column and "experts" the key getInput uses to fetch the same
		// list the rows come from.
		expertsViewer = createViewer(expertsPanel, "e", "experts");
		// Rows are the experts of the current selection in list order, which the id column relies
		// on to number them.
		expertsViewer.setInput(this.gdmpService.getSelection().getExperts().toArray());		
		// Has to follow createViewer, because it sets widths through the tableLayout field that
		// createViewer assigned.
		layoutTableColumns(expertsViewer);


		// Every selection change, including the one setSelection makes after an import, goes
		// through checkSelection.
		expertsViewer.addSelectionChangedListener(new ISelectionChangedListener() {	
			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				checkSelection();
			}
		});
	}
	
	private void checkSelection(){
		if(expertsViewer.getTable().getSelectionIndex() != -1){
			// On each row selection the old panel is disposed and a new one is built from the
			// current map and told which expert is chosen. When the selection is cleared, the
			// existing panel only becomes read-only.
			profilesPanel.dispose();
			profilesPanel = new ProfilesComposite(rightColumn, SWT.NO_BACKGROUND);

			profilesPanel.setElements(this.gdmpService.getSelection(), numberOfProfiles, profiles, this.gdmpService.getSelection().getCriteria(), (String[]) this.configuration.getValue("classes"));
			profilesPanel.setEditable(true);
			profilesPanel.setSelectionIndexExpert(expertsViewer.getTable().getSelectionIndex());
		} else{
			profilesPanel.setEditable(false);
		}
	}

	private void createHeader(Composite panel, String message, String icon){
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

	private TableViewer createViewer(Composite panel, String prefix, String element){
		Composite viewerComposite = new Composite(panel, SWT.NONE);
		GridDataFactory.fillDefaults().grab(true, true).applyTo(viewerComposite);
		// Reassigned on every call; layoutTableColumns works on whichever layout was made last.
		tableLayout = new TableColumnLayout();
		viewerComposite.setLayout(tableLayout);

		TableViewer viewer = new TableViewer(viewerComposite, SWT.FULL_SELECTION | SWT.LEFT);
		viewer.setContentProvider(ArrayContentProvider.getInstance());

		createViewerColumns(viewer, prefix, element);

		setViewerDesign(viewer);

		return viewer;
	}

	private void createViewerColumns(TableViewer viewer, String prefix, String elementType){
		createTableViewerColumn(viewer, this.messages.id, new ColumnLabelProvider() {

			@Override
	    	public String getText(Object element) {
				// Id is the prefix plus the 1-based position of the element in the listed
				// elements, so the first expert shows "e1"; an element not in that list gives
				// indexOf -1 and so "e0".
				return element != null ? prefix+(getInput(elementType).indexOf(element)+1) : null;
	        }
		});

		createTableViewerColumn(viewer, this.messages.name, new ColumnLabelProvider() {

			@Override
	    	public String getText(Object element) {
				// Name column shows the element itself when it is a String and a blank cell
				// otherwise.
				if(element instanceof String){
					return (String) element;
				} else
					return "";
	        }
		});
	}

	private void createTableViewerColumn(TableViewer viewer, String text, ColumnLabelProvider provider) {
		TableViewerColumn tableViewerColumn = new TableViewerColumn(viewer, SWT.LEFT);
		tableViewerColumn.setLabelProvider(provider);

		TableColumn tableColumn = tableViewerColumn.getColumn();
		// Users cannot resize the columns; their widths come only from layoutTableColumns.
		tableColumn.setResizable(false);
		tableColumn.setText(text);
	}

	private void setViewerDesign(TableViewer viewer){
		Table table = viewer.getTable();

		table.setHeaderVisible(true);
		table.setLinesVisible(true);
	}

	private void layoutTableColumns(TableViewer viewer) {
		TableColumn[] columns = viewer.getTable().getColumns();

		// Packing sizes each column to its header and cells before the widths are read.
		Arrays.stream(columns).forEach(TableColumn::pack);
		Integer[] widths = Arrays.stream(columns).map(TableColumn::getWidth).toArray(Integer[]::new);

		// Id column gets weight 0 and a width of its packed width plus 10, at least 30: packed 25
		// gives 35, packed 12 gives 30. The name column has weight 100, so it takes the spare
		// width and never goes below its packed width. Both lines require exactly two columns.
		tableLayout.setColumnData(columns[0], new ColumnWeightData(0, Math.max(30, widths[0] + 10)));
		tableLayout.setColumnData(columns[1], new ColumnWeightData(100, widths[1]));
	}
	

	private List<String> getInput(String elementType){
		// Without a selection an empty list comes back, so every id lookup gives indexOf -1.
		if(this.gdmpService.getSelection() == null)
			return new ArrayList<String>();
		// The unchecked cast requires the value stored under elementType to be a List of Strings.
		return (List<String>) this.gdmpService.getSelection().get(elementType);
	}

	private void createRightColumn(){
		rightColumn = new Composite(containerTwoColumns, SWT.BORDER);
		rightColumn.setLayout(new GridLayout(1, true));
		rightColumn.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		createProfilesPanel();
	}
	
	private void createProfilesPanel(){
		// Built once with the whole map; checkSelection replaces it whenever an expert is chosen.
		profilesPanel = new ProfilesComposite(rightColumn, SWT.NO_BACKGROUND);

		profilesPanel.setElements(this.gdmpService.getSelection(), numberOfProfiles, profiles, this.gdmpService.getSelection().getCriteria(), (String[]) this.configuration.getValue("classes"));
		//The table will become editable once you select the expert.
		profilesPanel.setEditable(false);
	}
	
	private void createButtonsComposite(){
		Composite buttonsComposite = new Composite(container, SWT.NONE);
		buttonsComposite.setLayout(new GridLayout(2, true));
		buttonsComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		Button exportButton = new Button(buttonsComposite, SWT.NONE);
		exportButton.setLayoutData(new GridData(SWT.LEFT, SWT.LEFT, false, true));
		// Label is the export_x pattern with the lower-cased profiles message filled in.
		exportButton.setText(MessageFormat.format(messages.export_x, messages.profiles.toLowerCase()));
		exportButton.addSelectionListener(
				new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						FileDialog dlg = createFileSaveDialog();
						
						// open returns null when the user cancels, and then nothing is written.
						String fileName = dlg.open();
						if (fileName != null) {
							writeProfiles(fileName);
						}
					}
					
					private void writeProfiles(String fileName){
						
						StringBuilder content = new StringBuilder();
						String lineSeparator = System.getProperty("line.separator");
						
						for(Triplet<Integer, Integer, Integer> key : profiles.keySet()){
							// Each line reads e:i:k:value, such as "0:2:1:0.5" for the first
							// expert, third criterion and second profile; readProfiles parses this
							// same layout back.
							content.append(key.getT1() + ":" + key.getT2() + ":" + key.getT3() + ":" + profiles.get(key));
							content.append(lineSeparator);
						}
						// Drop the trailing line separator.
						if(content.length() >= lineSeparator.length()){
							content.setLength(content.length() - lineSeparator.length());
						}
						
						saveToFile(fileName, content);
					}

					private void saveToFile(String fileName, StringBuilder content){
						try {
							PrintWriter writer = new PrintWriter(fileName, "UTF-8");
							// println appends one line separator after the trimmed content, so the
							// file ends with a single separator, which readLine does not turn into
							// an extra line.
							writer.println(content.toString());
							writer.close();
						} catch (FileNotFoundException | UnsupportedEncodingException e1) {
							// Only failures to open the file or to use the encoding are caught;
							// they are shown in an error dialog titled with the button text.
							MessageDialog.openError(getShell(), exportButton.getText(), e1.toString());
						}
					}
				}
			);
			
		Button importButton = new Button(buttonsComposite, SWT.NONE);
		importButton.setLayoutData(new GridData(SWT.LEFT, SWT.LEFT, false, true));
		importButton.setText(MessageFormat.format(messages.import_x, messages.profiles.toLowerCase()));
		importButton.addSelectionListener(
				new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						String fileName = createFileLoadDialog();
						if (fileName != null) {
							readProfiles(fileName);
						}
					}
					
					private void readProfiles(String fileName){
						// The whole map is replaced by the file's contents once every line is read,
						// so a file that cannot be read or parsed leaves it as it was. Keys are not
						// checked against the current numbers of experts, criteria or profiles.
						Map<Triplet<Integer, Integer, Integer>, Float> read = new LinkedHashMap<>();
						
						FileReader fr = null;
						BufferedReader br = null;
						
						try {
							fr = new FileReader(fileName);
							br = new BufferedReader(fr);

							String sCurrentLine;
							while ((sCurrentLine = br.readLine()) != null) { // loop all lines read from file.
								// Splits on colons; a line with fewer than four fields throws an
								// index error that is caught below, and fields after the fourth
								// are ignored.
								String[] info = sCurrentLine.split(":");
								int exp = Integer.parseInt(info[0]);
								int crit = Integer.parseInt(info[1]);
								int cl = Integer.parseInt(info[2]);
								float profile = Float.parseFloat(info[3]);
								read.put(new Triplet<Integer, Integer, Integer>(exp, crit, cl), profile);
							}
							// Clearing and refilling keeps the same map object, so any holder of
							// the reference, such as a caller of getProfiles, sees the new values.
							profiles.clear();
							profiles.putAll(read);
							profilesPanel.redrawTable();
							// Reselecting an expert fires the selection listener, which rebuilds
							// the profiles panel from the new values.
							setSelection();
						} catch (IOException | NumberFormatException | IndexOutOfBoundsException e) {
							MessageDialog.openError(getShell(), importButton.getText(), e.toString());
						} finally {
							try {
								// Runs whether or not reading succeeded, so the readers are closed
								// on every path.
								if (br != null)
									br.close();
								if (fr != null)
									fr.close();
							} catch (IOException ex) {
								ex.printStackTrace();
							}
						}
					}
					
					private void setSelection(){
						// Keeps the current expert, or falls back to the first row when none is
						// selected.
						int selection = 0;
						if(expertsViewer.getTable().getSelectionIndex() != -1){
							selection = expertsViewer.getTable().getSelectionIndex();
						}
						expertsViewer.setSelection(new StructuredSelection(expertsViewer.getElementAt(selection)), true);
					}
				}
			);
	}
	
	/**
	 * Returns the dialog unopened for the caller to open, while createFileLoadDialog opens its own
	 * and returns the chosen path or null.
	 */
	private FileDialog createFileSaveDialog() {
		final FileDialog dlg = new FileDialog(getShell(), SWT.SAVE);
		dlg.setFilterNames(FILTER_NAMES);
		dlg.setFilterExtensions(FILTER_EXTS);
		return dlg;
	}
	
	private String createFileLoadDialog() {

		final FileDialog dlg = new FileDialog(getShell(), SWT.OPEN);
		dlg.setFilterNames(FILTER_NAMES);
		dlg.setFilterExtensions(FILTER_EXTS);
		return dlg.open();
	}
	
	@Override
	protected void okPressed() {
		// Only delegates to the default OK handling; nothing is copied or checked here, and
		// callers read the map itself through getProfiles.
		super.okPressed();
	}

	/**
	 * Returns the live static map, not a copy, so changes by the caller reach the dialog's values
	 * too.
	 */
	public static Map<Triplet<Integer/*e_id*/, Integer/*i_id*/, Integer/*k_id*/>, Float/*Value*/> getProfiles(){
		return profiles;
	}
}
