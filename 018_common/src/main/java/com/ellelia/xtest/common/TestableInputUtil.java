package com.ellelia.xtest.common;

import com.ellelia.xtest.common.api.IBinaryTestableInput;
import com.ellelia.xtest.common.api.IFileTestableInput;
import com.ellelia.xtest.common.api.IProjectFileTestableInput;
import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.api.ITestableInputWithLines;
import com.ellelia.xtest.common.api.inputs.IClassFileTestableInput;
import com.ellelia.xtest.common.api.io.ICodeBlockFileInfo;
import com.ellelia.xtest.common.api.io.ICodeBlockFileInfoBuilder;
import com.ellelia.xtest.common.api.io.IFileInfoService;
import com.ellelia.xtest.common.encoding.FileEncodingHelper;
import com.ellelia.xtest.common.profiler.PerformanceMeter;
import com.ellelia.xtest.common.profiler.Profiler;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.ServiceUtil;

import java.io.File;
import java.io.IOException;

/**
 * Utility methods for single point of access to testable's data, such as
 * on-disk location or encoding.
 */
public final class TestableInputUtil {

  private TestableInputUtil() {}

  /**
   * Returns file from provided component.
   * 
   * @param testable
   *          testable
   * @return the file, or <code>null</code> if no associated file exists
   */
  public static File getFile( final ITestableInput testable ) {
    // Only inputs that implement IFileTestableInput carry a location; any other input, null
    // included, yields null rather than an exception.
    if( testable instanceof IFileTestableInput ) {
      return ((IFileTestableInput)testable).getFileLocation();
    }
    return null;
  }

  /**
   * Returns file encoding of provided input. If the testable specifies its
   * encoding then that encoding will be returned, else encoding will be
   * returned as determined by provided {@link FileEncodingHelper} by analysis
   * of saved file.
   * 
   * @param testable
   *          testable whose encoding is to be returned
   * @param encodingHelper
   *          object that processes the given saved file in order to get its
   *          encoding. The object is not used if the testable specifies its
   *          encoding.
   * @return encoding to use when dealing with provided testable, or
   *         <code>null</code> if the testable has no file
   */
  public static String getEncoding( final ITestableInput testable,
    final FileEncodingHelper encodingHelper ) {
    if( !(testable instanceof IFileTestableInput) ) {
      return null;
    }
    final IFileTestableInput fileInput = (IFileTestableInput)testable;
    // An encoding declared by the input takes precedence, so the helper is consulted only when
    // none is declared.
    String sResult = fileInput.getEncoding();
    if( sResult == null && encodingHelper != null ) {
      // The helper may be null, in which case a file input with no declared encoding yields null
      // and the reader is left to choose a default.
      sResult = encodingHelper.getEncoding( fileInput.getFileLocation() );
    }
    return sResult;
  }

  /**
   * Returns project directory.
   * 
   * @param testable
   *          testable
   * @return The project directory. Returns <code>null</code> if there is no
   *         containing project.
   */
  public static File getProjectDir( ITestableInput testable ) {
    if( testable instanceof IProjectFileTestableInput ) {
      return ((IProjectFileTestableInput)testable).getProjectLocation();
    }
    return null;
  }

  /**
   * Returns list of lines from the file in the provided testable input if any
   * exists. This method will not throw an exception when an I/O problem occurs,
   * only returning null. The null return value is not necessarily an error
   * condition as some testable inputs do not allow reading of the line contents
   * of the file or do not use a file at all.
   * 
   * @param testable
   *          input testable from which to read lines of file
   * @param encodingHelper
   *          a means of getting the file encoding from analysis of the saved
   *          file
   * 
   * @return list of strings, one for each line in the file; <code>null</code>
   *         if no file exists or an I/O problem occurs.
   */
  public static String[] readLines( ITestableInput testable, FileEncodingHelper encodingHelper ) {
    File file = getFile( testable );
    // Directories and missing paths are skipped here, so the meter only times reads that can
    // actually open a file.
    if( file != null && file.isFile() ) {
      PerformanceMeter meter = Profiler.getDefault().getMeter( TestableInputUtil.class,
                                                               "TestableInputUtil.readLines" ); //$NON-NLS-1$
      meter.start();
      try {
        return UIO.toLines( file, getEncoding( testable, encodingHelper ) );
      }
      catch( IOException ioe ) {
        // I/O failures are logged and swallowed, so callers cannot tell a failed read apart from
        // an input that has no file.
        Logger.getLogger().warn( ioe );
      }
      finally {
        meter.stop();
      }
    }
    return null;
  }

  /**
   * Returns the line count of a file represented as an input component.
   * 
   * @param testable
   *          testable
   * @param context
   *          context
   * @return The line count of the file represented by the inputComponent, or -1
   *         if a problem occurred.
   */
  public static int getLinesCount( ITestableInput testable, IParasoftServiceContext context ) {
    return getLinesCount( testable,
      ServiceUtil.getService( IFileInfoService.class, context ) );
  }

  /**
   * Returns the line count of a file represented as an input component.
   * 
   * @param testable
   *          testable
   * @param fileInfoService
   *          file info service
   * @return The line count of the file represented by the inputComponent, or -1
   *         if a problem occurred.
   */
  public static int getLinesCount( ITestableInput testable, IFileInfoService fileInfoService ) {
    PerformanceMeter meter = Profiler.getDefault().getMeter( TestableInputUtil.class,
                                                             "TestableInputUtil.countLines" ); //$NON-NLS-1$
    meter.start();
    File file = null;// declared outside try so the error message can name the file
    try {
      // Inputs that know their own lines are asked first, before any file lookup, so they work
      // even when they have no file on disk.
      if( testable instanceof ITestableInputWithLines ) {
        return ((ITestableInputWithLines)testable).getLineCount();
      }
      else {
        file = getFile( testable );
        if( file == null || !file.isFile() ) {
          // -1 here means "no readable file" and is the same value returned on failure, so callers
          // cannot tell the two cases apart.
          return -1;
        }
        if( fileInfoService != null ) {
          return fileInfoService.getLineCount( file );
        }
        else {
          // A missing service is logged but not thrown, and execution falls through to the final
          // -1.
          Logger.getLogger().error( "Unable to count lines for file. Failed to access IFileInfoService." ); //$NON-NLS-1$        
        }
      }
    }
    catch( Exception exc ) {
      String msg = file != null
        ? "Unable to count lines for file: " + file //$NON-NLS-1$
        : "Unable to count lines for testable input."; //$NON-NLS-1$
      Logger.getLogger().error( msg, exc );
    }
    finally {
      meter.stop();
    }
    return -1;
  }

  /**
   * Returns virtual path for the current input testable used for
   * identification purposes. For testables inside a project the path is
   * <b>always with / char separator</b> and format is:
   * projPath/relativeFilePath. Otherwise the file location is used, or the
   * testable's name if it has no file.
   * 
   * @param bAbsolute
   *          if true returns absolute path of the file location for testables
   *          outside a project, if <code>false</code> returns the file location
   *          path as it is. This parameter is ignored for project testables and
   *          when on-disk location is unavailable.
   * @return virtual path
   */
  public static String getPath( ITestableInput testable, boolean bAbsolute ) {
    String sPath;

    // The project check must come first, because a project input may also be a file input and must
    // get the project-relative form.
    if( testable instanceof IProjectFileTestableInput ) {
      IProjectFileTestableInput input = (IProjectFileTestableInput)testable;
      String projPath = input.getProjectPath();
      String projRelativePath = input.getProjectRelativePath();
      if( projRelativePath == null ) {
        Logger.getLogger().warn( "Unexpected null project relative path in testable input" ); //$NON-NLS-1$
        // With an empty relative path the result is "projPath/", which still yields a non-null
        // path.
        projRelativePath = ""; //$NON-NLS-1$
      }
      // The slash is always '/', whatever the platform; for example, project "app" with relative
      // path "src/A.java" gives "app/src/A.java".
      sPath = projPath + "/" + projRelativePath; //$NON-NLS-1$    
    }
    else if( testable instanceof IFileTestableInput
      && ((IFileTestableInput)testable).getFileLocation() != null ) {
      if( bAbsolute ) {
        // A file input with a null location is handled by the name fallback below.
        sPath = ((IFileTestableInput)testable).getFileLocation().getAbsolutePath();
      }
      else {
        sPath = ((IFileTestableInput)testable).getFileLocation().getPath();
      }
    }
    else {
      // testables without file paths fall back to their name
      sPath = testable.getName();
    }

    return PathUtil.normalizePath( sPath );
  }

  /**
   * Returns virtual path. Invoking method is equivalent to
   * {@link #getPath( ITestableInput, boolean)} with absolute flag set to
   * <code>true</code>.
   * 
   * @return absolute virtual path
   */
  public static String getPath( ITestableInput testable ) {
    return getPath( testable, true /*absolute*/);
  }

  /**
   * Calculates hash code of a file represented as an input component.
   * 
   * @param testableInput
   *          testable input
   * @param context
   *          context
   * @return The hash code of the file represented by the input component, or 0
   *         if the file does not exist.
   */
  public static long calculateFileHash( ITestableInput testableInput,
                                        IParasoftServiceContext context ) {
    return calculateFileHash( testableInput,
      ServiceUtil.getService( IFileInfoService.class, context ) );
  }

  /**
   * Calculates hash code of a file represented as an input component.
   * 
   * @param testableInput
   *          testable input
   * @param service
   *          file info service
   * @return The hash code of the file represented by the input component, or 0
   *         if the file does not exist.
   */
  public static long calculateFileHash( ITestableInput testableInput,
                                        IFileInfoService service ) {
    PerformanceMeter meter = Profiler.getDefault().getMeter( TestableInputUtil.class,
                                                             "TestableInputUtil.calculateFileHash" ); //$NON-NLS-1$
    meter.start();
    try {
      if( testableInput instanceof IBinaryTestableInput ) {
        return ((IBinaryTestableInput)testableInput).getHash();
      }
      else if( testableInput instanceof IClassFileTestableInput ) {
        // The CRC is hashed through its decimal string, so the same CRC always maps to the same
        // value; only the int range of String.hashCode is reachable.
        return String.valueOf( ((IClassFileTestableInput)testableInput).getCrcCode() ).hashCode();
      }
      else {
        File file = getFile( testableInput );
        if( file == null || !file.isFile() ) {
          // 0 is returned both for a missing file and for a missing service, so a real hash of 0
          // is indistinguishable from "no file".
          return 0;
        }
        if( service != null ) {
          return service.getFileHash( file );
        }
        else {
          Logger.getLogger().error( "Failed to access IFileInfoService." ); //$NON-NLS-1$
        }
      }
    }
    finally {
      meter.stop();
    }
    return 0;
  }

  /**
   * Returns proper hash on a specified line marked by line number. It is used
   * to detect changes which are matched with change information from previous
   * execution(-s).
   * 
   * @param testableInput
   *          input testable
   * @param lineNumber
   *          1-base line number in resource of input testable
   * @param context
   *          context
   * @return hash for a line number on success, otherwise <code>null</code>
   */
  public static String calculateLineHash( ITestableInput testableInput, int lineNumber,
                                          IParasoftServiceContext context ) {
    return calculateLineHash( testableInput, lineNumber,
      ServiceUtil.getService( IFileInfoService.class, context ) );
  }

  /**
   * Same contract as the context overload: returns the line hash as a decimal string, or null when
   * there is no readable file or no service.
   */
  public static String calculateLineHash( ITestableInput testableInput, int lineNumber,
                                          IFileInfoService fileInfoService ) {
    PerformanceMeter meter = Profiler.getDefault().getMeter( TestableInputUtil.class,
                                                             "TestableInputUtil.calculateLineHash" ); //$NON-NLS-1$
    meter.start();
    try {
      if( testableInput instanceof ITestableInputWithLines ) {
        // The int hash is returned as its decimal text, for example 42 becomes "42", so results
        // can be compared with stored strings.
        return String.valueOf( ((ITestableInputWithLines)testableInput).getLineHash( lineNumber ) );
      }
      else {
        File file = getFile( testableInput );
        if( file == null || !file.isFile() ) {
          return null;
        }
        if( fileInfoService != null ) {
          return String.valueOf( fileInfoService.getLineHash( file, lineNumber ) );
        }
        else {
          Logger.getLogger().error( "Cannot obtain IFileInfoService" ); //$NON-NLS-1$
        }
      }
    }
    finally {
      meter.stop();
    }
    return null;
  }

  /**
   * Returns hash on specified lines marked by line numbers. It is used to
   * detect changes which are matched with change information from previous test
   * execution(-s). It also checks input type if it supports ITestableInputWithLines.
   * 
   * @param testableInput
   *          input testable
   * @param lineNumbers
   *          array of 1-based line numbers in resource of input testable
   * @param fileInfoService
   *          file info service
   * @return array of hashes for the line numbers, with <code>null</code>
   *         entries if hashes cannot be computed; <code>null</code> for binary
   *         testables
   */
  public static String[] calculateLineHashesOf( ITestableInput testableInput, int[] lineNumbers,
                                                IFileInfoService fileInfoService ) {
    PerformanceMeter meter = Profiler.getDefault().getMeter( TestableInputUtil.class,
                                                             "TestableInputUtil.calculateLineHashesOf" ); //$NON-NLS-1$
    meter.start();
    try {
      int[] hashes = null;
      if( testableInput instanceof ITestableInputWithLines ) {
        hashes = ((ITestableInputWithLines)testableInput).getLineHashesOf( lineNumbers );
      }
      else if( testableInput instanceof IBinaryTestableInput ) {
        // Binary inputs get null rather than an array, unlike other failures, which get an array
        // of nulls.
        return null;
      }
      else {
        File file = getFile( testableInput );
        if( file != null && file.isFile() ) {
          if( fileInfoService != null ) {
            hashes = fileInfoService.getLineHashesOf( file, lineNumbers );
          }
          else {
            Logger.getLogger().error( "Cannot obtain IFileInfoService" ); //$NON-NLS-1$
          }
        }
      }

      if( hashes != null ) {
        String[] stringHashes = new String[hashes.length];
        for( int i = 0; i < hashes.length; ++i ) {
          stringHashes[i] = String.valueOf( hashes[i] );
        }
        return stringHashes;
      }
    }
    finally {
      meter.stop();
    }
    // Every other failure returns an array sized to the request with all entries null, so indexes
    // still line up with lineNumbers; lineNumbers must be non-null here.
    return new String[lineNumbers.length];
  }

  /**
   * @param codeBlockFileInfoBuilder
   *          code block file info builder
   * @param testableInput
   *          input testable
   * @param coverableId
   *          coverable ID
   * @param lineNumbers
   *          array of 1-based line numbers in resource of input testable presenting
   *          coverage
   * @return full hash of the method identified by {@code coverableId}, or -1
   *         if error
   */
  public static int calculateItemHashOf( ICodeBlockFileInfoBuilder codeBlockFileInfoBuilder,
                                         ITestableInput testableInput,
                                         String coverableId,
                                         int[] lineNumbers ) {
    PerformanceMeter meter = Profiler.getDefault().getMeter( TestableInputUtil.class,
                                                             "TestableInputUtil.calculateItemHashOf" ); //$NON-NLS-1$
    meter.start();
    try {
      // Binary inputs are rejected before any file lookup, because they have no line-based method
      // hash.
      if( testableInput instanceof IBinaryTestableInput ) {
        return -1;
      }

      File file = getFile( testableInput );
      if( file == null || !file.isFile() ) {
        return -1;
      }

      // The builder must be non-null; it is called without a check.
      ICodeBlockFileInfo fileInfo = codeBlockFileInfoBuilder.build( file );
      if( fileInfo == null ) {
        return -1;
      }
      return fileInfo.getMethodFullHash( coverableId, lineNumbers );
    }
    finally {
      meter.stop();
    }
  }

}
