package com.ellelia.xtest.suppressions.file;

import com.ellelia.xtest.common.PathUtil;
import com.ellelia.xtest.common.api.IFileTestableInput;
import com.ellelia.xtest.common.api.IProjectFileTestableInput;
import com.ellelia.xtest.common.api.SourceRange;
import com.ellelia.xtest.common.xml.XMLUtil;
import com.ellelia.xtest.results.api.suppressions.file.IFileSuppressionsService;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

public final class FileSuppressionUtil
{
  private FileSuppressionUtil()
  {
  }

  /**
   * Converts {@link FileSuppressionWriter.SuppressionWriteResult}
   * to {@link IFileSuppressionsService.SuppressionFileDescriptor}.
   */
  public static IFileSuppressionsService.SuppressionFileDescriptor convertToSuppressionFileDescriptor( FileSuppressionWriter.SuppressionWriteResult suppressionWriteResult )
  {
    // When nothing was added there is no range to describe, so callers get null.
    if( suppressionWriteResult.addedSuppressions.size() == 0 ) {
      return null;
    }
    // The range ends after the closing marker, so its end column is the marker's length, which is
    // 15.
    int endLineOffset = "suppression-end".length();
    Collections.sort( suppressionWriteResult.addedSuppressions );
    // Sorting by the records' natural order lets the first element give the range start and the
    // last element give the range end.
    int iRangeStartLine = suppressionWriteResult.addedSuppressions.get( 0 ).iDefinitionStartLine;
    int iRangeEndLine = suppressionWriteResult.addedSuppressions.get( suppressionWriteResult.addedSuppressions.size() - 1 ).iDefinitionEndLine;
    SourceRange sourceRange = new SourceRange( iRangeStartLine, 0, iRangeEndLine, endLineOffset );
    IFileSuppressionsService.SuppressionFileDescriptor suppressionFileDescriptor = //
        new IFileSuppressionsService.SuppressionFileDescriptor( //
            new File( suppressionWriteResult.addedSuppressions.get( 0 ).sSuppressionFilePath ),//
            sourceRange ); //
    return suppressionFileDescriptor;
  }

  public static String getProjectLogicalPath( IFileTestableInput fileTestableInput )
  {
    // Only project-bound inputs have a logical path; any other input yields null.
    if( !( fileTestableInput instanceof IProjectFileTestableInput ) ) {
      return null;
    }
    IProjectFileTestableInput projectFileTestableInput = (IProjectFileTestableInput)fileTestableInput;
    // Example: project "core" and relative path "src/A.java" give "/core/src/A.java".
    return new StringBuilder( "/" ).append( projectFileTestableInput.getProjectName() ).append( "/" ).append( //
        projectFileTestableInput.getProjectRelativePath() ).toString();
  }

  /**
   * Removes line feed and carriage return characters from the given message.
   * Trims leading and trailing whitespace symbols.
   */
  public static String normalizeMessage( String message )
  {
    if( message == null ) {
      return null;
    }
    // Trimming runs before the line breaks are removed, so whitespace that only becomes leading or
    // trailing once they are gone is kept.
    message = message.trim();
    message = message.replace( "\n", "" );
    message = message.replace( "\r", "" );
    String fixedMsg = XMLUtil.replaceIllegalCharsWithQuestionMarks( message );
    // If the XML helper returns null, the stripped message is returned unchanged.
    return ( fixedMsg == null ) ? message : fixedMsg;
  }

  /**
   * Normalizes and returns full path of the given sourceFileTestableInput
   * using forward slashes instead of back slashes.
   */
  public static String getNormalizedPath( IFileTestableInput sourceFileTestableInput )
  {
    return getNormalizedPath( sourceFileTestableInput.getFileLocation() );
  }

  /**
   * Normalizes and returns full path of the given sourceFile
   * using forward slashes instead of back slashes.
   */
  public static String getNormalizedPath( File sourceFile )
  {
    return PathUtil.normalizePath( getCanonicalOrAbsolutePath( sourceFile ), true );
  }

  /**
   * Normalizes the given directory.
   * Returns the path with forward slashes; a forward slash is added at the end,
   * e.g. C:/makes/something/goto/
   */
  public static String getNormalizedDirectory( File dirFile )
  {
    String path = PathUtil.normalizePath( getCanonicalOrAbsolutePath( dirFile ), true );
    // This assumes a non-empty path; an empty normalized path would throw here.
    if( path.charAt( path.length() - 1 ) != '/' ) {
      path += '/';
    }
    return path;
  }

  /**
   * Normalizes the given pattern.
   * Returns the pattern with forward slashes instead of back slashes.
   */
  public static String getNormalizedPattern( String pattern )
  {
    return PathUtil.normalizePath( pattern, true );
  }

  /**
   * A cache of canonical paths of files. 
   */
  private static Map<File, String> _cannonicalOrAbsolutePathsCache = new WeakHashMap<File, String>();

  /**
   * This is a cached version of getting the canonical path of a file.
   * Falls back to the absolute path when the canonical one cannot be resolved.
   */
  public static synchronized String getCanonicalOrAbsolutePath( File file )
  {
    String path = _cannonicalOrAbsolutePathsCache.get( file );
    if( path == null ) {
      try {
        path = file.getCanonicalPath();
      }
      catch( IOException exc ) {
        Logger.getLogger().warn( new StringBuilder( "Cannot resolve canonical path of the " ).append( file.getPath() ).toString() );
        path = file.getAbsolutePath();
      }
      // The absolute-path fallback is cached as well, so a failed resolution is not retried for
      // the same File.
      _cannonicalOrAbsolutePathsCache.put( file, path );
    }
    return path;
  }
}
