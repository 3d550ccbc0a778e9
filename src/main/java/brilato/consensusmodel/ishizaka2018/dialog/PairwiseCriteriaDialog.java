/*
 * Shows a dialog in which each expert of the problem selected in the injected service gets a
 * pairwise comparison matrix over that problem's criteria. The left column lists the experts in a
 * table. Picking a row rebuilds the right-hand matrix panel for that expert. Two buttons export
 * all matrices to a text file, one "index>matrix" line per expert, and import them back. The
 * matrices sit in a static map keyed by zero-based expert index, which matches the experts table's
 * row index; getPairwiseCriteria hands this map to other code. The map is prepared before any
 * controls are built, and only when the service has a selection.
 */
package brilato.consensusmodel.ishizaka2018.dialog;

import brilato.consensusmodel.ishizaka2018.icons.Icons;
import brilato.consensusmodel.ishizaka2018.l10n.Messages;
import brilato.gdmp.GDMP;
import brilato.gdmp.service.IGDMPService;
import brilato.mpr.MPR;
import brilato.mpr.MPRParser;
import brilato.mpr.gui.composite.MPRDialogPairwiseCriteriaComposite;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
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

public class PairwiseCriteriaDialog extends TitleAreaDialog {

    /**
     * Plugin id that ResourceManager uses to resolve the icon paths taken from Icons, for the
     * title image and the header images.
     */
    private static final String PLUGIN_ID = "brilato.consensusmodel.ishizaka2018";

    /**
     * CSS class names passed to the styling engine for the shell and for the experts panel.
     */
    private static final String DIALOG_CLASS_SHELL = "DialogClassShell";
    private static final String TABLE_VIEWER_CLASS_COMPOSITE = "TableViewerClassComposite";

    /**
     * Both file dialogs offer this one filter, and the name at index 0 pairs with the extension at
     * index 0.
     */
    private final static String FILTER_NAMES[] = { "txt files (*.txt)" };
    private final static String FILTER_EXTS[] = { "*.txt" };

    private Composite container;
    private Composite containerTwoColumns;
    private Composite leftColumn;
    private Composite rightColumn;
    private Composite expertsPanel;
    private MPRDialogPairwiseCriteriaComposite mprPanel;

    private TableViewer expertsViewer;
    private TableColumnLayout tableLayout;

    /**
     * createDialogArea dereferences gdmpService, engine, messages and icons, so injection has to
     * happen before the dialog is opened.
     */
    @Inject
    private IGDMPService gdmpService;

    @Inject
    private IStylingEngine engine;

    @Translation
    @Inject
    private Messages messages;

    @Translation
    @Inject
    private Icons icons;

    /**
     * Problem the stored matrices were built for; checkConditionsInitializePairwise compares its
     * simple name with the current selection.
     */
    private GDMP gdmp;
    /**
     * Static, so one map is shared by every instance and by getPairwiseCriteria; each constructor
     * replaces it with a new empty map, while a caller still holding the old reference keeps the
     * old contents.
     */
    private static Map<Integer, MPR> pairwiseMatrices;

    /**
     * Passing null gives the dialog no parent shell.
     */
    public PairwiseCriteriaDialog() {
        super(null);
        pairwiseMatrices = new HashMap<>();
    }

    public PairwiseCriteriaDialog(Shell parentShell) {
        super(parentShell);
        pairwiseMatrices = new HashMap<>();
    }

    /**
     * Without a selection only the styled, empty area is returned and the map is left untouched.
     */
    @Override
    protected Control createDialogArea(Composite parent) {
        container = (Composite) super.createDialogArea(parent);
        GridLayoutFactory.fillDefaults().margins(0, 0).applyTo(container);
        styleDialog();

        if (gdmpService.getSelection() != null) {
            checkConditionsInitializePairwise();
            createControls();
        }

        return container;
    }

    private void styleDialog() {
        engine.setClassname(getShell(), DIALOG_CLASS_SHELL);
        getShell().setText(messages.pairwise_comparison_criteria);
        setTitleImage(ResourceManager.getPluginImage(PLUGIN_ID, icons.pairwise));
        setTitle(messages.pairwise_comparison_criteria);
        setMessage(messages.introduce_pairswise_criteria, IMessageProvider.NONE);
    }

    /**
     * Rebuilds every matrix when no problem is remembered or when the selected problem has a
     * different simple name; when the name is the same it keeps the existing matrices and only
     * adds the missing ones.
     */
    private void checkConditionsInitializePairwise() {
        if (gdmp == null) {
            initializePairwaiseMatrices();
        } else {
            if (!gdmp.getSimpleName().equals(gdmpService.getSelection().getSimpleName())) {
                initializePairwaiseMatrices();
            } else {
                changesPairwaiseMatrices();
            }
        }
    }

    /**
     * Each matrix is sized by the criteria count: 3 experts and 4 criteria give keys 0, 1 and 2,
     * each holding new MPR(4). Keys at or above the current expert count are not removed.
     */
    private void initializePairwaiseMatrices() {
        this.gdmp = gdmpService.getSelection();
        int numberOfCriteria = gdmp.getCriteria().size();
        for (int expert = 0; expert < gdmp.getExperts().size(); expert++) {
            pairwiseMatrices.put(expert, new MPR(numberOfCriteria));
        }
    }

    /**
     * A stored matrix is kept as it is, even if the criteria count changed; only indices with no
     * entry get a new matrix.
     */
    private void changesPairwaiseMatrices() {
        this.gdmp = gdmpService.getSelection();
        int numberOfCriteria = gdmp.getCriteria().size();
        for (int expert = 0; expert < gdmp.getExperts().size(); expert++) {
            MPR mpr = pairwiseMatrices.get(expert);
            pairwiseMatrices.put(expert, mpr == null ? new MPR(numberOfCriteria) : mpr);
        }
    }

    /**
     * Experts go on the left and the matrix on the right, and the button row goes below in the
     * outer container. The right column and mprPanel must exist before checkSelection runs,
     * because it disposes the panel and rebuilds it inside rightColumn.
     */
    private void createControls() {
        containerTwoColumns = new Composite(container, SWT.NONE);
        GridLayout gridLayout = new GridLayout(2, false);
        containerTwoColumns.setLayout(gridLayout);
        GridData gridDataParent = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
        containerTwoColumns.setLayoutData(gridDataParent);

        createLeftColumn();
        createRightColumn();
        createButtonsComposite();
    }

    private void createLeftColumn() {
        leftColumn = new Composite(containerTwoColumns, SWT.BORDER);
        leftColumn.setLayout(new GridLayout(1, true));
        GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
        // The small width hint keeps the experts column's preferred width low, so its size comes
        // mostly from its grabbed share of the free space.
        gd.widthHint = 40;
        leftColumn.setLayoutData(gd);

        createExpertsPanel();
    }

    private void createExpertsPanel() {
        expertsPanel = new Composite(leftColumn, SWT.NONE);
        expertsPanel.setLayout(new GridLayout(1, true));
        expertsPanel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        engine.setClassname(expertsPanel, TABLE_VIEWER_CLASS_COMPOSITE);

        createHeader(expertsPanel, messages.experts, icons.experts);
        // Prefix "e" and key "experts" give id cells such as e1 and e2; getInput uses the same key
        // to look the list up again.
        expertsViewer = createViewer(expertsPanel, "e", "experts");
        // The input is an array of the expert list, so row i shows expert i and lines up with map
        // key i.
        expertsViewer.setInput(gdmpService.getSelection().getExperts().toArray());
        layoutTableColumns(expertsViewer);
        expertsViewer.addSelectionChangedListener(new ISelectionChangedListener() {
            @Override
            public void selectionChanged(SelectionChangedEvent event) {
                checkSelection();
            }
        });
    }

    /**
     * Disposes the current panel and creates a new one bound to the selected expert's stored MPR
     * and the current criteria, then makes it editable. When nothing is selected, the existing
     * panel is only made read-only.
     */
    private void checkSelection() {
        if (expertsViewer.getTable().getSelectionIndex() != -1) {
            MPR mpr = pairwiseMatrices.get(expertsViewer.getTable().getSelectionIndex());
            mprPanel.dispose();
            mprPanel = new MPRDialogPairwiseCriteriaComposite(rightColumn, SWT.NO_BACKGROUND);
            mprPanel.setElements(new Object[] { mpr, gdmpService.getSelection().getCriteria() });
            mprPanel.setEditable(true);
        } else {
            mprPanel.setEditable(false);
        }
    }

    /**
     * Two-column header: the plugin icon, then the text with two trailing spaces appended.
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
     * Each call replaces tableLayout, so layoutTableColumns works on the table of the most
     * recently created viewer.
     */
    private TableViewer createViewer(Composite panel, String prefix, String element) {
        Composite viewerComposite = new Composite(panel, SWT.NONE);
        GridDataFactory.fillDefaults().grab(true, true).applyTo(viewerComposite);
        tableLayout = new TableColumnLayout();
        viewerComposite.setLayout(tableLayout);

        TableViewer viewer = new TableViewer(viewerComposite, SWT.FULL_SELECTION | SWT.LEFT);
        viewer.setContentProvider(ArrayContentProvider.getInstance());
        createViewerColumns(viewer, prefix, element);
        setViewerDesign(viewer);

        return viewer;
    }

    /**
     * The id column shows the prefix plus the element's 1-based position in the list from
     * getInput, so the third expert shows e3. indexOf returns the first equal element, so two
     * experts with equal names show the same id.
     */
    private void createViewerColumns(TableViewer viewer, String prefix, String elementType) {
        createTableViewerColumn(viewer, messages.id, new ColumnLabelProvider() {
            @Override
            public String getText(Object element) {
                return element != null ? (prefix + (PairwiseCriteriaDialog.this.getInput(elementType).indexOf(element) + 1))
                        : null;
            }
        });

        // Strings are shown as they are; any other element type gets empty text.
        createTableViewerColumn(viewer, messages.name, new ColumnLabelProvider() {
            @Override
            public String getText(Object element) {
                if (element instanceof String) {
                    return (String) element;
                }
                return "";
            }
        });
    }

    /**
     * Columns cannot be resized by the user, so their widths come only from layoutTableColumns.
     */
    private void createTableViewerColumn(TableViewer viewer, String text, ColumnLabelProvider provider) {
        TableViewerColumn tableViewerColumn = new TableViewerColumn(viewer, SWT.LEFT);
        tableViewerColumn.setLabelProvider(provider);
        TableColumn tableColumn = tableViewerColumn.getColumn();
        tableColumn.setResizable(false);
        tableColumn.setText(text);
    }

    private void setViewerDesign(TableViewer viewer) {
        Table table = viewer.getTable();
        table.setHeaderVisible(true);
        table.setLinesVisible(true);
    }

    /**
     * Packs the columns to measure their content. The id column then gets weight 0 and a width of
     * max(30, packed + 10): a packed width of 14 gives 30, and 25 gives 35. The name column gets
     * weight 100, with its packed width as the minimum.
     */
    private void layoutTableColumns(TableViewer viewer) {
        TableColumn[] columns = viewer.getTable().getColumns();
        Arrays.stream(columns).forEach(TableColumn::pack);
        Integer[] widths = Arrays.stream(columns).map(TableColumn::getWidth).toArray(Integer[]::new);
        tableLayout.setColumnData(columns[0], new ColumnWeightData(0, Math.max(30, widths[0] + 10)));
        tableLayout.setColumnData(columns[1], new ColumnWeightData(100, widths[1]));
    }

    /**
     * Without a selection this returns an empty list, so indexOf yields -1 and the id cell shows
     * the prefix followed by 0. The cast assumes the value under the key is a list of strings.
     */
    @SuppressWarnings("unchecked")
    private List<String> getInput(String elementType) {
        if (gdmpService.getSelection() == null) {
            return new ArrayList<>();
        }
        return (List<String>) gdmpService.getSelection().get(elementType);
    }

    private void createRightColumn() {
        rightColumn = new Composite(containerTwoColumns, SWT.BORDER);
        rightColumn.setLayout(new GridLayout(1, true));
        rightColumn.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        createMPRPanel();
    }

    /**
     * Placeholder matrix sized to the criteria count. It is not put in the map and stays read-only
     * until an expert is picked.
     */
    private void createMPRPanel() {
        mprPanel = new MPRDialogPairwiseCriteriaComposite(rightColumn, SWT.NO_BACKGROUND);
        MPR mpr = new MPR(gdmpService.getSelection().getCriteria().size());
        mprPanel.setElements(new Object[] { mpr, gdmpService.getSelection().getCriteria() });
        mprPanel.setEditable(false);
    }

    private void createButtonsComposite() {
        Composite buttonsComposite = new Composite(container, SWT.NONE);
        buttonsComposite.setLayout(new GridLayout(2, true));
        buttonsComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        Button exportButton = new Button(buttonsComposite, SWT.NONE);
        exportButton.setLayoutData(new GridData(SWT.LEFT, SWT.LEFT, false, true));
        // The button label fills the export_x pattern with the lowercased pairwise_matrices text;
        // the import button does the same with import_x.
        exportButton.setText(MessageFormat.format(messages.export_x, messages.pairwise_matrices.toLowerCase()));
        exportButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                FileDialog dlg = createFileSaveDialog();
                String fileName = dlg.open();
                if (fileName != null) {
                    writeProfiles(fileName);
                }
            }

            // Writes one line per map entry as key, '>' and the MPR text, for example "0>"
            // followed by the matrix text. The lines follow the HashMap's iteration order.
            private void writeProfiles(String fileName) {
                StringBuilder content = new StringBuilder();
                String lineSeparator = System.getProperty("line.separator");
                for (Integer expert : pairwiseMatrices.keySet()) {
                    content.append(expert + ">" + pairwiseMatrices.get(expert).toString());
                    content.append(lineSeparator);
                }
                // Drop the trailing line separator
                if (content.length() >= lineSeparator.length()) {
                    content.setLength(content.length() - lineSeparator.length());
                }
                saveToFile(fileName, content);
            }

            // println adds one final line separator after the content. If the file cannot be
            // opened or the charset is unsupported, the error is shown in a dialog titled with the
            // button text.
            private void saveToFile(String fileName, StringBuilder content) {
                PrintWriter writer;
                try {
                    writer = new PrintWriter(fileName, "UTF-8");
                    writer.println(content.toString());
                    writer.close();
                } catch (FileNotFoundException | UnsupportedEncodingException e1) {
                    MessageDialog.openError(getShell(), exportButton.getText(), e1.toString());
                }
            }
        });

        Button importButton = new Button(buttonsComposite, SWT.NONE);
        importButton.setLayoutData(new GridData(SWT.LEFT, SWT.LEFT, false, true));
        importButton.setText(MessageFormat.format(messages.import_x, messages.pairwise_matrices.toLowerCase()));
        importButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                String fileName = createFileLoadDialog();
                if (fileName != null) {
                    readProfiles(fileName);
                }
            }

            // Splits each line on '>'. The left part is parsed as the expert index, and the right
            // part goes to the parser that MPRParser.discover picks for that text. A line without
            // '>' throws an index exception, and an empty line fails parseInt(""); both are
            // reported in a dialog. Text after a second '>' is ignored. readLine returns no empty
            // last line for the separator that println adds on export.
            private void readProfiles(String fileName) {
                // The map is replaced only once every line is read, so an import that stops
                // partway leaves it as it was.
                Map<Integer, MPR> read = new HashMap<>();
                FileReader fr = null;
                BufferedReader br = null;
                try {
                    fr = new FileReader(fileName);
                    br = new BufferedReader(fr);
                    String sCurrentLine;
                    while ((sCurrentLine = br.readLine()) != null) {
                        String[] info = sCurrentLine.split(">");
                        int exp = Integer.parseInt(info[0]);
                        String mpr = info[1];
                        MPRParser textForGenerateMPR = MPRParser.discover(mpr);
                        read.put(exp, textForGenerateMPR.parse(mpr));
                    }
                    pairwiseMatrices.clear();
                    pairwiseMatrices.putAll(read);

                    // Redraws the panel, then sets a selection so the listener runs checkSelection
                    // and rebuilds the panel from the imported matrix.
                    mprPanel.redrawTable();
                    setSelection();
                } catch (IOException | NumberFormatException | IndexOutOfBoundsException e) {
                    MessageDialog.openError(getShell(), importButton.getText(), e.toString());
                } finally {
                    try {
                        if (br != null) {
                            br.close();
                        }
                        if (fr != null) {
                            fr.close();
                        }
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
            }

            // Reselects the current row, or row 0 when none is selected; setSelection fires the
            // selection listener.
            private void setSelection() {
                int selection = 0;
                if (expertsViewer.getTable().getSelectionIndex() != -1) {
                    selection = expertsViewer.getTable().getSelectionIndex();
                }
                expertsViewer.setSelection(new StructuredSelection(expertsViewer.getElementAt(selection)), true);
            }
        });
    }

    /**
     * Returns the save dialog without opening it; the caller opens it and gets null on cancel.
     */
    private FileDialog createFileSaveDialog() {
        FileDialog dlg = new FileDialog(getShell(), SWT.SAVE);
        dlg.setFilterNames(FILTER_NAMES);
        dlg.setFilterExtensions(FILTER_EXTS);
        return dlg;
    }

    /**
     * Opens the dialog at once and returns the chosen path, or null on cancel.
     */
    private String createFileLoadDialog() {
        FileDialog dlg = new FileDialog(getShell(), SWT.OPEN);
        dlg.setFilterNames(FILTER_NAMES);
        dlg.setFilterExtensions(FILTER_EXTS);
        return dlg.open();
    }

    @Override
    protected void okPressed() {
        // Only delegates; the matrices already live in the static map, so nothing is copied on OK.
        super.okPressed();
    }

    /**
     * Returns the static map itself, not a copy, so it can be read after the dialog closes until
     * the next constructor call replaces it.
     */
    public static Map<Integer, MPR> getPairwiseCriteria() {
        return pairwiseMatrices;
    }
}
