/*
 * Extends the base suppression record with where it was defined: the suppressions file path and
 * the first and last lines of the definition. The Builder collects attribute values one by one
 * while a definition is parsed. Each value goes into an Attribute that counts how many times it
 * was set, so the builder can list attributes that are missing or given more than once before
 * build() creates the record. clear() resets the builder for the next definition. Records sort by
 * definition start line and compare equal only when base fields, path and both lines all match.
 */
package com.ellelia.xtest.suppressions.file.reader;

import com.ellelia.xtest.suppressions.file.SuppressionRecord;

import java.util.ArrayList;
import java.util.List;

public class ReadableSuppressionRecord
  extends SuppressionRecord
  implements Comparable<ReadableSuppressionRecord> {

  /**
   * Both lines come from the Builder's startLine and endLine, which are -1 when no line was
   * recorded.
   */
  public final int iDefinitionStartLine;
  public final int iDefinitionEndLine;

  public final String sSuppressionFilePath;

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
   * Orders by definition start line alone, returning the extreme int values instead of -1 or 1.
   * Records starting on the same line compare as 0 even when other fields differ.
   */
  public int compareTo( ReadableSuppressionRecord o ) {
    if( iDefinitionStartLine == o.iDefinitionStartLine ) {
      return 0;
    }
    return ( iDefinitionStartLine < o.iDefinitionStartLine ) ? Integer.MIN_VALUE : Integer.MAX_VALUE;
  }

  /**
   * The getClass() comparison means an instance of a subclass is never equal to a plain
   * ReadableSuppressionRecord. Base fields are compared by SuppressionRecord.equals.
   */
  @Override
  public boolean equals( Object o ) {
    if( this == o )
      return true;
    if( o == null || getClass() != o.getClass() )
      return false;
    if( !super.equals( o ) )
      return false;

    ReadableSuppressionRecord that = (ReadableSuppressionRecord)o;

    if( sSuppressionFilePath != null
      ? !sSuppressionFilePath.equals( that.sSuppressionFilePath )
      : that.sSuppressionFilePath != null )
      return false;

    if( iDefinitionStartLine != that.iDefinitionStartLine )
      return false;
    if( iDefinitionEndLine != that.iDefinitionEndLine )
      return false;

    return true;
  }

  /**
   * Mixes the same three fields that equals compares into the base hash, with a null path
   * contributing 0.
   */
  @Override
  public int hashCode() {
    int result = super.hashCode();
    result = 31 * result + iDefinitionStartLine;
    result = 31 * result + iDefinitionEndLine;
    result = 31 * result + ( sSuppressionFilePath != null
      ? sSuppressionFilePath.hashCode()
      : 0 );
    return result;
  }

  /**
   * Accumulates one suppression definition and is reused through clear().
   */
  public static final class Builder {

    public Builder( String sSuppressionFilePath ) {
      _sSuppressionFilePath = sSuppressionFilePath;
    }

    /**
     * Performs no validation, so callers check getMissingAttributes() first. Unset attributes pass
     * null, except reason, which passes "".
     */
    public ReadableSuppressionRecord build() {
      return new ReadableSuppressionRecord( file._value,
                                            ruleId._value,
                                            line._value,
                                            message._value,
                                            reason._value,
                                            author._value,
                                            date._value,
                                            testId._value,
                                            startLine,
                                            endLine,
                                            _sSuppressionFilePath );
    }

    /**
     * Checks only file and the begin and end markers. Names are returned without a colon, for
     * example ["file", "suppression-end"], and one warning is logged per missing name.
     */
    public List<String> getMissingAttributes() {

      List<String> missingAttributes = new ArrayList<String>();
      if( file.getStatus() == Attribute.EStatus.NO ) {
        Logger.getLogger().warn(
                                 "Suppression defined in the " + _sSuppressionFilePath +
                                   " in line " + startLine + " must have the 'file' attribute" );
        missingAttributes.add( _FILE_ATTRIBUTE );
      }
      if( startEvent.getStatus() == Attribute.EStatus.NO ) {
        Logger.getLogger().warn(
                                 "Suppression defined in the " + _sSuppressionFilePath + " in line " +
                                   startLine + " must have the '" + "suppression-begin" +
                                   "' attribute" );
        missingAttributes.add( "suppression-begin" );
      }
      if( endEvent.getStatus() == Attribute.EStatus.NO ) {
        Logger.getLogger().warn(
                                 "Suppression defined in the " + _sSuppressionFilePath + " in line " +
                                   startLine + " must have the '" + "suppression-end" +
                                   "' attribute" );
        missingAttributes.add( "suppression-end" );
      }
      return missingAttributes;
    }

    /**
     * Checks the eight value attributes, not the begin and end markers, and returns names with a
     * trailing colon such as "rule-id:". An attribute set three times is listed once.
     */
    public List<String> getAttributesDefinedManyTimes() {
      List<String> attributesDefinedManyTimes = new ArrayList<String>();
      if( file.getStatus() == Attribute.EStatus.MANY_TIMES ) {
        Logger.getLogger().warn(
                                 "Suppression defined in the " + _sSuppressionFilePath +
                                   " between lines " + startLine + " end " + endLine + " has duplicated the '" +
                                   _FILE_ATTRIBUTE + ":" + "' attribute" );
        attributesDefinedManyTimes.add( _FILE_ATTRIBUTE + ":" );
      }
      if( ruleId.getStatus() == Attribute.EStatus.MANY_TIMES ) {
        Logger.getLogger().warn(
                                 "Suppression defined in the " + _sSuppressionFilePath +
                                   " between lines " + startLine + " end " + endLine + " has duplicated the '" +
                                   "rule-id:" + "' attribute" );
        attributesDefinedManyTimes.add( "rule-id:" );
      }
      if( line.getStatus() == Attribute.EStatus.MANY_TIMES ) {
        Logger.getLogger().warn(
                                 "Suppression defined in the " + _sSuppressionFilePath +
                                   " between lines " + startLine + " end " + endLine + " has duplicated the '" +
                                   "line:" + "' attribute" );
        attributesDefinedManyTimes.add( "line:" );
      }
      if( message.getStatus() == Attribute.EStatus.MANY_TIMES ) {
        Logger.getLogger().warn(
                                 "Suppression defined in the " + _sSuppressionFilePath +
                                   " between lines " + startLine + " end " + endLine + " has duplicated the '" +
                                   "message:" + "' attribute" );
        attributesDefinedManyTimes.add( "message:" );
      }
      if( reason.getStatus() == Attribute.EStatus.MANY_TIMES ) {
        Logger.getLogger().warn(
                                 "Suppression defined in the " + _sSuppressionFilePath +
                                   " between lines " + startLine + " end " + endLine + " has duplicated the '" +
                                   "reason:" + "' attribute" );
        attributesDefinedManyTimes.add( "reason:" );
      }
      if( author.getStatus() == Attribute.EStatus.MANY_TIMES ) {
        Logger.getLogger().warn(
                                 "Suppression defined in the " + _sSuppressionFilePath +
                                   " between lines " + startLine + " end " + endLine + " has duplicated the '" +
                                   "author:" + "' attribute" );
        attributesDefinedManyTimes.add( "author:" );
      }
      if( date.getStatus() == Attribute.EStatus.MANY_TIMES ) {
        Logger.getLogger().warn(
                                 "Suppression defined in the " + _sSuppressionFilePath +
                                   " between lines " + startLine + " end " + endLine + " has duplicated the '" +
                                   "date:" + "' attribute" );
        attributesDefinedManyTimes.add( "date:" );
      }
      if( testId.getStatus() == Attribute.EStatus.MANY_TIMES ) {
        Logger.getLogger().warn(
                                 "Suppression defined in the " + _sSuppressionFilePath +
                                   " between lines " + startLine + " end " + endLine + " has duplicated the '" +
                                   "test-id:" + "' attribute" );
        attributesDefinedManyTimes.add( "test-id:" );
      }
      return attributesDefinedManyTimes;
    }

    /**
     * -1 marks that no line has been seen yet.
     */
    public int startLine = _DEFAULT_POSITION;
    public int endLine = _DEFAULT_POSITION;

    /**
     * The first call fixes startLine and later calls only raise endLine. Calls with 5, 7 and 6
     * give a start of 5 and an end of 7. A later, smaller line never lowers startLine.
     */
    public void tryToSetStartEndLines( int iLine ) {
      if( startLine == _DEFAULT_POSITION ) {
        startLine = iLine;
      }
      if( endLine < iLine ) {
        endLine = iLine;
      }
    }

    public Attribute<String> file = new Attribute<String>();
    public Attribute<String> ruleId = new Attribute<String>();
    public Attribute<String> line = new Attribute<String>();
    public Attribute<String> message = new Attribute<String>();
    /**
     * Its default value does not count as being set, so its status stays NO and it is never
     * reported as missing.
     */
    public Attribute<String> reason = new Attribute<String>( "" ); // by default reason equals empty string, not null !
    public Attribute<String> author = new Attribute<String>();
    public Attribute<String> date = new Attribute<String>();
    public Attribute<String> testId = new Attribute<String>();
    public Attribute<String> startEvent = new Attribute<String>();
    public Attribute<String> endEvent = new Attribute<String>();

    private final String _sSuppressionFilePath;

    private static final int _DEFAULT_POSITION = -1;
    private static final String _FILE_ATTRIBUTE = "file";

    /**
     * True as soon as any attribute has been set at least once or any line recorded. The default
     * "" in reason alone does not count.
     */
    public boolean hasBeenInitialized() {

      if( file.getStatus() != Attribute.EStatus.NO ||
        ruleId.getStatus() != Attribute.EStatus.NO ||
        line.getStatus() != Attribute.EStatus.NO ||
        message.getStatus() != Attribute.EStatus.NO ||
        reason.getStatus() != Attribute.EStatus.NO ||
        author.getStatus() != Attribute.EStatus.NO ||
        date.getStatus() != Attribute.EStatus.NO ||
        startEvent.getStatus() != Attribute.EStatus.NO ||
        endEvent.getStatus() != Attribute.EStatus.NO ||
        testId.getStatus() != Attribute.EStatus.NO ||
        startLine != _DEFAULT_POSITION ||
        endLine != _DEFAULT_POSITION ) {
        return true;
      }
      return false;
    }

    /**
     * Fresh Attribute objects replace the old ones, so references taken before clear() keep their
     * old values and counts.
     */
    public void clear() {
      file = new Attribute<String>();
      ruleId = new Attribute<String>();
      line = new Attribute<String>();
      message = new Attribute<String>();
      reason = new Attribute<String>( "" ); // by default reason equals empty string, not null !
      author = new Attribute<String>();
      date = new Attribute<String>();
      testId = new Attribute<String>();
      startEvent = new Attribute<String>();
      endEvent = new Attribute<String>();

      startLine = _DEFAULT_POSITION;
      endLine = _DEFAULT_POSITION;
    }
  }

  /**
   * Private constructors mean only code inside ReadableSuppressionRecord, such as the Builder, can
   * create attributes.
   */
  public static class Attribute<T> {
    /**
     * NO means never set, OK means set exactly once and MANY_TIMES means set two or more times.
     */
    enum EStatus {
      OK, NO, MANY_TIMES
    }

    private T _value;
    private int _howManyTimesSet;

    private Attribute() {
      _howManyTimesSet = 0;
      _value = null;
    }

    private Attribute( T defaultValue ) { // special constructor for default values
      _howManyTimesSet = 0;
      _value = defaultValue;
    }

    /**
     * Each call overwrites the value and bumps the counter, so the last value wins while the
     * duplicate is still detectable.
     */
    public void set( T value ) {
      _value = value;
      ++_howManyTimesSet;
    }

    public T get() {
      return _value;
    }

    /**
     * Derived purely from the counter: 0 gives NO, 1 gives OK, and 2 or more gives MANY_TIMES.
     */
    EStatus getStatus() {
      if( _howManyTimesSet == 0 ) {
        return EStatus.NO;
      } else if( _howManyTimesSet == 1 ) {
        return EStatus.OK;
      } else {
        return EStatus.MANY_TIMES;
      }

    }

    /**
     * False both when the attribute was never set and when it was set more than once.
     */
    boolean hasBeenSet() {
      if( getStatus() == EStatus.OK ) {
        return true;
      }
      return false;
    }
  }
}
