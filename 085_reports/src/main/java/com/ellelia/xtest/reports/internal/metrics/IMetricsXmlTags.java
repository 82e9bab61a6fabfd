package com.ellelia.xtest.reports.internal.metrics;

/**
 * Defines the tags and attribute names used within the metrics report.
 */
public interface IMetricsXmlTags {

  /** Root element for entire session */
  public static final String SESSION_ROOT_TAG = "Metrics";

  /** version of the the xml writer */
  public static final String WRITER_VERSION_ATTR = "writerVersion";

  /** Root element for the value section */
  public static final String METRICS_VALUES_TAG = "Values";

  /** Root element for a value of a metric */
  public static final String METRIC_VALUE_TAG = "Metric";

  /** Metric ID */
  public static final String METRIC_ID_ATTR = "id";

  /** Value of the metric */
  public static final String METRIC_VALUE_ATTR = "val";

  /** ID of the entity on which the metric was generated */
  public static final String METRIC_ITEM_ID_ATTR = "itemId";

  /** Name of the entity on which the metric was generated */
  public static final String METRIC_ITEM_NAME_ATTR = "item";

  /**
   * Optional language attributes. They are written only when the metric supplies a non-empty
   * value.
   */
  public static final String METHOD_ATTR = "method";
  public static final String MODULE_ATTR = "module";
  public static final String NAMESPACE_ATTR = "ns";
  public static final String TYPE_ATTR = "type";
}
