package com.ellelia.xtest.cpp.integration.desktop.ut;

import com.ellelia.xtest.cpp.util.scope.FileProjectInfo;
import com.ellelia.xtest.cpp.util.scope.IProjectDataComputer;
import com.ellelia.xtest.cpp.util.scope.ProjectSourceFileInput;
import com.ellelia.xtest.cpp.util.string.UString;
import com.ellelia.xtest.results.api.IResultLocation;
import com.ellelia.xtest.results.api.ResultLocation;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

/**
 * Helper methods and constants for desktop unit testing provider
 *
 */
public class DesktopUnitTestingUtil {

  public static IResultLocation toResultLocation(String sFile, int line, IProjectDataComputer projectDataComputer ) {
    File file = new File(sFile);
    // A line of 0 or less yields no location, whatever the file is.
    if(line > 0) {
      FileProjectInfo fpi = projectDataComputer.getFileProjectInfo( file );
      // A file known to a project becomes a project input; otherwise the plain file is used.
      if( fpi != null) {
        ProjectSourceFileInput psfi =  new ProjectSourceFileInput( fpi, null );
        return new ResultLocation(psfi, line);
      } else {
        return new ResultLocation(file, line);
      }
    }
    return null;
  }
  
  
  public static boolean isFailureCategory(String sCategoryId) {
    // Every category not in the listed set, null included, counts as a failure.
    return !NON_FAILURE_CATEGORIES.contains( sCategoryId );
  }
  
  
  /**
   * Return provider prefix. It is a string particular for given provider followed by '://'. If descriptor does not have
   * the prefix in it method returns null.
   *
   * @param sTestId test ID obtained from desktop provider
   * @return provider prefix including '://', or null
   */
  public static String extractProviderPrefix(String sTestId) {

    if(UString.isEmptyString( sTestId)) {
      return null;
    }
    
    int idx = sTestId.indexOf(ID_SEPARATOR);
    if(idx >= 0 ) {
      return sTestId.substring( 0, idx + ID_SEPARATOR.length() );
    }
    else {
      return null;
    }
  }
  
  
  /**
   * Allows removing the provider prefix, see
   * {@link #extractProviderPrefix(String)} for details
   * @param sTestId
   * @return sTestId whithout provider prefix if exists.
   * 
   */
  public static String removeProviderPrefix(String sTestId){
    if(UString.isEmptyString( sTestId )) {
      return sTestId;
    }
   
    int idx = sTestId.indexOf(ID_SEPARATOR);
    if(idx >= 0) {
      return sTestId.substring( idx + ID_SEPARATOR.length());
    }else {
      return sTestId;
    }
  }
  
  /**
   * Adds the C/C++ provider prefix before the test id
   * @param sTestId
   * @return sTestId with the C/C++ provider prefix, or sTestId itself if empty
   */
  public static String addProviderPrefix(String sTestId) {
    
    if(UString.isEmptyString( sTestId )) {
      return sTestId;
    }
    else {
      return PROVIDER_ID + ID_SEPARATOR + sTestId;
    }
  }
  

  private static Set<String> NON_FAILURE_CATEGORIES = new HashSet<String>();
  static {
    NON_FAILURE_CATEGORIES.add( "INS.CMPL.VIOL" );
    NON_FAILURE_CATEGORIES.add( "INS.LEAK" );
    NON_FAILURE_CATEGORIES.add( "INS.RNT.VIOL" );
    NON_FAILURE_CATEGORIES.add( "UNVER.OUT" );
    NON_FAILURE_CATEGORIES.add( "UNVER.OUT.DIST" );
  }
  
  
  private static final String PROVIDER_ID = "CPP";
  private static final String ID_SEPARATOR = "://";
}
