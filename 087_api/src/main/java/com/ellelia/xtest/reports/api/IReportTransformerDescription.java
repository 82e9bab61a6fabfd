package com.ellelia.xtest.reports.api;

/**
 * Represents report transformer.
 */
public interface IReportTransformerDescription {

  /** HTML report */
  public static final String TRANSFORMER_HTML_ID = "html";
  /** PDF report */
  public static final String TRANSFORMER_PDF_ID = "pdf";
  /** XML report */
  public static final String TRANSFORMER_XML_ID = "xml";
  /** CSV report */
  public static final String TRANSFORMER_CSV_ID = "csv";
  /** Custom Transformer **/
  public static final String TRANSFORMER_CUSTOM_ID = "custom";
  /** SARIF report */
  public static final String TRANSFORMER_SARIF_ID = "sarif";
  /** GITLAB report */
  public static final String TRANSFORMER_SAST_FOR_GITLAB_ID = "sast-gitlab";
  /** SAST V14 report */
  public static final String TRANSFORMER_SASTV14_FOR_GITLAB_ID = "sast-gitlab-v14";
  /** SARIF report for Azure */
  public static final String TRANSFORMER_SARIF_FOR_AZURE_ID = "sarif-azure";
  /** SATE report */
  public static final String TRANSFORMER_SATE_ID = "sate";
  /** XUnit report */
  public static final String TRANSFORMER_XUNIT_ID = "xunit";
  /** CppUnit report */
  public static final String TRANSFORMER_CPPUNIT_ID = "cppunit";

  /** No report */
  public static final String TRANSFORMER_NONE = "none";

  /**
   * Returns name that can be displayed at UI.
   * @return Display name of the transformer.
   */
  public String getDisplayName();

  /**
   * Returns transformer ID.
   * @return ID of the transformer.
   */
  public String getId();

  /**
   * Returns file extension for reports generated with this transformer.
   * @return The report file extension.
   */
  public String getReportFileExt();
}
