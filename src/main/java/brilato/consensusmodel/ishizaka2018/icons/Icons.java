/*
 * Plain holder of public string fields, one per section plus the profiles dialog.
 */
package brilato.consensusmodel.ishizaka2018.icons;

public class Icons {

	public String pairwise;
	public String experts;
	public String criteria;
	public String alternatives;
	public String profiles;
	public String profiles_dialog;
}
