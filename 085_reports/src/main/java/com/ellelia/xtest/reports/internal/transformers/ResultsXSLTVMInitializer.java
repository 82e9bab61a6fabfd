/*
 * Prepares an XSLT run by registering the custom character sets. Neither method reads its
 * parameters, and no init parameters are added.
 */
package com.ellelia.xtest.reports.internal.transformers;

import com.ellelia.xtest.common.xml.IXSLTVMInitializer;
import com.ellelia.xtest.reports.xml.CustomCharacterSet;

import java.util.Properties;

public class ResultsXSLTVMInitializer implements IXSLTVMInitializer{
  /**
   * {@inheritDoc}
   */
  public void initialize( Properties params ){
    CustomCharacterSet.initCustomCharacterSets();
  }

  /**
   * {@inheritDoc}
   */
  public void addInitParams( Properties parameters ){
    // nothing here, bare initialization only
  }
}
