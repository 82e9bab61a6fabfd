/*
 * Defines the record built from one suppressions-file block and the mutable builder that assembles
 * it. The builder holds one counting Attribute per key, plus begin and end markers and the block's
 * line range. The reader sets attributes as lines arrive and asks which required ones are missing
 * or which were repeated; then it builds a record and clears the builder. Each Attribute counts
 * its set calls, which is how a missing key is told apart from a duplicated one. The record adds
 * its source file and line range to the base fields and uses them for equality, hashing and
 * ordering.
 */
package com.ellelia.xtest.suppressions.file;

import java.util.ArrayList;
import java.util.List;

/**
 * The three fields added here are public and final and are set only in the constructor.
 */
public class ReadableSuppressionRecord extends SuppressionRecord implements Comparable<ReadableSuppressionRecord> {

    /**
     * A builder can serve many blocks in turn: clear resets every attribute and both positions,
     * and hasBeenInitialized tells whether any data has arrived since the last clear.
     */
    public static final class Builder {

        /**
         * The path stays fixed for the builder's life and goes into every record it builds and
         * every warning it logs.
         */
        public Builder( String sSuppressionFilePath ) {
            _sSuppressionFilePath = sSuppressionFilePath;
        }


        /**
         * Builds from the current values without validating. Unset attributes yield null, except
         * reason, which yields an empty string from its default. The builder keeps its state
         * afterwards, so clear must follow before the next block.
         */
        public ReadableSuppressionRecord build() {
            return new ReadableSuppressionRecord( file.get(),
                                                  ruleId.get(),
                                                  line.get(),
                                                  message.get(),
                                                  reason.get(),
                                                  author.get(),
                                                  date.get(),
                                                  testId.get(),
                                                  startLine,
                                                  endLine,
                                                  _sSuppressionFilePath );
        }


        /**
         * Only file, suppression-begin and suppression-end are required; each absent one is logged
         * and named in the result, so an empty list means all three were set at least once.
         */
        public List<String> getMissingAttributes() {
            final List<String> missingAttributes = new ArrayList<>();
            // Only NO counts as missing, so a file given twice passes here and is left to
            // getAttributesDefinedManyTimes.
            if( file.getStatus() == Attribute.EStatus.NO ) {
                Logger.getLogger().warn( new StringBuilder( "Suppression defined in the " ).append( _sSuppressionFilePath )
                                                                                           .append( " in line " )
                                                                                           .append( startLine )
                                                                                           .append( " must have the " )
                                                                                           .append( '\'' )
                                                                                           .append( _FILE_ATTRIBUTE )
                                                                                           .append( '\'' )
                                                                                           .append( " attribute" )
                                                                                           .toString() );
                // Named without a colon, unlike the names the duplicate check returns.
                missingAttributes.add( _FILE_ATTRIBUTE );
            }
            // Absent when an end, or an attribute line followed by an end, arrived without a
            // preceding begin since the last clear.
            if( startEvent.getStatus() == Attribute.EStatus.NO ) {
                Logger.getLogger().warn( new StringBuilder( "Suppression defined in the " ).append( _sSuppressionFilePath )
                                                                                           .append( " in line " )
                                                                                           .append( startLine )
                                                                                           .append( " must have the " )
                                                                                           .append( '\'' )
                                                                                           .append( "suppression-begin" )
                                                                                           .append( '\'' )
                                                                                           .append( " attribute" )
                                                                                           .toString() );
                missingAttributes.add( "suppression-begin" );
            }
            // The reader sets endEvent immediately before calling this method, so on that path
            // this branch does not fire.
            if( endEvent.getStatus() == Attribute.EStatus.NO ) {
                Logger.getLogger().warn( new StringBuilder( "Suppression defined in the " ).append( _sSuppressionFilePath )
                                                                                           .append( " in line " )
                                                                                           .append( startLine )
                                                                                           .append( " must have the " )
                                                                                           .append( '\'' )
                                                                                           .append( "suppression-end" )
                                                                                           .append( '\'' )
                                                                                           .append( " attribute" )
                                                                                           .toString() );
                missingAttributes.add( "suppression-end" );
            }
            return missingAttributes;
        }


        /**
         * Checks the eight value attributes, not the begin and end markers, for more than one set
         * call. Each repeat is logged with the block's range and named with its colon; two
         * 'rule-id:' lines, for example, give ["rule-id:"]. The result follows the order of the
         * checks: file, rule-id, line, message, reason, author, date, test-id.
         */
        public List<String> getAttributesDefinedManyTimes() {
            final List<String> attributesDefinedManyTimes = new ArrayList<>();
            if( file.getStatus() == Attribute.EStatus.MANY_TIMES ) {
                Logger.getLogger().warn( new StringBuilder( "The suppression defined in the " ).append( _sSuppressionFilePath )
                                                                                                .append( " between lines " )
                                                                                                .append( startLine )
                                                                                                .append( " end " )
                                                                                                .append( endLine )
                                                                                                .append( " has duplicated the " )
                                                                                                .append( '\'' )
                                                                                                .append( "file:" )
                                                                                                .append( '\'' )
                                                                                                .append( " attribute" )
                                                                                                .toString() );
                // The name keeps its colon, matching the prefix the reader looks for.
                attributesDefinedManyTimes.add( "file:" );
            }
            if( ruleId.getStatus() == Attribute.EStatus.MANY_TIMES ) {
                Logger.getLogger().warn( new StringBuilder( "The suppression defined in the " ).append( _sSuppressionFilePath )
                                                                                                .append( " between lines " )
                                                                                                .append( startLine )
                                                                                                .append( " end " )
                                                                                                .append( endLine )
                                                                                                .append( " has duplicated the " )
                                                                                                .append( '\'' )
                                                                                                .append( "rule-id:" )
                                                                                                .append( '\'' )
                                                                                                .append( " attribute" )
                                                                                                .toString() );
                attributesDefinedManyTimes.add( "rule-id:" );
            }
            if( line.getStatus() == Attribute.EStatus.MANY_TIMES ) {
                Logger.getLogger().warn( new StringBuilder( "The suppression defined in the " ).append( _sSuppressionFilePath )
                                                                                                .append( " between lines " )
                                                                                                .append( startLine )
                                                                                                .append( " end " )
                                                                                                .append( endLine )
                                                                                                .append( " has duplicated the " )
                                                                                                .append( '\'' )
                                                                                                .append( "line:" )
                                                                                                .append( '\'' )
                                                                                                .append( " attribute" )
                                                                                                .toString() );
                attributesDefinedManyTimes.add( "line:" );
            }
            if( message.getStatus() == Attribute.EStatus.MANY_TIMES ) {
                Logger.getLogger().warn( new StringBuilder( "The suppression defined in the " ).append( _sSuppressionFilePath )
                                                                                                .append( " between lines " )
                                                                                                .append( startLine )
                                                                                                .append( " end " )
                                                                                                .append( endLine )
                                                                                                .append( " has duplicated the " )
                                                                                                .append( '\'' )
                                                                                                .append( "message:" )
                                                                                                .append( '\'' )
                                                                                                .append( " attribute" )
                                                                                                .toString() );
                attributesDefinedManyTimes.add( "message:" );
            }
            // Only explicit sets count; the empty default that reason starts with never makes it
            // duplicated.
            if( reason.getStatus() == Attribute.EStatus.MANY_TIMES ) {
                Logger.getLogger().warn( new StringBuilder( "The suppression defined in the " ).append( _sSuppressionFilePath )
                                                                                                .append( " between lines " )
                                                                                                .append( startLine )
                                                                                                .append( " end " )
                                                                                                .append( endLine )
                                                                                                .append( " has duplicated the " )
                                                                                                .append( '\'' )
                                                                                                .append( "reason:" )
                                                                                                .append( '\'' )
                                                                                                .append( " attribute" )
                                                                                                .toString() );
                attributesDefinedManyTimes.add( "reason:" );
            }
            if( author.getStatus() == Attribute.EStatus.MANY_TIMES ) {
                Logger.getLogger().warn( new StringBuilder( "The suppression defined in the " ).append( _sSuppressionFilePath )
                                                                                                .append( " between lines " )
                                                                                                .append( startLine )
                                                                                                .append( " end " )
                                                                                                .append( endLine )
                                                                                                .append( " has duplicated the " )
                                                                                                .append( '\'' )
                                                                                                .append( "author:" )
                                                                                                .append( '\'' )
                                                                                                .append( " attribute" )
                                                                                                .toString() );
                attributesDefinedManyTimes.add( "author:" );
            }
            if( date.getStatus() == Attribute.EStatus.MANY_TIMES ) {
                Logger.getLogger().warn( new StringBuilder( "The suppression defined in the " ).append( _sSuppressionFilePath )
                                                                                                .append( " between lines " )
                                                                                                .append( startLine )
                                                                                                .append( " end " )
                                                                                                .append( endLine )
                                                                                                .append( " has duplicated the " )
                                                                                                .append( '\'' )
                                                                                                .append( "date:" )
                                                                                                .append( '\'' )
                                                                                                .append( " attribute" )
                                                                                                .toString() );
                attributesDefinedManyTimes.add( "date:" );
            }
            if( testId.getStatus() == Attribute.EStatus.MANY_TIMES ) {
                Logger.getLogger().warn( new StringBuilder( "The suppression defined in the " ).append( _sSuppressionFilePath )
                                                                                                .append( " between lines " )
                                                                                                .append( startLine )
                                                                                                .append( " end " )
                                                                                                .append( endLine )
                                                                                                .append( " has duplicated the " )
                                                                                                .append( '\'' )
                                                                                                .append( "test-id:" )
                                                                                                .append( '\'' )
                                                                                                .append( " attribute" )
                                                                                                .toString() );
                attributesDefinedManyTimes.add( "test-id:" );
            }
            return attributesDefinedManyTimes;
        }


        /**
         * Keeps a range covering every line seen: startLine comes from the first call after a
         * clear, and endLine only moves forward. Calls with 3, 4 and 7 give 3 to 7; if a begin has
         * already set startLine to 2, later calls leave it at 2.
         */
        public void tryToSetStartEndLines( int iLine ) {
            // -1 marks an unset start; once set, a later call with a smaller line does not move it
            // back.
            if( startLine == _DEFAULT_POSITION ) {
                startLine = iLine;
            }
            // Lines arrive in increasing order, so this normally takes the latest line; the
            // comparison also lifts endLine from -1 on the first call.
            if( endLine < iLine ) {
                endLine = iLine;
            }
        }


        /**
         * True as soon as any attribute or marker has been set, or either position has left -1,
         * since the last clear. reason's empty default does not count, because constructing an
         * Attribute leaves its set count at 0.
         */
        public boolean hasBeenInitialized() {
            if( file.getStatus() == Attribute.EStatus.NO &&
                ruleId.getStatus() == Attribute.EStatus.NO &&
                line.getStatus() == Attribute.EStatus.NO &&
                message.getStatus() == Attribute.EStatus.NO &&
                reason.getStatus() == Attribute.EStatus.NO &&
                author.getStatus() == Attribute.EStatus.NO &&
                date.getStatus() == Attribute.EStatus.NO &&
                startEvent.getStatus() == Attribute.EStatus.NO &&
                endEvent.getStatus() == Attribute.EStatus.NO &&
                testId.getStatus() == Attribute.EStatus.NO &&
                startLine == _DEFAULT_POSITION &&
                endLine == _DEFAULT_POSITION ) {
                return false;
            }
            return true;
        }


        /**
         * Replaces each Attribute with a new one instead of resetting it, so a reference taken
         * from an old field keeps its old count and value; reason again gets the empty default.
         */
        public void clear() {
            file = new Attribute<>();
            ruleId = new Attribute<>();
            line = new Attribute<>();
            message = new Attribute<>();
            reason = new Attribute<>( "" );
            author = new Attribute<>();
            date = new Attribute<>();
            testId = new Attribute<>();
            startEvent = new Attribute<>();
            endEvent = new Attribute<>();

            // Both return to -1, which hasBeenInitialized and tryToSetStartEndLines treat as
            // unset.
            startLine = _DEFAULT_POSITION;
            endLine = _DEFAULT_POSITION;
        }


        /**
         * Public so the reader can set values directly; each starts with no set calls.
         */
        public Attribute<String> file = new Attribute<String>();
        public Attribute<String> ruleId = new Attribute<String>();
        public Attribute<String> line = new Attribute<String>();
        public Attribute<String> message = new Attribute<String>();
        /**
         * Starts with an empty string, so a built record has a non-null reason even when none was
         * written.
         */
        public Attribute<String> reason = new Attribute<String>( "" );
        public Attribute<String> author = new Attribute<String>();
        public Attribute<String> date = new Attribute<String>();
        public Attribute<String> testId = new Attribute<String>();


        /**
         * Markers for the begin and end lines; only their set counts are used, and build never
         * reads their text.
         */
        public Attribute<String> startEvent = new Attribute<String>();
        public Attribute<String> endEvent = new Attribute<String>();

        /**
         * 1-based file lines once set; -1 means no line has been recorded since the last clear.
         */
        public int startLine = _DEFAULT_POSITION;
        public int endLine = _DEFAULT_POSITION;

        private final String _sSuppressionFilePath;


        /**
         * Real lines start at 1, so -1 never collides with a position.
         */
        private static final int _DEFAULT_POSITION = -1;
        /**
         * The name reported when the file attribute is missing.
         */
        private static final String _FILE_ATTRIBUTE = "file";
    }


    /**
     * Holds a value and counts how often it was set, so one object answers both what the value is
     * and whether it was given zero, one or several times.
     */
    public static class Attribute<T> {

        /**
         * Both constructors are private, so only code inside ReadableSuppressionRecord can create
         * attributes.
         */
        private Attribute() {
            _value = null;
        }


        /**
         * The default is stored without counting as a set, so the status stays NO until set is
         * called.
         */
        private Attribute( T defaultValue ) {
            _value = defaultValue;
        }


        /**
         * Each call overwrites the value and raises the count; nothing lowers it, so only
         * replacing the Attribute resets it.
         */
        public void set( T value ) {
            _value = value;
            ++_howManyTimesSet;
        }


        /**
         * Returns the last value set, or the constructor's value (null unless one was given) when
         * set was never called.
         */
        public T get() {
            return _value;
        }


        /**
         * Maps the count: 0 gives NO, 1 gives OK, and 2 or more give MANY_TIMES.
         */
        EStatus getStatus() {
            if( _howManyTimesSet == 0 ) {
                return EStatus.NO;
            }
            if( _howManyTimesSet == 1 ) {
                return EStatus.OK;
            }
            return EStatus.MANY_TIMES;
        }


        /**
         * True only for exactly one set; an attribute given twice returns false, the same as one
         * never given.
         */
        boolean hasBeenSet() {
            if( EStatus.OK == getStatus() ) {
                return true;
            }
            return false;
        }


        enum EStatus {
            OK, NO, MANY_TIMES
        }


        /**
         * Number of set calls since construction.
         */
        private int _howManyTimesSet = 0;
        private T _value;
    }


    /**
     * The block's range in the suppressions file, 1-based and inclusive, as assembled by the
     * builder.
     */
    public final int iDefinitionStartLine;
    public final int iDefinitionEndLine;
    /**
     * Absolute path of the suppressions file when the record comes from the reader.
     */
    public final String sSuppressionFilePath;


    /**
     * The first eight values go unchanged to SuppressionRecord; the last three locate the
     * definition.
     */
    public ReadableSuppressionRecord( String sFile,
                                      String sRuleId,
                                      String sLine,
                                      String sMessage,
                                      String sReason,
                                      String sAuthor,
                                      String sDate,
                                      String sTestId,
                                      int iDefinitionStartLine,
                                      int iDefinitionEndLine,
                                      String sSuppressionFilePath ) {
        super( sFile, sRuleId, sLine, sMessage, sReason, sAuthor, sDate, sTestId );
        this.iDefinitionStartLine = iDefinitionStartLine;
        this.iDefinitionEndLine = iDefinitionEndLine;
        this.sSuppressionFilePath = sSuppressionFilePath;
    }


    /**
     * Orders by definition start line only and returns the extreme int values rather than -1 or 1,
     * so only the sign carries meaning. Records that start on the same line compare as 0 even when
     * equals, which also checks the path, the end line and the base fields, returns false.
     */
    @Override
    public int compareTo( ReadableSuppressionRecord o ) {
        if( iDefinitionStartLine == o.iDefinitionStartLine ) {
            return 0;
        }
        if( iDefinitionStartLine < o.iDefinitionStartLine ) {
            return Integer.MIN_VALUE;
        }
        return Integer.MAX_VALUE;
    }


    /**
     * Requires exactly the same runtime class, so a subclass instance never equals a plain record;
     * after that the base fields, the path (compared null-safely) and both definition lines must
     * all match.
     */
    @Override
    public boolean equals( Object o ) {
        if( this == o ) {
            return true;
        }
        if( null == o || getClass() != o.getClass() ) {
            return false;
        }
        if( !super.equals( o ) ) {
            return false;
        }

        final ReadableSuppressionRecord that = (ReadableSuppressionRecord)o;

        if( sSuppressionFilePath != null
                ? !sSuppressionFilePath.equals( that.sSuppressionFilePath )
                : that.sSuppressionFilePath != null ) {
            return false;
        }
        if( iDefinitionStartLine != that.iDefinitionStartLine ||
            iDefinitionEndLine != that.iDefinitionEndLine ) {
            return false;
        }

        return true;
    }


    @Override
    public int hashCode() {
        // Mixes the same three fields that equals compares into the base hash, multiplying by 31
        // at each step.
        int result = super.hashCode();
        result = 31 * result + iDefinitionStartLine;
        result = 31 * result + iDefinitionEndLine;
        // A null path contributes 0, matching the null-safe comparison in equals.
        result = 31 * result + (sSuppressionFilePath != null ? sSuppressionFilePath.hashCode() : 0);
        return result;
    }
}
