/*
 * Singleton that builds and caches condition operators. init, given a presentation provider, fills
 * the public static operators: four anonymous throw and instanceof operators that each invert to
 * their partner, and four binary ones taken from the cache. getOperator returns one cached
 * ConditionBinaryOperator per BinaryOperator, so equal inputs yield the same object. Both methods
 * synchronize on the singleton. Until init runs, the static operator fields stay null.
 */
package com.ellelia.xtest.flowanalysis.precondition.operator;

import com.ellelia.xtest.flowanalysis.cfg.expression.operator.value.BinaryOperator;

import java.util.HashMap;

public class ConditionOperatorFactory {
	
	public static ConditionOperatorFactory getInstance() {
		return _INSTANCE;
	}
	
	public synchronized void init(IOperatorPresentationProvider p) {
		// Calls after the first are ignored, so the first provider's presentations stay for the
		// life of the class.
		if (!isInitialized()) {
			// NOT_INSTANCEOF is still null at this point, but invert reads the field only when it
			// is called, which is after the field is set below.
			INSTANCEOF = new ConditionOperator(p.getInstanceofPresentation()) {

				@Override
				public ConditionOperator invert() {
					return NOT_INSTANCEOF;
				}
			};
			
			NOT_INSTANCEOF = new ConditionOperator(p.getNotInstanceofPresentation()) {
				
				@Override
				public ConditionOperator invert() {
					return INSTANCEOF;
				}
			};
			
			THROW = new ConditionOperator(p.getThrowPresentation()) {

				@Override
				public ConditionOperator invert() {
					return NOT_THROW;
				}
			};
			
			NOT_THROW = new ConditionOperator(p.getNotThrowPresentation()) {

				@Override
				public ConditionOperator invert() {
					return THROW;
				}
			}; 
			
			MINUS = getOperator(BinaryOperator.MINUS);
			PLUS = getOperator(BinaryOperator.PLUS);
			NOT_EQUAL = getOperator(BinaryOperator.NOT_EQUAL);
			EQUAL = getOperator(BinaryOperator.EQUAL);
		}
	}
	
	public synchronized ConditionBinaryOperator getOperator(BinaryOperator binary) {
		ConditionBinaryOperator conditionBinaryOperator = _cache.get(binary);
		if (conditionBinaryOperator == null) {
			conditionBinaryOperator = new ConditionBinaryOperator(binary);
			_cache.put(binary, conditionBinaryOperator);
		}
		
		return conditionBinaryOperator;
	}
	
	private static boolean isInitialized() {
		return INSTANCEOF != null;
	}
	
	private ConditionOperatorFactory() {
		// Empty
	}
	
	private HashMap<BinaryOperator, ConditionBinaryOperator> _cache = new HashMap<>();
	private static final ConditionOperatorFactory _INSTANCE = new ConditionOperatorFactory();
	
	public static ConditionOperator INSTANCEOF;
	public static ConditionOperator NOT_INSTANCEOF;
	public static ConditionOperator THROW;
	public static ConditionOperator NOT_THROW;
	public static ConditionBinaryOperator MINUS;
	public static ConditionBinaryOperator PLUS;
	public static ConditionBinaryOperator NOT_EQUAL;
	public static ConditionBinaryOperator EQUAL;
}
