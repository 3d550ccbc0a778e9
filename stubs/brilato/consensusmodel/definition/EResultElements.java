package brilato.consensusmodel.definition;

/**
 * Stand-in for the framework's keys of a consensus model's result.
 */
public enum EResultElements {
	consensus_model, consensus_threshold, initial_consensus_degree, maxround, number_of_rounds_required,
	consensus_degree_achieved, classification_of_alternatives
}
