package brilato.consensusmodel.ishizaka2018;

import static org.junit.jupiter.api.Assertions.assertEquals;

import brilato.consensusmodel.Configuration;
import brilato.consensusmodel.definition.EResultElements;
import brilato.consensusmodel.ishizaka2018.dialog.PairwiseCriteriaDialog;
import brilato.consensusmodel.ishizaka2018.dialog.PairwiseLimitingProfilesAlternativesDialog;
import brilato.consensusmodel.ishizaka2018.dialog.ProfilesDialog;
import brilato.consensusmodel.service.IConsensusModelService;
import brilato.example.Example;
import brilato.gdmp.GDMP;
import brilato.gdmp.service.IGDMPService;
import brilato.mpr.MPR;
import brilato.structure.pair.Quadruple;
import brilato.structure.pair.Triplet;

import java.util.function.ToDoubleFunction;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.junit.jupiter.api.Test;

/**
 * Runs the model as the example's Run button does, on inputs put into the dialogs' maps. The
 * local priorities of a comparison v of an alternative against a profile are v / (1 + v) and
 * 1 / (1 + v), v rounded to two decimals: 3 gives 0.75 and 0.25, 1/3 (0.33) gives 0.248 and 0.752.
 */
class Ishizaka2018Test {

	private static final String TWO_EXPERTS = "experts=Ana,Ben";

	/**
	 * Fills the dialogs' maps: every expert compares criterion j with criterion l (j < l) as
	 * criteria[j][l], every profile is 1 on every criterion, and comparison gives the comparison
	 * of (expert, criterion, alternative, profile). Then runs the model.
	 */
	private static String classify(IEclipseContext context, double[][] criteria,
			ToDoubleFunction<Quadruple<Integer, Integer, Integer, Integer>> comparison) {
		ContextInjectionFactory.make(ProfilesDialog.class, context);
		ContextInjectionFactory.make(PairwiseCriteriaDialog.class, context);
		ContextInjectionFactory.make(PairwiseLimitingProfilesAlternativesDialog.class, context);
		GDMP gdmp = context.get(IGDMPService.class).getSelection();
		Configuration configuration = context.get(IConsensusModelService.class).getConfiguration();
		int classes = ((String[]) configuration.getValue("classes")).length;
		int profiles = (Boolean) configuration.getValue("central profiles") ? classes : classes - 1;
		for (int e = 0; e < gdmp.getExperts().size(); e++) {
			MPR criteriaMatrix = new MPR(criteria.length);
			for (int j = 0; j < criteria.length; j++) {
				for (int l = j + 1; l < criteria.length; l++) {
					criteriaMatrix.setValueSymmetrically(j, l, criteria[j][l]);
				}
			}
			PairwiseCriteriaDialog.getPairwiseCriteria().put(e, criteriaMatrix);
			for (int c = 0; c < criteria.length; c++) {
				for (int p = 0; p < profiles; p++) {
					ProfilesDialog.getProfiles().put(new Triplet<>(e, c, p), 1F);
					for (int x = 0; x < gdmp.getAlternatives().size(); x++) {
						Quadruple<Integer, Integer, Integer, Integer> key = new Quadruple<>(e, c, x, p);
						MPR mpr = new MPR(2);
						mpr.setValueSymmetrically(0, 1, comparison.applyAsDouble(key));
						PairwiseLimitingProfilesAlternativesDialog.getPairwiseAlterativesProfiles().put(key, mpr);
					}
				}
			}
		}
		return (String) Example.run(context).get(EResultElements.classification_of_alternatives);
	}

	/**
	 * Criteria weights 0.75 and 0.25. x1 beats both profiles (3) and x2 only the second; x4
	 * beats none and lands in the last class. On x3 against the second profile on the first
	 * criterion Ana says 1/3 and Ben 5: the minimum-cost consensus (epsilon 0.1, costs 1 and 2)
	 * moves the cheaper Ana to 1/3 + (5 - 1/3) * 0.8 = 4.07, priority 0.803, and her global
	 * priority 0.75 * 0.803 + 0.25 * 0.248 = 0.664 beats the profile's 0.336: x3 goes to B.
	 */
	@Test
	void limitingProfilesSortWithConsensus() {
		IEclipseContext context = TestProblem.context(TWO_EXPERTS, "criteria=Price,Quality", "alternatives=N,S,E,W",
				"cost=1,2", "weights=0.5,0.5");
		double[][] alternativeAgainstProfile = { { 3, 3 }, { 1 / 3.0, 3 }, { 1 / 3.0, 1 / 3.0 }, { 1 / 3.0, 1 / 3.0 } };
		String classification = classify(context, new double[][] { { 1, 3 }, { 1.0 / 3, 1 } },
				q -> q.equals(new Quadruple<>(1, 0, 2, 1)) ? 5 : alternativeAgainstProfile[q.getQ3()][q.getQ4()]);
		assertEquals("A:x1 B:x2, x3 C:x4 ", classification);
	}

	/**
	 * Each alternative goes to the profile it is compared as equal to (1), the nearest.
	 */
	@Test
	void centralProfilesSortToTheNearestProfile() {
		IEclipseContext context = TestProblem.context(TWO_EXPERTS, "criteria=Price,Quality", "alternatives=N,S,E",
				"central profiles=true", "cost=1,2", "weights=0.5,0.5");
		double[][] alternativeAgainstProfile = { { 1, 3, 5 }, { 1 / 3.0, 1, 3 }, { 1 / 5.0, 1 / 3.0, 1 } };
		String classification = classify(context, new double[][] { { 1, 3 }, { 1.0 / 3, 1 } },
				q -> alternativeAgainstProfile[q.getQ3()][q.getQ4()]);
		assertEquals("A:x1 B:x2 C:x3 ", classification);
	}

	/**
	 * The consistent criteria matrix 1 2 4 gives weights 0.571, 0.286 and 0.143. x1 loses to the
	 * profile on the first criterion (1/3) and beats it on the others (9, priority 0.9): 0.571 *
	 * 0.248 + 0.429 * 0.9 = 0.528 against 0.472, so x1 is in A.
	 */
	@Test
	void criteriaWeightsComeFromThePrincipalEigenvector() {
		IEclipseContext context = TestProblem.context("experts=Ana", "alternatives=N", "classes=A,B", "cost=1",
				"weights=1");
		String classification = classify(context, new double[][] { { 1, 2, 4 }, { 0.5, 1, 2 }, { 0.25, 0.5, 1 } },
				q -> q.getQ2() == 0 ? 1 / 3.0 : 9);
		assertEquals("A:x1 B: ", classification);
	}

	/**
	 * Comparisons never entered are 1 (no preference), and an alternative that beats no limiting
	 * profile lands in the last class.
	 */
	@Test
	void comparisonsNotEnteredStartAtOne() {
		IEclipseContext context = TestProblem.context();
		ContextInjectionFactory.make(PairwiseCriteriaDialog.class, context);
		ContextInjectionFactory.make(PairwiseLimitingProfilesAlternativesDialog.class, context);
		TestProblem.open(ProfilesDialog.class, context).close();
		assertEquals("A: B: C:x1, x2, x3, x4 ", Example.run(context).get(EResultElements.classification_of_alternatives));
	}

	/**
	 * Ana says x1 beats the profile (3), Ben that it loses (0.5). Epsilon 0.1 lets their
	 * normalised opinions 1 and 0 lie 0.2 apart: the cheaper expert moves by 0.8, Ana to 1 (no
	 * preference) or Ben to 2.5.
	 */
	@Test
	void minimumCostConsensusMovesTheCheaperExpert() {
		ToDoubleFunction<Quadruple<Integer, Integer, Integer, Integer>> comparison = q -> q.getQ1() == 0 ? 3 : 0.5;
		assertEquals("A: B:x1 ", classify(TestProblem.context(TWO_EXPERTS, "criteria=Price", "alternatives=N",
				"classes=A,B", "cost=1,5", "weights=0.5,0.5"), new double[][] { { 1 } }, comparison));
		assertEquals("A:x1 B: ", classify(TestProblem.context(TWO_EXPERTS, "criteria=Price", "alternatives=N",
				"classes=A,B", "cost=5,1", "weights=0.5,0.5"), new double[][] { { 1 } }, comparison));
	}

	/**
	 * Ana puts x1 in A (2 against the profile), Ben in B (0.5): with epsilon 1 nobody moves, both
	 * lie 0.334 from the profile, and the vision settles the tie.
	 */
	@Test
	void tieGoesToTheWorseClassUnderThePessimisticVision() {
		for (String vision : new String[] { "true", "false" }) {
			IEclipseContext context = TestProblem.context(TWO_EXPERTS, "criteria=Price", "alternatives=N", "classes=A,B",
					"epsilon=1", "cost=1,1", "weights=0.5,0.5", "pessimistic vision=" + vision);
			String classification = classify(context, new double[][] { { 1 } }, q -> q.getQ1() == 0 ? 2 : 0.5);
			assertEquals(vision.equals("true") ? "A: B:x1 " : "A:x1 B: ", classification);
		}
	}

	/**
	 * Ana, Ben and Carla put x1 in A, B and C, a tie of three classes: the first pair is compared,
	 * and when its first class does not win, the next pair alone. Comparisons 1, 1.5, 3, 9 lie 0,
	 * 0.2, 0.5, 0.8 from the profile (1/3 lies 0.504 under it). Central: the summed distances to A,
	 * B and C are 1.3, 0.4 and 1, so B. Limiting: Ana's 0.2 over the first profile loses to Ben's
	 * 0.504 under it, then Ben's 0.2 over the second to Carla's 0.504 under it, so C.
	 */
	@Test
	void threeTiedClassesCompareOnlyTheNextPair() {
		double[][] central = { { 1, 1.5, 3 }, { 9, 1, 3 }, { 3, 1.5, 1 } };
		assertEquals("A: B:x1 C: ", classify(TestProblem.context("criteria=Price", "alternatives=N", "central profiles=true",
				"epsilon=1"), new double[][] { { 1 } }, q -> central[q.getQ1()][q.getQ4()]));
		double[][] limiting = { { 1.5, 3 }, { 1 / 3.0, 1.5 }, { 1 / 3.0, 1 / 3.0 } };
		assertEquals("A: B: C:x1 ", classify(TestProblem.context("criteria=Price", "alternatives=N", "epsilon=1"),
				new double[][] { { 1 } }, q -> limiting[q.getQ1()][q.getQ4()]));
	}
}
