package brilato.consensumodel.addon;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.math3.optim.PointValuePair;
import org.apache.commons.math3.optim.linear.LinearConstraint;
import org.apache.commons.math3.optim.linear.LinearConstraintSet;
import org.apache.commons.math3.optim.linear.LinearObjectiveFunction;
import org.apache.commons.math3.optim.linear.NonNegativeConstraint;
import org.apache.commons.math3.optim.linear.Relationship;
import org.apache.commons.math3.optim.linear.SimplexSolver;
import org.apache.commons.math3.optim.nonlinear.scalar.GoalType;

/**
 * Stand-in for the framework's script service. It evaluates code that is one call of a function
 * it knows, whose arguments are names of the variables put into the fragment.
 */
public class ScriptService {

	private static final Pattern CALL = Pattern.compile("\\s*([\\w.]+)\\s*\\((.*)\\)\\s*");

	private static final Map<String, Function<Object[], Object>> FUNCTIONS = Map.of(
			"consensus.zhang2011minimumcostVectorWeights",
			args -> minimumCostConsensus((Float) args[0], (Integer[]) args[1], (Float[]) args[2], (Float[]) args[3]));

	public FragmentBuilder createFragmentBuilder() {
		return new FragmentBuilder();
	}

	/**
	 * Minimum-cost consensus of Zhang et al. (2011) under the weighted average: adjusted opinions
	 * p that minimise sum(cost[k] * |p[k] - opinions[k]|) with every |p[k] - sum(weights[i] *
	 * p[i])| at most epsilon. Solved as a linear program over p and d, with d[k] >= p[k] -
	 * opinions[k] and d[k] >= opinions[k] - p[k].
	 * 
	 * @return the adjusted opinions, in the experts' order
	 */
	static ArrayList<String> minimumCostConsensus(Float epsilon, Integer[] cost, Float[] opinions, Float[] weights) {
		int n = opinions.length;
		double[] objective = new double[2 * n];
		List<LinearConstraint> constraints = new ArrayList<>();
		for (int k = 0; k < n; k++) {
			objective[n + k] = cost[k];
			double[] over = new double[2 * n];
			over[n + k] = 1;
			over[k] = -1;
			constraints.add(new LinearConstraint(over, Relationship.GEQ, -opinions[k]));
			double[] under = new double[2 * n];
			under[n + k] = 1;
			under[k] = 1;
			constraints.add(new LinearConstraint(under, Relationship.GEQ, opinions[k]));
			double[] deviation = new double[2 * n];
			for (int i = 0; i < n; i++) {
				deviation[i] = -weights[i];
			}
			deviation[k] += 1;
			constraints.add(new LinearConstraint(deviation, Relationship.LEQ, epsilon));
			constraints.add(new LinearConstraint(deviation, Relationship.GEQ, -epsilon));
		}
		PointValuePair solution = new SimplexSolver().optimize(new LinearObjectiveFunction(objective, 0),
				new LinearConstraintSet(constraints), GoalType.MINIMIZE, new NonNegativeConstraint(true));
		ArrayList<String> adjusted = new ArrayList<>();
		for (int k = 0; k < n; k++) {
			adjusted.add(Double.toString(solution.getPoint()[k]));
		}
		return adjusted;
	}

	/**
	 * A piece of code with its variables, evaluated by {@link #eval()}.
	 */
	public static class FragmentBuilder {

		private final Map<String, Object> variables = new HashMap<>();
		private String code;
		private String outputType;
		private Object result;

		public FragmentBuilder putVariable(String name, Object value) {
			variables.put(name, value);
			return this;
		}

		public FragmentBuilder setCode(String code) {
			this.code = code;
			return this;
		}

		public FragmentBuilder setOutputType(String className) {
			outputType = className;
			return this;
		}

		/**
		 * @throws IllegalArgumentException naming the code when it is not a call of a known
		 *                                  function on put variables
		 */
		public FragmentBuilder eval() {
			Matcher call = CALL.matcher(code);
			Function<Object[], Object> function = call.matches() ? FUNCTIONS.get(call.group(1)) : null;
			if (function == null) {
				throw new IllegalArgumentException("Cannot evaluate: " + code);
			}
			Object[] args = Arrays.stream(call.group(2).split(",")).map(String::trim).map(name -> {
				if (!variables.containsKey(name)) {
					throw new IllegalArgumentException("Cannot evaluate: " + code + " (no variable " + name + ")");
				}
				return variables.get(name);
			}).toArray();
			try {
				result = Class.forName(outputType).cast(function.apply(args));
			} catch (ClassNotFoundException e) {
				throw new IllegalArgumentException("Cannot evaluate: " + code + " (no type " + outputType + ")", e);
			}
			return this;
		}

		public Object getResult() {
			return result;
		}
	}
}
