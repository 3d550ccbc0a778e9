package brilato.consensusmodel.ishizaka2018.provider;

import brilato.consensusmodel.ishizaka2018.l10n.Messages;
import brilato.structure.pair.Triplet;

import de.kupzog.ktable.KTable;
import de.kupzog.ktable.KTableCellEditor;
import de.kupzog.ktable.KTableCellRenderer;
import de.kupzog.ktable.KTableDefaultModel;
import de.kupzog.ktable.editors.KTableCellEditorText;
import de.kupzog.ktable.renderers.FixedCellRenderer;
import de.kupzog.ktable.renderers.TextCellRenderer;

import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Named;

import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.core.services.nls.Translation;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.wb.swt.ResourceManager;
import org.eclipse.wb.swt.SWTResourceManager;

/**
 * Provider of the values shown on the table profiles. It provides an editable interface with the
 * editable constructor, giving the experts provider_information on the limiting and central
 * profiles.
 */
public class ProfilesContentProvider extends KTableDefaultModel {

  // For the time being, we set up the abbreviations for limiting and central profiles and criterius manually
   public static final String PROVIDER_INFORMATION = "PROVIDER_INFORMATION";
  public static final String ABBREVIATION_PREFIX_CRITERION = "c";
  public static final String ABBREVIATION_LIMITING_PROFILE_PREFIX_CLASS = "lim_profile";
  public static final String ABBREVIATION_CENTRAL_PROFILE_PREFIX_CLASS = "cen_profile";
  /**
   * Keys under which the context supplies the injected values below.
   */
  public static final String SELECTION_INDEX_EXPERT = "selectionIndexExpert";
  public static final String FONT_SIZE_KEY = "fontSize";
  public static final String CELL_WIDTH_KEY_CRITERIA = "cellWidthCriteria";
  public static final String CELL_WIDTH_KEY_PROFILES = "cellWidthProfiles";
  public static final String CELL_HEIGHT_KEY = "cellHeight";
  public static final String EDITABLE = "editable";
  public static final String CRITERIA = "criteria";
  public static final String CLASSES = "classes";
  public static final String NUM_PROFILES = "num_profiles";

  /**
   * Renders the content of a standard (non fixed) cell.
   */
  private TextCellRenderer textRenderer = new TextCellRenderer(1073741840);
  /**
   * Renders the header cells.
   */
  private FixedCellRenderer fixedRenderer = new FixedCellRenderer(5);
  /**
   * Renders the fixed cells inside the table body.
   */
  private FixedCellRenderer fixedRenderersInTable = new FixedCellRenderer(4);

  /**
   * Same as previous but for selected cells.
   */
  private TextCellRenderer selectedTextRenderer = new TextCellRenderer(1073741840);
  private FixedCellRenderer selectedFixedRenderer = new FixedCellRenderer(5);
  private FixedCellRenderer selectedFixedRenderersInTable = new FixedCellRenderer(4);

  @Inject
  @Named(FONT_SIZE_KEY)
  private Integer fontSize;
  
  @Inject 
  @Named(CELL_WIDTH_KEY_CRITERIA)
  private Integer cellWidthCriteria;

  @Inject
  @Named(CELL_WIDTH_KEY_PROFILES)
  private Integer cellWidthClasses;

  @Inject 
  @Named(CELL_HEIGHT_KEY)
  private Integer cellHeight;
  
  /**
   * Expert whose values are shown and edited. It is the first component of every key in
   * experts_profiles.
   */
  @Inject
  @Named(SELECTION_INDEX_EXPERT)
  private int selection_index_expert;
  /**
   * number of predefined profiles. If it differs from the number of classes, the profiles are
   * limiting profiles; otherwise they are central profiles.
   */
  @Inject
  @Named(NUM_PROFILES)
  private int numberOfProfiles;
  /**
   * names of the criteria, one per row.
   */
  @Inject
  @Named(CRITERIA)
  private List<String> criteria;

  @Inject
  @Named(CLASSES)
  private List<String> classes;

 /**
  * Key is (expert, criterion, profile), all zero-based. A blank entry is stored as NaN. Being
  * optional, it may be absent; reads then fall into the catch and show empty cells.
  */
 @Inject @Named(PROVIDER_INFORMATION) @Optional 
 private Map<Triplet<Integer, Integer, Integer>, Float> experts_profiles;
 
  @Inject
  private KTable parent;
  
  @Inject
  @Translation
  private Messages messages;
  
  /**
   * Set only by setEditable and read by isFixedCell.
   */
  private Boolean editable;


  /**
   * Field injection runs before method injection, so parent is already set. Redrawing repaints
   * every cell when the editable state changes.
   */
  @Inject
  private void setEditable(@Optional @Named(EDITABLE) boolean editable) {
    this.editable = editable;
    parent.redraw();
  };


  /**
   * In charge of creating the style for both contents and fixed cells of the table.
   */
  @PostConstruct
  public void configTheme() {
    // @PostConstruct runs after injection, so messages and fontSize are available to setDesign.
    initialize();
    setDesign();
  }

  private void setDesign() {
    // STANDARD CELLS
    textRenderer.setForeground(ResourceManager.getColor(59, 89, 152));
    textRenderer.setBackground(ResourceManager.getColor(255, 255, 255));
    textRenderer.setAlignment(55);
    textRenderer.setFont(SWTResourceManager.getFont(messages.font_table, fontSize, SWT.NORMAL));

    // SUPER HEADERS
    fixedRenderer.setForeground(ResourceManager.getColor(255, 255, 255));
    fixedRenderer.setBackground(ResourceManager.getColor(139, 157, 195));
    fixedRenderer.setAlignment(55);
    fixedRenderer.setFont(SWTResourceManager.getFont(messages.font_table, fontSize, SWT.BOLD));
    
    // HEADERS CRITERIA || NAMES
    fixedRenderersInTable.setForeground(ResourceManager.getColor(59, 89, 152));
    fixedRenderersInTable.setBackground(ResourceManager.getColor(223, 227, 238));
    fixedRenderersInTable.setAlignment(55);
    fixedRenderersInTable.setFont(SWTResourceManager.getFont(messages.font_table, fontSize, SWT.NORMAL));

    // SELECTED STANDARD CELLS
    selectedTextRenderer.setForeground(ResourceManager.getColor(59, 89, 152));
    selectedTextRenderer.setBackground(ResourceManager.getColor(206, 217, 238));
    selectedTextRenderer.setAlignment(55);
    selectedTextRenderer.setFont(SWTResourceManager.getFont(messages.font_table, fontSize, SWT.NORMAL));

    // SELECTED SUPER HEADERS
    selectedFixedRenderer.setForeground(ResourceManager.getColor(247, 247, 247));
    selectedFixedRenderer.setBackground(ResourceManager.getColor(0, 94, 255));
    selectedFixedRenderer.setAlignment(55);
    selectedFixedRenderer.setFont(SWTResourceManager.getFont(messages.font_table, fontSize, SWT.BOLD));

    // SELECTED CRITERIA || NAMES
    selectedFixedRenderersInTable.setForeground(ResourceManager.getColor(59, 89, 152));
    selectedFixedRenderersInTable.setBackground(ResourceManager.getColor(164, 191, 238));
    selectedFixedRenderersInTable.setAlignment(55);
    selectedFixedRenderersInTable.setFont(SWTResourceManager.getFont(messages.font_table, fontSize, SWT.NORMAL));
  }


  /**
   * Set the contents of the table.
   * 
   * @param col column of the cell to be painted
   * @param row row of the cell to be painted
   */
  @Override
  public Object doGetContentAt(int col, int row) {
    Object content;
    // The top-left corner names the profile kind. With 3 classes, 2 profiles give lim_profile and
    // 3 profiles give cen_profile.
    if (col == 0 && row == 0) {
      if (numberOfProfiles != classes.size()) {
        return ABBREVIATION_LIMITING_PROFILE_PREFIX_CLASS;
      }
      return ABBREVIATION_CENTRAL_PROFILE_PREFIX_CLASS;
    }
    try {
      if (col == 0) {
        content = setCriteriaAbbreviation(row);
      } else if (row == 0) {
        content = setClassesAbbreviation(col);
      } else {
        // Row 1, column 1 reads key (expert, 0, 0). A missing key makes get return null, and
        // unboxing it throws, so the catch blanks the cell. Stored NaN is also shown as empty.
        content = Float.toString(
            experts_profiles.get(new Triplet<>(selection_index_expert,row - 1,col - 1)));
         if ("NaN".equals(content.toString())) {
          content = "";
        }
      }
    } catch (Exception e) {
      // Any failure here leaves the cell blank rather than breaking painting.
      content = "";
    }
    return content;
  }

  /**
   * Set criteria abbreviation. For the time being just c1, c2, ...
   */
  private String setCriteriaAbbreviation(int row) {
    // Row 1 gives "c1", because row 0 is the header.
    return new String(ABBREVIATION_PREFIX_CRITERION + row);
  }

  /**
   * Set classes abbreviation: the translated class label followed by the column index.
   */
  private String setClassesAbbreviation(int col) {
    // Column 2 gives class_x followed by " 2".
    return new String(messages.class_x + " " + col);
  }
 
  /**
   * @return The editor for the selected cell in case it is allowed
   */
  @Override
  public KTableCellEditor doGetCellEditor(int col, int row) {
    // When not editable every cell is fixed, so no editor is ever returned.
    if (isFixedCell(col, row)) {
      return null;
    } else {
      return new KTableCellEditorText();
    }
  }

  /**
   * Stores the value entered for the selected expert. An empty value is stored as NaN.
   */
  @Override
  public void doSetContentAt(int col, int row, Object value) {
    try {
      // Clearing a cell stores NaN, which doGetContentAt shows as empty. Non-numeric text throws
      // NumberFormatException, which is caught, so the map is left unchanged and no redraw
      // happens.
      String stringValue = ((String) value).trim();
      if (stringValue.isEmpty()) {
        stringValue = "NaN";
      }
      // Edits to the header row or column are never stored.
      if (col > 0 && row > 0){
       experts_profiles.put(new Triplet<>(selection_index_expert, row - 1, col - 1), Float.parseFloat(stringValue));
      }

      parent.redraw();
    } catch (NumberFormatException e) {
    }
  }

  /*
   * (non-Javadoc)
   * 
   * @see de.kupzog.ktable.KTableModel#getRowCount()
   */
  @Override
  public int doGetRowCount() {
    // One header row plus one row per criterion, so 4 criteria give 5 rows.
    return criteria.size() + getFixedRowCount();
  }

  /*
   * (non-Javadoc)
   * 
   * @see de.kupzog.ktable.KTableModel#getFixedHeaderRowCount()
   */
  @Override
  public int getFixedHeaderRowCount() {
    return 1;
  }

  /*
   * (non-Javadoc)
   * 
   * @see de.kupzog.ktable.KTableModel#getColumnCount()
   */
  @Override
  public int doGetColumnCount() {
    // Sized by numberOfProfiles, not by the class count. 3 profiles give 4 columns.
    return numberOfProfiles + getFixedColumnCount();
  }

  /*
   * (non-Javadoc)
   * 
   * @see de.kupzog.ktable.KTableModel#getFixedHeaderColumnCount()
   */
   @Override
  public int getFixedHeaderColumnCount() {
    return 1;
  }


  /*
   * (non-Javadoc)
   * 
   * @see de.kupzog.ktable.KTableModel#getFixedSelectableRowCount()
   */
  @Override
  public int getFixedSelectableRowCount() {
    return 0;
  }

  /*
   * (non-Javadoc)
   * 
   * @see de.kupzog.ktable.KTableModel#getFixedSelectableColumnCount()
   */
  @Override
  public int getFixedSelectableColumnCount() {
    return 0;
  }

  /*
   * (non-Javadoc)
   * 
   * @see de.kupzog.ktable.KTableModel#isColumnResizable(int)
   */
  @Override
  public boolean isColumnResizable(int col) {
    return false;
  }

  /*
   * (non-Javadoc)
   * 
   * @see de.kupzog.ktable.KTableModel#getInitialFirstRowHeight()
   */
  @Override
  public int getInitialFirstRowHeight() {
    // Min, initial and per-row heights all equal cellHeight and rows are not resizable, so every
    // row keeps that height.
    return this.cellHeight;
  }

  /*
   * (non-Javadoc)
   * 
   * @see de.kupzog.ktable.KTableModel#isRowResizable(int)
   */
  public boolean isRowResizable(int row) {
    return false;
  }

  /*
   * (non-Javadoc)
   * 
   * @see de.kupzog.ktable.KTableModel#getRowHeightMinimum()
   */
  @Override
  public int getRowHeightMinimum() {
    return this.cellHeight;
  }

  /*
   * (non-Javadoc)
   * 
   * @see de.kupzog.ktable.KTableModel#isFixedCell(int, int)
   */
  @Override
  public boolean isFixedCell(int col, int row) {
    // When editable, only column 0 and the header row are fixed. Otherwise every cell is fixed and
    // drawn with fixed renderers.
    if (editable) {
      if (col == 0)
        return true;
      else if (row < getFixedRowCount())
        return true;
      else
        return false;
    }
    return true;
  }

  /*
   * (non-Javadoc)
   * 
   * @see de.kupzog.ktable.KTableModel#isHeaderCell(int, int)
   */
  @Override
  public boolean isHeaderCell(int col, int row) {
    // Header cells are exactly the fixed cells.
    return isFixedCell(col, row);
  }

  /*
   * (non-Javadoc)
   * 
   * @see de.kupzog.ktable.models.KTableDefaultModel#doGetCellRenderer(int, int)
   */
  @Override
  public KTableCellRenderer doGetCellRenderer(int col, int row) {
    boolean selectedElementRenderer = selectedElement(col, row);
    if (isFixedCell(col, row)) {
      // The header row and column use fixedRenderer. Body cells that are fixed only because
      // editing is off use fixedRenderersInTable.
      if (col < getFixedColumnCount() || row < getFixedRowCount()) {
        return selectedElementRenderer ? selectedFixedRenderer : fixedRenderer;
      } else {
        return selectedElementRenderer ? selectedFixedRenderersInTable : fixedRenderersInTable;
      }
    } else {
      return selectedElementRenderer ? selectedTextRenderer : textRenderer;
    }
  }

  private boolean selectedElement(int col, int row) {
    return false;
  }


  /*
   * (non-Javadoc)
   * 
   * @see de.kupzog.ktable.KTableModel#doBelongsToCell(int, int)
   */
  public Point doBelongsToCell(int col, int row) {
    return null;
  }

  /*
   * (non-Javadoc)
   * 
   * @see de.kupzog.ktable.KTableModel#getInitialColumnWidth(int)
   */
  public int getInitialColumnWidth(int column) {
    // Column 0 holds criterion abbreviations, and all other columns hold profile values.
    return (column == 0) ? cellWidthCriteria : cellWidthClasses;
  }

  /*
   * (non-Javadoc)
   * 
   * @see de.kupzog.ktable.KTableModel#getInitialRowHeight(int)
   */
  public int getInitialRowHeight(int row) {

    return this.cellHeight;
  }

  /*
   * (non-Javadoc)
   * 
   * @see de.kupzog.ktable.KTableModel#doGetTooltipAt(int, int)
   */
  public String doGetTooltipAt(int col, int row) {
    // Tooltips give the full names. Row n shows criteria entry n-1, and column n shows classes
    // entry n-1.
    if (col == 0 && row == 0) {
      return "";
    } else if (col < getFixedColumnCount()) {
      return criteria.get(row - 1);
    } else if (row < getFixedRowCount()) {
      return classes.get(col - 1);
    }
    return "";
  }
  
  }
