/*
 * Parses a local suppressions text file line by line into suppression records and sorts each
 * accepted record into one of seven maps, chosen by how its file attribute resolves: an existing
 * file, a logical path starting with '/', a URL, or, for wildcard values, an existing base
 * directory, a logical or URL prefix, or an unresolvable pattern. A single builder gathers the
 * attributes between a suppression-begin and a suppression-end line, and each record is validated
 * and routed when its end line arrives. Malformed records are logged and, when the context
 * supports it, reported as setup problems. The filled maps and the file's modification time are
 * returned together as a FileSuppressionData.
 */
package com.ellelia.xtest.suppressions.file;

import com.ellelia.xtest.common.PathUtil;
import com.ellelia.xtest.common.UURL;
import com.ellelia.xtest.common.io.IOUtils;
import com.ellelia.xtest.common.profiler.PerformanceMeter;
import com.ellelia.xtest.common.text.StringUtil;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.results.api.IResultsServiceContext;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.suppressions.internal.SuppressionsProfiler;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads data from local suppressions file.
 */
public class FileSuppressionReader {

  private final File _suppressionsFile;
  private final IParasoftServiceContext _context;
  /**
   * Counts suppression-begin lines, so records later rejected as malformed are still included;
   * only the debug log uses it.
   */
  private int _recordsCounter = 0;

  /**
   * Exact-path maps: each key maps to its records in file order, and one key may hold several
   * records.
   */
  private final Map<String, List<FileSuppressionRecord>> recordsWithFilePaths = new LinkedHashMap<>();
  private final Map<String, List<FileSuppressionRecord>> recordsWithLogicPaths = new LinkedHashMap<>();
  private final Map<String, List<FileSuppressionRecord>> recordsWithUnknownPathPatterns = new LinkedHashMap<>();
  private final Map<String, List<FileSuppressionRecord>> recordsWithUrlPaths = new LinkedHashMap<>();

  /**
   * Two-level pattern maps: the outer key is the base directory or prefix up to the last separator
   * before the first wildcard, and the inner key is the remaining pattern.
   */
  private final Map<String, Map<String, List<FileSuppressionRecord>>> recordsWithFilePathPatterns = new LinkedHashMap<>();
  private final Map<String, Map<String, List<FileSuppressionRecord>>> recordsWithLogicPathPatterns = new LinkedHashMap<>();
  private final Map<String, Map<String, List<FileSuppressionRecord>>> recordsWithUrlPathPatterns = new LinkedHashMap<>();

  private static final String _COMMENT_FIRST_SIGN = "#"; //$NON-NLS-1$

  /**
   * Instances are single-use: the maps are filled by one read and then handed out, which is why
   * construction goes through the static read.
   */
  private FileSuppressionReader( File suppressionsFile, IParasoftServiceContext context ) {
    _suppressionsFile = suppressionsFile;
    _context = context;
  }

  /**
   * Parses local suppressions file and returns temporary construct containing parsed data.
   * 
   * @param suppressionsFile local suppressions file
   * @param context service context used for logging/reporting
   * @return parsed local suppressions data
   */
  public static FileSuppressionData read( File suppressionsFile, IParasoftServiceContext context ) {
    // A new reader per call keeps records from one parse out of the next.
    return new FileSuppressionReader( suppressionsFile, context ).read();
  }

  private FileSuppressionData read() {
    final PerformanceMeter meter = SuppressionsProfiler.getMeter( getClass(),
      getClass().getName() + ".readSuppressionRecords" ); //$NON-NLS-1$
    try {
      meter.start();
      Logger.getLogger().debug( "Reading local suppressions from: " + _suppressionsFile ); //$NON-NLS-1$
      // The timestamp is taken before parsing, so an edit made while parsing leaves a stored time
      // older than the file's.
      long timestamp = _suppressionsFile.lastModified();
      readSlave();
      Logger.getLogger().debug( "Reading local suppressions from: " + _suppressionsFile.getAbsolutePath() //$NON-NLS-1$
        + " finished. Records found: " + _recordsCounter ); //$NON-NLS-1$

      // After a read failure readSlave has already emptied the maps, so the result carries the
      // timestamp but no records.
      return new FileSuppressionData( _suppressionsFile, timestamp, recordsWithFilePaths, recordsWithLogicPaths,
        recordsWithUrlPaths, recordsWithUnknownPathPatterns, recordsWithFilePathPatterns, recordsWithLogicPathPatterns,
        recordsWithUrlPathPatterns );
    }
    finally {
      meter.stop();
    }
  }

  /**
   * Runs a line-driven state machine: begin starts a record in the builder, attribute lines fill
   * it, and end validates and routes it; failures are logged and caught here rather than thrown.
   */
  private void readSlave() {
    final FileSuppressionRecord.Builder suppBuilder = new FileSuppressionRecord.Builder(
      _suppressionsFile.getAbsolutePath() );

    BufferedReader reader = null;
    try {
      reader = new BufferedReader( new InputStreamReader(
        new FileInputStream( _suppressionsFile.getAbsolutePath() ), Charset.forName( "UTF-8" ) ) ); //$NON-NLS-1$
      // Line numbers are 1-based and advance on every line, skipped ones included, so reported
      // numbers match the file.
      int iLine = 1;
      String sLine = null;
      while( (sLine = reader.readLine()) != null ) {
        // Matching is done on the raw line without trimming, so an indented comment or attribute
        // such as "  file: x" is not recognised and falls through to the invalid-data warning.
        if( UString.isEmpty( sLine ) || sLine.startsWith( _COMMENT_FIRST_SIGN ) ) {
          ++iLine;
          continue;
        }

        if( sLine.startsWith( "suppression-begin" ) ) { //$NON-NLS-1$
          // A new begin while a record is still open means the previous one never saw its end
          // line; it is reported as missing suppression-end and its data is discarded by the clear
          // that follows.
          if( suppBuilder.hasBeenInitialized() ) {
            reportProblemsWithWrongDefinedSuppression( suppBuilder.startLine, suppBuilder.endLine,
              Collections.singletonList( "suppression-end" ) ); //$NON-NLS-1$
          }

          // start of the suppression record
          suppBuilder.clear();
          suppBuilder.startEvent.set( "suppression-begin" ); //$NON-NLS-1$
          suppBuilder.startLine = iLine;
          ++_recordsCounter;
        }
        else if( sLine.startsWith( "suppression-end" ) ) { //$NON-NLS-1$
          // end of the suppression record
          // check all required attributes are in place
          suppBuilder.endLine = iLine;
          suppBuilder.endEvent.set( "suppression-end" ); //$NON-NLS-1$
          // Duplicated attributes take precedence over missing ones, so a record gets at most one
          // problem report.
          final List<String> missingAttributes = suppBuilder.getMissingAttributes();
          final List<String> duplicatedAttributes = suppBuilder.getAttributesDefinedManyTimes();
          if( !duplicatedAttributes.isEmpty() ) {
            reportProblemsAboutDuplicatedSuppressionAttributes( suppBuilder.startLine, suppBuilder.endLine,
              duplicatedAttributes );
          }
          else if( !missingAttributes.isEmpty() ) {
            reportProblemsWithWrongDefinedSuppression( suppBuilder.startLine, suppBuilder.endLine, missingAttributes );
          }
          else {
            final String fileAttr = suppBuilder.file.get();
            if( hasWildcards( fileAttr ) ) {
              if( !finalizeBuildingOfRecordWithFilePattern( suppBuilder ) ) {
                reportProblemsWithWrongDefinedFileAttribute( suppBuilder.startLine, suppBuilder.endLine, fileAttr );
              }
            }
            else if( !finalizeBuildingOfRecordWithoutFilePattern( suppBuilder ) ) {
              reportProblemsWithWrongDefinedFileAttribute( suppBuilder.startLine, suppBuilder.endLine, fileAttr );
            }
          }

          // clean builder of the record
          suppBuilder.clear();
        }
        else if( sLine.startsWith( "file:" ) ) { //$NON-NLS-1$
          // Each attribute value is the text after its case-sensitive prefix, with surrounding
          // whitespace trimmed.
          suppBuilder.file.set( sLine.substring( "file:".length() ).trim() ); //$NON-NLS-1$
          suppBuilder.tryToSetStartEndLines( iLine );
        }
        else if( sLine.startsWith( "line:" ) ) { //$NON-NLS-1$
          suppBuilder.line.set( sLine.substring( "line:".length() ).trim() ); //$NON-NLS-1$
          suppBuilder.tryToSetStartEndLines( iLine );
        }
        else if( sLine.startsWith( "rule-id:" ) ) { //$NON-NLS-1$
          suppBuilder.ruleId.set( sLine.substring( "rule-id:".length() ).trim() ); //$NON-NLS-1$
          suppBuilder.tryToSetStartEndLines( iLine );
        }
        else if( sLine.startsWith( "message:" ) ) { //$NON-NLS-1$
          suppBuilder.message.set( sLine.substring( "message:".length() ).trim() ); //$NON-NLS-1$
          suppBuilder.tryToSetStartEndLines( iLine );
        }
        else if( sLine.startsWith( "reason:" ) ) { //$NON-NLS-1$
          suppBuilder.reason.set( sLine.substring( "reason:".length() ).trim() ); //$NON-NLS-1$
          suppBuilder.tryToSetStartEndLines( iLine );
        }
        else if( sLine.startsWith( "author:" ) ) { //$NON-NLS-1$
          suppBuilder.author.set( sLine.substring( "author:".length() ).trim() ); //$NON-NLS-1$
          suppBuilder.tryToSetStartEndLines( iLine );
        }
        else if( sLine.startsWith( "date:" ) ) { //$NON-NLS-1$
          suppBuilder.date.set( sLine.substring( "date:".length() ).trim() ); //$NON-NLS-1$
          suppBuilder.tryToSetStartEndLines( iLine );
        }
        else if( sLine.startsWith( "test-id:" ) ) { //$NON-NLS-1$
          suppBuilder.testId.set( sLine.substring( "test-id:".length() ).trim() ); //$NON-NLS-1$
          suppBuilder.tryToSetStartEndLines( iLine );
        }
        else {
          // An unrecognised line only produces a warning; it does not invalidate the record being
          // built.
          Logger.getLogger().warn( "Invalid local suppression data detected in " + _suppressionsFile.getAbsolutePath() //$NON-NLS-1$
            + " file in line: " + sLine ); //$NON-NLS-1$
        }

        ++iLine;
      }

      // End of file with a record still open is reported like a begin without an end, and that
      // record is dropped.
      if( suppBuilder.hasBeenInitialized() ) {
        reportProblemsWithWrongDefinedSuppression( suppBuilder.startLine, suppBuilder.endLine,
          Collections.singletonList( "suppression-end" ) ); //$NON-NLS-1$
        suppBuilder.clear();
      }
    }
    catch( Exception exc ) {
      // Every map is emptied, so a failed parse yields no records rather than a partial set; the
      // record counter is left as it was.
      Logger.getLogger().error( exc );
      // clean cached data immediately
      recordsWithFilePaths.clear();
      recordsWithLogicPaths.clear();
      recordsWithUrlPaths.clear();
      recordsWithUnknownPathPatterns.clear();

      recordsWithFilePathPatterns.clear();
      recordsWithLogicPathPatterns.clear();
      recordsWithUrlPathPatterns.clear();
    }
    finally {
      IOUtils.close( reader );
    }
  }

  /**
   * Returns false for null.
   */
  private static boolean hasWildcards( String path ) {
    if( path != null && (path.indexOf( '*' ) >= 0 || path.indexOf( '?' ) >= 0) ) {
      return true;
    }
    return false;
  }

  /**
   * Resolution order: an existing file, with relative paths taken against the suppressions file's
   * directory, then a URL, then a value starting with '/' as a logical path. For example,
   * "src/A.java" next to the suppressions file goes to recordsWithFilePaths, while "/Proj/A.java"
   * that is not an existing file goes to recordsWithLogicPaths.
   */
  private boolean finalizeBuildingOfRecordWithoutFilePattern( final FileSuppressionRecord.Builder suppBuilder ) {
    final String srcFilePath = suppBuilder.file.get();
    if( UString.isEmpty( srcFilePath ) ) {
      return false;
    }

    File absoluteSrcFile = new File( PathUtil.normalizePath( srcFilePath ) );
    if( !absoluteSrcFile.isAbsolute() ) {
      absoluteSrcFile = new File( _suppressionsFile.getParentFile(), absoluteSrcFile.getPath() );
    }

    if( absoluteSrcFile.isFile() ) {
      addRecord( FileSuppressionUtil.getNormalizedPath( absoluteSrcFile ), suppBuilder.build(), recordsWithFilePaths );
      return true;
    }

    // charAt(0) cannot fail here because empty values returned false above.
    if( srcFilePath.charAt( 0 ) != '/' ) {
      if( UURL.isURL( srcFilePath ) || srcFilePath.startsWith( "soatest://" ) ) { //$NON-NLS-1$
        addRecord( srcFilePath, suppBuilder.build(), recordsWithUrlPaths );
        return true;
      }
    }
    else {
      addRecord( srcFilePath, suppBuilder.build(), recordsWithLogicPaths );
      return true;
    }
    return false;
  }

  private boolean finalizeBuildingOfRecordWithFilePattern( FileSuppressionRecord.Builder suppBuilder ) {
    final String pattern = suppBuilder.file.get();
    int lastSeparatorIndexBeforeWildcard = -1;
    for( int i = 0; i < pattern.length(); i++ ) {
      final char c = pattern.charAt( i );
      if( c == '*' || c == '?' ) {
        break;
      }
      if( c == '/' || c == '\\' ) {
        lastSeparatorIndexBeforeWildcard = i;
      }
    }

    // No base to resolve, or only the root '/', so the whole pattern is kept unresolved.
    if( lastSeparatorIndexBeforeWildcard < 0
      || (lastSeparatorIndexBeforeWildcard == 0 && pattern.charAt( 0 ) == '/') ) {
      addRecord( pattern, suppBuilder.build(), recordsWithUnknownPathPatterns );
      return true;
    }

    // The base keeps its trailing separator.
    final String basePathStr = pattern.substring( 0, lastSeparatorIndexBeforeWildcard + 1 );
    File baseDirectory = new File( PathUtil.normalizePath( basePathStr ) );
    if( !baseDirectory.isAbsolute() ) {
      baseDirectory = new File( _suppressionsFile.getParentFile(), baseDirectory.getPath() );
    }

    // An existing base directory is keyed by its normalized form, and the remainder is normalized
    // as well; the URL and logical branches below keep both parts as written.
    if( baseDirectory.isDirectory() ) {
      final Map<String, List<FileSuppressionRecord>> map = getMapFor(
        FileSuppressionUtil.getNormalizedDirectory( baseDirectory ), recordsWithFilePathPatterns );
      addRecord( FileSuppressionUtil.getNormalizedPattern( pattern.substring( lastSeparatorIndexBeforeWildcard + 1 ) ),
        suppBuilder.build(), map );
      return true;
    }
    else if( pattern.charAt( 0 ) != '/' ) {
      if( UURL.isURL( basePathStr ) || basePathStr.equalsIgnoreCase( "http://" ) //$NON-NLS-1$
        || basePathStr.equalsIgnoreCase( "https://" ) //$NON-NLS-1$
        || basePathStr.equalsIgnoreCase( "soatest://" ) || basePathStr.equalsIgnoreCase( "ftp://" ) ) { //$NON-NLS-1$ //$NON-NLS-2$
        final Map<String, List<FileSuppressionRecord>> map = getMapFor( basePathStr, recordsWithUrlPathPatterns );
        addRecord( pattern.substring( lastSeparatorIndexBeforeWildcard + 1 ), suppBuilder.build(), map );
        return true;
      }
    }
    else {
      // A base starting with '/' that is not an existing directory is treated as a logical path
      // prefix.
      final Map<String, List<FileSuppressionRecord>> map = getMapFor( basePathStr, recordsWithLogicPathPatterns );
      addRecord( pattern.substring( lastSeparatorIndexBeforeWildcard + 1 ), suppBuilder.build(), map );
      return true;
    }

    return false;
  }

  /**
   * Creates the inner map the first time a base key is seen; LinkedHashMap keeps bases in file
   * order.
   */
  private Map<String, List<FileSuppressionRecord>> getMapFor( String key,
    Map<String, Map<String, List<FileSuppressionRecord>>> mapOfMaps ) {
    Map<String, List<FileSuppressionRecord>> map;
    map = mapOfMaps.get( key );
    if( map == null ) {
      map = new LinkedHashMap<>();
      mapOfMaps.put( key, map );
    }
    return map;
  }

  /**
   * Appends rather than replaces, so several suppressions for one path or pattern are all kept, in
   * file order.
   */
  private void addRecord( String key, FileSuppressionRecord record,
    Map<String, List<FileSuppressionRecord>> map ) {
    List<FileSuppressionRecord> list;
    list = map.get( key );
    if( list == null ) {
      list = new ArrayList<>();
      map.put( key, list );
    }
    list.add( record );
  }

  private void reportProblemsWithWrongDefinedSuppression( int startLine, int endLine,
    List<String> missingAttributes ) {
    // The message cites only the start line; the end line goes only into the setup problem.
    Logger.getLogger()
      .warn( String.format( "Suppression defined at line %d of %s file must have '%s' attributes", //$NON-NLS-1$
        Integer.valueOf( startLine ), _suppressionsFile.getAbsolutePath(),
        StringUtil.join( missingAttributes, "', '" ) ) ); //$NON-NLS-1$
    // Setup problems are reported only when the context is a results service context; otherwise
    // the warning log is the only trace.
    if( _context instanceof IResultsServiceContext ) {
      ((IResultsServiceContext)_context).reportSetupResult( FileSuppressionFormatSetupProblem
        .createForMissingAttributes( _suppressionsFile.getAbsolutePath(), startLine, endLine, missingAttributes ) );
    }
  }

  /**
   * Also used when a value is empty, a pattern's base cannot be resolved, or a URL check fails,
   * not only when a file is absent.
   */
  private void reportProblemsWithWrongDefinedFileAttribute( int startLine, int endLine, String sAttributeValue ) {
    Logger.getLogger()
      .warn( String.format( "Source file: %s resolved for suppression defined at line %d of %s file does not exist", //$NON-NLS-1$
        sAttributeValue, Integer.valueOf( startLine ), _suppressionsFile.getAbsolutePath() ) );
    if( _context instanceof IResultsServiceContext ) {
      ((IResultsServiceContext)_context).reportSetupResult( FileSuppressionFormatSetupProblem
        .createForWrongDefinedFileAttribute( _suppressionsFile.getAbsolutePath(), startLine, endLine, sAttributeValue ) );
    }
  }

  /**
   * Uses the same pattern as the other reports: always a warning log, and a setup problem when the
   * context is a results service context.
   */
  private void reportProblemsAboutDuplicatedSuppressionAttributes( int startLine, int endLine,
    List<String> duplicatedAttributes ) {
    Logger.getLogger()
      .warn( String.format(
        "The suppression defined between lines %d and %d in file %s includes more than one instance of the following attribute(s): %s.", //$NON-NLS-1$
        Integer.valueOf( startLine ), Integer.valueOf( endLine ), _suppressionsFile.getAbsolutePath(),
        StringUtil.join( duplicatedAttributes, "', '" ) ) ); //$NON-NLS-1$
    if( _context instanceof IResultsServiceContext ) {
      ((IResultsServiceContext)_context).reportSetupResult( FileSuppressionFormatSetupProblem
        .createForDuplicatedAttributes( _suppressionsFile.getAbsolutePath(), startLine, endLine, duplicatedAttributes ) );
    }
  }
}
