/*
 * Parses a plain-text suppressions file line by line into records and reports each outcome to a
 * listener. process reads the file as UTF-8 and skips blank lines and lines starting with '#'.
 * Each recognised 'key:' line goes into one ReadableSuppressionRecord.Builder, which lasts for the
 * whole pass, while 'suppression-begin' and 'suppression-end' lines open and close a block. At
 * each end the builder is validated and the file value is normalised through the listener; then
 * either a built record or an error callback goes out, and the builder is cleared. Any exception
 * inside the read loop ends the pass and is handed to the listener.
 */
package com.ellelia.xtest.suppressions.file;

import com.ellelia.xtest.common.io.IOUtils;
import com.ellelia.xtest.common.text.UString;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.List;

/**
 * Holds only the file and the listener; each call to process creates its own builder, so a
 * repeated call reads the file again from the start.
 */
public class FileSuppressionEventReader {


    /**
     * Neither argument is checked; a null file makes process throw at its first line, which is
     * outside the try block, so the listener is never told.
     */
    public FileSuppressionEventReader( File suppressionsFile, IFileSuppressionListener listener ) {
        _suppressionsFile = suppressionsFile;
        _listener = listener;
    }


    /**
     * Runs one pass and returns nothing; callbacks fire in file order as blocks finish or turn out
     * broken, while unknown lines are only logged.
     */
    public void process() {
        // The builder puts the absolute path into every record and message, and lives across
        // blocks: it is cleared, never recreated.
        final ReadableSuppressionRecord.Builder suppBuilder = new ReadableSuppressionRecord.Builder( _suppressionsFile.getAbsolutePath() );

        BufferedReader reader = null;
        try {
            reader = new BufferedReader( new InputStreamReader( new FileInputStream( _suppressionsFile.getAbsolutePath() ), Charset.forName( "UTF-8" ) ) );
            // 1-based and counts every physical line, including skipped blank and comment lines,
            // so reported positions match the file as an editor shows it.
            int iLine = 1;
            String sLine = null;
            while( (sLine = reader.readLine()) != null ) {
                // Prefixes are matched on the raw line, so an indented key or an indented '#' is
                // not recognised and falls through to the warning branch.
                if( !UString.isEmpty( sLine ) && !sLine.startsWith( _COMMENT_FIRST_SIGN ) ) {
                    if( sLine.startsWith( "suppression-begin" ) ) {
                        if( suppBuilder.hasBeenInitialized() ) {
                            actionMissingRecordAttributes( _suppressionsFile.getAbsolutePath(),
                                                           suppBuilder.startLine,
                                                           suppBuilder.endLine,
                                                           Collections.<String>singletonList( "suppression-end" ) );
                        }

                        // Clearing before marking the start keeps startEvent at exactly one set,
                        // so it is never reported as duplicated; startLine is fixed here, and
                        // later attribute lines only move endLine.
                        suppBuilder.clear();
                        suppBuilder.startEvent.set( "suppression-begin" );
                        suppBuilder.startLine = iLine;
                    } else if( sLine.startsWith( "suppression-end" ) ) {
                        // Overrides whatever endLine the attribute lines produced, so a closed
                        // block spans its begin to its end inclusive.
                        suppBuilder.endLine = iLine;
                        suppBuilder.endEvent.set( "suppression-end" );

                        final List<String> missingAttributes = suppBuilder.getMissingAttributes();
                        final List<String> attributesDefinedManyTimes = suppBuilder.getAttributesDefinedManyTimes();

                        // Duplicates take precedence: a block that has both a repeated and a
                        // missing attribute fires only the duplicate callback, although both
                        // checks have already logged their warnings.
                        if( !attributesDefinedManyTimes.isEmpty() ) {
                            actionDuplicatedRecordAttributes( _suppressionsFile.getAbsolutePath(),
                                                              suppBuilder.startLine,
                                                              suppBuilder.endLine,
                                                              attributesDefinedManyTimes );

                        } else if( !missingAttributes.isEmpty() ) {
                            actionMissingRecordAttributes( _suppressionsFile.getAbsolutePath(),
                                                           suppBuilder.startLine,
                                                           suppBuilder.endLine,
                                                           missingAttributes );
                        } else {
                            // Reached only when 'file:' was set exactly once, so the value passed
                            // is the trimmed text after the key. A null return rejects it;
                            // otherwise the normalised path replaces it before the record is
                            // built.
                            final String sNormalizedSrcPath = _listener.normalizeSrcPath( suppBuilder.file.get(),
                                                                                          _suppressionsFile );
                            if( null != sNormalizedSrcPath ) {
                                // This second set makes the file status read as MANY_TIMES, but
                                // the builder is not validated again before build and clear.
                                suppBuilder.file.set( sNormalizedSrcPath );

                                actionRecord( suppBuilder.build() );
                            } else {
                                actionIncorrectFileAttributeValue( _suppressionsFile.getAbsolutePath(),
                                                                   suppBuilder.startLine,
                                                                   suppBuilder.endLine,
                                                                   suppBuilder.file.get() );
                            }
                        }
                        // Clearing after every end, valid or not, starts the next block empty and
                        // keeps the end-of-file check from firing for a block that was closed.
                        suppBuilder.clear();
                    } else if( sLine.startsWith( "file:" ) ) {
                        // Each key line stores its trimmed value and widens the block's line
                        // range; before any begin this also sets startLine, so a stray attribute
                        // followed by an end is reported as missing 'suppression-begin'.
                        suppBuilder.file.set( sLine.substring( "file:".length() ).trim() );
                        suppBuilder.tryToSetStartEndLines( iLine );
                    } else if( sLine.startsWith( "line:" ) ) {
                        suppBuilder.line.set( sLine.substring( "line:".length() ).trim() );
                        suppBuilder.tryToSetStartEndLines( iLine );
                    } else if( sLine.startsWith( "rule-id:" ) ) {
                        suppBuilder.ruleId.set( sLine.substring( "rule-id:".length() ).trim() );
                        suppBuilder.tryToSetStartEndLines( iLine );
                    } else if( sLine.startsWith( "message:" ) ) {
                        suppBuilder.message.set( sLine.substring( "message:".length() ).trim() );
                        suppBuilder.tryToSetStartEndLines( iLine );
                    } else if( sLine.startsWith( "reason:" ) ) {
                        suppBuilder.reason.set( sLine.substring( "reason:".length() ).trim() );
                        suppBuilder.tryToSetStartEndLines( iLine );
                    } else if( sLine.startsWith( "author:" ) ) {
                        suppBuilder.author.set( sLine.substring( "author:".length() ).trim() );
                        suppBuilder.tryToSetStartEndLines( iLine );
                    } else if( sLine.startsWith( "date:" ) ) {
                        suppBuilder.date.set( sLine.substring( "date:".length() ).trim() );
                        suppBuilder.tryToSetStartEndLines( iLine );
                    } else if( sLine.startsWith( "test-id:" ) ) {
                        suppBuilder.testId.set( sLine.substring( "test-id:".length() ).trim() );
                        suppBuilder.tryToSetStartEndLines( iLine );
                    } else {
                        //ignore others attrs
                        Logger.getLogger().warn( new StringBuilder( "Invalid local suppression data detected in "
                                                                    + _suppressionsFile.getAbsolutePath()
                                                                    + " file in line: " )
                                                   .append( sLine ).toString() );
                    }
                }
                // Incremented for every line read, whether or not it was processed.
                iLine++;
            }
            // Leftover data at end of file means the last block was never closed; it is reported
            // the same way as a begin inside an open block.
            if( suppBuilder.hasBeenInitialized() ) {
                actionMissingRecordAttributes( _suppressionsFile.getAbsolutePath(),
                                               suppBuilder.startLine,
                                               suppBuilder.endLine,
                                               Collections.<String>singletonList( "suppression-end" ) );
                suppBuilder.clear();
            }
        }
        catch( Exception exc ) {
            // Any exception stops the whole pass, including the file failing to open or a listener
            // callback throwing; records already delivered stay delivered.
            actionUnexceptedInterruption( exc );
        }
        finally {
            // Runs on success and on failure; reader is still null here if the stream could not be
            // opened.
            IOUtils.close( reader );
        }
    }


    /**
     * These private forwarders each pass their arguments unchanged to the listener method of the
     * same name.
     */
    private void actionIncorrectFileAttributeValue( String sSuppressionFilePath, int startLine, int endLine, String sAttributeValue ) {
        _listener.actionIncorrectFileAttributeValue( sSuppressionFilePath, startLine, endLine, sAttributeValue );
    }


    private void actionMissingRecordAttributes( String sSuppressionFilePath, int startLine, int endLine, List<String> missingAttributes ) {
        _listener.actionMissingRecordAttributes( sSuppressionFilePath, startLine, endLine, missingAttributes );
    }


    private void actionDuplicatedRecordAttributes( String sSuppressionFilePath, int startLine, int endLine, List<String> duplicatedAttributes ) {
        _listener.actionDuplicatedRecordAttributes( sSuppressionFilePath, startLine, endLine, duplicatedAttributes );
    }


    private void actionUnexceptedInterruption( Exception exc ) {
        _listener.actionUnexceptedInterruption( exc );
    }


    private void actionRecord( ReadableSuppressionRecord record ) {
        _listener.actionRecord( record );
    }


    /**
     * Every callback and warning names it by its absolute path.
     */
    private final File _suppressionsFile;
    /**
     * Declared with the raw type, so the compiler does not check that the listener's T accepts the
     * ReadableSuppressionRecord passed to actionRecord.
     */
    private final IFileSuppressionListener _listener;

    /**
     * Only a line whose very first character is this sign counts as a comment.
     */
    private static final String _COMMENT_FIRST_SIGN = "#";


    /**
     * Receives every outcome of process; normalizeSrcPath is also asked to accept or rewrite each
     * valid block's file value before its record is built.
     */
    public interface IFileSuppressionListener<T extends SuppressionRecord> {

        /**
         * Called once per valid block, after its file value has been replaced by the normalised
         * path.
         */
        void actionRecord( T record );


        /**
         * Called at most once per process call, and no further callbacks follow it.
         */
        void actionUnexceptedInterruption( Exception exc );


        /**
         * Names come without a colon, such as 'file', 'suppression-begin' or 'suppression-end';
         * endLine is still -1 when a block had only its begin line before the next begin.
         */
        void actionMissingRecordAttributes( String sSuppressionFilePath, int startLine, int endLine, List<String> missingAttributes );


        /**
         * Names keep their colon, such as 'rule-id:', in the order the builder checks them.
         */
        void actionDuplicatedRecordAttributes( String sSuppressionFilePath, int startLine, int endLine, List<String> duplicatedAttributes );


        /**
         * sAttributeValue is the trimmed file value as written, which normalizeSrcPath rejected by
         * returning null.
         */
        void actionIncorrectFileAttributeValue( String sSuppressionFilePath, int startLine, int endLine, String sAttributeValue );


        /**
         * @param sSrcPath
         * @return null if path is incorrect. Otherwise proper path to src is returned
         */
        String normalizeSrcPath( String sSrcPath, File suppressionsFile );
    }

}
