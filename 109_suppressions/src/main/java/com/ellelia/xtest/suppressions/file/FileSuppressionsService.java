/*
 * Looks up and creates in-file suppressions for rule and functional-test violations whose location
 * is a file input. Lookup asks the records provider for the records of the violation's file, tests
 * them in order against line, test id, message and rule id, and turns the first record that passes
 * all four into a FileSuppression with an author and a parsed date. Creation groups violations by
 * resolved suppression file path, converts each group to records, hands them to the writer, and
 * folds conversion and write failures into one SuppressedViolations result. The shared config
 * supplies the date format for lookup and the reported settings.
 */
package com.ellelia.xtest.suppressions.file;

import com.ellelia.xtest.common.IStringConstants;
import com.ellelia.xtest.common.api.IFileTestableInput;
import com.ellelia.xtest.common.api.ISourceRange;
import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.common.authors.AuthorsPreferencesUtil;
import com.ellelia.xtest.common.preferences.GeneralPreferences;
import com.ellelia.xtest.common.profiler.PerformanceMeter;
import com.ellelia.xtest.common.services.ParasoftServiceProxy;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.configuration.api.rules.IRulesService;
import com.ellelia.xtest.results.api.IFunctionalTestViolation;
import com.ellelia.xtest.results.api.IResultLocation;
import com.ellelia.xtest.results.api.IResultsServiceContext;
import com.ellelia.xtest.results.api.IRuleViolation;
import com.ellelia.xtest.results.api.IViolation;
import com.ellelia.xtest.results.api.suppressions.ESuppressionType;
import com.ellelia.xtest.results.api.suppressions.ISuppression;
import com.ellelia.xtest.results.api.suppressions.file.EFileSuppressionFileType;
import com.ellelia.xtest.results.api.suppressions.file.IFileSuppressionsService;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.diagnostics.IDiagnosableService;
import com.ellelia.xtest.suppressions.RuleIdPattern;
import com.ellelia.xtest.suppressions.SuppressionsUtil;
import com.ellelia.xtest.suppressions.file.converters.IViolToSuppConversionResult;
import com.ellelia.xtest.suppressions.file.converters.ViolationToSuppressionConverter;
import com.ellelia.xtest.suppressions.internal.SuppressionsProfiler;
import com.ellelia.xtest.suppressions.internal.file.FileSuppression;

import java.io.File;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Implementation of file suppressions service. Suppressions can be created
 * in and read from in file suppression files.
 *
 */
public class FileSuppressionsService implements IFileSuppressionsService {

   private final IParasoftServiceContext _context;
   /**
    * Resolves the rules service lazily from the context; ruleIdMatches needs it to parse and match
    * rule id patterns.
    */
   private final ParasoftServiceProxy<IRulesService> _rulesServiceProxy;
   private final FileSuppressionServiceConfig _serviceConfig;
   /**
    * Supplies the records for a given file during lookup and the location pattern used when a
    * violation has no cached suppression path yet.
    */
   private final FileSuppressionRecordsProvider _fileSuppressionRecordsProvider;
   private final FileSuppressionWriter _fileSuppressionWriter;

   enum SuppressionRecordMatchLevel {
      NONE,
      PRIMARY,
      SECONDARY;

   }

   /**
    * Package-private, so instances come from FileSuppressionsServiceFactory, which passes in
    * already built collaborators; only the rules service proxy is created here.
    */
   FileSuppressionsService(
      FileSuppressionRecordsProvider fileSuppressionRecordsProvider,
      FileSuppressionServiceConfig serviceConfig,
      FileSuppressionWriter fileSuppressionWriter,
      IParasoftServiceContext context ) {
      _context = context;
      _rulesServiceProxy = new ParasoftServiceProxy<IRulesService>( IRulesService.class, context );
      _serviceConfig = serviceConfig;
      _fileSuppressionRecordsProvider = fileSuppressionRecordsProvider;
      _fileSuppressionWriter = fileSuppressionWriter;
   }

   /**
    * @see com.ellelia.xtest.results.api.suppressions.ISuppressionsService#getType()
    */
   public String getType() {
      // Same type string as SilentFileSuppressionsService, so the enabled and disabled services
      // report as the same kind.
      return "in-file"; //$NON-NLS-1$
   }

   /**
    * @see com.ellelia.xtest.results.api.suppressions.ISuppressionsService#getSuppression(com.ellelia.xtest.results.api.IViolation)
    */
   public ISuppression getSuppression( IViolation violation ) {
      // The meter is stopped in the finally block, so every early null return is still timed.
      final PerformanceMeter meter = SuppressionsProfiler.getMeter( FileSuppressionsService.class,
            "FileSuppressionsService.getSuppression" ); //$NON-NLS-1$
      meter.start();
      try {
         // Only rule and functional-test violations can match a record; any other kind is treated
         // as not suppressed.
         if ( !(violation instanceof IRuleViolation) && !(violation instanceof IFunctionalTestViolation) ) {
            return null;
         }

         IResultLocation resultLocation = violation.getResultLocation();
         if ( resultLocation == null ) {
            return null;
         }

         ITestableInput fileWithViolation = resultLocation.getTestableInput();
         if ( !(fileWithViolation instanceof IFileTestableInput) ) {
            return null;
         }

         // A null list means the provider has nothing for this file, which is handled the same as
         // no match.
         List<FileSuppressionRecord> suppressionRecords = _fileSuppressionRecordsProvider.getSuppressions( (IFileTestableInput)fileWithViolation );
         if ( suppressionRecords == null ) {
            return null;
         }

         // Note the order of suppressions is important.
         // Use first suppression
         for ( FileSuppressionRecord suppressionRecord : suppressionRecords ) {
            if ( suppressionMatchesViolation( violation, suppressionRecord ) ) {
               // A record without an author still yields a suppression, attributed to the
               // configured unknown-author name.
               String sAuthor = (suppressionRecord.sAuthor != null)
                  ? suppressionRecord.sAuthor
                  : AuthorsPreferencesUtil.getUnknownAuthorName();
               return new FileSuppression( suppressionRecord.sReason, sAuthor, parseDate( suppressionRecord ) );
            }
         }
         return null;
      } finally {
         meter.stop();
      }
   }

   public Properties getServiceSettings( IParasoftServiceContext context ) {
      Properties settings = new Properties();
      // The keys match the ones FileSuppressionsServiceFactory reads, and the locations are joined
      // with ";" just as the factory splits them, so the output can be fed back as preferences.
      settings.setProperty( "suppression.infile.enabled", //$NON-NLS-1$
         Boolean.toString( _serviceConfig.hasBeenEnabled ) );
      settings.setProperty( "suppression.infile.location", //$NON-NLS-1$
         UString.concatenate( _serviceConfig.inFileSuppressionLocationsPatterns, ";" ) ); //$NON-NLS-1$
      settings.setProperty( "suppression.infile.date.format", //$NON-NLS-1$
         _serviceConfig.sSuppressionDateFormat );

      return settings;
   }

   public FileSuppressionServiceConfig getServiceConfig() {
      return _serviceConfig;
   }

   public String getDiagnosticInfo( //
         IParasoftServiceContext context, //
         IDiagnosableService.VerbosityLevel level //
   ) {
      // Produces a header line, a line separator, then the class name and enabled flag.
      return "Registered file suppressions service:" + //
            IStringConstants.LINE_SEPARATOR + //
            MessageFormat.format( "    {0} isEnabled={1}", //
               this.getClass().getName(), //
               Boolean.valueOf( _serviceConfig.hasBeenEnabled ) ); //
   }

   /**
    * @see com.ellelia.xtest.results.api.suppressions.file.IFileSuppressionsService#suppress(java.util.Collection, java.lang.String, com.ellelia.xtest.common.api.progress.IProgressMonitor)
    */
   @Override
   public IFileSuppressionResult suppress( Collection<IViolation> toSuppress,
                                           String sReason,
                                           IProgressMonitor monitor ) {
      // Defaults the suppression type to RuleForFile.
      return suppress( toSuppress, sReason, monitor, ESuppressionType.RuleForFile );
   }

   /**
    * @see com.ellelia.xtest.results.api.suppressions.file.IFileSuppressionsService#suppress(java.util.Collection, java.lang.String, com.ellelia.xtest.common.api.progress.IProgressMonitor,
    *      com.ellelia.xtest.results.api.suppressions.ESuppressionType)
    */
   public IFileSuppressionResult suppress( Collection<IViolation> toSuppress,
                                           String sReason,
                                           IProgressMonitor monitor,
                                           ESuppressionType suppressionType ) {
      // Starts with every requested violation; each step below narrows it with violations that
      // could not be converted or written, and the same object is returned as the result.
      SuppressedViolations suppressedViolations = new SuppressedViolations( toSuppress );
      // Violations with no resolvable suppression file are already taken out of the result and
      // logged while this map is built, so they never reach the converter.
      Map<String, List<IViolation>> violations2SuppressionFile = getViolations2SuppressionFile( toSuppress,
         suppressedViolations );
      ViolationToSuppressionConverter converter = new ViolationToSuppressionConverter();
      // One user name is read up front and used as the author of every record created in this
      // call.
      String sUserName = GeneralPreferences.get( _context ).getUserName();

      // convert and write suppression file by file
      for ( Map.Entry<String, List<IViolation>> assignedViolation : violations2SuppressionFile.entrySet() ) {
         String sSuppressionFilePath = assignedViolation.getKey();
         IViolToSuppConversionResult conversionResult = converter.convertViolationToSuppression(
            assignedViolation.getValue(),
            sReason,
            sUserName,
            sSuppressionFilePath,
            suppressionType );
         // Violations the converter could not turn into records are marked as not suppressed
         // before anything is written.
         suppressedViolations.update( converter.getNotConvertedViolations( conversionResult ) );
         suppressedViolations.addSuppressionFailures( conversionResult.getConversionFailures() );

         // Only records that were created are written; conversion failures never reach the file.
         FileSuppressionWriter.SuppressionWriteResult suppressionWriteResult = _fileSuppressionWriter.writeSuppressionRecords(
            new File( sSuppressionFilePath ),
            conversionResult.getCreatedSuppressions() );

         // Records the writer reports as not applicable are mapped back to the violations they
         // came from, so those violations are also dropped from the result.
         List<IViolation> notSuppressedViolations = getNotSuppressedViolations( conversionResult,
            suppressionWriteResult );
         suppressedViolations.update( notSuppressedViolations );
         suppressedViolations.addSuppressionFailures( suppressionWriteResult.writeFailures );
         // A file descriptor is recorded for each suppression file path, including files whose
         // write reported failures.
         suppressedViolations.addSuppressionFileDescriptor( sSuppressionFilePath,
            FileSuppressionUtil.convertToSuppressionFileDescriptor( suppressionWriteResult ) );
      }
      return suppressedViolations;
   }

   // --------------------------------------------------------------
   // IFileSuppressionsService implementation
   // --------------------------------------------------------------

   /**
    * @see com.ellelia.xtest.results.api.suppressions.file.IFileSuppressionsService#getSuppressionFile(com.ellelia.xtest.results.api.IViolation)
    */
   public File getSuppressionFile( IViolation violation ) {
      // The location is checked before the pattern is looked up, so a violation without a file
      // input gets no file even if it carries a cached path attribute.
      IResultLocation resultLocation = violation.getResultLocation();
      if ( resultLocation == null ) {
         return null;
      }

      ITestableInput testableInput = resultLocation.getTestableInput();
      if ( !(testableInput instanceof IFileTestableInput) ) {
         return null;
      }

      String sSuppressionPathPattern = getSuppressionFilePattern( violation );
      if ( sSuppressionPathPattern == null ) {
         return null;
      }

      // Patterns with placeholders are resolved against the violation's file input; any other
      // pattern is used as a literal path.
      if ( DynamicResolvableFileUtil.isDynamicResolvableFilePattern( sSuppressionPathPattern ) ) {
         return new File( DynamicResolvableFileUtil.convertFilePath( (IFileTestableInput)testableInput,
            sSuppressionPathPattern ) );
      } else {
         return new File( sSuppressionPathPattern );
      }
   }

   public String getSuppressionFilePattern( IViolation violation ) {
      // A pattern cached on the violation by an earlier call wins, without checking the location
      // again.
      String suppressionFilePattern = violation.getAttribute( "In-File-Suppression-Path" ); //$NON-NLS-1$

      if ( suppressionFilePattern != null ) {
         return suppressionFilePattern;
      }

      IResultLocation resultLocation = violation.getResultLocation();
      if ( resultLocation == null ) {
         return null;
      }

      ITestableInput testableInput = resultLocation.getTestableInput();
      if ( !(testableInput instanceof IFileTestableInput) ) {
         return null;
      }

      // The writing pattern is stored on the violation, so later calls for the same violation,
      // including the grouping in suppress, return this value without asking the provider.
      suppressionFilePattern = _fileSuppressionRecordsProvider.getSuppressionFilePatternForWriting();
      violation.addAttribute( "In-File-Suppression-Path", suppressionFilePattern ); //$NON-NLS-1$

      return suppressionFilePattern;
   }

   /**
    * @see com.ellelia.xtest.results.api.suppressions.file.IFileSuppressionsService#unsuppress(java.util.Collection, com.ellelia.xtest.common.api.progress.IProgressMonitor)
    */
   @Override
   public IFileSuppressionResult unsuppress( Collection<IViolation> toUnsuppress, IProgressMonitor monitor ) {
      // TODO implementation
      return null;
   }

   /**
    * @see com.ellelia.xtest.results.api.suppressions.file.IFileSuppressionsService#getLabel()
    */
   public String getLabel() {
      return Messages.LOCALLY_IN_FILE;
   }

   /**
    * @see com.ellelia.xtest.results.api.suppressions.file.IFileSuppressionsService#canSuppress(com.ellelia.xtest.results.api.IViolation, java.io.File)
    */
   public boolean canSuppress( IViolation toSuppress, File file ) {
      // Both rule and functional-test violations are accepted; only rule violations must also
      // carry a rule id.
      if ( !(toSuppress instanceof IRuleViolation) && !(toSuppress instanceof IFunctionalTestViolation) ) {
         return false;// not supported at all
      }

      if ( toSuppress instanceof IRuleViolation && ((IRuleViolation)toSuppress).getRuleId() == null ) {
         return false; // no ruleId means that violation have not returned id correctly
      }

      IResultLocation resultLocation = toSuppress.getResultLocation();
      if ( resultLocation == null ) {
         return false;
      }

      ITestableInput input = resultLocation.getTestableInput();
      if ( !(input instanceof IFileTestableInput) ) {
         return false;
      }

      return true;
   }

   /**
    * @see com.ellelia.xtest.results.api.suppressions.file.IFileSuppressionsService#getTypeOfSuppressionFile(java.lang.String)
    */
   public EFileSuppressionFileType getTypeOfSuppressionFile( String sSuppressionFilePattern ) {
      // The checks run in a fixed order, so a pattern with more than one placeholder takes the
      // first one listed; for example "${project_loc}/${file_name}.x" gives PROJECT. A null
      // pattern throws NullPointerException at the first contains call.
      if ( sSuppressionFilePattern.contains( "${project_loc}" ) ) { //$NON-NLS-1$
         return EFileSuppressionFileType.PROJECT;
      }

      if ( sSuppressionFilePattern.contains( "${file_loc}" ) ) { //$NON-NLS-1$
         return EFileSuppressionFileType.SOURCE_DIR;
      }

      if ( sSuppressionFilePattern.contains( "${file_name}" ) ) { //$NON-NLS-1$
         return EFileSuppressionFileType.SOURCE_FILE;
      }

      // Any pattern with none of the three placeholders is treated as one fixed file.
      return EFileSuppressionFileType.STATIC_FILE;
   }

   // /////////////////////////////////////////////////////////////////////////////////////////
   // PRIVATE IMPLEMENTATION
   // /////////////////////////////////////////////////////////////////////////////////////////

   private List<IViolation> getNotSuppressedViolations( IViolToSuppConversionResult conversionResult,
                                                        FileSuppressionWriter.SuppressionWriteResult suppressionWriteResult ) {
      List<IViolation> notSuppressedViolations = new ArrayList<IViolation>();
      // A single record can come from several violations, so each not-applicable record may add
      // more than one violation.
      for ( SuppressionRecord suppressionRecord : suppressionWriteResult.notApplicableSuppressions ) {
         notSuppressedViolations.addAll( conversionResult.getSuppressedViolations( suppressionRecord ) );
      }
      return notSuppressedViolations;
   }

   private Map<String, List<IViolation>> getViolations2SuppressionFile( Collection<IViolation> toSuppress,
                                                                        SuppressedViolations suppressedViolations ) {
      // Keys are absolute paths, so two patterns that resolve to the same file share one group and
      // one write.
      Map<String, List<IViolation>> assignedViolations = new HashMap<String, List<IViolation>>();
      for ( IViolation violation : toSuppress ) {
         File suppressnionFile = getSuppressionFile( violation );
         if ( suppressnionFile != null ) {
            String sFilePath = suppressnionFile.getAbsolutePath();
            List<IViolation> violationList = assignedViolations.get( sFilePath );
            if ( violationList == null ) {
               violationList = new ArrayList<IViolation>();
            }

            violationList.add( violation );
            // The put also stores a newly created list; for an existing list it puts back the same
            // list.
            assignedViolations.put( sFilePath, violationList );
         } else {
            // The violation is removed from the result as incorrect instead of being reported as a
            // failed suppression.
            suppressedViolations.removeIncorrectViolation( violation );
            Logger.getLogger().error( violation.toString()
                  + " violation cannot be added because it does not have the correct file pattern" ); //$NON-NLS-1$
         }
      }
      return assignedViolations;
   }

   /**
    * Parse the date in the suppression record.
    *
    * @param supRecord
    *           the suppression record
    * @return the milliseconds since 1970, or the current time in milliseconds if there is no date format,
    *         no date in the suppression record or the date cannot be parsed
    */
   private long parseDate( FileSuppressionRecord supRecord ) {
      String sSuppressionDateFormat = _serviceConfig.sSuppressionDateFormat;
      // The current time is taken on entry and returned for each fallback case, so a suppression
      // with no usable date looks as if it was created at lookup time.
      long lDefaultDate = System.currentTimeMillis();
      if ( sSuppressionDateFormat == null ) {
         // no format so we cannot parse a date string
         return lDefaultDate;
      }
      if ( supRecord.sDate == null ) {
         // no date defined
         return lDefaultDate;
      }

      SimpleDateFormat simpleDateFormat = new SimpleDateFormat( sSuppressionDateFormat );
      // With strict parsing, out-of-range fields such as a thirteenth month are rejected instead
      // of being rolled into the next year, so they take the failure path below.
      simpleDateFormat.setLenient( false ); // be more strict when parsing

      try {
         return simpleDateFormat.parse( supRecord.sDate ).getTime();
      } catch ( ParseException pe ) {
         // problem with date
         if ( _context instanceof IResultsServiceContext ) {
            FileSuppressionFormatSetupProblem setupProblem = FileSuppressionFormatSetupProblem.createForWrongDateFormat(
               supRecord.sFile,
               supRecord.iDefinitionStartLine,
               supRecord.iDefinitionEndLine,
               sSuppressionDateFormat );
            ((IResultsServiceContext)_context).reportSetupResult( setupProblem );
         }
         Logger.getLogger().error(
            String.format( "Date: %s of suppression defined at line %d of %s file cannot be parsed using %s pattern",
               supRecord.sDate,
               supRecord.iDefinitionStartLine,
               supRecord.sFile,
               sSuppressionDateFormat ),
            pe );
         return lDefaultDate;
      }
   }

   /**
    * All four checks must pass; the && short-circuits, so the rule id pattern is parsed only when
    * line, test id and message already match.
    */
   private boolean suppressionMatchesViolation( IViolation violation, SuppressionRecord suppression ) {
      // note: If exactly the same violation shows up multiple times at the same location, suppressing
      // one of these violations may suppress all other identical violations.
      if ( lineMatches( violation, suppression ) &&
            testCaseIdMatches( violation, suppression ) &&
            messagesMatch( violation, suppression ) &&
            ruleIdMatches( violation, suppression ) ) {
         return true;
      }
      return false;
   }

   private boolean testCaseIdMatches( IViolation violation, SuppressionRecord suppression ) {
      if ( suppression.sTestId == null ) {
         return true; // suppress all test case ids
      }
      if ( !(violation instanceof IFunctionalTestViolation) ) {
         return false; // no test ID in static analysis violations
      } else {
         // The record's test id is compared exactly and is case-sensitive.
         return suppression.sTestId.equals( ((IFunctionalTestViolation)violation).getTestId() );
      }
   }

   private boolean ruleIdMatches( IViolation violation, SuppressionRecord suppression ) {
      if ( suppression.sRuleId == null ) {
         return true; // suppress all rule ids
      }
      if ( !(violation instanceof IRuleViolation) ) {
         return false; // no rule ID in functional testing violations
      } else {
         // The pattern is parsed again on every call, with the rules service used for both parsing
         // and matching.
         RuleIdPattern ruleIdPattern = RuleIdPattern.parse(
            suppression.sRuleId,
            _rulesServiceProxy.getService() );
         return ruleIdPattern.match( (IRuleViolation)violation, _rulesServiceProxy.getService() );
      }
   }

   private boolean lineMatches( IViolation violation, SuppressionRecord suppression ) {
      if ( suppression.sLine == null ) {
         return true; // suppress all lines
      } else {
         return suppression.sLine.equals( String.valueOf( getStartLine( violation ) ) );
      }
   }

   private boolean messagesMatch( IViolation violation, SuppressionRecord suppression ) {
      String suppressionMessage = suppression.sMessage;
      if ( suppressionMessage == null ) {
         return true;
      } else {
         // The violation message is normalized before comparison, but the record message is used
         // as stored.
         String violationMessage = FileSuppressionUtil.normalizeMessage( violation.getMessage() );

         if ( violationMessage == null ) {
            return false;
         }

         // An exact match is tried first and succeeds even when the asterisk limit below would
         // block wildcard matching.
         if ( violationMessage.equals( suppressionMessage ) ) {
            return true;
         }

         // prevent potential DoS by excessive backtracking in wildcardMatch() caused by many asterisks
         if ( SuppressionsUtil.hasTooManyAsterisks( violationMessage, 5 ) ||
               SuppressionsUtil.hasTooManyAsterisks( suppressionMessage, 5 ) ) {
            return false;
         }

         // Reached only when the messages differ and both are within the asterisk limit.
         return UString.wildcardMatch( violationMessage, suppressionMessage );
      }
   }

   /**
    * @return the line number of the start of the violation's location,
    *         or -1 if no location or source range is set
    */
   private int getStartLine( IViolation violation ) {
      IResultLocation location = violation.getResultLocation();
      if ( location != null ) {
         ISourceRange range = location.getSourceRange();
         if ( range != null ) {
            return range.getStartLine();
         }
      }
      return -1;
   }
}
