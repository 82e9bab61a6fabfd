/*
 * Turns a user's selected violations into suppression records for one suppression file. The public
 * entry point picks a strategy by suppression type. That strategy checks each violation's kind and
 * file input and computes the source path relative to the suppression file's directory. It then
 * builds a record, grouping violations whose records are equal. Violations that fail any step
 * become ConversionFailure entries carrying the violation, and getNotConvertedViolations later
 * recovers those violations from the result.
 */
package com.ellelia.xtest.suppressions.file.converters;

import com.ellelia.xtest.common.PathUtil;
import com.ellelia.xtest.common.api.IFileTestableInput;
import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.results.api.IFunctionalTestViolation;
import com.ellelia.xtest.results.api.IResultLocation;
import com.ellelia.xtest.results.api.IRuleViolation;
import com.ellelia.xtest.results.api.IViolation;
import com.ellelia.xtest.results.api.suppressions.ESuppressionType;
import com.ellelia.xtest.results.api.suppressions.file.IFileSuppressionFailure;
import com.ellelia.xtest.results.api.suppressions.file.IFileSuppressionFailureType;
import com.ellelia.xtest.suppressions.file.SuppressionRecord;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ViolationToSuppressionConverter {

  /**
   * Only RuleForFile is handled. Any other type is logged and yields a result with no records and
   * no failures, so getNotConvertedViolations also returns nothing for it.
   */
  public IViolToSuppConversionResult convertViolationToSuppression( Collection<IViolation> toSuppress,
    String sReason, String sAuthor, String sSuppressionFilePath,
    ESuppressionType suppressionType ) {
    if( suppressionType == ESuppressionType.RuleForFile ) {
      return new AllFileSuppression().convertToSuppression( toSuppress, sReason, sAuthor,
        sSuppressionFilePath );
    }
    Logger.getLogger().error( "Not supported suppression type: " + suppressionType.name() );
    return new ConversionResult( Collections.<IFileSuppressionFailure>emptyList(),
      Collections.<SuppressionRecord, List<IViolation>>emptyMap() );
  }

  /**
   * @return violations which cannot be suppressed
   */
  public Collection<IViolation> getNotConvertedViolations( IViolToSuppConversionResult conversionResult ) {
    // Each failure is cast to ConversionFailure, so the result must come from this converter. The
    // nested class's private _violation field is readable here because both share the enclosing
    // class.
    Collection<IFileSuppressionFailure> conversionFailures =
      conversionResult.getConversionFailures();
    ArrayList<IViolation> violations = new ArrayList<IViolation>();
    for( IFileSuppressionFailure conversionFailure: conversionFailures ) {
      violations.add( ((ConversionFailure) conversionFailure)._violation );
    }
    return violations;
  }

  //--- private ----------------------------------------------------------------------------//

  private abstract static class AbstractSuppressionType {

    // Creates the suppression record for a single violation
    abstract SuppressionRecord createSuppression(
      String sRelativePathToSourceFile, IViolation oneViolationToSuppress, String sReason,
      String sAuthor );

    /**
     * Converts violations to suppressions
     * 
     * @param toSuppress Collection of violations to be suppressed.
     * @param sReason The reason of the suppressions
     * @param sAuthor The author of the suppressions
     * @param sSuppressionFilePath the path to the suppression file
     * @return a result of violation to suppression conversion
     */
    final IViolToSuppConversionResult convertToSuppression( Collection<IViolation> toSuppress,
      String sReason, String sAuthor, String sSuppressionFilePath ) {
      // LinkedHashMap keeps records in the order their first violation was met; each value lists
      // every violation that produced an equal record.
      Map<SuppressionRecord, List<IViolation>> suppressions =
        new LinkedHashMap<SuppressionRecord, List<IViolation>>();
      List<IFileSuppressionFailure> conversionFailures = new ArrayList<IFileSuppressionFailure>();
      for( IViolation violation: toSuppress ) {
        // A violation must implement IRuleViolation or IFunctionalTestViolation. Otherwise it is
        // logged and recorded as a failure naming its input, or an empty name when its location or
        // input is null.
        if( ! (violation instanceof IRuleViolation || violation instanceof IFunctionalTestViolation) ) {
          // the violation is not suppressible
          Logger.getLogger().error(
            "Only violations that implement the IRuleViolation or IFunctionalTestViolation interface can be suppressed. " +
              "Caused for " + violation.toString() );
          String sSourceName = "";
          IResultLocation resultLocation = violation.getResultLocation();
          if( resultLocation != null && resultLocation.getTestableInput() != null ) {
            sSourceName = resultLocation.getTestableInput().getName();
          }
          conversionFailures.add( new ConversionFailure( violation,
            MessageFormat.format( Messages.FILE_SUPPRESSION_WRONG_VIOLATION_TYPE, sSourceName ) ) );
          continue;
        }
        // A null return covers a missing location, a missing input, or an input that is not file
        // based; it is reported with the same message as a wrong violation type.
        IFileTestableInput testableInput = getTestableInput( violation );
        if( testableInput == null ) {
          String sSourceName = "";
          IResultLocation resultLocation = violation.getResultLocation();
          if( resultLocation != null && resultLocation.getTestableInput() != null ) {
            sSourceName = resultLocation.getTestableInput().getName();
          }
          conversionFailures.add( new ConversionFailure( violation,
            MessageFormat.format( Messages.FILE_SUPPRESSION_WRONG_VIOLATION_TYPE, sSourceName ) ) );
          continue;
        }
        // The relative path is computed against the suppression file's parent directory, not the
        // file itself.
        File suppressionFileDir = new File( sSuppressionFilePath ).getParentFile();
        String sRelativePathToSuppressionFile =
          PathUtil.resolveRelativePath2( suppressionFileDir, testableInput.getFileLocation() );
        // A null relative path is logged with the rule or test id and reported as a failure naming
        // both absolute paths; no record is created.
        if( sRelativePathToSuppressionFile == null ) {
          StringBuilder sb = new StringBuilder();
          sb.append( "Violation" );
          if( violation instanceof IRuleViolation ) {
            sb.append( " with Rule Id " + ((IRuleViolation)violation).getRuleId() );
          }
          if( violation instanceof IFunctionalTestViolation ) {
            sb.append( " with Test Case Id " + ((IFunctionalTestViolation)violation).getTestId() );
          }
          sb.append( " in the " + testableInput.getFileLocation().getAbsolutePath() + " file cannot be suppressed." );
          sb.append( " Source file path relative to the suppression file directory: "
            + suppressionFileDir.getAbsolutePath() + " does not exist." );
          Logger.getLogger().warn( sb.toString() );
          conversionFailures.add( new ConversionFailure( violation, MessageFormat.format(
            Messages.FILE_SUPPRESSION_CANNOT_CREATE_RELATIVE_PATH,
            testableInput.getFileLocation().getAbsolutePath(), suppressionFileDir.getAbsolutePath() ) ) );
          continue;
        }
        // Example: three violations with the same rule, message and relative file, with the same
        // reason and author, build equal records, so one key holds a list of three.
        SuppressionRecord suppression = createSuppression( sRelativePathToSuppressionFile, violation, sReason, sAuthor );
        if( suppressions.containsKey( suppression ) ) {
          suppressions.get( suppression ).add( violation );
        } else {
          suppressions.put( suppression,
            new ArrayList<IViolation>( Collections.singleton( violation ) ) );
        }
      }
      return new ConversionResult( conversionFailures, suppressions );
    }

    /**
     * instanceof is false for null, so a null location or input falls into the logged null branch
     * as well.
     */
    private IFileTestableInput getTestableInput( IViolation violation ) {
      IResultLocation location = violation.getResultLocation();
      ITestableInput testableInput = location != null ? location.getTestableInput() : null;
      if( !(testableInput instanceof IFileTestableInput) ) {
        // the testable input is not suppressible
        Logger.getLogger().error(
          "Only violations for which ITestableInput implement the IFileTestableInput interface can be suppressed. " +
            "Caused for " + violation.toString() );
        return null;
      }
      return (IFileTestableInput) testableInput;
    }

  }

  /**
   * Builds whole-file records: line and date stay null, so records differ only by file, rule id,
   * test id, message, reason and author.
   */
  private static final class AllFileSuppression extends AbstractSuppressionType {

    @Override
    SuppressionRecord createSuppression(
      String sRelativePathToSourceFile, IViolation oneViolationToSuppress, String sReason,
      String sAuthor ) {
      String ruleId = null;
      String testCaseId = null;
      // A violation implementing both interfaces gets both a rule id and a test id; otherwise the
      // missing one stays null.
      if( oneViolationToSuppress instanceof IRuleViolation ) {
        ruleId = ((IRuleViolation) oneViolationToSuppress).getRuleId();
      }
      if( oneViolationToSuppress instanceof IFunctionalTestViolation ) {
        testCaseId = ((IFunctionalTestViolation) oneViolationToSuppress).getTestId();
      }
      return new SuppressionRecord( sRelativePathToSourceFile, ruleId, null,
        oneViolationToSuppress.getMessage(), sReason, sAuthor, null, testCaseId );
    }
  }

  /**
   * Failure for one violation; the violation is kept so getNotConvertedViolations can return it.
   */
  public static final class ConversionFailure implements IFileSuppressionFailure {

    public final String sReason;
    private final IViolation _violation;

    public ConversionFailure( IViolation violation, String sReason ) {
      _violation = violation;
      this.sReason = sReason;
    }

    /**
     * @return a failure type
     * @see IFileSuppressionFailure#getType()
     */
    @Override
    public IFileSuppressionFailureType getType() {
      return EConversionFailureType.CANNOT_CREATE_SUPPRESSION;
    }

    /**
     * @see IFileSuppressionFailure#getMessage()
     */
    @Override
    public String getMessage() {
      return sReason;
    }

    /**
     * Equality and hash use only sReason, so failures for different violations with the same
     * message compare equal.
     */
    @Override
    public boolean equals( Object o ) {
      if( this == o ) return true;
      if( o == null || getClass() != o.getClass() ) return false;

      ConversionFailure that = (ConversionFailure) o;

      if( sReason != null ? !sReason.equals( that.sReason ) : that.sReason != null )
        return false;

      return true;
    }

    @Override
    public int hashCode() {
      int result = sReason != null ? sReason.hashCode() : 0;
      return result;
    }

  }

  /**
   * Wraps the failure list and record map as passed in, without copying them.
   */
  private static final class ConversionResult implements IViolToSuppConversionResult {

    private final List<IFileSuppressionFailure> _conversionFailures;
    private final Map<SuppressionRecord, List<IViolation>> _suppressionRecords;

    public ConversionResult( List<IFileSuppressionFailure> conversionFailures,
      Map<SuppressionRecord, List<IViolation>> suppressionRecords ) {
      _conversionFailures = conversionFailures;
      _suppressionRecords = suppressionRecords;
    }

    /**
     * @see IViolToSuppConversionResult#getCreatedSuppressions()
     */
    @Override
    public Collection<SuppressionRecord> getCreatedSuppressions() {
      ArrayList<SuppressionRecord> result = new ArrayList<SuppressionRecord>();
      // Each record is added once per grouped violation, so the list size equals the number of
      // converted violations; three grouped violations give the same record three times.
      for( Map.Entry<SuppressionRecord, List<IViolation>> entry: _suppressionRecords.entrySet() ) {
        // add created suppression as many times as many violations they are grouping
        for( int i = 0; i < entry.getValue().size(); i++ ) {
          result.add( entry.getKey() );
        }
      }
      return result;
    }

    /**
     * @see IViolToSuppConversionResult#getSuppressedViolations(SuppressionRecord)
     */
    @Override
    public Collection<IViolation> getSuppressedViolations( SuppressionRecord suppressionRecord ) {
      // Returns the live grouping list for a known record, or an immutable empty list for a record
      // not produced by this conversion.
      if( _suppressionRecords.containsKey( suppressionRecord ) ) {
        return _suppressionRecords.get( suppressionRecord );
      }
      return Collections.emptyList();
    }

    /**
     * @see IViolToSuppConversionResult#getConversionFailures()
     */
    @Override
    public List<IFileSuppressionFailure> getConversionFailures() {
      return _conversionFailures;
    }
  }
}
