/*
 * Base class for authorship computers, holding the service context used for line counting. Two
 * computers are equal when their getKey() values are equal, and hashCode uses the same key. Static
 * helpers map a testable input to a File and to a directory-level input for its project. allLines
 * builds the full list of line numbers of a file for subclasses that treat every line as changed.
 */
package com.ellelia.xtest.authorship.computer;

import com.ellelia.xtest.common.TestableInputUtil;
import com.ellelia.xtest.common.api.FileTestableInput;
import com.ellelia.xtest.common.api.IFileTestableInput;
import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.authors.AuthorsPreferencesUtil;
import com.ellelia.xtest.scope.api.authorship.IAuthorshipComputer;
import com.ellelia.xtest.scope.api.authorship.UnsupportedScopeOperationException;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.io.File;

public abstract class AbstractAuthorshipComputer implements IAuthorshipComputer {

  protected final IParasoftServiceContext _context;

  public AbstractAuthorshipComputer( IParasoftServiceContext context ) {
    _context = context;
  }

  /**
   * If utility classes like VCS client (Team providers), can not extract the name of committer, it returns the default author.
   * @see AuthorsPreferencesUtil.getUnknownAuthorName()
   */
  public String getDefaultAuthor() {
    return AuthorsPreferencesUtil.getUnknownAuthorName();
  }

  @Override
  public boolean equals( Object o ) {
    // Equality is decided by key alone, so computers of different classes with the same key
    // compare equal.
    if( o instanceof IAuthorshipComputer ) {
      return getKey().equals( ((IAuthorshipComputer)o).getKey() );
    }
    return false;
  }

  @Override
  public int hashCode() {
    return getKey().hashCode();
  }

  private static final String RESOURCE_NO_EXISTS_MSG = "Resource does not exists: ";

  /**
   * Convert testable into File.
   * @throws UnsupportedScopeOperationException
   */
  public static File toFile( ITestableInput input ) throws UnsupportedScopeOperationException {
    File file = TestableInputUtil.getFile( input );
    // A null file means the input has no file on disk, which is reported as an unsupported scope
    // rather than returned.
    if( file == null ) {
      throw new UnsupportedScopeOperationException( RESOURCE_NO_EXISTS_MSG + input );
    }
    return file;
  }

  /**
   * Same lookup as toFile, but returns null instead of throwing when the input has no file.
   */
  public static File toFileSafe( ITestableInput input ) {
    try {
      return toFile( input );
    } catch( UnsupportedScopeOperationException e ) {
      return null;
    }
  }

  /**
   * Get project (directory) equivalent for file.
   */
  public static ITestableInput getProject( ITestableInput input ) {
    File projectDir = TestableInputUtil.getProjectDir( input );

    // Fallback order: the project directory, else the parent directory of the input's file, else
    // the input itself unchanged.
    if( projectDir == null ) {
      File file = TestableInputUtil.getFile( input );
      if( file != null ) {
        projectDir = file.getParentFile();
      }
    }

    if( projectDir != null ) {
      ITestableInput proj = new ProjectTestableInput( projectDir );
      return proj;
    }
    return input;
  }

  /**
   * Testable input representing a project directory.
   */
  private static class ProjectTestableInput extends FileTestableInput {

    ProjectTestableInput( File dir ) {
      super( dir );
    }

    /**
     * Matches any IFileTestableInput at the same location, so a project input equals a plain file
     * input for the same directory.
     */
    @Override
    public boolean equals( Object obj ) {
      if( !(obj instanceof IFileTestableInput) ) {
        return false;
      }
      return getFileLocation().equals( ((IFileTestableInput)obj).getFileLocation() );
    }

    @Override
    public int hashCode() {
      return getFileLocation().hashCode();
    }
  }
  
  protected int[] allLines( ITestableInput file ) {
    try {
      // A count of -1 and any exception both give EMPTY_LINES with a warning, so callers never see
      // a partial array.
      int nlines = TestableInputUtil.getLinesCount( file, _context );
      if( nlines == -1 ) {
        Logger.getLogger().warn( "Can not calculate lines number for: " + file );
        return EMPTY_LINES;
      }

      int[] aLines = new int[nlines];
      // Line numbers are 1-based, for example a count of 3 gives [1, 2, 3].
      for( int i = 0; i < nlines; ++i ) {
        aLines[i] = i + 1;
      }
      return aLines;
    } catch( Exception exc ) {
      Logger.getLogger().warn( "Can not calculate lines number for: " + file, exc );
      return EMPTY_LINES;
    }
  }

}
