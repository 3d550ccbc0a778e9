/*
 * Runs a single-round group sorting model in which each expert's criteria comparisons and
 * alternative-versus-profile comparisons are turned into eigenvector priorities, weighted into
 * global priorities, and used to place every alternative in one of the configured classes.
 * obtainConfigurationValues must run first: it reads the configuration and seeds
 * consensualPairwiseAlternativesProfiles with clones of the experts' comparisons.
 * preFirstSaveRoundResults then computes weights, local and global priorities and the group
 * classification from that data. A consensus round first pulls criteria comparisons, profile
 * values and alternative-profile comparisons together through an external minimum-cost consensus
 * script, then reruns the same priority and classification chain. Each step writes map fields that
 * the next step reads, and mustBeCarriedOutAnotherRound returns false, so the results report one
 * round and the class text of each alternative.
 */
package brilato.consensusmodel.ishizaka2018;

import brilato.consensumodel.addon.E4DIAddon;
import brilato.consensusmodel.ConsensusModelMulticriteria;
import brilato.consensusmodel.definition.EResultElements;
import brilato.consensusmodel.ishizaka2018.dialog.PairwiseCriteriaDialog;
import brilato.consensusmodel.ishizaka2018.dialog.PairwiseLimitingProfilesAlternativesDialog;
import brilato.consensusmodel.ishizaka2018.dialog.ProfilesDialog;
import brilato.mpr.MPR;
import brilato.structure.Structure;
import brilato.structure.pair.Pair;
import brilato.structure.pair.Quadruple;
import brilato.structure.pair.Triplet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

import org.apache.commons.math3.linear.EigenDecomposition;
import org.apache.commons.math3.linear.MatrixUtils;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.linear.RealVector;

public class Ishizaka2018 extends ConsensusModelMulticriteria{

	private static final String CONSENSUS_MODEL_NAME = "A. Ishizaka et al. (2018)";

    // Model configuration parameters
	private Boolean centralProfiles, pesimisticVision;
    /**
     * Set in initializeVariables. It equals the class count for central profiles and one fewer for
     * limiting profiles, so 3 classes give 3 or 2 profiles.
     */
    private Integer numberOfProfiles;
    private String[] classes;
    private Float epsilon;
    private Integer[] cost;
    private Float[] expertsWeights;

    //Preferences data
    private Map<Triplet<Integer,Integer,Integer>,Float> profiles;
    /**
     * Keyed by (expert, criterion, profile) and filled by setProfiles with the values after
     * consensus. computeChangeDegreesConsensualProfiles compares these against the experts' own
     * profiles.
     */
    private Map<Triplet<Integer,Integer,Integer>,Float> consensualProfiles;
    /**
     * Keyed by (expert, criterion, alternative, profile), each entry a 2x2 MPR whose cell (0,1) is
     * the only value read or changed. Local priorities are computed only from this map, never from
     * pairwiseAlternativesProfiles.
     */
    private Map<Quadruple<Integer,Integer,Integer,Integer>, MPR> consensualPairwiseAlternativesProfiles;
    /**
     * Keyed by expert index 0..experts-1, each a criteria-by-criteria comparison matrix.
     */
    private Map<Integer,MPR> pairwiseCriteriaByExpert;
    /**
     * The experts' own comparisons with the same keys as the consensual map. Every change-degree
     * adjustment restarts from a clone of these values.
     */
    private Map<Quadruple<Integer,Integer,Integer,Integer>, MPR> pairwiseAlternativesProfiles;
    
    //Preferences calculated
    private Map<Integer, Float[]> criteriaWeightsByExpert;
    /**
     * Normalized priority of the alternative side of each 2x2 comparison, rounded to three
     * decimals.
     */
    private Map<Quadruple<Integer,Integer,Integer,Integer>,Double> localPriorityAlternatives;
    /**
     * Normalized priority of the profile side of each 2x2 comparison, rounded to three decimals.
     */
    private Map<Quadruple<Integer,Integer,Integer,Integer>,Double> localPriorityProfiles;
    /**
     * Keyed by (expert, alternative, profile). Each value is the criteria-weighted sum of the
     * local alternative priorities.
     */
    private Map<Triplet<Integer,Integer,Integer>,Double> globalPrioritiesAlternativesByExpert;
    /**
     * Same keys as the alternatives map, but built from the local profile priorities.
     */
    private Map<Triplet<Integer,Integer,Integer>,Double> globalPrioritiesProfilesByExpert;
    
    //Group classification
    private Map<Pair<Integer, Integer>, Integer> classificationAlternativesByExpert;
    /**
     * Final class index per alternative index. The index selects the name from classes when the
     * result is printed.
     */
    private Map<Integer, Integer> classificationByAlternatives;
    /**
     * The classes tied for the highest frequency, set by halfCase. The tie-break methods shrink it
     * from the front until a class is chosen.
     */
    private List<Integer> classesHalfCase;

    /**
     * One slot per expert plus a last slot for the collective, sized in initializeVariables.
     */
    private Structure[] visualizationPreferences;
    
	@Override
	protected void setModelConfiguration() {
        // These configuration keys are read back later by getMapParameters, so the key strings
        // must match exactly.
        this.configuration.setValue("pairwise_criteria", PairwiseCriteriaDialog.getPairwiseCriteria());
        this.configuration.setValue("pairwise_alternatives_profiles", PairwiseLimitingProfilesAlternativesDialog.getPairwiseAlterativesProfiles());
        this.configuration.setValue("profiles", ProfilesDialog.getProfiles());
	}

	@Override
	protected void obtainConfigurationValues() {
		// Order matters because initializeVariables uses classes, centralProfiles and
		// pairwiseAlternativesProfiles, which only exist after the parameters are read.
		this.getParametersValue();  		
		this.initializeVariables();
	}
	
	private void getParametersValue() {
        this.getBooleanParameters();
        this.getVectorsParameters();
        this.getMapParameters();
        this.getValueParameters();    
	}
	
	private void getBooleanParameters() {
        this.centralProfiles = this.getBooleanValue("central profiles");       
        // The flag only decides exact ties in the two half-case tie-break methods, where true
        // picks the second tied class.
        this.pesimisticVision = (Boolean)this.configuration.getValue("pessimistic vision");
	}
	
	private Boolean getBooleanValue(String id) {
		return (Boolean)this.configuration.getValue(id);
	}
	
	private void getVectorsParameters() {
        // The array position of a class name is the class index used by every classification map
        // and by classificationAlternativesToString.
        this.classes = (String[])this.configuration.getValue("classes");        
        // cost and weights are handed unchanged to the consensus script. expertsWeights[s] also
        // weights expert s in setCollectiveConsensualValues, so the positions must line up with
        // expert indices.
        this.cost = (Integer[])this.configuration.getValue("cost");  
        this.expertsWeights = (Float[])this.configuration.getValue("weights");
	}
	
	@SuppressWarnings("unchecked")
	private void getMapParameters() {
        this.profiles = (Map<Triplet<Integer,Integer,Integer>, Float>)this.configuration.getValue("profiles");
        this.pairwiseCriteriaByExpert = (Map<Integer, MPR>)this.configuration.getValue("pairwise_criteria");
        this.pairwiseAlternativesProfiles = (Map<Quadruple<Integer,Integer,Integer,Integer>, MPR>)this.configuration.getValue("pairwise_alternatives_profiles");
	}
	
	private void getValueParameters() {
		// Used as the consensus script's threshold and also reported unchanged as the consensus
		// degree achieved.
		this.epsilon = (Float)this.configuration.getValue("epsilon");
	}


	private void initializeVariables() {
        // For example, 4 classes give 4 central profiles, or 3 limiting profiles that separate the
        // 4 classes.
        this.numberOfProfiles = this.centralProfiles ? this.classes.length : this.classes.length - 1;
        // The extra slot at index experts.length holds the collective structure built by
        // computeCollective.
        this.visualizationPreferences = new Structure[this.experts.length+1];
        this.consensualProfiles = new LinkedHashMap<Triplet<Integer,Integer,Integer>,Float>();	
        this.consensualPairwiseAlternativesProfiles = new LinkedHashMap<Quadruple<Integer,Integer,Integer,Integer>, MPR>();
        // Must run after numberOfProfiles is set, because the expected map size depends on it.
        this.initializePairwiseComparisons();
        
        //Initialize the attribute "consensualPairwiseAlternativesProfiles" with the same values that "pairwiseAlternativesProfiles".
        for(Quadruple<Integer,Integer,Integer,Integer> key: this.pairwiseAlternativesProfiles.keySet()) {
            try {
                // One clone is stored per key. If cloning throws, only the stack trace is printed
                // and that key gets no consensual entry.
                this.consensualPairwiseAlternativesProfiles.put(key, (MPR)this.pairwiseAlternativesProfiles.get(key).clone());
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }    		
        }
	}
	
	private void initializePairwiseComparisons() {
        // The expected size is experts x criteria x alternatives x profiles, e.g. 2x3x4x2 = 48.
        // Any other count discards all given comparisons and rebuilds the map.
        if(this.pairwiseAlternativesProfiles.size() != (this.experts.length * this.criteria.length * this.alternatives.length *this.numberOfProfiles)) {
            this.initializePairwiseAlternativesProfiles();          
        }
        if(this.pairwiseCriteriaByExpert.isEmpty()) {
            // An empty map is replaced by one new MPR per expert, sized to the number of criteria.
            this.pairwiseCriteriaByExpert = this.initializeModifiedPairwiseCriteria();
        } 
	}
	
	
	private void initializePairwiseAlternativesProfiles() {
		// Clears the map first, so keys from a partial configuration cannot survive next to the
		// rebuilt ones.
		this.pairwiseAlternativesProfiles.clear();
    	for(int s = 0; s<this.experts.length; s++) {  		
    		for(int j=0; j<this.criteria.length; j++) {
    			for(int k=0; k<this.alternatives.length; k++) {
                	for(int i=0; i<this.numberOfProfiles; i++) {
                		Quadruple<Integer ,Integer, Integer, Integer> q= new Quadruple<Integer,Integer,Integer, Integer>(s,j,k,i);
                		// Each alternative-versus-profile comparison is a 2x2 matrix. Rows 0 and 1
                		// are later read as the alternative and the profile.
                		this.pairwiseAlternativesProfiles.put(q, new MPR(2));
                	}
                }
    		}    		
    	}
	}
	
	private Map<Integer, MPR> initializeModifiedPairwiseCriteria() {
    	Map<Integer, MPR> result = new HashMap<Integer, MPR>();
    	for(int exp=0; exp<this.experts.length; exp++) {   
    	   	result.put(exp, new MPR(this.criteria.length));	 
    	}
    	return result;
	}

	@Override
	protected void preFirstSaveRoundResults() {
		// Weights come from the experts' own criteria comparisons here, whereas a consensus round
		// replaces them. Each later step reads the maps filled by the step before it.
		this.computeWeightingVectors(this.pairwiseCriteriaByExpert);
		this.computeLocalPriorities();
		this.computeGlobalPriorities();
		this.groupAggregation();
		// Saved as round 1 with a consensus value of 0, using the visualization structures.
		this.preSaveRoundResult(1, this.visualizationPreferences, this.obtainVisualizeValues(), 0F);
	    // The initial degree is recorded as 0 and the round limit as 1, matching
	    // mustBeCarriedOutAnotherRound returning false.
	    this.result.put(EResultElements.initial_consensus_degree, 0);		
	    this.result.put(EResultElements.maxround, 1);
	    this.result.put(EResultElements.consensus_threshold, this.epsilon);
	    this.result.put(EResultElements.consensus_model, CONSENSUS_MODEL_NAME);
	}
	

	@Override
	protected void preSaveRoundResults() {
		this.preSaveRoundResult(1, this.visualizationPreferences, this.obtainVisualizeValues(), 0F);	
	}

	@Override
	protected void consensusRound() {
		// Consensus runs first because it rewrites criteriaWeightsByExpert and
		// consensualPairwiseAlternativesProfiles, and the priorities below are then recomputed
		// from them.
		this.computeConsensus();		
		this.computeLocalPriorities();
		this.computeGlobalPriorities();
		this.groupAggregation();
	}
	
	private void computeConsensus() {
		this.computeConsensusCriteriaWeights();
		this.computeConsensusProfiles();
		// Change degrees need consensualProfiles from the previous step. The pairwise consensus
		// then works on the comparisons those degrees adjusted.
		this.computeChangeDegreesConsensualProfiles();
		this.computeConsensusPairwiseComparisons();
	}
	
	private void computeConsensusCriteriaWeights() {
		// Sized by the base-class criteria count, and filled only through setValueSymmetrically.
		MPR consensusPairwise= new MPR(this.numberOfCriteria);
		// Visits each unordered criteria pair once with j < l. The symmetric setter fills the
		// mirrored cell.
		for(int j=0; j<this.criteria.length-1; j++) {
			for(int l=j+1; l<this.criteria.length; l++) {
				Float[] values = new Float[this.experts.length];
				for(int s=0; s<this.experts.length; s++) {
					values[s]=(Float)this.pairwiseCriteriaByExpert.get(s).getValue(j,l);
				}
				// When experts disagree, values are scaled to [0,1], run through the script, and
				// mapped back. For example, {2,4,6} become {0,0.5,1}, and a script result of 0.75
				// returns to 0.75x4+2 = 5. The results are then collapsed to one weighted value.
				if(!this.computePreConsensus(values)) {
					Float[] nValues = this.normalizeValues(values);
					ArrayList<String> consensusWeightsMC = this.computeMinimumCostConsensus(nValues);
					consensusWeightsMC = this.getOriginalValues(values, consensusWeightsMC);
					values = this.setCollectiveConsensualValues(consensusWeightsMC);
				}
				// values[0] is either the unanimous value or the weighted collective value,
				// because setCollectiveConsensualValues writes the same sum into every slot.
				consensusPairwise.setValueSymmetrically(j, l, values[0]); 
			}
		}
		this.setConsensualWeightsToExperts(consensusPairwise);		
	}
	
	private void setConsensualWeightsToExperts(MPR consensusPairwise) {
		for(int s=0; s<this.experts.length; s++) {
			// Every expert gets the weight vector of the same consensus matrix, so all rows of
			// criteriaWeightsByExpert are equal after a consensus round.
			this.criteriaWeightsByExpert.put(s, Ishizaka2018Utils.normalizeVector(this.computeWeightsVector(consensusPairwise)));
		}
	}
	
	private void computeConsensusProfiles() {
		// This local map shadows the field of the same name. It is keyed by (criterion, profile)
		// and holds one value per expert.
		Map<Pair<Integer,Integer>, Float[]> consensualProfiles = new LinkedHashMap<Pair<Integer,Integer>, Float[]>();
		for(int j=0; j<this.criteria.length; j++) {
			for(int i=0; i<this.numberOfProfiles; i++) {
				Float[] values = new Float[this.experts.length];
				for(int s=0; s<this.experts.length; s++) {
					// Every (expert, criterion, profile) triple is expected in profiles, because
					// the values are compared and unboxed later.
					values[s]=this.profiles.get(new Triplet<Integer,Integer, Integer>(s, j, i));
				}
				if(!this.computePreConsensus(values)) {
					Float[] nValues = this.normalizeValues(values);
					ArrayList<String> consensualProfilesMinimumCost = this.computeMinimumCostConsensus(nValues);
					consensualProfilesMinimumCost = this.getOriginalValues(values, consensualProfilesMinimumCost);
					consensualProfiles.put(new Pair<Integer, Integer>(j,i), this.setCollectiveConsensualValues(consensualProfilesMinimumCost));
				}
				else {
					// Unanimous profile values are kept unchanged for every expert.
					consensualProfiles.put(new Pair<Integer, Integer>(j,i), values);
				}
			}
		}
		this.setProfiles(consensualProfiles);
	}
	private boolean computePreConsensus(Object[] values) {
		// Returns true for an empty array or when every element equals the first by equals(). For
		// example, {3,3,3} is true and {3,4,3} is false. The same check serves Float values and
		// Integer class lists.
		if(!(Arrays.asList(values).isEmpty()) && !(Arrays.asList(values).stream().allMatch(values[0]::equals))) {
			return false;
		}
		return true;
	}

	private Float[] normalizeValues(Float[] values) {
		// Min-max scaling. It is only called after computePreConsensus returned false, so max >
		// min and the divisor is not zero. For example, {2,4,6} become {0, 0.5, 1}.
		Float min = Collections.min(Arrays.asList(values));
		Float max = Collections.max(Arrays.asList(values));
		Float[] normalizedValues = new Float[values.length];
		for(int i=0; i<values.length; i++) {
			normalizedValues[i]= (values[i]-min)/(max-min);
		}
		return normalizedValues;
	}

	@SuppressWarnings("unchecked")
	private ArrayList<String> computeMinimumCostConsensus(Float[] values) {
		// Evaluates the script through the addon's service with epsilon, cost, the normalized
		// values and the expert weights. The result is cast to a list of strings that callers
		// parse as floats, indexed by expert.
		return (ArrayList<String>)E4DIAddon.aseService.createFragmentBuilder().
					putVariable("epsilon", this.epsilon).putVariable("cost", this.cost).
					putVariable("weights", this.expertsWeights).putVariable("prefs",values).
					setCode("consensus.zhang2011minimumcostVectorWeights(epsilon, cost, prefs, weights)").setOutputType("java.util.ArrayList").eval().getResult();
	
	}
	
	private ArrayList<String> getOriginalValues(Float[] values, ArrayList<String> consensualProfilesMinimumCost) {
		// Recomputes min and max from the unscaled values so each result maps back as v x (max -
		// min) + min, the inverse of normalizeValues. With min 2 and max 6, 0.25 becomes 3.0.
		Float min = Collections.min(Arrays.asList(values));
		Float max = Collections.max(Arrays.asList(values));
		ArrayList<String> originalValues = new ArrayList<String>();
		for(String value: consensualProfilesMinimumCost) {
			originalValues.add(Float.toString(((max-min)*Float.parseFloat(value))+min));
		}
		return originalValues;
	}
	

	/**
	 * The array length follows the script's result, but only the first experts.length entries are
	 * read and filled.
	 */
	private Float[] setCollectiveConsensualValues(ArrayList<String> consensusProfilesMC) {
		Float[] result = new Float[consensusProfilesMC.size()];
		Float acum=0F;
		for(int s=0; s<this.experts.length; s++) {
				// Weighted sum over experts. For example, values {5,3} with weights {0.6,0.4} give
				// 4.2, which is then written into every slot.
				acum+= Float.parseFloat(consensusProfilesMC.get(s))*this.expertsWeights[s];
		}
		for(int s=0; s<this.experts.length; s++) {
			result[s]=acum;
		}
		return result;
	}
	private void setProfiles(Map<Pair<Integer, Integer>, Float[]> consensusProfiles) {
		for( Pair<Integer, Integer> pair: consensusProfiles.keySet()) {
			// Slot s of each array becomes expert s's consensual value for that (criterion,
			// profile).
			for(int s=0; s < consensusProfiles.get(pair).length; s++) {
				this.consensualProfiles.put(new Triplet<Integer,Integer, Integer>(s, pair.getLeft(), pair.getRight()), consensusProfiles.get(pair)[s]);
			}
		}
	}
	
	private void computeChangeDegreesConsensualProfiles() {
		Map<Triplet<Integer,Integer,Integer>,Float> changeDegrees= new HashMap<Triplet<Integer,Integer,Integer>,Float>();
		for(int s=0; s<this.experts.length; s++) {
			for(int j=0; j<this.criteria.length; j++) {
				for(int i=0; i<this.numberOfProfiles; i++) {
						Float consensualProfile= this.consensualProfiles.get(new Triplet<Integer,Integer,Integer>(s,j,i));
						Float expertProfile= this.profiles.get(new Triplet<Integer,Integer,Integer>(s,j,i));
						// The percentage by which the consensual value falls short of the expert's
						// value. Expert 4 and consensual 5 give -25, and expert 4 and consensual 3
						// give 25.
						Float changeDegree= (100F-((consensualProfile/ expertProfile)*100F));
						changeDegrees.put(new Triplet<Integer,Integer,Integer>(s,j,i),changeDegree);
				}
			}
		}
		// The degrees are applied straight away to each expert's alternative-versus-profile
		// comparisons for the same criterion and profile.
		this.computeNewComparisionProfilesAlternatives(changeDegrees);
	}

	private void computeNewComparisionProfilesAlternatives(Map<Triplet<Integer,Integer,Integer>,Float> changeDegrees) {
		for(int s=0; s<this.experts.length; s++) {
			for(int j=0; j<this.criteria.length; j++) {
				for(int i=0; i<this.numberOfProfiles; i++) {
					Float changeDegree = changeDegrees.get(new Triplet<Integer,Integer,Integer>(s,j,i));
					for(int k=0; k<this.alternatives.length; k++) {
						try {
							// Starts from a clone of the expert's original comparison, so the
							// scaling never compounds on values already changed in the consensual
							// map.
							MPR pairwiseExpert= (MPR)this.pairwiseAlternativesProfiles.get(new Quadruple<Integer,Integer,Integer,Integer>(s, j, k, i)).clone();
							Float currentValuation = (Float)pairwiseExpert.getValue(0,1);
							// Only a change degree above 11 in absolute value rescales the
							// comparison. Otherwise the consensual entry keeps whatever value it
							// already holds.
							if(Math.abs(changeDegree)>11) {
								// Scales by (1 + degree/100). A value of 3 with degree -25 becomes
								// 2.25, and 8 with degree 25 becomes 10, which is then capped at
								// 9.
								currentValuation = currentValuation+(currentValuation*(changeDegree/100F));
								if(currentValuation > 9F) {
									currentValuation = 9F;
								}
								else if(currentValuation < 0.11111111F) {
									currentValuation=0.11111111F;
								}
								// The symmetric setter keeps cell (1,0) consistent with the new
								// (0,1) value before the clone replaces the consensual entry.
								pairwiseExpert.setValueSymmetrically(0, 1, currentValuation);
								this.consensualPairwiseAlternativesProfiles.put(new Quadruple<Integer,Integer,Integer,Integer>(s, j, k, i), pairwiseExpert);
							}
						} catch (CloneNotSupportedException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
	}
	
	/**
	 * For each (criterion, alternative, profile), gathers every expert's cell (0,1) from the
	 * consensual map, as changed by the step before.
	 */
	private void computeConsensusPairwiseComparisons() {
		for(int j=0; j<this.criteria.length; j++) {
			for(int k=0; k<this.alternatives.length; k++) {
				for(int i=0; i<this.numberOfProfiles; i++) {
					Float[] values = new Float[this.experts.length];
					for(int s=0; s<this.experts.length; s++) {
						values[s]= (Float)this.consensualPairwiseAlternativesProfiles.get(new Quadruple<Integer,Integer,Integer,Integer>(s,j,k,i)).getValue(0,1);
					}
					if(!this.computePreConsensus(values)) {
						Float[] nValues = this.normalizeValues(values);
						ArrayList<String> consensusPairwiseMC = this.computeMinimumCostConsensus(nValues);
						consensusPairwiseMC = this.getOriginalValues(values, consensusPairwiseMC);
						// Unlike the criteria and profile cases, each expert keeps their own
						// consensual value here instead of one weighted value.
						values = this.setIndividualConsensualValues(consensusPairwiseMC);
					}
					for(int sM=0; sM<this.experts.length; sM++) {
						// Rounds to two decimals, e.g. 2.256 becomes 2.26. The value is written
						// into the MPR held by the map, and unanimous values are rounded the same
						// way.
						this.consensualPairwiseAlternativesProfiles.get(new Quadruple<Integer,Integer,Integer,Integer>(sM,j,k,i)).setValueSymmetrically(0,1, ((double) Math.round(values[sM]*100.0)/100));
					}
				}
			}
		}
	}

	private Float[] setIndividualConsensualValues(ArrayList<String> consensusProfilesMC) {
		Float[] result = new Float[consensusProfilesMC.size()];
		for(int s=0; s<consensusProfilesMC.size(); s++) {
			// Parses each script entry as is, with no expert weighting.
			result[s]=Float.parseFloat(consensusProfilesMC.get(s)); 
		}
		return result;
	}

	private void computeWeightingVectors(Map<Integer, MPR> criteriaPairwise) {	
		// Rebuilt on each call, so earlier weights do not survive.
		this.criteriaWeightsByExpert = new HashMap<Integer, Float[]>();
		for(int s=0; s<this.experts.length; s++) {
			RealVector weightingVector =  this.computeWeightsVector(criteriaPairwise.get(s));
			this.criteriaWeightsByExpert.put(s, Ishizaka2018Utils.normalizeVector(weightingVector));
		}
	}
	
	private RealVector computeWeightsVector(MPR mpr) {
		RealMatrix matrix = MatrixUtils.createRealMatrix(Ishizaka2018Utils.transformMPR(mpr));
		EigenDecomposition descomposition = new EigenDecomposition(matrix);
		// The principal eigenvector: the decomposition does not order the eigenvalues.
		double[] eigenvalues = descomposition.getRealEigenvalues();
		// Picks the index of the largest real eigenvalue. Strict > keeps the earlier index on
		// ties, so eigenvalues {0.1, 3.02, -0.06} select index 1.
		return descomposition.getEigenvector(IntStream.range(0, eigenvalues.length).reduce((a, b) -> eigenvalues[b] > eigenvalues[a] ? b : a).getAsInt());
	}
		
	private void computeLocalPriorities() {
		// Both maps are replaced on each call and filled from every key of
		// consensualPairwiseAlternativesProfiles.
		this.localPriorityAlternatives=new LinkedHashMap<Quadruple<Integer,Integer,Integer,Integer>,Double>();
		this.localPriorityProfiles=new LinkedHashMap<Quadruple<Integer,Integer,Integer,Integer>,Double>();
		for(Quadruple<Integer,Integer,Integer,Integer> key: this.consensualPairwiseAlternativesProfiles.keySet()) {
			//only uses the consensus pairwise
			RealMatrix matrix = MatrixUtils.createRealMatrix(Ishizaka2018Utils.transformMPR(this.consensualPairwiseAlternativesProfiles.get(key)));
			EigenDecomposition descomposition = new EigenDecomposition(matrix);
			// Takes the eigenvector at position 0 of the decomposition for each 2x2 matrix, then
			// normalizes it.
			RealVector priority = descomposition.getEigenvector(0);
			Float[] normalizedPriority= Ishizaka2018Utils.normalizeVector(priority);
			// Component 0 is the alternative's priority and component 1 the profile's, each
			// rounded to three decimals, e.g. 0.6667 becomes 0.667.
			this.localPriorityAlternatives.put(new Quadruple<Integer, Integer, Integer, Integer>(key.getQ1(), key.getQ2(),key.getQ3(),key.getQ4()), ((double) Math.round(normalizedPriority[0]*1000.0)/1000));
			this.localPriorityProfiles.put(new Quadruple<Integer, Integer, Integer, Integer>(key.getQ1(), key.getQ2(),key.getQ3(),key.getQ4()), ((double) Math.round(normalizedPriority[1]*1000.0)/1000));
		}
	}

	private void computeGlobalPriorities() {
		this.computeGlobalPrioritiesAlternatives();
		this.computeGlobalPrioritiesProfiles();
	}
	
	private void computeGlobalPrioritiesAlternatives() {
		this.globalPrioritiesAlternativesByExpert = new HashMap<Triplet<Integer, Integer, Integer>, Double>();
		for(int k=0; k<this.alternatives.length; k++) {
			for(int s=0; s<this.experts.length; s++) {
				for(int i=0; i<this.numberOfProfiles; i++) {
					double globalPriority=0F;
					for(int j=0; j<this.criteria.length; j++) {
						// Weighted sum over criteria. Local priorities 0.75 and 0.5 with expert
						// weights 0.6 and 0.4 give 0.45 + 0.2 = 0.65, stored to three decimals.
						globalPriority+= (this.localPriorityAlternatives.get(new Quadruple<Integer, Integer, Integer, Integer>(s,j,k,i)) * this.criteriaWeightsByExpert.get(s)[j]);
					}
					this.globalPrioritiesAlternativesByExpert.put(new Triplet<Integer, Integer, Integer>(s,k,i), ((double) Math.round(globalPriority*1000)/1000));
				}			
			}
		}
	}
	
	private void computeGlobalPrioritiesProfiles() {
		this.globalPrioritiesProfilesByExpert = new LinkedHashMap<Triplet<Integer, Integer, Integer>, Double>();
		for(int k=0; k<this.alternatives.length; k++) {
			for(int s=0; s<this.experts.length; s++) {
				for(int i=0; i<this.numberOfProfiles; i++) {
					double globalPriority=0F;
					for(int j=0; j<this.criteria.length; j++) {
						// Same weighting as for alternatives, applied to the profile side of each
						// comparison.
						globalPriority+= (this.localPriorityProfiles.get(new Quadruple<Integer, Integer, Integer, Integer>(s,j,k,i)) * this.criteriaWeightsByExpert.get(s)[j]);
					}
					this.globalPrioritiesProfilesByExpert.put(new Triplet<Integer, Integer, Integer>(s,k,i), ((double) Math.round(globalPriority*1000)/1000));
				}			
			}
		}
	}
	
	private void groupAggregation() {
		// Per-expert classes must exist first, because assignAlternativesToClasses reads
		// classificationAlternativesByExpert.
		this.assignAlternativesToClassesByExpert();	
		this.assignAlternativesToClasses();
	}

	private void assignAlternativesToClassesByExpert() {
		this.classificationAlternativesByExpert = new LinkedHashMap<Pair<Integer, Integer>, Integer>();
		if(this.centralProfiles) {
			this.classifyAlternativesByExpertCentralProfiles();
		}
		else {
			this.classifyAlternativesByExpertLimitingProfiles();
		}			
	}
	
	private void classifyAlternativesByExpertCentralProfiles() {
		// Reset for each (alternative, expert) below. The keys of the result map are (alternative,
		// expert).
		Double minDistance = Double.MAX_VALUE;
		Double distance;
		int assignedClass = -1;	
		for(int k = 0 ; k<this.alternatives.length; k++) {
			for(int s=0; s<this.experts.length; s++) {
				minDistance = Double.MAX_VALUE;
				for(int i=0; i<this.numberOfProfiles; i++) {
					Double p_ks = this.globalPrioritiesAlternativesByExpert.get(new Triplet(s,k,i));
					Double p_is = this.globalPrioritiesProfilesByExpert.get(new Triplet(s,k,i));
					// Distance between the alternative's and the central profile's global
					// priorities. Strict < gives the first profile on ties, so distances {0.2,
					// 0.05, 0.1} give class 1.
					distance = Math.abs(p_ks-p_is);
					if(distance<minDistance) {
						minDistance = distance;
						assignedClass=i;
					}
				}	
				this.classificationAlternativesByExpert.put(new Pair<Integer, Integer>(k,s), assignedClass);
			}			
		}
	}
	
	private void classifyAlternativesByExpertLimitingProfiles() {
		Double p_ks;
		Double p_is;
		int assignedClass = -1;	
		for(int s=0; s<this.experts.length; s++) {
			for(int k = 0 ; k<this.alternatives.length; k++) {
				for(int i=0; i<this.numberOfProfiles; i++) {
					// If no profile is beaten, the class stays numberOfProfiles, which is the last
					// class index when there are profiles + 1 classes.
					assignedClass = numberOfProfiles;
					p_ks = this.globalPrioritiesAlternativesByExpert.get(new Triplet(s,k,i));
					p_is = this.globalPrioritiesProfilesByExpert.get(new Triplet(s,k,i));
					// Takes the first profile whose priority the alternative exceeds. With two
					// profiles, beating profile 0 gives class 0, beating only profile 1 gives
					// class 1, and beating neither gives class 2.
					if(p_ks>p_is) {
						assignedClass=i;
						break;
					}
				}	
				this.classificationAlternativesByExpert.put(new Pair<Integer, Integer>(k,s), assignedClass);
			}			
		}
	}
	
	private void assignAlternativesToClasses() {	
		this.classificationByAlternatives = new HashMap<Integer, Integer>();
		// One list reused for every alternative and cleared at the start of each pass.
		List<Integer> classesAssignedToAlternativeByExperts = new LinkedList<Integer>();
		for(int k = 0 ; k<this.alternatives.length; k++) {
			classesAssignedToAlternativeByExperts.clear();
			for(int s=0; s<this.experts.length; s++) {
				classesAssignedToAlternativeByExperts.add(this.classificationAlternativesByExpert.get(new Pair<Integer, Integer>(k,s)));
			}
			// Sorting ascending means a unanimous list yields its class at index 0.
			Collections.sort(classesAssignedToAlternativeByExperts);
			this.classifyAlternative(classesAssignedToAlternativeByExperts, k);
		}
	}


	private void classifyAlternative(List<Integer> classesAssignedToAlternativesByExperts, Integer alt) {
		// Unanimity uses the same equals-based check as the value consensus, applied to the
		// Integer class indices.
		boolean unanimity = this.computePreConsensus(classesAssignedToAlternativesByExperts.toArray());
		if(unanimity) {
			this.classificationByAlternatives.put(alt, classesAssignedToAlternativesByExperts.get(0));
		}
		else {
			// Both this branch and halfCase take the map's first entry as the top class and count,
			// so they rely on countRepeatedClasses listing the most frequent class first.
			Map<Integer, Integer> repeatedClasses =Ishizaka2018Utils.countRepeatedClasses(classesAssignedToAlternativesByExperts); 
			if(this.halfCase(repeatedClasses)) {
				if(this.centralProfiles) {
					this.computeHalfCaseCentralProfiles(alt);
				}
				else {
					this.computeHalfCaseLimitingProfiles(alt);
				}			
			}
			else {
				this.classificationByAlternatives.put(alt, repeatedClasses.entrySet().iterator().next().getKey());
			}
		}	
	}
	
	private boolean halfCase(Map<Integer, Integer> repeatedClasses) {
		this.classesHalfCase = new LinkedList<Integer>();
		// The count of the map's first entry serves as the maximum frequency that other classes
		// are matched against.
		Integer maxFrequency = repeatedClasses.get(repeatedClasses.keySet().toArray()[0]);
		for(Integer repeatedClass: repeatedClasses.keySet()) {
			 if(maxFrequency.equals(repeatedClasses.get(repeatedClass))) {
				 this.classesHalfCase.add(repeatedClass);
			 }
		}
		// Two or more classes sharing that count mean a tie. For example, two experts choosing
		// class 0 and two choosing class 1 put both classes in classesHalfCase.
		if(this.classesHalfCase.size()>=2) {
			return true;
		}
		return false;
	}
	
	/**
	 * Only the first two tied classes are compared in each pass. If more are tied and the first
	 * does not win, it is dropped and the loop repeats, so it ends once two remain.
	 */
	private void computeHalfCaseCentralProfiles(Integer k) {
		boolean classAssigned = false;
		while(!classAssigned) {
			Double acumDistances1 = 0.0;
			Double acumDistances2 = 0.0;
			for(int s=0; s<this.experts.length; s++) {
				Double globalPriorityExpertClass1 = this.globalPrioritiesAlternativesByExpert.get(new Triplet<Integer, Integer, Integer>(s, k, classesHalfCase.get(0)));
				Double globalPriorityExpertClass2 = this.globalPrioritiesAlternativesByExpert.get(new Triplet<Integer, Integer, Integer>(s, k, classesHalfCase.get(1)));
				Double globalPriorityProfile1 = this.globalPrioritiesProfilesByExpert.get(new Triplet<Integer, Integer, Integer>(s, k, classesHalfCase.get(0)));
				Double globalPriorityProfile2 = this.globalPrioritiesProfilesByExpert.get(new Triplet<Integer, Integer, Integer>(s, k, classesHalfCase.get(1)));
				// Sums, over all experts, the distance between the alternative's and the profile's
				// global priorities for each of the two tied classes.
				acumDistances1+= Math.abs(globalPriorityExpertClass1 - globalPriorityProfile1);
				acumDistances2+= Math.abs(globalPriorityExpertClass2 - globalPriorityProfile2);
			}
			// Rounding to three decimals before comparing makes sums such as 0.3004 and 0.2996
			// both 0.3, and so equal.
			acumDistances1 = ((double) Math.round(acumDistances1*1000)/1000);
			acumDistances2 = ((double) Math.round(acumDistances2*1000)/1000);
			// The smaller total distance wins. For example, sums 0.3 and 0.5 give the first tied
			// class.
			if(acumDistances1<acumDistances2) {
				this.classificationByAlternatives.put(k, this.classesHalfCase.get(0));
				classAssigned = true;
			}
			else {
				if(this.classesHalfCase.size()==2) {
					if(acumDistances1>acumDistances2) {
						this.classificationByAlternatives.put(k, this.classesHalfCase.get(1));
					}
					else {
						// On exactly equal sums, the pessimistic setting picks the second tied
						// class and otherwise the first.
						if(this.pesimisticVision) {
							this.classificationByAlternatives.put(k, this.classesHalfCase.get(1));
						}
						else{
							this.classificationByAlternatives.put(k, this.classesHalfCase.get(0));
						}	
					}
					classAssigned = true;	
				}
				else {
					// Drops the first tied class so that the next pass compares the following two.
					this.classesHalfCase.remove(0);
				}
			}
		}
	}
	
	/**
	 * Tie-break for limiting profiles. X holds the experts who chose the first tied class and Y
	 * those who chose the second. X's total margin over the first tied class's limiting profile is
	 * compared with Y's total margin under it, and the larger margin for X keeps the first class.
	 */
	private void computeHalfCaseLimitingProfiles(Integer alt) {
		boolean classAssigned = false;
		while (!classAssigned) {
			// The groups are rebuilt on each pass from the current first two tied classes. Experts
			// who chose any other class join neither group.
			List<Integer> x = new LinkedList<Integer>();
			List<Integer> y = new LinkedList<Integer>();
			for(Integer exp= 0; exp<this.experts.length; exp++) {
				Integer classAssignedByExpert = this.classificationAlternativesByExpert.get(new Pair<Integer, Integer>(alt, exp));
				if(classAssignedByExpert.equals(this.classesHalfCase.get(0))) {
					x.add(exp);
				}
				else if(classAssignedByExpert.equals(this.classesHalfCase.get(1))) {
					y.add(exp);
				}
			}
			// Both groups are measured against the first tied class's profile, and the totals are
			// rounded to three decimals before comparing.
			Double distanceGroupX = Math.round(this.computeDistancesGroupExpertClass1(x,alt,this.classesHalfCase.get(0))*1000)/1000.0;
			Double distanceGroupY = Math.round(this.computeDistancesGroupExpertClass2(y,alt,this.classesHalfCase.get(0))*1000)/1000.0;	
			if(distanceGroupX>distanceGroupY) {
				this.classificationByAlternatives.put(alt, this.classesHalfCase.get(0));
				classAssigned = true;
			}
			else {
				if(this.classesHalfCase.size()==2) {
					if(distanceGroupX<distanceGroupY) {
						this.classificationByAlternatives.put(alt, this.classesHalfCase.get(1));
					}
					else{
						// On exactly equal margins, the pessimistic setting picks the second tied
						// class and otherwise the first.
						if(this.pesimisticVision) {
							this.classificationByAlternatives.put(alt, this.classesHalfCase.get(1));
						}
						else {
							this.classificationByAlternatives.put(alt, this.classesHalfCase.get(0));
						}
					}
					classAssigned = true;	
				}
				else {
					// Drops the first tied class so that the next pass compares the following two.
					this.classesHalfCase.remove(0);
				}
			}
		}
	}
	
	/**
	 * Signed sum of how far each expert's alternative priority lies above the profile priority.
	 * Pairs 0.6/0.5 and 0.55/0.5 give 0.15.
	 */
	private Double computeDistancesGroupExpertClass1(List<Integer> x, Integer k, Integer i) {
		Double acumDistances= 0.0;
		for(Integer s: x) {
			Double p_ks  = this.globalPrioritiesAlternativesByExpert.get(new Triplet<Integer,Integer,Integer>(s, k, i));
			Double lp_is = this.globalPrioritiesProfilesByExpert.get(new Triplet<Integer,Integer,Integer>(s, k, i));
			acumDistances+= (p_ks - lp_is);
		}			
		return acumDistances;
	}
		
	/**
	 * Opposite sign to the X group, so it sums how far the alternative lies below the profile for
	 * each expert in Y.
	 */
	private Double computeDistancesGroupExpertClass2(List<Integer> y, Integer k, Integer i) {
		Double acumDistances= 0.0;
		for(Integer s: y) {
			Double p_ks  = this.globalPrioritiesAlternativesByExpert.get(new Triplet<Integer,Integer,Integer>(s, k, i));
			Double lp_is = this.globalPrioritiesProfilesByExpert.get(new Triplet<Integer,Integer,Integer>(s, k, i));
			acumDistances+= (lp_is - p_ks);
		}			
		return acumDistances;	
	}

	// Fills the visualization with random placeholder preferences for each expert plus their collective
	@Override
	protected void groupPreferencesByCriteria() {
        // The random matrices do not depend on this model's comparisons or classification.
        for(int i = 0; i < this.numberOfExperts; i++) {
            MPR defaultMPR = new MPR(this.numberOfAlternatives);
            defaultMPR.random(this.numberOfAlternatives);
            this.visualizationPreferences[i] = defaultMPR;
        }
        // The collective is computed after all expert slots are filled, since computeCollective
        // reads the whole array.
        this.visualizationPreferences[this.numberOfExperts] = this.computeCollective();
	}

	private Structure computeCollective() {
		return this.visualizationPreferences[0].groupPreferences(this.experts.length, this.alternatives.length, 1, this.visualizationPreferences);
	}

	@Override
	protected Float[][][] obtainVisualizeValues() {
        // The outer size includes the collective slot, so it is experts + 1.
        Float[][][] preferencesGroupVisualization = new Float[this.visualizationPreferences.length][this.numberOfAlternatives][this.numberOfAlternatives];

        for(int k = 0; k < this.visualizationPreferences.length; k++) {
            for(int i = 0; i < this.numberOfAlternatives; i++) {
                for(int j = 0; j < this.numberOfAlternatives; j++) {
                    // Slot k receives the whole matrix that its structure returns.
                    preferencesGroupVisualization[k] = this.visualizationPreferences[k].obtainVisualizeValues();
                }
            }
        }
        return preferencesGroupVisualization;
	}

	@Override
	protected void posSaveRoundResults() {
        // Passes the same visualization structures and a consensus value of 0 used when saving
        // rounds.
        this.posSaveRoundResult(this.visualizationPreferences, this.obtainVisualizeValues(), 0F, null);
	}
	
	@Override
	protected void saveExecutionResults() {
        // Stores the visualization structures and reports one round, the class text, and epsilon
        // as the consensus degree achieved.
        this.configuration.setValue("preferences", this.visualizationPreferences);     
        this.result.put(EResultElements.number_of_rounds_required, 1);
        this.result.put(EResultElements.classification_of_alternatives, this.classificationAlternativesToString());	
        this.result.put(EResultElements.consensus_degree_achieved, this.epsilon);	
	}
	
	private String classificationAlternativesToString() {
		StringBuilder classification = new StringBuilder();
		// Walks classes in configuration order, so the text lists each class name followed by its
		// alternatives, e.g. "A:x1, x3 B:x2 " with a trailing space.
		for(String cl: this.classes) {
			classification.append(cl);
			classification.append(":");
			boolean hasAlternatives = false;
			// Alternatives appear in the key order of classificationByAlternatives. Each stored
			// index selects the class name it is compared against.
			for(Integer alt: this.classificationByAlternatives.keySet()) {
				if(this.classes[this.classificationByAlternatives.get(alt)].equals(cl)) {
					classification.append(this.alternativeAbbreviation(alt));
					classification.append(", ");
					hasAlternatives = true;
				}
			}
			// Remove the trailing ", " only when an alternative was appended
			if(hasAlternatives) {
				classification.deleteCharAt(classification.length()-1);
				classification.deleteCharAt(classification.length()-1);	
			}
			classification.append(" ");
		}
		return classification.toString();
	}
	
	private String alternativeAbbreviation(Integer alternativeIndex) {
		// Labels are 1-based, so alternative index 0 prints as x1.
		return new StringBuilder("x").append(alternativeIndex+1).toString();
	}

	@Override
	protected boolean mustBeCarriedOutAnotherRound() {
		// The model always stops after a single consensus round.
		return false;
	}
}
