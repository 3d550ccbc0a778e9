package brilato.consensusmodel;

import brilato.consensusmodel.definition.EResultElements;
import brilato.gdmp.GDMP;
import brilato.structure.Structure;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the framework's base class of multicriteria consensus models: it takes the problem
 * and the configuration, calls the model's steps in the framework's order and keeps each round's
 * record.
 */
public abstract class ConsensusModelMulticriteria {

	protected Configuration configuration;
	protected Map<EResultElements, Object> result;
	protected String[] experts;
	protected String[] criteria;
	protected String[] alternatives;
	protected int numberOfExperts;
	protected int numberOfCriteria;
	protected int numberOfAlternatives;

	/**
	 * One record per saved round: round number, preferences, their values and the consensus
	 * degree before the round, then the same after it.
	 */
	private final List<List<Object>> rounds = new ArrayList<>();

	/**
	 * Runs the model on the problem, at least one consensus round.
	 * 
	 * @return the result, by result element
	 */
	public Map<EResultElements, Object> execute(GDMP gdmp, Configuration configuration) {
		this.configuration = configuration;
		experts = gdmp.getExperts().toArray(new String[0]);
		criteria = gdmp.getCriteria().toArray(new String[0]);
		alternatives = gdmp.getAlternatives().toArray(new String[0]);
		numberOfExperts = experts.length;
		numberOfCriteria = criteria.length;
		numberOfAlternatives = alternatives.length;
		result = new LinkedHashMap<>();
		rounds.clear();

		setModelConfiguration();
		obtainConfigurationValues();
		groupPreferencesByCriteria();
		preFirstSaveRoundResults();
		do {
			consensusRound();
			groupPreferencesByCriteria();
			preSaveRoundResults();
			posSaveRoundResults();
		} while (mustBeCarriedOutAnotherRound());
		saveExecutionResults();
		return result;
	}

	protected void preSaveRoundResult(int round, Structure[] preferences, Float[][][] values, Float consensusDegree) {
		rounds.add(new ArrayList<>(Arrays.asList(round, preferences.clone(), values, consensusDegree)));
	}

	protected void posSaveRoundResult(Structure[] preferences, Float[][][] values, Float consensusDegree, Object extra) {
		rounds.get(rounds.size() - 1).addAll(Arrays.asList(preferences.clone(), values, consensusDegree, extra));
	}

	protected abstract void setModelConfiguration();

	protected abstract void obtainConfigurationValues();

	protected abstract void groupPreferencesByCriteria();

	protected abstract void preFirstSaveRoundResults();

	protected abstract void consensusRound();

	protected abstract void preSaveRoundResults();

	protected abstract void posSaveRoundResults();

	protected abstract boolean mustBeCarriedOutAnotherRound();

	protected abstract void saveExecutionResults();

	protected abstract Float[][][] obtainVisualizeValues();
}
