/*
 * Singleton that owns every condition operator. init must run before the static operator fields
 * are read; until then they are null. Only the first init takes effect, because isInitialized
 * tests INSTANCEOF and later providers are ignored. Binary operators are cached one instance per
 * BinaryOperator, which keeps reference-based operator equality consistent across conditions.
 */
package com.ellelia.xtest.flowanalysis.precondition.condition.operator;

import com.ellelia.xtest.flowanalysis.cfg.expression.operator.value.BinaryOperator;

import java.util.HashMap;

public class ConditionOperatorFactory {
  private HashMap<BinaryOperator, ConditionBinaryOperator> _cache = new HashMap<BinaryOperator, ConditionBinaryOperator>();

  public static ConditionOperator INSTANCEOF;
  public static ConditionOperator NOT_INSTANCEOF;
  public static ConditionOperator THROW;
  public static ConditionOperator NOT_THROW;
  public static ConditionBinaryOperator MINUS;
  public static ConditionBinaryOperator PLUS;
  public static ConditionBinaryOperator NOT_EQUAL;
  public static ConditionBinaryOperator EQUAL;

  private ConditionOperatorFactory() {
    /* singleton */
  }

  public static ConditionOperatorFactory getInstance() {
    return _INSTANCE;
  }

  public synchronized void init(IOperatorPresentationProvider operatorPresentationProvider) {
    if (!isInitialized()) {
      // Each invert reads its partner's static field when called, so the pairs work even though
      // the partner is created later in this block.
      INSTANCEOF = new ConditionOperator(operatorPresentationProvider.getInstanceofPresentation()) {
        @Override
        public ConditionOperator invert() {
          return ConditionOperatorFactory.NOT_INSTANCEOF;
        }
      };
      NOT_INSTANCEOF = new ConditionOperator(operatorPresentationProvider.getNotInstanceofPresentation()) {
        @Override
        public ConditionOperator invert() {
          return ConditionOperatorFactory.INSTANCEOF;
        }
      };
      THROW = new ConditionOperator(operatorPresentationProvider.getThrowPresentation()) {
        @Override
        public ConditionOperator invert() {
          return ConditionOperatorFactory.NOT_THROW;
        }
      };
      NOT_THROW = new ConditionOperator(operatorPresentationProvider.getNotThrowPresentation()) {
        @Override
        public ConditionOperator invert() {
          return ConditionOperatorFactory.THROW;
        }
      };

      // These go through getOperator so that the constants are the same cached instances that
      // invert and other callers receive.
      MINUS = getOperator(BinaryOperator.MINUS);
      PLUS = getOperator(BinaryOperator.PLUS);
      NOT_EQUAL = getOperator(BinaryOperator.NOT_EQUAL);
      EQUAL = getOperator(BinaryOperator.EQUAL);
    }
  }

  /**
   * The first request for a binary operator creates and caches it, and every later request returns
   * that same object. The method is synchronized so concurrent callers cannot create two instances
   * for one operator.
   */
  public synchronized ConditionBinaryOperator getOperator(BinaryOperator binaryOperator) {
    ConditionBinaryOperator result = _cache.get(binaryOperator);
    if (result == null) {
      result = new ConditionBinaryOperator(binaryOperator);
      _cache.put(binaryOperator, result);
    }
    return result;
  }

  private static boolean isInitialized() {
    return INSTANCEOF != null;
  }

  private final static ConditionOperatorFactory _INSTANCE = new ConditionOperatorFactory();
}
