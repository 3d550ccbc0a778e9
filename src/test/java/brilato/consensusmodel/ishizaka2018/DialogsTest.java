/*
 * Drives the three dialogs through their widgets with synthetic SWT events and checks the static
 * maps the dialogs expose. Each test builds a fresh context through TestProblem and opens a dialog
 * without blocking. It selects rows in the dialog's tables, types into cells or matrix fields, and
 * reads back the map entry the selection and cell point to. The export and import tests write a
 * file in the temporary directory, change a value, import it back and compare. They then import a
 * cut-short file, which must leave the maps as they were. The helpers depend on the depth-first
 * widget order from TestProblem.find.
 */
package brilato.consensusmodel.ishizaka2018;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import brilato.consensusmodel.ishizaka2018.dialog.PairwiseCriteriaDialog;
import brilato.consensusmodel.ishizaka2018.dialog.PairwiseLimitingProfilesAlternativesDialog;
import brilato.consensusmodel.ishizaka2018.dialog.ProfilesDialog;
import brilato.mpr.MPR;
import brilato.structure.pair.Quadruple;
import brilato.structure.pair.Triplet;

import de.kupzog.ktable.KTable;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The three dialogs, made and opened as the example does, on the example's problem: three
 * experts, three criteria, four alternatives and two limiting profiles.
 */
class DialogsTest {

	/**
	 * JUnit gives each test method its own temporary directory, so the files of one test never
	 * reach another.
	 */
	@TempDir
	Path dir;

	/**
	 * Clicks the profiles table's cell (columns 150 then 80 wide, rows 40 high), types the value
	 * and presses Enter.
	 * 
	 * @return the text the cell's editor showed before typing
	 */
	private static String typeInCell(KTable table, int col, int row, String value) {
		Event click = new Event();
		// Aims at the cell's centre past the 150-wide header column: col 2, row 3 gives x = 150 +
		// 80 + 40 = 270 and y = 120 + 20 = 140.
		click.x = 150 + 80 * (col - 1) + 40;
		click.y = 40 * row + 20;
		table.notifyListeners(SWT.MouseDown, click);
		// The click must have opened exactly the cell editor as the table's first Text.
		Text editor = TestProblem.find(table, Text.class).get(0);
		String shown = editor.getText();
		editor.setText(value);
		Event enter = new Event();
		enter.detail = SWT.TRAVERSE_RETURN;
		// TRAVERSE_RETURN stands for Enter, which makes the editor commit its text to the table.
		editor.notifyListeners(SWT.Traverse, enter);
		return shown;
	}

	private static void typeInMatrix(Text cell, String value) {
		cell.setText(value);
		// A Text fires DefaultSelection on Enter, and the matrix fields take their value on it.
		cell.notifyListeners(SWT.DefaultSelection, new Event());
	}

	/**
	 * The i-th table found gets row rows[i]; in the alternative test the rows 1, 2, 3, 1 become
	 * the map key Quadruple(1, 2, 3, 1).
	 */
	private static void selectRows(Dialog dialog, int... rows) {
		List<Table> tables = TestProblem.find(dialog.getShell(), Table.class);
		for (int i = 0; i < rows.length; i++) {
			TestProblem.select(tables.get(i), rows[i]);
		}
	}

	/**
	 * Imports a file whose last line is cut short, and closes the error message it brings.
	 */
	private void importCutShort(Dialog dialog, String lines) throws IOException, ReflectiveOperationException {
		Path file = Files.writeString(dir.resolve("cut-short.txt"), lines);
		// Queued before the import so that, once the error message runs its own event loop, this
		// closes every child shell of the dialog; without it the message would wait for a user and
		// the test would hang.
		dialog.getShell().getDisplay().asyncExec(() -> Arrays.stream(dialog.getShell().getShells()).forEach(Shell::close));
		TestProblem.callButton(dialog, "Import", "readProfiles", file.toString());
	}

	@Test
	void profilesTableKeepsNumbersEmptiesAsNaNAndIgnoresText() {
		ProfilesDialog dialog = TestProblem.open(ProfilesDialog.class, TestProblem.context());
		Triplet<Integer, Integer, Integer> benDeliverySecondProfile = new Triplet<>(1, 2, 1);
		selectRows(dialog, 1);
		// An untouched cell shows "0.0"; after typing, the key for this cell holds 2.5.
		assertEquals("0.0", typeInCell(TestProblem.find(dialog.getShell(), KTable.class).get(0), 2, 3, "2.5"));
		assertEquals(2.5F, ProfilesDialog.getProfiles().get(benDeliverySecondProfile));

		// Reopening rebuilds the widgets, so the row is selected again and the table found anew;
		// the 2.5 survives in the static map.
		dialog.close();
		dialog.open();
		selectRows(dialog, 1);
		KTable table = TestProblem.find(dialog.getShell(), KTable.class).get(0);
		assertEquals("2.5", typeInCell(table, 2, 3, ""));
		assertTrue(ProfilesDialog.getProfiles().get(benDeliverySecondProfile).isNaN());
		// The NaN from the empty entry is shown as "", and text that is not a number leaves it
		// NaN.
		assertEquals("", typeInCell(table, 2, 3, "abc"));
		assertTrue(ProfilesDialog.getProfiles().get(benDeliverySecondProfile).isNaN());
		dialog.close();
	}

	@Test
	void profilesExportAndImportBack() throws IOException, ReflectiveOperationException {
		ProfilesDialog dialog = TestProblem.open(ProfilesDialog.class, TestProblem.context());
		Triplet<Integer, Integer, Integer> key = new Triplet<>(2, 1, 0);
		ProfilesDialog.getProfiles().put(key, 4.5F);
		// Copied so the later put of 7 cannot change what the import must restore.
		Map<Triplet<Integer, Integer, Integer>, Float> exported = new LinkedHashMap<>(ProfilesDialog.getProfiles());
		String file = dir.resolve("profiles.txt").toString();
		TestProblem.callButton(dialog, "Export", "writeProfiles", file);
		// Changed after export so that only a working import can make the map equal to the copy
		// again.
		ProfilesDialog.getProfiles().put(key, 7F);
		TestProblem.callButton(dialog, "Import", "readProfiles", file);
		assertEquals(exported, ProfilesDialog.getProfiles());
		// Its second line lacks fields, and the map must still equal the export, so a failed
		// import keeps the values from before it.
		importCutShort(dialog, "0:0:0:1.5\n0:1");
		assertEquals(exported, ProfilesDialog.getProfiles());
		dialog.close();
	}

	@Test
	void criteriaMatrixTakesComparisonAndReciprocal() {
		PairwiseCriteriaDialog dialog = TestProblem.open(PairwiseCriteriaDialog.class, TestProblem.context());
		// Row 2 selects the third matrix, which the test reads as getPairwiseCriteria().get(2).
		selectRows(dialog, 2);
		List<Text> cells = TestProblem.find(dialog.getShell(), Text.class);
		// The 3 by 3 fields are in row-major order, so index 2 is position (0, 2) and index 6 = 2
		// * 3 + 0 is its reciprocal (2, 0).
		typeInMatrix(cells.get(2), "4");
		MPR carla = PairwiseCriteriaDialog.getPairwiseCriteria().get(2);
		assertEquals(4F, carla.getValue(0, 2));
		assertEquals(0.25F, carla.getValue(2, 0));
		assertEquals("0.25", cells.get(6).getText());
		dialog.close();
	}

	/**
	 * Stores text, not the MPR objects, so later setValueSymmetrically calls on the same objects
	 * cannot alter the expected copy.
	 */
	private static Map<Object, String> asText(Map<?, MPR> matrices) {
		Map<Object, String> text = new HashMap<>();
		matrices.forEach((key, mpr) -> text.put(key, mpr.toString()));
		return text;
	}

	@Test
	void criteriaMatricesExportAndImportBack() throws IOException, ReflectiveOperationException {
		PairwiseCriteriaDialog dialog = TestProblem.open(PairwiseCriteriaDialog.class, TestProblem.context());
		PairwiseCriteriaDialog.getPairwiseCriteria().get(0).setValueSymmetrically(0, 1, 3);
		// 1/7 has no short decimal form, so the round trip must keep the value exactly as toString
		// shows it.
		PairwiseCriteriaDialog.getPairwiseCriteria().get(1).setValueSymmetrically(1, 2, 1 / 7.0);
		Map<Object, String> exported = asText(PairwiseCriteriaDialog.getPairwiseCriteria());
		String file = dir.resolve("criteria.txt").toString();
		// This dialog's Export and Import listeners also use methods named writeProfiles and
		// readProfiles.
		TestProblem.callButton(dialog, "Export", "writeProfiles", file);
		PairwiseCriteriaDialog.getPairwiseCriteria().get(1).setValueSymmetrically(1, 2, 5);
		TestProblem.callButton(dialog, "Import", "readProfiles", file);
		assertEquals(exported, asText(PairwiseCriteriaDialog.getPairwiseCriteria()));
		importCutShort(dialog, "0>1,2;0.5,1\n1");
		assertEquals(exported, asText(PairwiseCriteriaDialog.getPairwiseCriteria()));
		dialog.close();
	}

	@Test
	void alternativeAgainstProfileTakesComparisonAndReciprocal() {
		PairwiseLimitingProfilesAlternativesDialog dialog = TestProblem
				.open(PairwiseLimitingProfilesAlternativesDialog.class, TestProblem.context());
		selectRows(dialog, 1, 2, 3, 1);
		List<Text> cells = TestProblem.find(dialog.getShell(), Text.class);
		// In the 2 by 2 matrix field 1 is position (0, 1) and field 2 is (1, 0), where 1 / 5 shows
		// as "0.2".
		typeInMatrix(cells.get(1), "5");
		MPR comparison = PairwiseLimitingProfilesAlternativesDialog.getPairwiseAlterativesProfiles()
				.get(new Quadruple<>(1, 2, 3, 1));
		assertEquals(5F, comparison.getValue(0, 1));
		assertEquals(0.2F, comparison.getValue(1, 0));
		assertEquals("0.2", cells.get(2).getText());
		dialog.close();
	}

	@Test
	void alternativeProfileMatricesExportAndImportBack() throws IOException, ReflectiveOperationException {
		PairwiseLimitingProfilesAlternativesDialog dialog = TestProblem
				.open(PairwiseLimitingProfilesAlternativesDialog.class, TestProblem.context());
		Map<Quadruple<Integer, Integer, Integer, Integer>, MPR> matrices = PairwiseLimitingProfilesAlternativesDialog
				.getPairwiseAlterativesProfiles();
		matrices.get(new Quadruple<>(0, 1, 2, 1)).setValueSymmetrically(0, 1, 1 / 3.0);
		Map<Object, String> exported = asText(matrices);
		String file = dir.resolve("alternatives-profiles.txt").toString();
		TestProblem.callButton(dialog, "Export", "writeProfiles", file);
		// Replaces the 1/3 written to the file, so the import has to bring 1/3 back for the maps
		// to match.
		matrices.get(new Quadruple<>(0, 1, 2, 1)).setValueSymmetrically(0, 1, 9);
		TestProblem.callButton(dialog, "Import", "readProfiles", file);
		assertEquals(exported, asText(PairwiseLimitingProfilesAlternativesDialog.getPairwiseAlterativesProfiles()));
		// Keys in this format take four fields before the matrix, and the second line stops after
		// three.
		importCutShort(dialog, "0>0>0>0>1,2;0.5,1\n0>0>1");
		assertEquals(exported, asText(PairwiseLimitingProfilesAlternativesDialog.getPairwiseAlterativesProfiles()));
		dialog.close();
	}
}
