/*
 * Defines the string keys for the model's parameters as constants; several of them are whole
 * phrases with spaces, so any lookup must use the exact text.
 */
package brilato.consensusmodel.ishizaka2018;

/**
 * Interface that contains the IDs that will be used for each parameter.
 * 
 */
public interface IParametersIDs {

	String CLASSES = "classes";
	String PROFILES = "profiles";
	String PAIRWISE_ALTERNATIVES_PROFILE = "pairwise_alternatives_profiles";
	String PAIRWISE_CRITERIA = "pairwise_criteria";
	String CENTRAL_PROFILES = "central profiles";
	String EPSILON = "epsilon";
	String COST = "cost";
	String WEIGHTS = "weights";
	/**
	 * These three keys carry the values agreed for all decision makers, not for any single expert.
	 */
	String AGREED_PROFILE_EXPERTS = "agreed profile for all decision makers";
	String AGREED_WEIGHTS_EXPERTS = "agreed weights for all decision makers";
	String AGREED_PAIRWISE_EXPERTS = "agreed pairwise comparison alternatives-profiles for all decision makers";
	String PESSIMISTIC_VISION = "pessimistic vision";
}
