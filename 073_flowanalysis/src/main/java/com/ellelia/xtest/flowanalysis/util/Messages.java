package com.ellelia.xtest.flowanalysis.util;

import com.ellelia.xtest.flowanalysis.common.nls.ExternalNLS;

/**
 * Messages of the package, filled from the <code>res/messages.properties</code> bundle of the
 * package when the class loads; each field name is a key of the bundle.
 */
public final class Messages extends ExternalNLS {

  static {
    initExternalMessages( Messages.class );
  }

  private Messages() {}

  public static String FaNotBuildGraph_MESSAGE0;
  public static String FaNotBuildGraph_MESSAGE1;
  public static String FaNotBuildGraph_MESSAGE2;
  public static String FaNotBuildFile_MESSAGE0;
  public static String FaNotBuildFile_MESSAGE1;
  public static String FaNotBuildFile_MESSAGE2;
  public static String FaNotBuildGraph_HEADER;
  public static String FaStoreGraphProblemIncremental;
  public static String FaStoreGraphProblem;
  public static String FaPostProcessProblem;
}
