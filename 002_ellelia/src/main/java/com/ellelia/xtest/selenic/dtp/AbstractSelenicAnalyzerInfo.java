/*
 * Supplies the fixed analyzer identity that every result subclass reports: a constant id, the
 * execution analysis types, display names read from the message fields, and the display version
 * from build info. Subclasses inherit these answers and add only their own result data.
 */
package com.ellelia.xtest.selenic.dtp;

import com.ellelia.selenic.util.BuildInfoUtil;
import com.ellelia.xtest.analyzers.api.IAnalyzerInfo;
import com.ellelia.xtest.common.ParasoftConstants;
import com.ellelia.xtest.results.xapi.AbstractResult;

/**
 * Base result object for Selenic results
 */
public abstract class AbstractSelenicAnalyzerInfo extends AbstractResult implements IAnalyzerInfo {

  public static final String SELENIC_ANALYZER_ID = "com.ellelia.selenic.analyzers.SelenicAnalyzer";

  @Override
  public String getId() {
    return SELENIC_ANALYZER_ID;
  }

  @Override
  public String[] getAnalysisTypes() {
    return ParasoftConstants.EXECUTION_ANALYIS;
  }

  @Override
  public String getName() {
    // The message fields stay null when the bundle lacks the key or holds only whitespace, so this
    // can return null.
    return Messages.SELENIC_ANALYZER_FULL_NAME;
  }

  @Override
  public String getShortName() {
    return Messages.SELENIC_ANALYZER_SHORT_NAME;
  }

  @Override
  public String getVersion() {
    return BuildInfoUtil.getDisplayVersion();
  }

}
