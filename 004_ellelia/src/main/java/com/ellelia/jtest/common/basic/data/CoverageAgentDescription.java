package com.ellelia.jtest.common.basic.data;

/**
 * Description for coverage agent: its ID and its version.
 */
public class CoverageAgentDescription {
  public final String sToolId;
  public final int iVersion;
  
  public static final int VERSION = 1;
  
  public CoverageAgentDescription( String sToolId, int iVersion) {
    this.sToolId = sToolId;
    this.iVersion = iVersion;
  }

  /**
   * @return id of agent that collect coverage data
   */
  public String getToolId() {
    return sToolId;
  }

  /**
   * @return version of data created by agent
   */
  public int getVersion() {
    return iVersion;
  }
  
  @SuppressWarnings("nls")
  public String toJson() {
    StringBuilder sb = new StringBuilder();
    // The result is written by hand and sToolId is inserted unescaped, so a quote or backslash in
    // the id yields invalid JSON; null becomes the text null inside quotes.
    sb.append("{ \"toolVersion\":").append("\"").append(sToolId).append("\"").append(", \"version\":").append(iVersion).append(" }");
    return sb.toString();
  }
}
