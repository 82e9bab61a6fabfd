/*
 * Immutable value for one suppression entry, holding file, rule, line, message, reason, author,
 * date and test identifiers as strings. The message is stored in normalized form, so equality and
 * hashing compare that form. Records with equal fields act as one key when violations are grouped
 * in a map, which is how the converter merges violations into a single suppression.
 */
package com.ellelia.xtest.suppressions.file;

public class SuppressionRecord {
  public final String sFile;
  public final String sRuleId;
  public final String sLine;
  public final String sMessage;
  public final String sReason;
  public final String sAuthor;
  public final String sDate;
  public final String sTestId;

  /**
   * Label strings and begin/end markers exposed as constants; no code in this class reads them.
   */
  public static final String FIELD_FILE_ID = "file:";
  public static final String FIELD_LINE_ID = "line:";
  public static final String FIELD_RULE_ID = "rule-id:";
  public static final String FIELD_TEST_CASE_ID = "test-id:";
  public static final String FIELD_MESSAGE_ID = "message:";
  public static final String FIELD_REASON_ID = "reason:";
  public static final String FIELD_AUTHOR_ID = "author:";
  public static final String FIELD_DATE_ID = "date:";
  public static final String FIELD_SUPPRESSION_BEGIN = "suppression-begin";
  public static final String FIELD_SUPPRESSION_END = "suppression-end";

  public SuppressionRecord( String sFile, String sRuleId, String sLine,
                            String sMessage, String sReason, String sAuthor,
                            String sDate, String sTestId ) {
    this.sFile = sFile;
    this.sRuleId = sRuleId;
    this.sLine = sLine;
    // Only the message passes through normalization; every other argument, null included, is kept
    // as given.
    this.sMessage = FileSuppressionUtil.normalizeMessage( sMessage );
    this.sReason = sReason;
    this.sAuthor = sAuthor;
    this.sDate = sDate;
    this.sTestId = sTestId;
  }

  @Override
  public boolean equals( Object o ) {
    if( this == o ) return true;
    if( o == null || getClass() != o.getClass() ) return false;

    SuppressionRecord that = (SuppressionRecord) o;

    // Each of the eight fields is compared null-safely, and two nulls count as equal.
    if( sFile != null ? !sFile.equals( that.sFile ) : that.sFile != null ) return false;
    if( sRuleId != null ? !sRuleId.equals( that.sRuleId ) : that.sRuleId != null )
      return false;
    if( sLine != null ? !sLine.equals( that.sLine ) : that.sLine != null ) return false;
    if( sMessage != null ? !sMessage.equals( that.sMessage ) : that.sMessage != null )
      return false;
    if( sReason != null ? !sReason.equals( that.sReason ) : that.sReason != null )
      return false;
    if( sAuthor != null ? !sAuthor.equals( that.sAuthor ) : that.sAuthor != null )
      return false;
    if( sTestId != null ? !sTestId.equals( that.sTestId ) : that.sTestId != null )
      return false;
    return sDate != null ? sDate.equals( that.sDate ) : that.sDate == null;
  }

  @Override
  public int hashCode() {
    // Uses the same eight fields as equals with the usual 31 multiplier and 0 for null, so equal
    // records always hash alike.
    int result = sFile != null ? sFile.hashCode() : 0;
    result = 31 * result + (sRuleId != null ? sRuleId.hashCode() : 0);
    result = 31 * result + (sLine != null ? sLine.hashCode() : 0);
    result = 31 * result + (sMessage != null ? sMessage.hashCode() : 0);
    result = 31 * result + (sReason != null ? sReason.hashCode() : 0);
    result = 31 * result + (sAuthor != null ? sAuthor.hashCode() : 0);
    result = 31 * result + (sDate != null ? sDate.hashCode() : 0);
    result = 31 * result + (sTestId != null ? sTestId.hashCode() : 0);
    return result;
  }
}
