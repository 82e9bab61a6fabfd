/*
 * Appends suppression entries to a plain-text suppressions file and reports, for each one written,
 * the line numbers its block occupies. writeSuppressionRecords checks the input, creates the file
 * if needed and rejects a location that is not a file. It then hands off to addRecordsAtTheEnd,
 * which counts the existing lines and writes the header only into an empty file. Each distinct
 * record is then appended as one begin/end block, with the running line number passed through
 * every append helper. All outcomes are collected in a SuppressionWriteResult: records written
 * with their positions, records not applied, and one WriteFailure per record that could not be
 * written.
 */
package com.ellelia.xtest.suppressions.file;

import com.ellelia.xtest.common.PathUtil;
import com.ellelia.xtest.common.UURL;
import com.ellelia.xtest.common.encoding.EncodingUtil;
import com.ellelia.xtest.common.io.IOUtils;
import com.ellelia.xtest.common.profiler.PerformanceMeter;
import com.ellelia.xtest.results.api.suppressions.file.IFileSuppressionFailure;
import com.ellelia.xtest.results.api.suppressions.file.IFileSuppressionFailureType;
import com.ellelia.xtest.suppressions.internal.SuppressionsProfiler;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

public class FileSuppressionWriter
{

  /**
   * The only failure type this writer reports; every WriteFailure built here uses it, whatever the
   * cause.
   */
  private enum EFailureType
      implements IFileSuppressionFailureType
  {
    SUPPRESSION_FILE_ERROR;

    @Override
    public String getDescription()
    {
      return Messages.SUPPRESSION_FILE_ERROR_HEADER;
    }
  }

  /**
   * Written only when the target file has no lines, so each file gets it once; each element
   * becomes exactly one line, which addFileHeader relies on when it advances the line count.
   */
  public static final String[] FILE_HEADER =
  { "# Define suppressions to prevent reporting of selected violations", //
      "# detected by Parasoft analysis.", //
      "# Note: One suppression entry can affect more than one violation.", //
      "#", //
      "# Example:", "#", //
      "# suppression-begin", //
      "# file: file.ext               (required)", //
      "# line: 12                     (optional)", //
      "# rule-id: BD-PB-VOVR          (optional)", //      
      "# message: Avoid unused values (optional)", //        
      "# reason: Approved             (optional)", //
      "# author: devel                (optional)", //
      "# date: 2020-09-21             (optional)", //
      "# suppression-end" }; //

  /**
   * Mutable holder returned to callers; the lists are exposed directly and callers may reorder
   * them in place.
   */
  public static final class SuppressionWriteResult
  {
    public final List<SuppressionRecord> notApplicableSuppressions = new ArrayList<SuppressionRecord>();
    public final List<FileSuppressionRecord> addedSuppressions = new ArrayList<FileSuppressionRecord>();
    public final List<IFileSuppressionFailure> writeFailures = new ArrayList<IFileSuppressionFailure>();

    public void addNotApplicableSuppressions( Collection<SuppressionRecord> suppressionRecords )
    {
      notApplicableSuppressions.addAll( suppressionRecords );
    }

    public void addNewSuppressions( Collection<FileSuppressionRecord> suppressionRecords )
    {
      addedSuppressions.addAll( suppressionRecords );
    }

    public void addWriteFailure( WriteFailure writeFailure )
    {
      writeFailures.add( writeFailure );
    }
  }

  /**
   * Failure entry whose equality covers the reason text and the failure type, so repeated failures
   * with the same message compare equal.
   */
  public static final class WriteFailure
      implements IFileSuppressionFailure
  {

    public final String sReason;
    private final IFileSuppressionFailureType _failureType;

    public WriteFailure( String sReason, IFileSuppressionFailureType failureType )
    {
      this.sReason = sReason;
      this._failureType = failureType;
    }

    @Override
    public IFileSuppressionFailureType getType()
    {
      return _failureType;
    }

    @Override
    public String getMessage()
    {
      return sReason;
    }

    @Override
    public boolean equals( Object o )
    {
      if( this == o )
        return true;
      if( o == null || getClass() != o.getClass() )
        return false;

      WriteFailure that = (WriteFailure)o;

      if( sReason != null ? !sReason.equals( that.sReason ) : that.sReason != null )
        return false;
      // Reference comparison is enough because the type used here is an enum constant.
      return _failureType == that._failureType;

    }

    @Override
    public int hashCode()
    {
      int result = sReason != null ? sReason.hashCode() : 0;
      result = 31 * result + ( _failureType != null ? _failureType.hashCode() : 0 );
      return result;
    }
  }

  /**
   * It writes the list of suppressions SuppressionRecord to the suppression file.
   * Each suppression is written in a separate suppression-begin, suppression-end block.
   *
   * Exact duplicates among the given records are written only once.
   *
   * @param suppressionsFile - suppressions file where new suppressions from suppressionRecords should be appended.
   * @param suppressionRecords - list of suppressions
   * @return List of successfully added suppressions and failure reason of failed additions
   */
  public FileSuppressionWriter.SuppressionWriteResult writeSuppressionRecords( File suppressionsFile, //
      Collection<SuppressionRecord> suppressionRecords )
  {
    SuppressionWriteResult writeResult = new SuppressionWriteResult();
    // Empty input returns an empty result without creating or reading the file.
    if( suppressionRecords.isEmpty() ) {
      return writeResult;
    }
    if( !suppressionsFile.exists() ) {
      try {
        // Parent directories are created first because createNewFile fails when the directory is
        // missing; the absolute form is used so that a bare relative name still has a parent.
        suppressionsFile.getAbsoluteFile().getParentFile().mkdirs();
        suppressionsFile.createNewFile();
      }
      catch( IOException e ) {
        // When creation fails, every input record is reported as not applicable, and one failure
        // per input record is added, duplicates included.
        writeResult.addNotApplicableSuppressions( suppressionRecords );
        Logger.getLogger().warn( "Suppression file: " + suppressionsFile.getAbsolutePath() + " cannot be created!", e );
        addFailures( writeResult, new WriteFailure( //
            MessageFormat.format( Messages.SUPPRESSION_FILE_CANNOT_BE_CREATED, suppressionsFile.getAbsolutePath() ), //
            EFailureType.SUPPRESSION_FILE_ERROR ), suppressionRecords.size() );
        return writeResult;
      }
    }
    // Reached after a successful creation or when the path already existed; a directory at this
    // path is rejected the same way as a failed creation.
    if( !suppressionsFile.isFile() ) {
      Logger.getLogger()//
          .warn( "Suppression location is directory: " + suppressionsFile.getAbsolutePath() + "!" );
      writeResult.addNotApplicableSuppressions( suppressionRecords );
      addFailures( writeResult, new WriteFailure( //
          MessageFormat.format( Messages.SUPPRESSION_FILE_CANNOT_BE_CREATED_IS_DIR_NOT_FILE,
              suppressionsFile.getAbsolutePath() ), //
          EFailureType.SUPPRESSION_FILE_ERROR ), suppressionRecords.size() );

      return writeResult;
    }

    PerformanceMeter meter = SuppressionsProfiler.getMeter( FileSuppressionWriter.class,
        FileSuppressionWriter.class.getName() + ".writeSuppressionRecords" );
    // The meter is started inside the try, so the finally block stops it on every exit from the
    // write.
    try {
      meter.start();
      Logger.getLogger().debug( "Starts write suppressions to: " + suppressionsFile );
      SuppressionWriteResult suppressionWriteResult = addRecordsAtTheEnd( suppressionsFile, suppressionRecords );
      Logger.getLogger().debug( "Writing the suppressions to " + suppressionsFile.getAbsolutePath() + " is finished. " //
          + suppressionWriteResult.addedSuppressions.size() + " records added: " );
      return suppressionWriteResult;
    }
    finally {
      meter.stop();
    }
  }

  /**
   * Adds the same WriteFailure instance amount times, so the failure count matches the number of
   * records passed in.
   */
  private void addFailures( SuppressionWriteResult writeResult, WriteFailure writeFailure, int amount )
  {
    for( int i = 0; i < amount; i++ ) {
      writeResult.addWriteFailure( writeFailure );
    }
  }

  private SuppressionWriteResult addRecordsAtTheEnd( File suppressionFile, //
      Collection<SuppressionRecord> suppressionRecords )
  {
    // Line numbers are 1-based, and lineNumber always holds the number of the last line in the
    // file. For a file of 20 lines, the blank separator becomes 21 and suppression-begin becomes
    // 22.
    int lineNumber = getNumberOfLinesInFile( suppressionFile );
    List<FileSuppressionRecord> addedSuppressions = new ArrayList<FileSuppressionRecord>();
    SuppressionWriteResult writeResult = new SuppressionWriteResult();
    // Duplicates are removed according to SuppressionRecord's equals and hashCode, and blocks are
    // written in the set's iteration order rather than in input order.
    HashSet<SuppressionRecord> uniqueSuppressionsToWrite = new HashSet<SuppressionRecord>( suppressionRecords );
    BufferedWriter appendWriter = null;
    try {
      // The second FileOutputStream argument opens the file in append mode, so existing content is
      // kept and new blocks go after it.
      appendWriter = new BufferedWriter( new OutputStreamWriter(//
          new FileOutputStream( suppressionFile.getAbsolutePath(), true ), Charset.forName( "UTF-8" ) ) );
      // new file
      if( lineNumber == 0 ) {
        // Also runs when the line count came back as 0 because the file could not be read.
        lineNumber = addFileHeader( appendWriter, FILE_HEADER, lineNumber );
      }
      for( SuppressionRecord suppressionRecord : uniqueSuppressionsToWrite ) {
        // A blank separator line goes before every block, including the first one after the
        // header.
        lineNumber = appendAttributeSafe( appendWriter, "", lineNumber );
        lineNumber = appendAttributeSafe( appendWriter, "suppression-begin", lineNumber );
        // The begin marker has just been written, so suppStartLine is that marker's line, for
        // example 22 in the trace above.
        int suppStartLine = lineNumber;
        // Always written, because getFileFieldValue never returns null; the later attributes are
        // skipped when null and then do not advance the line count.
        lineNumber = appendAttributeSafe( appendWriter, "file:", getFileFieldValue( suppressionRecord ),
            lineNumber );
        lineNumber = appendAttributeSafe( appendWriter, "line:", suppressionRecord.sLine, lineNumber );
        lineNumber = appendAttributeSafe( appendWriter, "rule-id:", suppressionRecord.sRuleId,
            lineNumber );
        lineNumber = appendAttributeSafe( appendWriter, "test-id:", suppressionRecord.sTestId,
            lineNumber );
        lineNumber = appendAttributeSafe( appendWriter, "message:", suppressionRecord.sMessage,
            lineNumber );
        lineNumber = appendAttributeSafe( appendWriter, "reason:", suppressionRecord.sReason,
            lineNumber );
        lineNumber = appendAttributeSafe( appendWriter, "author:", suppressionRecord.sAuthor,
            lineNumber );
        lineNumber = appendAttributeSafe( appendWriter, "date:", suppressionRecord.sDate,
            lineNumber );
        lineNumber = appendAttributeSafe( appendWriter, "suppression-end", lineNumber );
        // The line number of the suppression-end marker. With only file and line set, the trace
        // gives 22 for begin, 23 for file, 24 for line and 25 for end.
        int suppEndLine = lineNumber;
        addedSuppressions.add( toFileSuppressionRecord( suppressionRecord, suppStartLine, suppEndLine, //
            suppressionFile.getAbsolutePath() ) );
      }
      // Added records reach the result only after the whole loop finishes.
      writeResult.addNewSuppressions( addedSuppressions );
      return writeResult;
    }
    catch( IOException e ) {
      // An IOException in mid-write leaves any blocks already appended in the file. The result
      // still reports all input records as not applicable and lists none as added.
      writeResult.addNotApplicableSuppressions( suppressionRecords );
      Logger.getLogger().warn( "Suppression file: " + suppressionFile.getAbsolutePath() + " cannot be updated!", e );
      addFailures( writeResult, new WriteFailure( //
          MessageFormat.format( Messages.SUPPRESSION_FILE_CANNOT_BE_UPDATED,
              suppressionFile.getAbsolutePath() ), //
          EFailureType.SUPPRESSION_FILE_ERROR ), suppressionRecords.size() );
      return writeResult;
    }
    finally {
      // Runs on both the success and the failure path, so the appending stream is released either
      // way.
      IOUtils.close( appendWriter );
    }
  }

  /**
   * Writes "name value" and counts one line when the value is present; when it is null, nothing is
   * written and the count comes back unchanged.
   */
  private int appendAttributeSafe( BufferedWriter appendWriter, String attrName, String attrValue, //
      int lineNumber )
      throws IOException
  {
    if( attrValue != null ) {
      appendWriter.write( attrName + " " + attrValue );
      appendWriter.newLine();
      lineNumber++;
    }
    return lineNumber;
  }

  /**
   * Unconditional variant for markers and blank lines; it always adds exactly one line.
   */
  private int appendAttributeSafe( BufferedWriter appendWriter, String attrName, int lineNumber )
      throws IOException
  {
    appendWriter.write( attrName );
    appendWriter.newLine();
    lineNumber++;
    return lineNumber;
  }

  private int addFileHeader( BufferedWriter appendWriter, String[] header, int lineNumber )
      throws IOException
  {
    for( String line : header ) {
      appendWriter.write( line );
      appendWriter.newLine();
    }
    // The count advances by the array length, which holds because each element is written as a
    // single line.
    return lineNumber + header.length;
  }

  /**
   * Copies every record field and adds the block's begin and end line numbers and the path of the
   * suppressions file.
   */
  private FileSuppressionRecord toFileSuppressionRecord( SuppressionRecord suppRecord, int startLine, //
      int endLine, String sSuppressionFilePath )
  {
    return new FileSuppressionRecord( suppRecord.sFile, suppRecord.sRuleId, suppRecord.sLine, //
        suppRecord.sMessage, suppRecord.sReason, suppRecord.sAuthor, suppRecord.sDate, suppRecord.sTestId, startLine, //
        endLine, sSuppressionFilePath );
  }

  private String getFileFieldValue( SuppressionRecord suppressionRecord )
  {
    String fileFieldValue = suppressionRecord.sFile;
    if( fileFieldValue != null ) {
      return ( UURL.isURL( fileFieldValue ) || fileFieldValue.startsWith( "soatest://" ) )
          ? fileFieldValue
          : PathUtil.normalizePath( fileFieldValue );
    }
    else {
      // A missing file value still produces a "file: " line, so the block's line count stays
      // predictable.
      return "";
    }
  }

  private int getNumberOfLinesInFile( File fileToRead )
  {
    BufferedReader reader = null;
    int iLine = 0;
    try {
      // Lines are read with the native encoding, while the writer appends in UTF-8.
      reader = new BufferedReader( new InputStreamReader( //
          Files.newInputStream( fileToRead.toPath() ), EncodingUtil.getNativeEncoding() ) );
      while( reader.readLine() != null ) {
        iLine++;
      }
      return iLine;
    }
    catch( IOException e ) {
      Logger.getLogger().error( "Cannot read file: " + fileToRead.getAbsolutePath(), e );
      // On a read error the count reached so far is returned, possibly 0, which then triggers the
      // header write.
      return iLine;
    }
    finally {
      IOUtils.close( reader );
    }
  }
}
