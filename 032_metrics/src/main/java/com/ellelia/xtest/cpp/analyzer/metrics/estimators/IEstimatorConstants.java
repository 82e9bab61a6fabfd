/*
 * Shared string and character keys for the estimators: the field names read from parsed rule
 * messages, the ids of the internal metrics rules that estimators subscribe to, the prefix of
 * every metric id, the line-type markers, the four Halstead count fields and the kinds of
 * line-count values. The constants hold no state; estimators compare incoming rule ids against
 * them and look up message fields by them.
 */
package com.ellelia.xtest.cpp.analyzer.metrics.estimators;

public interface IEstimatorConstants {

  static final String CW_DATA_PARAM_FUNC = "FUNC";

  static final String CW_DATA_PARAM_TEMPLATE_FUNC = "TEMPLATE_FUNC";

  static final String CW_DATA_PARAM_SIGNATURE = "SIGNATURE";

  static final String CW_DATA_PARAM_CLASS = "CLASS";

  static final String CW_DATA_PARAM_TEMPLATE_TYPE = "TEMPLATE_TYPE";

  static final String CW_DATA_PARAM_NAMESPACE = "NAMESPACE";

  static final String CW_DATA_PARAM_END_LINE = "END_LINE";

  static final String CW_DATA_PARAM_START_LINE = "START_LINE";

  static final String CW_DATA_PARAM_TAG = "TAG";

  /**
   * Prepended to each estimator's short name, so "METRIC." + "MCC" yields the id "METRIC.MCC".
   */
  static final String METRIC_ID_PREFIX = "METRIC.";

  static final String TYPES_RULE_ID = "INTERNAL-METRICS-TYPES";

  static final String FUNCTIONS_RULE_ID = "INTERNAL-METRICS-FUNCTIONS2";

  static final String METHODS_RULE_ID = "INTERNAL-METRICS-METHODS2";

  static final String SCC_RULE_ID = "INTERNAL-METRICS-CC";

  static final String HALSTEAD_RULE_ID = "INTERNAL-METRICS-HALSTEAD";

  static final String TYPE_START_END_RULE_ID_C = "INTERNAL-METRICS-TYPE_START_END_CPP";

  static final String TYPE_START_END_RULE_ID_CPP = "INTERNAL-METRICS-TYPE_START_END_C";

  static final String TYPE_START_END_RULE_ID_TMPL = "INTERNAL-METRICS-TYPE_START_END_TEMPL";

  static final String LLIMF_RULE_ID = "INTERNAL-METRICS-LLIMF";

  static final String LLIMF_PARAM = "LLIMF";

  static final String LINE_TYPES_RULE_ID = "INTERNAL-METRICS-LINES_TYPES";

  /**
   * LinesTypesDataCollector accepts only messages that start with this prefix and keeps the text
   * after it.
   */
  static final String LINE_TYPES_PARAM_PREFIX = "DATA=";

  static final char LINE_TYPES_MARKER_COMMENT = 'C';

  static final char LINE_TYPES_MARKER_SOURCE = 'S';

  static final char LINE_TYPES_MARKER_BLANK = 'B';

  static final char LINE_TYPES_MARKER_MIXED = 'M';

  /**
   * MIEstimator reads these four fields from each Halstead outcome and passes them to
   * HalsteadEstimatorUtil.getVolume.
   */
  static final String CW_DATA_PARAM_HALSTEAD_N1 = "OPERATORS";

  static final String CW_DATA_PARAM_HALSTEAD_N2 = "OPERANDS";

  static final String CW_DATA_PARAM_HALSTEAD_ETA1 = "UNIQUE_OPERATORS";

  static final String CW_DATA_PARAM_HALSTEAD_ETA2 = "UNIQUE_OPERANDS";

  /**
   * MIEstimator reads NOCLI, NOPLI and NOBLI from each value to get lines of code and a comment
   * ratio; NOBLIFEstimator reports the NOBLI kind.
   */
  enum NOLI_METRIC_VALUE_TYPES {
    NOCLI, NOSLI, NOPLI, NOBLI
  }
}
