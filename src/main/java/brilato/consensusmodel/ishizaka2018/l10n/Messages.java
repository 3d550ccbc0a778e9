/*
 * Holds localized strings, filled by e4 @Translation injection, for sidebar menu entries and for
 * labels shared across views.
 */
package brilato.consensusmodel.ishizaka2018.l10n;

public class Messages {

    // sidebar menu
    public String experts;
    public String criteria;
    public String alternatives;
    public String profiles;
    public String pairwise_matrices;
    public String pairwise_comparison_criteria;
    public String pairwise_comparison_profiles;
    public String introduce_pairswise_criteria;
    public String introduce_pairswise_profiles;
    public String introduce_profiles;
    
    // shared
    public String name;
    public String id;
    /**
     * Font name that the profiles table passes to every one of its cell renderers.
     */
    public String font_table;
    public String import_x;
    public String export_x;
    public String class_x;
}
