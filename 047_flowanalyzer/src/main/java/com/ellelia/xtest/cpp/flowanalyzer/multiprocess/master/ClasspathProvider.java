package com.ellelia.xtest.cpp.flowanalyzer.multiprocess.master;

import java.io.File;
import java.net.URISyntaxException;

/**
 * Gives the class path of the slave processes: the class path of this process, or, when it has
 * none (an embedding host), the location the analyzer classes are loaded from.
 */
public class ClasspathProvider {

  private final File _sessionDataDir;

  public ClasspathProvider( File sessionDataDir ) {
    _sessionDataDir = sessionDataDir;
  }

  public String buildClasspath() {
    String sClassPath = System.getProperty( "java.class.path" ); //$NON-NLS-1$
    // An empty or missing class path falls back to the jar or directory the analyzer classes are
    // loaded from.
    if( sClassPath != null && sClassPath.length() > 0 ) {
      return sClassPath;
    }
    try {
      return new File( ClasspathProvider.class.getProtectionDomain().getCodeSource().getLocation().toURI() ).getPath();
    } catch( URISyntaxException | RuntimeException e ) {
      Logger.getLogger().warn( "Cannot find the class path of the slave processes of " + _sessionDataDir, e ); //$NON-NLS-1$
      return "."; //$NON-NLS-1$
    }
  }
}
