package brilato.mpr.gui.composite;

import brilato.mpr.MPR;

import java.util.Arrays;

import org.eclipse.swt.widgets.Composite;

/**
 * Stand-in for the framework's editor of one comparison of an alternative against a profile: the
 * 2x2 matrix, its rows and columns named after the selected alternative (x1, ...) and profile
 * (p1, ...).
 */
public class MPRDialogPairwiseAlternativesProfilesComposite extends MPRDialogPairwiseCriteriaComposite {

	public MPRDialogPairwiseAlternativesProfilesComposite(Composite parent, int style) {
		super(parent, style);
	}

	/**
	 * @param elements the matrix first; the names come from the selection indexes
	 */
	@Override
	public void setElements(Object[] elements) {
		mpr = (MPR) elements[0];
		names = Arrays.asList("x", "p");
		createTable();
	}

	public void setSelectionIndexAlternative(int index) {
		names.set(0, "x" + (index + 1));
		createTable();
	}

	public void setSelectionIndexProfile(int index) {
		names.set(1, "p" + (index + 1));
		createTable();
	}
}
