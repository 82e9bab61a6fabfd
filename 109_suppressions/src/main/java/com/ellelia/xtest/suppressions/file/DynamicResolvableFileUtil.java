package com.ellelia.xtest.suppressions.file;

import com.ellelia.xtest.common.api.IFileTestableInput;
import com.ellelia.xtest.common.api.IProjectFileTestableInput;

import java.io.File;

public final class DynamicResolvableFileUtil {

  private DynamicResolvableFileUtil() {
    // utility class
  }

  /**
   * Returns true if the specified file path pattern contains dynamic file resolving pattern. 
   */
  public static boolean isDynamicResolvableFilePattern( String sFilePattern ) {
    // A null pattern throws NullPointerException; only these three placeholders count as dynamic.
    if( sFilePattern.contains( "${file_loc}" ) 
        || sFilePattern.contains( "${file_name}" ) 
        || sFilePattern.contains( "${project_loc}" ) ) {
      return true;
    }
    return false;
  }

  /**
   * Returns the source file path by replacing the file pattern to the dynamic path according to the given input file
   * pattern.
   * 
   * @param sourceFileWithViolations - link to the file that has to suppress on
   * @param sPattern - pattern to resolve file path
   * @return the file path by replacing the file pattern to the dynamic path according to the given input file pattern
   */
  public static String convertFilePath( IFileTestableInput sourceFileWithViolations, String sPattern ) {
    File sourceFileLocation = sourceFileWithViolations.getFileLocation();
    // The project location is looked up only when the pattern needs it; without it,
    // "${project_loc}" is left unreplaced in the result.
    if( sPattern.contains( "${project_loc}" ) ) {
      return convertFilePath( sourceFileLocation, getProjectLocation( sourceFileWithViolations ), sPattern );
    }
    else {
      return convertFilePath( sourceFileLocation, null, sPattern );
    }
  }

  /**
   * Returns the project location path or null
   */
  private static String getProjectLocation( IFileTestableInput testableInput ) {
    // Only project-aware inputs have a project location, so other inputs yield null and their
    // project placeholder stays literal.
    if( testableInput instanceof IProjectFileTestableInput ) {
      File projectLocation = ((IProjectFileTestableInput)testableInput).getProjectLocation();
      return projectLocation == null ? null : projectLocation.getAbsolutePath();
    }
    return null;
  }

  /**
   * Returns the source file path by replacing the file pattern to the dynamic path according to the given input file
   * pattern.
   * 
   * @param sourceFileLocation - link to the file that has to suppress on
   * @param projectLocation - project location path or null
   * @param sPattern - pattern to resolve file path
   * @return the file path by replacing the file pattern to the dynamic path according to the given input file pattern
   */
  public static String convertFilePath( File sourceFileLocation, String projectLocation, String sPattern ) {
    // The parent is taken from the absolute file, so a relative name such as "a.txt" still
    // resolves "${file_loc}" to the working directory.
    File parentFile = sourceFileLocation.getAbsoluteFile().getParentFile();
    if( parentFile == null ) { // no parent available
      parentFile = sourceFileLocation; // fall back to the file itself, not to "null"
    }
    // Example: for /src/x/A.java, the pattern "${file_loc}/${file_name}.suppress" becomes
    // "/src/x/A.java.suppress".
    String sSuppressionFilePath = sPattern.replace( "${file_loc}", parentFile.getAbsolutePath() )
        .replace( "${file_name}", sourceFileLocation.getName() );
    if( projectLocation != null ) {
      sSuppressionFilePath = sSuppressionFilePath.replace( "${project_loc}", projectLocation );
    }
    return sSuppressionFilePath;
  }
}
