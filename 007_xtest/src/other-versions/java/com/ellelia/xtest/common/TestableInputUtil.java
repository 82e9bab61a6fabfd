package com.ellelia.xtest.common;

import com.ellelia.xtest.common.api.IBinaryTestableInput;
import com.ellelia.xtest.common.api.IFileTestableInput;
import com.ellelia.xtest.common.api.IProjectFileTestableInput;
import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.api.ITestableInputWithLines;
import com.ellelia.xtest.common.api.inputs.IClassFileTestableInput;
import com.ellelia.xtest.common.api.io.IFileInfoService;
import com.ellelia.xtest.common.encoding.FileEncodingHelper;
import com.ellelia.xtest.common.profiler.PerformanceMeter;
import com.ellelia.xtest.common.profiler.Profiler;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.ServiceUtil;

import java.io.File;
import java.io.IOException;

/**
 * Brings utilities to manage testable input.
 *
 * @see ITestableInput
 */
public final class TestableInputUtil {

  private TestableInputUtil() {}

  /**
   * Provides the file associated to the testable input.
   * 
   * @param testable Testable input
   * @return File associated to the testable input or null if not available.
   */
  public static File getFile( ITestableInput testable ) {
    if( testable instanceof IFileTestableInput ) {
      return ((IFileTestableInput)testable).getFileLocation();
    }
    return null;
  }

  /**
   * Provides the encoding of the testable input.
   * <p>
   * If the encoding is not available from the testable input, the helper will
   * be used to obtain such information. But if no helper is provided then it
   * or if the helper does not have the requested information, the returned
   * value may be null.
   *
   * @param testable Testable input
   * @param helper Encoding helper
   *
   * @return The encoding name or null if not available.
   */
  public static String getEncoding( ITestableInput testable, FileEncodingHelper helper ) {
    if( !(testable instanceof IFileTestableInput) ) {
      return null;
    }
    IFileTestableInput fileInput = (IFileTestableInput)testable;

    String sResult = fileInput.getEncoding();
    if( sResult == null && helper != null ) {
      sResult = helper.getEncoding( fileInput.getFileLocation() );
    }
    return sResult;
  }

  /**
   * Provides the project directory, defined as the fatherFolder of the
   * .project file.
   *
   * @param testable Project file to handle.
   * @return Project directory or null if not available.
   */
  public static File getProjectDir( ITestableInput testable ) {
    if( testable instanceof IProjectFileTestableInput ) {
      return ((IProjectFileTestableInput)testable).getProjectLocation();
    }
    return null;
  }

  /**
   * Provides all lines associated to the testable input.
   *
   * @param testable Testable input
   * @param helper Encoding helper
   * @return Array of each line as a String, or null if not available.
   */
  public static String[] readLines( ITestableInput testable, FileEncodingHelper helper ) {
    // Returns null when the input has no regular file or reading fails; an IOException is only
    // logged as a warning.
    File file = getFile( testable );
    if( file != null && file.isFile() ) {
      // measures performance of line reading
      PerformanceMeter meter = Profiler.getDefault().getMeter( TestableInputUtil.class, "TestableInputUtil.readLines" ); //$NON-NLS-1$
      meter.start();
      try {
        return UIO.toLines( file, getEncoding( testable, helper ) );
      }
      catch( IOException ioe ) {
        Logger.getLogger().warn( ioe );
      }
      finally {
        meter.stop();
      }
    }
    return null;
  }

  /**
   * Provides the number of lines associated to the testable input.
   *
   * @param testable Testable input.
   * @param certifyContext Current context.
   * @return The number of lines or -1 if not available.
   */
  public static int getLinesCount( ITestableInput testable, IParasoftServiceContext certifyContext ) {
    return getLinesCount( testable, ServiceUtil.getService( IFileInfoService.class, certifyContext ) );
  }

  /**
   * Provides the number of lines associated to the testable input.
   *
   * @param testable Testable input.
   * @param fileInfoService Reference to IFileInfoService.
   * @return The number of lines or -1 if not available.
   */
  public static int getLinesCount( ITestableInput testable, IFileInfoService fileInfoService ) {
    // measures performance of line counting
    PerformanceMeter meter = Profiler.getDefault().getMeter( TestableInputUtil.class, "TestableInputUtil.countLines" ); //$NON-NLS-1$
    meter.start();

    // Declared outside the try so the error message can name the file when counting fails.
    File file = null;
    try {
      // Inputs that know their own line count are asked directly, with no file access or service
      // needed.
      if( testable instanceof ITestableInputWithLines ) {
        return ((ITestableInputWithLines)testable).getLineCount();
      }
      file = getFile( testable );
      if( file != null && file.isFile() ) {
        if( fileInfoService != null ) {
          return fileInfoService.getLineCount( file );
        } else {
          Logger.getLogger().error( "Unable to count lines for file. Failed to access IFileInfoService." ); //$NON-NLS-1$
        }
      }
    }
    catch( Exception exc ) {
      String msg = (file != null ? "Unable to count lines for file: " + file : "Unable to count lines for testable input."); //$NON-NLS-1$ //$NON-NLS-2$
      Logger.getLogger().error( msg, exc );
    }
    finally {
      meter.stop();
    }

    // Reached both when there is no file or service and after a caught exception.
    return -1;
  }

  /**
   * Provides the path associated with a testable input.
   * <p>
   * <b>Note:</b>The result will contain only name if testable input is a binary one.
   *
   * @param testable Testable input to handle.
   * @param bAbsolute <code>true</code> to get the absolute path.
   * @return The path with normalized slash separators as string.
   */
  public static String getPath( ITestableInput testable, boolean bAbsolute ) {
    String sPath;
    if( testable instanceof IProjectFileTestableInput ) {
      IProjectFileTestableInput input = (IProjectFileTestableInput)testable;
      String projPath = input.getProjectPath();
      String projRelativePath = input.getProjectRelativePath();
      if( projRelativePath == null ) {
        Logger.getLogger().warn( "Unexpected null project relative path in testable input" ); //$NON-NLS-1$
        projRelativePath = "";
      }
      // The project path and relative path are joined with '/'; a null relative path leaves a
      // trailing slash, as in "proj/".
      sPath = projPath + '/' + projRelativePath;
    }
    else if( testable instanceof IFileTestableInput ) {
      if( bAbsolute ) {
        sPath = ((IFileTestableInput)testable).getFileLocation().getAbsolutePath();
      }
      else {
        sPath = ((IFileTestableInput)testable).getFileLocation().getPath();
      }
    }
    else {
      sPath = testable.getName();
    }

    return PathUtil.normalizePath( sPath );
  }

  /**
   * Provides the path associated with a testable input.
   * <p>
   * <b>Note:</b>The result will contain only name if testable input is a binary one.
   *
   * @param testable Testable input to handle.
   * @return The absolute path with normalized slash separators as string.
   */
  public static String getPath( ITestableInput testable ) {
    return getPath( testable, true );
  }

  /**
   * Calculates the file hash.
   *
   * @param testableInput Testable input to use
   * @param context running context
   * @return the file hash (see also {@link #calculateLineHash(ITestableInput, int, IFileInfoService)})
   */
  public static long calculateFileHash( ITestableInput testableInput, IParasoftServiceContext context ) {
    return calculateFileHash( testableInput, ServiceUtil.getService( IFileInfoService.class, context ) );
  }

  /**
   * Calculates the file hash.
   *
   * @param testableInput Testable input to use
   * @param service Reference to IFileInfoService
   * @return the file hash (see also {@link #calculateLineHash(ITestableInput, int, IFileInfoService)})
   */
  public static long calculateFileHash( ITestableInput testableInput, IFileInfoService service ) {
    // Binary inputs are checked before class-file inputs, so an input that is both uses getHash.
    PerformanceMeter meter = Profiler.getDefault().getMeter( TestableInputUtil.class, "TestableInputUtil.calculateFileHash" ); //$NON-NLS-1$
    meter.start();
    try {
      if( testableInput instanceof IBinaryTestableInput ) {
        return ((IBinaryTestableInput)testableInput).getHash();
      }
      if( testableInput instanceof IClassFileTestableInput ) {
        // The CRC is hashed through its decimal string, so the result is String.hashCode of that
        // text, not the CRC itself.
        return String.valueOf( ((IClassFileTestableInput)testableInput).getCrcCode() ).hashCode();
      }

      File file = getFile( testableInput );
      if( file == null || !file.isFile() ) {
        // Zero stands for "no hash"; it is returned both for a missing file and for a missing
        // service.
        return 0;
      }

      if( service != null ) {
        return service.getFileHash( file );
      } else {
        Logger.getLogger().error( "Failed to access IFileInfoService." ); //$NON-NLS-1$
        return 0;
      }
    }
    finally {
      meter.stop();
    }
  }

  /**
   * Calculates the line ID.
   *
   * @param testableInput Testable input to use.
   * @param lineNumber Line number.
   * @param context Running context.
   *
   * @return The line ID or null if not available.
   */
  public static String calculateLineHash( ITestableInput testableInput, int lineNumber, IParasoftServiceContext context ) {
    return calculateLineHash( testableInput, lineNumber, ServiceUtil.getService( IFileInfoService.class, context ) );
  }

  /**
   * Calculates the line ID.
   *
   * @param testableInput Testable input to use.
   * @param lineNumber Line number.
   * @param fileInfoService Reference to IFileInfoService.
   * @return The line ID or null if not available.
   */
  public static String calculateLineHash( ITestableInput testableInput, int lineNumber, IFileInfoService fileInfoService ) {
    PerformanceMeter meter = Profiler.getDefault().getMeter( TestableInputUtil.class, "TestableInputUtil.calculateLineHash" ); //$NON-NLS-1$
    meter.start();
    try {
      if( testableInput instanceof ITestableInputWithLines ) {
        return String.valueOf( ((ITestableInputWithLines)testableInput).getLineHash( lineNumber ) );
      }

      File file = getFile( testableInput );
      if( file == null || !file.isFile() ) {
        return null;
      }

      if( fileInfoService != null ) {
        return String.valueOf( fileInfoService.getLineHash( file, lineNumber ) );
      } else {
        Logger.getLogger().error( "Cannot obtain IFileInfoService" ); //$NON-NLS-1$
      }

      return null;
    }
    finally {
      meter.stop();
    }
  }

  /**
   * Calculates the line hashes for specified lines.
   *
   * @param testableInput Testable input to use
   * @param lineNumbers Line numbers
   * @param fileInterService Reference to IFileInfoService
   * @return requested line hashes ({@link #calculateLineHash(ITestableInput, int, IFileInfoService)})
   */
  public static String[] calculateLineHashesOf( ITestableInput testableInput, int[] lineNumbers, IFileInfoService fileInterService ) {
    // The returned array matches lineNumbers by index whenever the hashes came back.
    PerformanceMeter meter = Profiler.getDefault().getMeter( TestableInputUtil.class, "TestableInputUtil.calculateLineHashesOf" ); //$NON-NLS-1$
    meter.start();
    try {
      int[] hashes = null;
      if( testableInput instanceof ITestableInputWithLines ) {
        hashes = ((ITestableInputWithLines)testableInput).getLineHashesOf( lineNumbers );
      }
      else if( testableInput instanceof IBinaryTestableInput ) {
        // Binary inputs have no lines, so null is returned here rather than an array of nulls.
        return null;
      }
      else {
        File file = getFile( testableInput );
        if( file != null && file.isFile() ) {
          if( fileInterService != null ) {
            hashes = fileInterService.getLineHashesOf( file, lineNumbers );
          } else {
            Logger.getLogger().error( "Cannot obtain IFileInfoService" ); //$NON-NLS-1$
          }
        }
      }

      if( hashes != null ) {
        String[] stringHashes = new String[hashes.length];
        for( int i = 0; i < hashes.length; i++ ) {
          stringHashes[i] = String.valueOf( hashes[i] );
        }
        return stringHashes;
      }

      // When no hashes are available, an array of nulls the same length as lineNumbers is
      // returned, so callers can still index it.
      return new String[lineNumbers.length];
    }
    finally {
      meter.stop();
    }
  }
}
