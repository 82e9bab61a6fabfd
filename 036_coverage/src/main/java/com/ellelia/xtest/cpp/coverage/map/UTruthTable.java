package com.ellelia.xtest.cpp.coverage.map;

import com.ellelia.xtest.cpp.coverage.ICoverageConsts;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * Utilities for truth tables computation.
 */
public class UTruthTable {

	/**
	 * May be overridden once at class load by the system property, or failing that the environment
	 * variable, below.
	 */
	public static int CONDITIONS_LIMIT = 7;
	public static String CONDITIONS_LIMIT_PROPERTY = "CPPTEST_COVERAGE_TRUTH_TABLE_CONDITIONS_LIMIT";

	// decision structure node kinds and operation subkinds
	public final static int ENK_OPERATION = 1;
	public final static int ENK_CONSTANT = 2;
	public final static int ENK_CONDITION = 10;
	public final static int ENK_OBJECT_LIFETIME = 11;
	public final static int EOK_CAST = 5;
	public final static int EOK_BOOL_CAST = 20;
	public final static int EOK_ARRAY_TO_POINTER = 21;
	public final static int EOK_PARENS = 26;
	public final static int EOK_NOT = 30;
	public final static int EOK_EQ = 59;
	public final static int EOK_NE = 60;
	public final static int EOK_GT = 61;
	public final static int EOK_LT = 62;
	public final static int EOK_GE = 63;
	public final static int EOK_LE = 64;
	public final static int EOK_ASSIGN = 74;
	public final static int EOK_LAND = 88;
	public final static int EOK_LOR = 89;
	public final static int EOK_COMMA = 92;
	public final static int EOK_DOT_STATIC = 101; // field access operator 
	public final static int EOK_POINTS_TO_STATIC = 102; // -> operator
	public final static int EOK_QUESTION = 104; // ternary operator

	static {
		String sConditionsLimit = System.getProperty(CONDITIONS_LIMIT_PROPERTY);
		if (sConditionsLimit == null) {
			sConditionsLimit = System.getenv(CONDITIONS_LIMIT_PROPERTY);
		}
		if (sConditionsLimit != null) {
			try {
				CONDITIONS_LIMIT = Integer.parseInt(sConditionsLimit);
				// Values below 1 are raised to 1; unparsable values keep the default of 7.
				if (CONDITIONS_LIMIT < 1) {
					CONDITIONS_LIMIT = 1;
				}
			} catch (NumberFormatException nfExc) {
				// leave default
			}
		}
	}

	/**
	 * Compute truth table for decision. Decision structure of given decision have to be properly set up
	 *
	 * @param decision the decision for which truth table have to be generated.
	 * @return list with truth table entries (empty if the decision has no decision structure).
	 * @throws TruthTableException in case of decision structure problems
	 */
	public static List<TruthTableEntry> computeTruthTable(Decision decision) throws TruthTableException {
		return computeTruthTableFull(decision, false).triStateConditionsTruthTable;
	}

	/**
	 * Compute truth table for decision. Decision structure of given decision have to be properly set up.
	 * This method allows user to get truth table both for tri-state [{@code true}, {@code false}, insignificant] and
	 * bi-state [{@code true}, {@code false}] conditions.
	 * @param decision the decision for which truth table have to be generated.
	 * @param getAlsoBiStateConditionsTruthTable whether bi-state conditions truth table should be computed too
	 * @return tri-state conditions truth table and optionally bi-state conditions truth table
	 * @throws TruthTableException
	 */
	public static TruthTables computeTruthTableFull(Decision decision, boolean getAlsoBiStateConditionsTruthTable)
			throws TruthTableException
	{
		if (decision == null) {
			throw new IllegalArgumentException("Decision reference to compute truth table for have to be non-'null'!");
		}
		List<TruthTableEntry> ttWithTriStateConds = Collections.emptyList();
		List<TruthTableEntry> ttWithBiStateConds = getAlsoBiStateConditionsTruthTable ? Collections.emptyList() : null;
		final DecisionStructure root = decision.getDecisionStructureRoot();
		if (root != null) {
			// Yields 2^n rows for n conditions, so callers should check
			// exceedsTruthTableConditionsLimit first.
			ttWithTriStateConds = prepareAllConditionsValuesCombinations(decision.getConditionsNo());
			if (getAlsoBiStateConditionsTruthTable) {
				ttWithBiStateConds = new ArrayList<>();
			}
			// Each row's condition list is changed in place during evaluation, where
			// short-circuited conditions become null. The bi-state copy is therefore taken before
			// evaluation so it keeps the plain true and false values.
			for (TruthTableEntry tte: ttWithTriStateConds) {
				if (getAlsoBiStateConditionsTruthTable) {
					ttWithBiStateConds.add(new TruthTableEntry(tte.conditions));
				}
				// The root is read again on each row; it is expected to be the same as root.
				tte.result = evaluateDecisionOutcome(decision.getDecisionStructureRoot(), tte.conditions);
				if (getAlsoBiStateConditionsTruthTable) {
					ttWithBiStateConds.get(ttWithBiStateConds.size() - 1).result = tte.result;
				}
			}
		}
		return new TruthTables(ttWithTriStateConds, ttWithBiStateConds);
	}

	/**
	 * Prepare all possible combinations of values of conditions.
	 *
	 * @param numOfConditions total number of conditions
	 * @return list with all possible combinaions of values of conditions (each entry in list is list of conditions
	 * values with the same order index as index of conditions in decision). Returns empty list if {@code numOfConditions}
	 * is equal to {@code 0}.
	 * @throws IllegalArgumentException if {@code numOfConditions} is less than {@code 0}
	 */
	public static List<TruthTableEntry> prepareAllConditionsValuesCombinations(int numOfConditions) {
		if (numOfConditions == 0) {
			return Collections.emptyList();
		} else if (numOfConditions < 0) {
			throw new IllegalArgumentException("Number of conditions to prepare value combinations for can't be " +
					"negative (" + numOfConditions + ")!");
		}
		List<TruthTableEntry> result = new ArrayList<>();

		// firstly, fill sample conditions with FALSE
		final List<Boolean> conditionValues = new ArrayList<>(Collections.nCopies(numOfConditions, Boolean.FALSE));
		boolean finish;

		// Counts in binary with index 0 as the most significant bit. For 2 conditions the rows are
		// FF, FT, TF, TT.
		do {
			// The entry copies the current values, so the later mutation of conditionValues does
			// not affect rows already added.
			final TruthTableEntry tte = new TruthTableEntry(conditionValues);
			result.add(tte);

			int indexToBeChangedToTrue;
			// go backwards from the last condition looking for the last condition which is not TRUE
			for (indexToBeChangedToTrue = numOfConditions - 1; indexToBeChangedToTrue > 0 &&
					Boolean.TRUE.equals(conditionValues.get(indexToBeChangedToTrue)); indexToBeChangedToTrue--) {
			}
			// The loop stops at index 0 without testing it, so the last row is the one where every
			// value including index 0 is TRUE.
			finish = indexToBeChangedToTrue == 0 && Boolean.TRUE.equals(conditionValues.get(indexToBeChangedToTrue));
			if (!finish) {
				// set condition number indexToBeChangedToTrue to be TRUE and reset all following conditions to FALSE
				conditionValues.set(indexToBeChangedToTrue, Boolean.TRUE);
				for (int i = indexToBeChangedToTrue+1; i <= numOfConditions - 1; i++) {
					conditionValues.set(i, Boolean.FALSE);
				}
			}
		} while (!finish);
		return result;
	}

	/**
	 * Compute outcome of decision based on decision structure and all values of conditions
	 *
	 * @param structure the structure representing evaluation process for conditions outcome
	 * @param conditionValues the list of values for conditions (each entry in list is list of conditions values with
	 * the same order index as index of conditions in decision)
	 * @return the evaluation result (may return {@code null} which means that at least on of conditions was marked as
	 * insignificant)
	 * @throws TruthTableException
	 */
	private static Boolean evaluateDecisionOutcome(DecisionStructure structure, List<Boolean> conditionValues)
			throws TruthTableException 
	{
		if (structure == null) {
			return null;
		}
		final int kind = structure.getKind();
		final int subkind = structure.getSubKind();
		// A condition reference is resolved before the kind switch, whatever its kind.
		if (structure.isSimpleConditionRef()) {
			final int simpleConditionId = structure.getOperands()[0];
			// A condition reached after being marked insignificant (null) is a structure error,
			// not an unknown value.
			final Boolean conditionValue = conditionValues.get(simpleConditionId - 1); // id is 1-based index
			if (conditionValue == null) {
				throw new TruthTableException("Trying to evaluate simple condition reference for condition marked as " +
						"insignificant (decision id: " + structure.getDecisionId() +
						", decision structure id: " + structure.getId() + ", simple condition id: " + simpleConditionId +
						").");
			}
			return conditionValue;
		}
		switch (kind)
		{
			case ENK_OPERATION:
				switch (subkind) {
					case EOK_CAST:
					case EOK_BOOL_CAST:
					case EOK_ARRAY_TO_POINTER:
					case EOK_PARENS:
					case EOK_ASSIGN:
					case EOK_COMMA:
					case EOK_DOT_STATIC:
					case EOK_POINTS_TO_STATIC:
						final DecisionStructure opStruct = getSubStruct(structure, 0);
						return evaluateDecisionOutcome(opStruct, conditionValues);
					case EOK_NOT:
						final DecisionStructure op1Struct = getSubStruct(structure, 0);
						final Boolean op1Value = evaluateDecisionOutcome(op1Struct, conditionValues);
						// Negation keeps null (insignificant) as null.
						return op1Value != null ? (Boolean.TRUE.equals(op1Value) ? Boolean.FALSE : Boolean.TRUE) : null;
					case EOK_EQ:
					case EOK_NE:
					case EOK_GT:
					case EOK_LT:
					case EOK_GE:
					case EOK_LE:
						return evaluateRelationalOperator(structure, conditionValues);
					case EOK_LAND: {
						final DecisionStructure op1Struct2 = getSubStruct(structure, 0);
						final Boolean op1Value2 = evaluateDecisionOutcome(op1Struct2, conditionValues);
						final DecisionStructure op2Struct = getSubStruct(structure, 1);
						// Short-circuit: when the left side is false the right side is never
						// evaluated, so its conditions become insignificant in this row.
						if (Boolean.FALSE.equals(op1Value2)) {
							// operand #2 is insignificant
							markConditionsAsInsignificant(op2Struct, conditionValues);
							return Boolean.FALSE;
						}
						final Boolean op2Value = evaluateDecisionOutcome(op2Struct, conditionValues);
						// left operand can't be false because of check above
						// left or right operand can be insignificant
						return op1Value2 == null && !Boolean.FALSE.equals(op2Value) ? null : op2Value;
					}
					case EOK_LOR: {
						final DecisionStructure op1Struct2 = getSubStruct(structure, 0);
						final Boolean op1Value2 = evaluateDecisionOutcome(op1Struct2, conditionValues);
						final DecisionStructure op2Struct = getSubStruct(structure, 1);
						if (Boolean.TRUE.equals(op1Value2)) {
							// operand #2 is insignificant
							markConditionsAsInsignificant(op2Struct, conditionValues);
							return Boolean.TRUE;
						}
						final Boolean op2Value = evaluateDecisionOutcome(op2Struct, conditionValues);
						// left operand can't be true because of check above
						// left or right operand can be insignificant
						return op1Value2 == null && !Boolean.TRUE.equals(op2Value) ? null : op2Value;
					}
					case EOK_QUESTION: {
						return evaluateQuestionOperator(structure, conditionValues);
					}
					default:
						throw new TruthTableException("Unexpected decision structure operation node subkind " +
								"(subkind: " + subkind + ", decision id: " + structure.getDecisionId() + ", " +
								"decision structure id: " + structure.getId() + ").");
				}
			// These wrapper kinds simply pass through to their single child.
			case ENK_CONSTANT:
			case ENK_CONDITION:
			case ENK_OBJECT_LIFETIME: {
				final DecisionStructure opStruct = getSubStruct(structure, 0);
				return evaluateDecisionOutcome(opStruct, conditionValues);
			}
			default:
				throw new TruthTableException("Unexpected decision structure node kind (kind: " + kind +
						", decision id: " + structure.getDecisionId() + ", decision structure id: " +
						structure.getId() + ").");
		}
	}

	/**
	 * Evaluates binary relational operator.
	 * @param structure structure node representing one of binary relational operations (==, !=, <, >, <=, >=)
	 * @param conditionValues the list of current conditions values
	 * @return the evaluation result (may return {@code null} which means that at least on of conditions was marked as
	 * insignificant)
	 * @throws TruthTableException
	 */
	private static Boolean evaluateRelationalOperator(DecisionStructure structure, List<Boolean> conditionValues)
			throws TruthTableException {
		final int subkind = structure.getSubKind();

		final DecisionStructure op1Struct = getSubStruct(structure, 0);
		final Boolean op1Value = evaluateDecisionOutcome(op1Struct, conditionValues);
		// The right operand is skipped when the left is null, so its conditions stay significant.
		if (op1Value == null) {
			return null;
		}
		final DecisionStructure op2Struct = getSubStruct(structure, 1);
		final Boolean op2Value = evaluateDecisionOutcome(op2Struct, conditionValues);
		if (op2Value == null) {
			return null;
		}
		switch (subkind) {
			case EOK_EQ:
				return op1Value.equals(op2Value);
			case EOK_NE:
				return !op1Value.equals(op2Value);
			case EOK_GT:
				// Ordering treats true as greater than false, so only true > false holds.
				return Boolean.TRUE.equals(op1Value) && Boolean.FALSE.equals(op2Value);
			case EOK_LT:
				return Boolean.FALSE.equals(op1Value) && Boolean.TRUE.equals(op2Value);
			case EOK_GE:
				// True for every pair except false >= true.
				return Boolean.TRUE.equals(op1Value) || Boolean.FALSE.equals(op2Value);
			case EOK_LE:
				return Boolean.FALSE.equals(op1Value) || Boolean.TRUE.equals(op2Value);
			default:
				throw new TruthTableException("Unexpected decision structure relational operation node subkind " +
						"(subkind: " + subkind + ", decision id: " + structure.getDecisionId() + ", " +
						"decision structure id: " + structure.getId() + ").");
		}
	}

	/**
	 * Evaluates ternary operator ('? :' clauses).
	 * @param structure qusetion node representing ternary operation
	 * @param conditionValues the list of current conditions values
	 * @return the evaluation result (may return {@code null} which means that at least on of conditions was marked as
	 * insignificant)
	 * @throws TruthTableException
	 */
	private static Boolean evaluateQuestionOperator(DecisionStructure structure, List<Boolean> conditionValues)
			throws TruthTableException {
		final DecisionStructure op1Struct = getSubStruct(structure, 0);
		final Boolean op1Value = evaluateDecisionOutcome(op1Struct, conditionValues);

		final DecisionStructure op2Struct = getSubStruct(structure, 1);

		// ternary operator node may have only two children
		boolean isTwoOperandOperator = structure.getChildren().size() < 3;

		final DecisionStructure op3Struct = isTwoOperandOperator ? null : getSubStruct(structure, 2);

		// With an unknown condition both branches are still evaluated so any insignificant marks
		// inside them are applied; op3Struct may be null, which the evaluator accepts.
		if (op1Value == null) {
			// not possible to determine result, evaluate both operands
			evaluateDecisionOutcome(op2Struct, conditionValues);
			evaluateDecisionOutcome(op3Struct, conditionValues);
			return null;
		} else if (isTwoOperandOperator) {
			if (Boolean.TRUE.equals(op1Value)) {
				// in this case second operand is insignificant because it will be short-circuited
				markConditionsAsInsignificant(op2Struct, conditionValues);
				return Boolean.TRUE;
			}
			return evaluateDecisionOutcome(op2Struct, conditionValues);
		} else {
			if (Boolean.TRUE.equals(op1Value)) {
				// in this case third operand is insignificant because it will be short-circuited
				markConditionsAsInsignificant(op3Struct, conditionValues);
			} else {
				// in this case second operand is insignificant because it will be short-circuited
				markConditionsAsInsignificant(op2Struct, conditionValues);
			}
			// Only the taken branch is evaluated; the other was nulled out above.
			return evaluateDecisionOutcome(Boolean.TRUE.equals(op1Value) ? op2Struct : op3Struct, conditionValues);
		}
	}

	/**
	 * Allow to get sub declaration structure and safely check for bounds.
	 *
	 * @param structure structure to get sub structure from.
	 * @param index index to get sub structure with
	 * @return the desired sub structure
	 * @throws TruthTableException if there is no desired sub-structure
	 */
	private static DecisionStructure getSubStruct(DecisionStructure structure, int index) throws TruthTableException {
		final List<DecisionStructure> subStructs = structure.getChildren();
		// A null or too-short child list is reported as a structure error instead of an index
		// exception.
		if (subStructs == null || subStructs.size() < index + 1) {
			throw new TruthTableException("Expected decision structure tree node with at least " + (index+1) + " " +
					"children (decision id: " + structure.getDecisionId() + ", decision structure id: " +
					structure.getId() + ", expression kind: " + structure.getKind() + ", subkind: " +
					structure.getSubKind() + ").");
		}
		return subStructs.get(index);
	}

	/**
	 * Marks all conditions present in given structure subtree as insignificant.
	 *
	 * @param structure the structure subtree to mark the conditions in
	 * @param conditionValues list of condition values
	 * @throws TruthTableException
	 */
	private static void markConditionsAsInsignificant(DecisionStructure structure, List<Boolean> conditionValues)
			throws TruthTableException
	{
		if (structure == null) {
			return;
		}
		if (structure.isSimpleConditionRef()) {
			final int simpleConditionId = structure.getOperands()[0];
			// Marking the same condition twice means it is shared between subtrees, which is
			// rejected.
			if (conditionValues.get(simpleConditionId - 1) == null) { // id is 1-based index
				throw new TruthTableException("Trying to mark as insignificant simple condition which is already " +
						"marked as such (decision id: " + structure.getDecisionId() +
						", decision structure id: " + structure.getId() + ", simple condition id: " +
						simpleConditionId + ").");
			}
			conditionValues.set(simpleConditionId - 1, null); // mark as insignificant
			return;
		}
		final List<DecisionStructure> opStructs = structure.getChildren();
		// Non-reference nodes must have a child list, even an empty one.
		if (opStructs == null) {
			throw new TruthTableException("Expected decision structure node with children (decision id: " +
					structure.getDecisionId() + ", decision structure id: " + structure.getId() + ").");
		}
		for (DecisionStructure opStruct: opStructs) {
			markConditionsAsInsignificant(opStruct, conditionValues);
		}
	}

	/**
	 * Reduces given truth table - joins identical rows.
	 * @param truthTable the truth table to reduce
	 * @return reduced truth table
	 */
	public static List<TruthTableEntry> reduceTruthTable(List<UTruthTable.TruthTableEntry> truthTable) {
		if (truthTable == null) {
			return null;
		}
		// Relies on TruthTableEntry.equals and hashCode over conditions and result. The first of
		// each group of equal rows is kept, in order.
		return truthTable.stream().distinct().collect(Collectors.toList());
	}

	/**
	 * Container pairing tri-state conditions truth table (with cells that can have 'true' or 'false' values or be
	 * insignificant) and bi-state conditions truth table (with cells that can have 'true' and 'false' values).
	 */
	public static class TruthTables {

		/**
		 * Get new container for truth tables.
		 * @param triStateConditionsTruthTable truth table for tri-state conditions
		 * @param biStateConditionsTruthTable truth table for bi-state conditions
		 */
		public TruthTables(List<TruthTableEntry> triStateConditionsTruthTable,
						   List<TruthTableEntry> biStateConditionsTruthTable) {
			this.triStateConditionsTruthTable = triStateConditionsTruthTable;
			this.biStateConditionsTruthTable = biStateConditionsTruthTable;
		}

		/**
		 * Truth table for tri-state conditions which can have values: 'True', 'False', 'Insignificant'.
		 */
		public List<TruthTableEntry> triStateConditionsTruthTable;

		/**
		 * Truth table for bi-state conditions which can have values: 'True', 'False'.
		 */
		public List<TruthTableEntry> biStateConditionsTruthTable;
	}

	/**
	 * Entry of truth table.
	 */
	public static class TruthTableEntry {
		/**
		 * Prepare new entry of truth table and fill it with cells having given values.
		 * @param conditionValues values of conditions in given truth table entry.
		 */
		public TruthTableEntry(List<Boolean> conditionValues) {
			// The values are copied, so the entry does not see later changes to the source list.
			this.conditions.addAll(conditionValues);
		}
		/**
		 * Conditions of truth table entry.
		 */
		public List<Boolean> conditions = new ArrayList<>();

		/**
		 * Outcome of conditions in this row.
		 */
		public Boolean result = null;

		@Override
		public String toString() {
			return conditions + " -> " + result;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) {
				return true;
			}
			if (!(o instanceof TruthTableEntry)) {
				return false;
			}
			TruthTableEntry that = (TruthTableEntry) o;
			// Null cells and a null result count as equal values here, so insignificant rows match
			// each other.
			return Objects.equals(conditions, that.conditions) && Objects.equals(result, that.result);
		}

		@Override
		public int hashCode() {
			return Objects.hash(conditions, result);
		}
	}

	/**
	 * Allow to print truth table for results debug purposes.
	 *
	 * @param writer writer to print dump on
	 * @param truthTable the truth table to dump
	 * @param indentLevel indent to be added to every truth table line
	 * @throws IOException on IO error
	 */
	public static void dumpTruthTable(Writer writer, List<TruthTableEntry> truthTable, int indentLevel)
			throws IOException {
		// A negative indentLevel throws NegativeArraySizeException, even when truthTable is null.
		char[] indent = new char[indentLevel];
		Arrays.fill(indent, '\t');
		if (truthTable == null) {
			return;
		}
		for (TruthTableEntry tte: truthTable) {
			writer.write(indent);
			writer.write(tte + ICoverageConsts.DEBUG_LINE_SEPARATOR);
		}
	}

	public static class TruthTableException extends Exception {
		private static final long serialVersionUID = 1L;


		public TruthTableException(String message) {
			super(message);
		}
	}

	/**
	 * The limit itself is allowed; only counts strictly above it exceed it.
	 */
	public static boolean exceedsTruthTableConditionsLimit(int numOfConditions) {
		return numOfConditions > CONDITIONS_LIMIT;
	}
}
