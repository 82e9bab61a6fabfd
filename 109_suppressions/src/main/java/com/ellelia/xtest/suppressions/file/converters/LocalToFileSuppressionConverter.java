/*
 * Turns stored local suppressions of one source file into file-suppression records whose path is
 * the source file relative to the suppression file's directory. When no relative path can be
 * built, a failure message is collected instead of a record. The single convert method fills two
 * lists and wraps them in a private result object. ConversionFailure carries only a message string
 * and compares by it, so failures with equal messages are equal.
 */
package com.ellelia.xtest.suppressions.file.converters;

import com.ellelia.xtest.common.PathUtil;
import com.ellelia.xtest.results.api.suppressions.file.IFileSuppressionFailure;
import com.ellelia.xtest.results.api.suppressions.file.IFileSuppressionFailureType;
import com.ellelia.xtest.suppressions.SuppressionsUtil;
import com.ellelia.xtest.suppressions.file.SuppressionRecord;
import com.ellelia.xtest.suppressions.share.IStorableSuppression;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Converter for migration {@link IStorableSuppression} into {@link SuppressionRecord}. Operation result is represented as {@link
 * IConversionResult}
 */
public class LocalToFileSuppressionConverter {

  /**
   * Converts {@link IStorableSuppression} into {@link SuppressionRecord}. Records which cannot be converted are stored as failed
   * records. Conversion result is represented as {@link IConversionResult}.
   * @param srcFile path to source file related to the suppressions
   * @param suppressions collection of suppression intended for migrations
   * @param sSuppressionFilePath path to the suppression file
   * @param sSuppressionDateFormat suppression date format
   * @return conversion result
   */
  public IConversionResult convert(File srcFile, Collection<IStorableSuppression> suppressions, String sSuppressionFilePath,
                                   String sSuppressionDateFormat) {
    // The suppression file's parent directory is the base against which the source file's relative
    // path is resolved.
    File suppressionFileDir = new File(sSuppressionFilePath).getParentFile();
    List<IFileSuppressionFailure> conversionFailures = new ArrayList<>();
    List<SuppressionRecord> convertedSuppressions = new ArrayList<>();
    for (IStorableSuppression suppression : suppressions) {
      // This is resolved again on every iteration with the same two arguments, and a null result
      // adds one failure per suppression rather than one for the whole file.
      String path = PathUtil.resolveRelativePath2(suppressionFileDir, srcFile);
      if (path == null) {
        Logger.getLogger().warn("Local suppression of ruleId: " + suppression.getRuleId() + ", testId: " + suppression.getTestId()
            + " in the " + srcFile.getAbsolutePath() + " file cannot be migrated." + " Source file path relative to the suppression file directory: "
            + suppressionFileDir.getAbsolutePath() + " does not exist.");
        // The failure text fills the localized pattern with the absolute source path and base
        // directory, so every suppression that fails for one file yields an equal
        // ConversionFailure.
        conversionFailures.add(new ConversionFailure(MessageFormat.format(Messages.FILE_SUPPRESSION_CANNOT_CREATE_RELATIVE_PATH,
            srcFile.getAbsolutePath(),
            suppressionFileDir.getAbsolutePath())));
      } else {
        String ruleId = suppression.getRuleId();
        // Migrated records are created without a line value; only path, rule, message, reason,
        // author, date and test id are copied.
        String line = null;
        String message = suppression.getResultMessage();
        String reason = suppression.getReason();
        String author = suppression.getUser();
        // The stored date is rendered as text using the destination service's configured format,
        // passed in by the caller.
        String date = SuppressionsUtil.convertToDateString(sSuppressionDateFormat, suppression.getDate());
        String testId = suppression.getTestId();
        convertedSuppressions.add(new SuppressionRecord(path, ruleId, line, message, reason, author, date, testId));
      }
    }
    // The lists are handed over as they are, so records keep the iteration order of the input
    // collection and callers see these same list instances.
    return new ConversionResult(conversionFailures, convertedSuppressions);
  }

  /**
   * Immutable pair of the failure list and the record list built by a single convert call.
   */
  private static final class ConversionResult implements IConversionResult {

    private final List<IFileSuppressionFailure> _conversionFailures;
    private final List<SuppressionRecord> _suppressionRecords;

    public ConversionResult( List<IFileSuppressionFailure> conversionFailures, List<SuppressionRecord> suppressionRecords ) {
      _conversionFailures = conversionFailures;
      _suppressionRecords = suppressionRecords;
    }

    public Collection<SuppressionRecord> getCreatedSuppressions() {
      return _suppressionRecords;
    }

    public List<IFileSuppressionFailure> getConversionFailures() {
      return _conversionFailures;
    }

  }

  /**
   * Failure raised when a record cannot be created, carrying the already formatted message.
   */
  public static final class ConversionFailure implements IFileSuppressionFailure {

    public final String sReason;

    public ConversionFailure( String sReason ) {
      this.sReason = sReason;
    }

    public IFileSuppressionFailureType getType() {
      // Every failure of this class reports the same type, CANNOT_CREATE_SUPPRESSION; only the
      // message tells failures apart.
      return EConversionFailureType.CANNOT_CREATE_SUPPRESSION;
    }

    public String getMessage() {
      return sReason;
    }

    @Override
    public boolean equals( Object o ) {
      if( this == o )
        return true;
      if( o == null || getClass() != o.getClass() )
        return false;

      ConversionFailure that = (ConversionFailure)o;
      // Null-safe equality on the message alone: two failures whose messages are both null are
      // equal.
      return sReason != null ? sReason.equals( that.sReason ) : that.sReason == null;
    }

    @Override
    public int hashCode() {
      // Kept consistent with equals, so a null message hashes to 0.
      return sReason != null ? sReason.hashCode() : 0;
    }
  }

}
