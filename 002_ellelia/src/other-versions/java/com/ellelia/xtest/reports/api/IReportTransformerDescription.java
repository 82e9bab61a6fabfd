package com.ellelia.xtest.reports.api;

/**
 * Static information about report transformer service.
 */
public interface IReportTransformerDescription {
  
  /**
   * Ids used as transformer identifiers, as returned by getId().
   */
  public static final String TRANSFORMER_HTML_ID = "html"; //$NON-NLS-1$
  public static final String TRANSFORMER_PDF_ID = "pdf"; //$NON-NLS-1$
  public static final String TRANSFORMER_XML_ID = "xml"; //$NON-NLS-1$
  
  /**
   * The display name for report type. 
   */
  public String getDisplayName();
  
  /**
   * Id for report type. 
   * 
   * @return id for report type
   */
  public String getId();

}
