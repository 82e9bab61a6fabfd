package com.ellelia.xtest.common.ui.internal.checkstyle.quickfix.impl;

import com.ellelia.xtest.common.api.IFileTestableInput;
import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.api.SourceRange;
import com.ellelia.xtest.results.api.LocationSourceChange;
import com.ellelia.xtest.results.api.quickfix.IQuickfixStatus;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.List;

/**
 * Source text helpers of the coding style fixes.
 */
final class QuickfixUtil {

  private QuickfixUtil() {
  }

  /**
   * @return the lines of the source of the input (without terminators), <code>null</code> if it
   *         cannot be read
   */
  static String[] readLines( ITestableInput input ) {
    if( !(input instanceof IFileTestableInput) ) {
      Logger.getLogger().warn( "Not a file input: " + input ); //$NON-NLS-1$
      return null;
    }
    IFileTestableInput fileInput = (IFileTestableInput)input;
    File file = fileInput.getFileLocation();
    try {
      String sEncoding = fileInput.getEncoding();
      // A null encoding falls back to the platform default charset.
      Charset charset = sEncoding != null ? Charset.forName( sEncoding ) : Charset.defaultCharset();
      List<String> lines = Files.readAllLines( file.toPath(), charset );
      return lines.toArray( new String[lines.size()] );
    } catch( IOException | IllegalArgumentException e ) {
      Logger.getLogger().warn( "Cannot read " + file, e ); //$NON-NLS-1$
      return null;
    }
  }

  /**
   * Replaces every occurrence of the word (as a whole identifier) in the source of the input.
   */
  static IQuickfixStatus replaceAllWords( String sWord, String sReplacement, ITestableInput input ) {
    return replaceAllWords( sWord, sReplacement, input, new CheckstyleQuickfixResult() );
  }

  /**
   * Adds to the result a change for every occurrence of the word (as a whole identifier) in the
   * source of the input.
   * @return the result, failed if the source cannot be read
   */
  static IQuickfixStatus replaceAllWords( String sWord, String sReplacement, ITestableInput input,
                                          CheckstyleQuickfixResult result ) {
    String[] asLines = readLines( input );
    // An empty word is refused, because searching for it would match at the same index forever.
    if( asLines == null || sWord == null || sWord.length() == 0 ) {
      // On failure a new failed result is returned, not the result passed in.
      return new CheckstyleQuickfixResult( IQuickfixStatus.Status.Failed );
    }
    for( int i = 0; i < asLines.length; i++ ) {
      String sLine = asLines[i];
      int idx = sLine.indexOf( sWord );
      while( idx >= 0 ) {
        int end = idx + sWord.length();
        // The match must not touch identifier characters; for example, "foo" matches in "foo.bar"
        // but not in "food".
        boolean bStartOk = idx == 0 || !Character.isJavaIdentifierPart( sLine.charAt( idx - 1 ) );
        boolean bEndOk = end == sLine.length() || !Character.isJavaIdentifierPart( sLine.charAt( end ) );
        if( bStartOk && bEndOk ) {
          // Lines are numbered from 1; the columns are indexes into the line string, from the
          // start of the match to just past its end.
          result.addChange( new LocationSourceChange( input, new SourceRange( i + 1, idx, i + 1, end ), sReplacement ) );
        }
        // The search resumes after the match, so overlapping occurrences are not considered.
        idx = sLine.indexOf( sWord, end );
      }
    }
    return result;
  }
}
