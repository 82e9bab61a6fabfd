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

/**
 * Provides basic implementation of {@link IAuthorshipComputer} interface.
 *
 */
public abstract class AbstractAuthorshipComputer implements IAuthorshipComputer {

  /**
   * Shared by subclasses to reach services such as the line counter used in allLines.
   */
  protected final IParasoftServiceContext _context;
  
  private static final String RESOURCE_NO_EXISTS_MSG = "Resource does not exists: "; //$NON-NLS-1$

  public AbstractAuthorshipComputer( IParasoftServiceContext context ) {
    _context = context;
  }

  /*
   * @see com.ellelia.xtest.scope.api.authorship.IAuthorshipComputer#getDefaultAuthor()
   */
  @Override
  public String getDefaultAuthor() {
    return AuthorsPreferencesUtil.getUnknownAuthorName();
  }

  /*
   * @see java.lang.Object#equals(java.lang.Object)
   */
  @Override
  public boolean equals( Object o ) {
    // Equality rests only on getKey, so two computers of different classes with the same key are
    // equal; hashCode uses the same key to keep the equals and hashCode contract.
    if( o instanceof IAuthorshipComputer ) {
      return getKey().equals( ((IAuthorshipComputer)o).getKey() );
    }
    return false;
  }

  /*
   * @see java.lang.Object#hashCode()
   */
  @Override
  public int hashCode() {
    return getKey().hashCode();
  }

  /**
   * Convert specified input to file.
   *
   * @param input
   *
   * @return converted file
   *
   * @throws UnsupportedScopeOperationException
   *           when specified input can not be converted to the file
   * 
   * @see #toFileSafe(ITestableInput)
   */
  public static File toFile( ITestableInput input ) throws UnsupportedScopeOperationException {
    // A null file means the input has no file on disk; it is turned into an exception so callers
    // get a failure, not a null.
    File file = TestableInputUtil.getFile( input );
    if( file == null ) {
      throw new UnsupportedScopeOperationException( RESOURCE_NO_EXISTS_MSG + input );
    }
    return file;
  }

  /**
   * Convert specified input to file.
   *
   * @param input
   *
   * @return converted file or null if specified input can not be converted
   * 
   * @see #toFile(ITestableInput)
   */
  public static File toFileSafe( ITestableInput input ){
    // Swallows the exception so callers that treat a missing file as normal can test for null
    // instead.
    try {
      return toFile( input );
    } catch( UnsupportedScopeOperationException usoe ) {
      return null;
    }
  }

  /**
   * Resolves the project input for the specified input, based on the PROJECT_DIR 
   * or equal to the specified input, if there is no PROJECT_DIR.
   * 
   * @param input Input to find project for. Can't be some virtual input.
   * @return The same input or resolved project for it.
   */
  public static ITestableInput getProject( ITestableInput input ) {
    // The project directory is tried first; failing that, the file's parent directory stands in as
    // the project. If neither is known, the input itself is returned unchanged.
    File projectDir = TestableInputUtil.getProjectDir( input );
    if( projectDir == null ) {
      File file = TestableInputUtil.getFile( input );
      if( file != null ) {
        projectDir = file.getParentFile();
      }
    }
    if( projectDir != null ) {
      // Wrapped so that two inputs from the same directory compare equal and can share one project
      // entry.
      return new ProjectTestableInput( projectDir );
    }
    return input;
  }

  /**
   * Resolves array of all lines for the specified input.
   * @param file File to retrieve lines from. Can't be directory.
   * @return Resolved lines.
   */
  protected int[] allLines( ITestableInput file ) {
    try {
      // A count of -1 means the lines could not be counted; it is handled the same as an exception
      // and gives an empty result.
      int nlines = TestableInputUtil.getLinesCount( file, _context );
      if( nlines == -1 ) {
        Logger.getLogger().warn( "Can not calculate lines number for: " + file ); //$NON-NLS-1$
        return IAuthorshipComputer.EMPTY_LINES;
      }
      // Line numbers are 1-based: a file of 3 lines gives {1, 2, 3}.
      int[] aLines = new int[nlines];
      for( int i = 0; i < nlines; i++ ) {
        aLines[ i ] = i + 1;
      }
      return aLines;
    } catch( Exception exc ) {
      Logger.getLogger().warn( "Can not calculate lines number for: " + file, exc ); //$NON-NLS-1$
      return IAuthorshipComputer.EMPTY_LINES;
    }
  }

  /**
   * Project directory input compared by its file location.
   */
  private static class ProjectTestableInput extends FileTestableInput {

    /**
     * File-backed input for a project directory whose equality and hash depend only on
     * getFileLocation, so it also matches other IFileTestableInput objects at the same location.
     */
    ProjectTestableInput( File dir ) {
      super( dir );
    }

    /*
     * @see com.ellelia.xtest.common.api.IFileTestableInput#equals(java.lang.Object)
     */
    @Override
    public boolean equals( Object obj ) {
      if( !(obj instanceof IFileTestableInput) ) {
        return false;
      }
      return getFileLocation().equals( ((IFileTestableInput)obj).getFileLocation() );
    }

    /*
     * @see com.ellelia.xtest.common.api.IFileTestableInput#hashCode()
     */
    @Override
    public int hashCode() {
      return getFileLocation().hashCode();
    }
  }

}
