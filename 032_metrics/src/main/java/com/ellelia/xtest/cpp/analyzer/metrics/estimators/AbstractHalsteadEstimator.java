/*
 * Supplies shared settings for Halstead metric estimators. Each one reads outcomes of the
 * INTERNAL-METRICS-HALSTEAD rule and names its results by the FUNC field, or by a non-empty
 * TEMPLATE_FUNC value. It also asks for type, function and method data, so the base class fills in
 * type and namespace afterwards.
 */
package com.ellelia.xtest.cpp.analyzer.metrics.estimators;

import com.ellelia.xtest.cpp.analyzer.metrics.CWDataUtil;

import java.util.Map;

/**
 * Provides basic implementation for Halstead metrics.
 */
public abstract class AbstractHalsteadEstimator extends AbstractSingleValueEstimator {
	
	protected String getValueFieldName() {
		return "";
	}

	protected String[] getRuleIds() {
		return new String[]{"INTERNAL-METRICS-HALSTEAD"};
	}

	protected String getMethodFieldName() {
		return "FUNC";
	}
	
	protected String getTemplateFieldName() {
		return "TEMPLATE_FUNC";
	}
	
	@Override
	protected boolean requireTypesData() {
		return true;
	}

	@Override
	protected boolean requireFunctionsData() {
		return true;
	}

	@Override
	protected boolean requireMethodsData() {
		return true;
	}
	
	/**
	 * These getters read the OPERATORS and OPERANDS counts, and their unique variants, from a
	 * parsed outcome, for subclasses to combine into a value.
	 */
	protected Double getN1(Map<String,String> cwData){
		return CWDataUtil.extractValue(cwData,"OPERATORS");
	}
	
	protected Double getN2(Map<String,String> cwData){
		return CWDataUtil.extractValue(cwData,"OPERANDS");
	}

	protected Double getEta1(Map<String,String> cwData){
		return CWDataUtil.extractValue(cwData,"UNIQUE_OPERATORS");
	}

	protected Double getEta2(Map<String,String> cwData){
		return CWDataUtil.extractValue(cwData,"UNIQUE_OPERANDS");
	}

}
