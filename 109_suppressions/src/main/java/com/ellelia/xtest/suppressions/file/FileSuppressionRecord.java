/*
 * Holds one suppression definition read from a suppressions file, together with the lines it spans
 * and the path of that file, and provides a mutable Builder that gathers it attribute by
 * attribute. A reader fills the Builder's public Attribute fields through set() and widens the
 * line span with tryToSetStartEndLines. It can then use getMissingAttributes and
 * getAttributesDefinedManyTimes to report malformed definitions, call build() to produce an
 * immutable record, and clear() to reuse the Builder for the next definition. Attribute counts how
 * many times each value was set, and that count is what the Builder's status checks read.
 */
package com.ellelia.xtest.suppressions.file;

import java.util.ArrayList;
import java.util.List;

/**
 * POJO class holding information parsed from a suppressions file.
 * 
 */
public class FileSuppressionRecord extends SuppressionRecord implements Comparable<FileSuppressionRecord> {

  /**
   * First and last lines of the definition in the suppressions file. Together with the
   * suppressions-file path they take part in equals and hashCode, and the start line alone drives
   * compareTo.
   */
  public final int      iDefinitionStartLine;
  public final int      iDefinitionEndLine;
  public final String   sSuppressionFilePath;

  /**
   * Constructor.
   * 
   * @param sFile
   *        path to file where violation should happen, may be null
   * @param sRuleId
   *        raised violation ruleId
   * @param sLine
   *        raised violation Line
   * @param sMessage
   *        expected violation message
   * @param sReason
   *        reason why violation should be suppressed
   * @param sAuthor
   *        who added suppression
   * @param sDate
   *        when suppression was added
   * @param sTestId
   *        what test case is related to this violation (in case of runtime errors)
   * @param iDefinitionStartLine
   *        in what line suppression definition has been started (definion can contain multiline records - more attributes, breaking lines with ","
   * @param iDefinitionEndLine
   *        in what line suppression definition has been finished
   * @param sSuppressionFilePath
   *        path to suppression file (used to generate user friendly logs)
   */
  public FileSuppressionRecord( String sFile,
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

  @Override
  public int compareTo( FileSuppressionRecord o ) {
    // Orders records only by where their definition starts in the file. Any two records with the
    // same start line compare as 0, whatever their other fields hold. The extreme return values
    // carry only their sign.
    if( iDefinitionStartLine == o.iDefinitionStartLine ) {
      return 0;
    }
    return iDefinitionStartLine < o.iDefinitionStartLine ? Integer.MIN_VALUE : Integer.MAX_VALUE;
  }

  @Override
  public boolean equals( Object o ) {
    if( this == o ) {
      return true;
    }
    // getClass rather than instanceof, so an instance of a subclass never equals a plain
    // FileSuppressionRecord.
    if( o == null || getClass() != o.getClass() ) {
      return false;
    }
    // The inherited suppression fields must match first. After that, the file path and both
    // definition lines must also match, so identical definitions at different places in a file
    // stay distinct.
    if( !super.equals( o ) ) {
      return false;
    }
    FileSuppressionRecord that = (FileSuppressionRecord) o;
    if( (sSuppressionFilePath != null)
      ? !sSuppressionFilePath.equals( that.sSuppressionFilePath )
      : that.sSuppressionFilePath != null ) {
      return false;
    }
    if( iDefinitionStartLine != that.iDefinitionStartLine || iDefinitionEndLine != that.iDefinitionEndLine ) {
      return false;
    }
    return true;
  }

  @Override
  public int hashCode() {
    // Mixes in exactly the fields equals compares beyond the superclass, so equal records get
    // equal hashes; a null path contributes 0.
    int result = super.hashCode();
    result = 31 * result + iDefinitionStartLine;
    result = 31 * result + iDefinitionEndLine;
    result = 31 * result + (sSuppressionFilePath != null ? sSuppressionFilePath.hashCode() : 0);
    return result;
  }

  /**
   * Mutable, reusable accumulator for one definition at a time. It is tied to one
   * suppressions-file path, which is used both in the built records and in its warning messages.
   */
  public static final class Builder {

    public Builder( String sSuppressionFilePath ) {
      _sSuppressionFilePath = sSuppressionFilePath;
    }

    /**
     * Passes each attribute's current value without checking its status. An unset attribute gives
     * null (reason gives ""), and one set several times gives the last value. The start and end
     * events are validated in getMissingAttributes but are not passed to the record.
     */
    public FileSuppressionRecord build() {
      return new FileSuppressionRecord( file._value,
                                        ruleId._value,
                                        line._value,
                                        this.message._value,
                                        this.reason._value,
                                        this.author._value,
                                        this.date._value,
                                        this.testId._value,
                                        this.startLine,
                                        this.endLine,
                                        _sSuppressionFilePath );
    }

    /**
     * Only file, suppression-begin and suppression-end are treated as required. Each absent one is
     * logged with the start line and returned by name, so an empty list means all three were set
     * at least once.
     */
    public List<String> getMissingAttributes()
    {
      List<String> missingAttributes = new ArrayList<String>();
      if( this.file.getStatus() == Attribute.EStatus.NO ) {
        Logger.getLogger().warn( "Suppression defined in the " + _sSuppressionFilePath + " in line " + startLine + " must have the '"
            + _FILE_ATTRIBUTE + "' attribute" );
        missingAttributes.add( _FILE_ATTRIBUTE );
      }
      if( this.startEvent.getStatus() == Attribute.EStatus.NO ) {
        Logger.getLogger().warn( "Suppression defined in the " + _sSuppressionFilePath + " in line " + startLine + " must have the '"
                + "suppression-begin" + "' attribute" );
        missingAttributes.add( "suppression-begin" );
      }
      if( this.endEvent.getStatus() == Attribute.EStatus.NO ) {
        Logger.getLogger().warn( "Suppression defined in the " + _sSuppressionFilePath + " in line " + startLine + " must have the '"
                + "suppression-end" + "' attribute" );
        missingAttributes.add( "suppression-end" );
      }
      return missingAttributes;
    }


    /**
     * Each attribute set two or more times is logged with the definition's line span and returned
     * with a trailing colon in its name. The start and end events are not checked here.
     */
    public List<String> getAttributesDefinedManyTimes() {
      List<String> attributesDefinedManyTimes = new ArrayList<String>();
      if( this.file.getStatus() == Attribute.EStatus.MANY_TIMES ) {
        Logger.getLogger().warn( "The suppression defined in the " + _sSuppressionFilePath + " between lines " + startLine + " end " + endLine + " has duplicated the '"
                + "file:" + "' attribute" );
        attributesDefinedManyTimes.add( "file:" );
      }
      if( this.ruleId.getStatus() == Attribute.EStatus.MANY_TIMES ) {
        Logger.getLogger().warn( "The suppression defined in the " + _sSuppressionFilePath + " between lines " + startLine + " end " + endLine + " has duplicated the '"
                + "rule-id:" + "' attribute" );
        attributesDefinedManyTimes.add( "rule-id:" );
      }
      if( this.line.getStatus() == Attribute.EStatus.MANY_TIMES ) {
        Logger.getLogger().warn( "The suppression defined in the " + _sSuppressionFilePath + " between lines " + startLine + " end " + endLine + " has duplicated the '"
                + "line:" + "' attribute" );
        attributesDefinedManyTimes.add( "line:" );
      }
      if( this.message.getStatus() == Attribute.EStatus.MANY_TIMES ) {
        Logger.getLogger().warn( "The suppression defined in the " + _sSuppressionFilePath + " between lines " + startLine + " end " + endLine + " has duplicated the '"
                + "message:" + "' attribute" );
        attributesDefinedManyTimes.add( "message:" );
      }
      if( this.reason.getStatus() == Attribute.EStatus.MANY_TIMES ) {
        Logger.getLogger().warn( "The suppression defined in the " + _sSuppressionFilePath + " between lines " + startLine + " end " + endLine + " has duplicated the '"
                + "reason:" + "' attribute" );
        attributesDefinedManyTimes.add( "reason:" );
      }
      if( this.author.getStatus() == Attribute.EStatus.MANY_TIMES ) {
        Logger.getLogger().warn( "The suppression defined in the " + _sSuppressionFilePath + " between lines " + startLine + " end " + endLine + " has duplicated the '"
                + "author:" + "' attribute" );
        attributesDefinedManyTimes.add( "author:" );
      }
      if( this.date.getStatus() == Attribute.EStatus.MANY_TIMES ) {
        Logger.getLogger().warn( "The suppression defined in the " + _sSuppressionFilePath + " between lines " + startLine + " end " + endLine + " has duplicated the '"
                + "date:" + "' attribute" );
        attributesDefinedManyTimes.add( "date:" );
      }
      if( this.testId.getStatus() == Attribute.EStatus.MANY_TIMES ) {
        Logger.getLogger().warn( "The suppression defined in the " + _sSuppressionFilePath + " between lines " + startLine + " end " + endLine + " has duplicated the '"
                + "test-id:" + "' attribute" );
        attributesDefinedManyTimes.add( "test-id:" );
      }
      return attributesDefinedManyTimes;
    }

    public void tryToSetStartEndLines(int iLine) {
      // Only the first call fixes the start line, since later calls find it no longer equal to -1.
      // For calls with 5, 6 and 7 the start becomes 5 and the end becomes 7; a later call with 3
      // would leave the start at 5.
      if( startLine == _DEFAULT_POSITION ) { // first, minimum line
        startLine = iLine;
      }
      // With endLine starting at -1, the first call with any line of 0 or more also sets the end.
      if( endLine < iLine ) { // last, maximum line
        endLine = iLine;
      }
    }

    public boolean hasBeenInitialized() {
      // True once any attribute has been set at least once or any line has been recorded. The
      // default "" held by reason does not count, because its set count is still 0.
      if( (this.file.getStatus() != Attribute.EStatus.NO) || (this.ruleId.getStatus() != Attribute.EStatus.NO)
          || (this.line.getStatus() != Attribute.EStatus.NO) || (this.message.getStatus() != Attribute.EStatus.NO)
          || (this.reason.getStatus() != Attribute.EStatus.NO) || (this.author.getStatus() != Attribute.EStatus.NO)
          || (this.date.getStatus() != Attribute.EStatus.NO) || (this.startEvent.getStatus() != Attribute.EStatus.NO)
          || (this.endEvent.getStatus() != Attribute.EStatus.NO) || (this.testId.getStatus() != Attribute.EStatus.NO)
          || (this.startLine != _DEFAULT_POSITION) || (this.endLine != _DEFAULT_POSITION) ) {
        return true;
      }
      return false;
    }

    /**
     * Returns the Builder to the same state as its field initializers, so the next definition
     * starts with zero set counts and no line span.
     */
    public void clear() {
      this.file = new Attribute<String>();
      this.ruleId = new Attribute<String>();
      this.line = new Attribute<String>();
      this.message = new Attribute<String>();
      // reason alone starts with "", so a definition without a reason builds with an empty string
      // rather than null.
      this.reason = new Attribute<String>( "" );
      this.author = new Attribute<String>();
      this.date = new Attribute<String>();
      this.testId = new Attribute<String>();
      this.startEvent = new Attribute<String>();
      this.endEvent = new Attribute<String>();
      this.startLine = _DEFAULT_POSITION;
      this.endLine = _DEFAULT_POSITION;
    }


    public Attribute<String> file = new Attribute<String>();
    public Attribute<String> ruleId = new Attribute<String>();
    public Attribute<String> line = new Attribute<String>();
    public Attribute<String> message = new Attribute<String>();
    /**
     * Public so the reader can call set() on each attribute directly as it parses.
     */
    public Attribute<String> reason = new Attribute<String>( "" );
    public Attribute<String> author = new Attribute<String>();
    public Attribute<String> date = new Attribute<String>();
    public Attribute<String> testId = new Attribute<String>();
    public Attribute<String> startEvent = new Attribute<String>();
    public Attribute<String> endEvent = new Attribute<String>();
    /**
     * -1 marks that no line has been recorded yet; tryToSetStartEndLines and hasBeenInitialized
     * both test for it.
     */
    public int startLine = _DEFAULT_POSITION;
    public int endLine = _DEFAULT_POSITION;

    private final String _sSuppressionFilePath;

    private final static int _DEFAULT_POSITION = -1;

    private static final String _FILE_ATTRIBUTE = "file";

  }

  /**
   * Wraps one parsed value together with how many times it was assigned. That lets the Builder
   * tell apart an absent attribute, one given once, and one given repeatedly.
   */
  public static class Attribute<T> {
    enum EStatus {
      OK,

      NO,

      MANY_TIMES
    };

    private Attribute() {
      _value = null;
    }

    /**
     * Supplies a value for get() without counting as a set, so the status stays NO.
     */
    private Attribute( T defaultValue ) {
      _value = defaultValue;
    }

    /**
     * Each call overwrites the value and raises the count, so the last value wins while duplicates
     * remain detectable.
     */
    public void set( T value ) {
      _value = value;
      _howManyTimesSet++;
    }


    public T get() {
      return _value;
    }

    /**
     * 0 sets give NO, exactly 1 gives OK, and 2 or more give MANY_TIMES.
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
     * True only for exactly one set; a duplicated attribute counts as not set here.
     */
    boolean hasBeenSet() {
      if( this.getStatus() == EStatus.OK ) {
        return true;
      }
      return false;
    }

    private T _value;

    private int _howManyTimesSet = 0;
  }

}
