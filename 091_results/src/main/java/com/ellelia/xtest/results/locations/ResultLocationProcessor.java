/*
 * Fills location attributes on results as a post-processing pass over a result list. For each
 * attributed result, process collects its location owners and fills each one once; violations with
 * no result location are skipped. processLocOwner uses the loc_name attribute as its "already
 * done" marker. processInput then copies name, file hash, URI, project data, binary symbol data
 * and class-file data from the owner's testable input into string attributes. processLine adds the
 * start line and its hash, but only for violations and path elements. adapt reads in the other
 * direction: it returns an existing ILocationAttributes view, or wraps an owner only once loc_name
 * is set. When any violation lacked a location, a filtered copy of the list is returned instead of
 * the source list.
 */
package com.ellelia.xtest.results.locations;

import com.ellelia.xtest.common.PathUtil;
import com.ellelia.xtest.common.TestableInputUtil;
import com.ellelia.xtest.common.api.IAttributedEntity;
import com.ellelia.xtest.common.api.IBinaryTestableInput;
import com.ellelia.xtest.common.api.ICompilableTestableInput;
import com.ellelia.xtest.common.api.IFileTestableInput;
import com.ellelia.xtest.common.api.IProjectTestableInput;
import com.ellelia.xtest.common.api.IRemoteTestableInput;
import com.ellelia.xtest.common.api.IRuntimeBinaryTestableInput;
import com.ellelia.xtest.common.api.ISourceRange;
import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.api.inputs.IClassFileTestableInput;
import com.ellelia.xtest.common.api.io.IFileInfoService;
import com.ellelia.xtest.common.api.progress.ProgressDisplayHints;
import com.ellelia.xtest.common.locations.ILocationAttributes;
import com.ellelia.xtest.common.profiler.PerformanceMeter;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.results.api.IAttributedResult;
import com.ellelia.xtest.results.api.IPathElement;
import com.ellelia.xtest.results.api.IResult;
import com.ellelia.xtest.results.api.IResultLocation;
import com.ellelia.xtest.results.api.IResultsServiceContext;
import com.ellelia.xtest.results.api.IViolation;
import com.ellelia.xtest.results.internal.AbstractResultPostProcessor;
import com.ellelia.xtest.results.internal.ResultsProfiler;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.ServiceUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Processor that adds location information to results (name, hashes, uri, project data, line).
 */
public class ResultLocationProcessor extends AbstractResultPostProcessor {

  @Override
  public String getName() {
    return Messages.LOCATIONS_PROCESSOR_NAME;
  }

  /**
   * Only results that ResultLocationUtil can adapt to a location owner go through this pass.
   */
  @Override
  protected boolean isPostProcessRequired( final IResult result ) {
    return ResultLocationUtil.isAdaptableToLocationOwner( result );
  }

  /**
   * Adapter for extracting violation owner.
   * NOTE: if location needs to be updated then you can use {@link ResultLocationProcessor#processLocOwner(ILocationOwner, IFileInfoService)} method. 
   * @param result 
   */
  @Override
  public ILocationAttributes adapt( final IAttributedResult result ) {
    // Two meters are timed: a general "adapt" meter and a debug meter keyed by the concrete result
    // class. Both are stopped in the finally block, so every return path ends the timing,
    // including the null returns.
    PerformanceMeter meter = getProfileMeter( "adapt" ); //$NON-NLS-1$
    meter.start();
    PerformanceMeter debugMeter = ResultsProfiler.getDebugMeter( getClass(), getClass().getSimpleName() + ".adapt: " //$NON-NLS-1$
        + result.getClass().getSimpleName() );
    debugMeter.start();

    try {
      // A violation whose result location already implements ILocationAttributes is returned
      // directly. This check comes before the one on the result itself, so a violation that
      // qualifies both ways yields its location object.
      if( result instanceof IViolation ) {
        IResultLocation resultLocation = ((IViolation)result).getResultLocation();
        if( resultLocation instanceof ILocationAttributes ) {
          Logger.getLogger().debug( ">>>>> Detected IResultLocation as ILocationAtrributes instance in: " + result ); //$NON-NLS-1$
          return (ILocationAttributes)resultLocation;
        }
      }

      if( result instanceof ILocationAttributes ) {
        Logger.getLogger().debug( ">>>>> Detected IResult as ILocationAtrributes instance: " + result ); //$NON-NLS-1$
        return (ILocationAttributes)result;
      }

      // A null owner means the result carries no location at all, so there is nothing to wrap.
      ILocationOwner locOwner = ResultLocationUtil.adaptToLocationOwner( result );
      if( locOwner == null ) {
        Logger.getLogger().debug( "Unable to adapt to LocationAttributes result: " + result.getClass().getSimpleName() ); //$NON-NLS-1$
        return null;
      }

      // loc_name is the first attribute processInput writes. If it is absent, processLocOwner has
      // not run yet or found no testable input, and a wrapper would expose empty attributes.
      if( locOwner.getAttribute( "loc_name" ) == null ) {
        // attributes are not filled, we can't wrap location owner
        return null;
      }

      return new LocationAttributes( locOwner );
    } finally {
      meter.stop();
      debugMeter.stop();
    }
  }

  @Override
  protected boolean verifyProcessor( final IParasoftServiceContext context ) {
    // always run
    return true;
  }

  @Override
  protected ProgressDisplayHints getProgressDisplayHints() {
    return ProgressDisplayHints.doNotShowAtAll();
  }

  /**
   * The file info service is fetched once and shared by the hash calculations of every owner. In
   * this first scan, invalid violations are only flagged (log=false) and skipped. Valid results
   * are updated in place, so the source list itself is returned when nothing was invalid.
   */
  @Override
  protected List<IResult> process( final List<IResult> source, final IResultsServiceContext context ) {
    IFileInfoService fileInfoService = ServiceUtil.getService( IFileInfoService.class, context );
    boolean hasInvalid = false;
    for( IResult result : source ) {
      if( result instanceof IAttributedResult ) {
        if( isInvalid( result, false ) ) {
          hasInvalid = true;
          continue;
        }
        
        IAttributedResult attributedResult = (IAttributedResult)result;
        process( attributedResult, fileInfoService );
      }
    }

    // Only when some violation had no location is a second scan run. It builds a new list in
    // source order and logs each excluded violation.
    return hasInvalid ? removeAndLogInvalid( source ) : source;
  }
  
  private static List<IResult> removeAndLogInvalid( final List<IResult> source ) {
    final List<IResult> validResults = new ArrayList<IResult>( source.size() );
    for( final IResult result : source ) {
      if( !isInvalid( result, true ) ) {
        validResults.add( result );
      }
    }
    return validResults;
  }
  
  /**
   * Only a violation with a null result location counts as invalid; every other result passes.
   * Logging is off in the first scan, so each exclusion is logged once, by removeAndLogInvalid.
   */
  private static boolean isInvalid( final IResult result, final boolean log ) {
    if( result instanceof IViolation && ((IViolation)result).getResultLocation() == null ) {
      if( log ) {
        Logger.getLogger().error( "Invalid violation without location excluded from processing: " + result );
      }
      return true;
    }
    return false;
  }

  /**
   * Extracts location owners (if any) that can contain location information and adds interested attributes to them. 
   * 
   * @param result
   * @param fileInfoService
   */
  public void process( final IAttributedResult result, final IFileInfoService fileInfoService ) {
    // Every owner returned by collectLocationOwners is filled separately. The per-owner loc_name
    // guard makes a repeated call on the same result skip owners that are already filled.
    List<ILocationOwner> list = ResultLocationUtil.collectLocationOwners( result );
    for( ILocationOwner locOwner : list ) {
      processLocOwner( locOwner, fileInfoService );
    }
  }

  /**
   * Adds interested location attributes to the given location owner. 
   * 
   * @param locOwner
   * @param fileInfoService
   */
  public void processLocOwner( final ILocationOwner locOwner, final IFileInfoService fileInfoService ) {
    // process only one time!
    if( locOwner.getAttribute( "loc_name" ) != null ) {
      return;
    }

    // Without a testable input nothing is written and loc_name stays null, so adapt keeps
    // returning null for this owner.
    ITestableInput testableInput = locOwner.getTestableInput();
    if( testableInput == null ) {
      // no testable input, impossible to get location and other data - don't fill attributes
      return;
    }

    processInput( locOwner, fileInfoService );

    // Line data is added only when the processed entity is a violation or a path element; other
    // entities get file-level attributes only.
    IAttributedEntity entity = locOwner.getProcessedEntity();
    if( entity instanceof IViolation || entity instanceof IPathElement ) {
      processLine( locOwner, fileInfoService );
    }
  }

  private void processInput( final ILocationOwner locOwner, final IFileInfoService fileInfoService ) {
    //performance meter
    String sProcessedType = locOwner.getClass().getSimpleName()
        + (locOwner instanceof ResultLocationOwner
            ? "(" + locOwner.getProcessedEntity().getClass().getSimpleName() + ")"
            : "");
    // The debug meter name combines the owner class with, for a ResultLocationOwner, the processed
    // entity class, e.g. "ResultLocationProcessor.processInput:
    // ResultLocationOwner(SomeViolation)".
    PerformanceMeter meter = ResultsProfiler.getDebugMeter( getClass(), getClass().getSimpleName()
        + ".processInput: " + sProcessedType );
    meter.start();
    try {

      // Repeats the null guard from processLocOwner so this method does not depend on its caller
      // having checked.
      ITestableInput testableInput = locOwner.getTestableInput();
      if( testableInput == null ) {
        return; // no testable input
      }

      String sName = testableInput.getName();
      // loc_name is written unconditionally and before anything else; it is the marker that
      // processLocOwner and adapt test to detect a filled owner.
      locOwner.addAttribute( "loc_name", sName );
      // An existing locHash is kept, so a hash already present on the owner is neither recomputed
      // nor replaced.
      if( locOwner.getAttribute( "locHash" ) == null ) {
        long locationHash = TestableInputUtil.calculateFileHash( testableInput, fileInfoService );
        locOwner.addAttribute( "locHash", String.valueOf( locationHash ) );
      }

      if( testableInput instanceof IFileTestableInput ) {
        IFileTestableInput fileInput = (IFileTestableInput)testableInput;
        File fileLocation = fileInput.getFileLocation();
        // File.toURI gives an absolute file: URI such as file:/work/src/A.java. The remote and
        // binary branches below add "uri" again after this one.
        String sFileUri = fileLocation.toURI().toString();
        locOwner.addAttribute( "uri", sFileUri );
      }

      // "unknown" is stored as loc_project for inputs that are not project-based. A project
      // input's name is used as returned, even if blank. The project, projId and path attributes
      // additionally need both name and id to be non-empty after trimming.
      String sProjectName = "unknown";
      if( testableInput instanceof IProjectTestableInput ) {
        IProjectTestableInput projectInput = (IProjectTestableInput)testableInput;
        sProjectName = projectInput.getProjectName();
        String projectId = projectInput.getProjectId();
        if( UString.isNonEmptyTrimmed( sProjectName ) && UString.isNonEmptyTrimmed( projectId ) ) {
          locOwner.addAttribute( "project", sProjectName );
          locOwner.addAttribute( "projId", projectId );
          String sProjectRelativePath = projectInput.getProjectRelativePath();
          // A missing relative path only logs a warning; projPath and the other attributes are
          // still written.
          if( sProjectRelativePath != null ) {
            // remote paths are not normalized
            sProjectRelativePath = projectInput instanceof IRemoteTestableInput
                ? sProjectRelativePath
                : PathUtil.normalizePath( sProjectRelativePath );
            locOwner.addAttribute( "resProjPath", sProjectRelativePath );
          } else {
            Logger.getLogger().warn( "Unexpected null project relative path in testable input" ); //$NON-NLS-1$
          }
          String sProjectPath = projectInput.getProjectPath();
          if( sProjectPath != null ) {
            locOwner.addAttribute( "projPath", sProjectPath );
          } else {
            Logger.getLogger().warn( "Unexpected null project path in testable input" ); //$NON-NLS-1$
          }
        } else {
          Logger.getLogger().error( "Unexpected null project name or id in testable input" ); //$NON-NLS-1$
        }
      }
      locOwner.addAttribute( "loc_project", sProjectName );

      if( testableInput instanceof IRemoteTestableInput ) {
        IRemoteTestableInput remoteTestableInput = (IRemoteTestableInput)testableInput;
        locOwner.addAttribute( "uri", remoteTestableInput.getUri() );
      }
      if( testableInput instanceof IBinaryTestableInput ) {
        IBinaryTestableInput binaryInput = (IBinaryTestableInput)testableInput;
        // A null binary URI is passed on as null rather than turned into a string.
        locOwner.addAttribute( "uri", binaryInput.getUri() != null ? binaryInput.getUri().toString() : null );
        locOwner.addAttribute( "symId", binaryInput.getSymbolId() );
        // The symbol hash is stored as its decimal text.
        locOwner.addAttribute( "symHash", String.valueOf( binaryInput.getSymbolHash() ) );
        if( testableInput instanceof IRuntimeBinaryTestableInput ) {
          locOwner.addAttribute( "runtime", Boolean.TRUE.toString() );
        }
      }
      if( testableInput instanceof ICompilableTestableInput ) {
        ICompilableTestableInput compilableInput = (ICompilableTestableInput)testableInput;
        // Both strings are built from the same getSymbolIds list, and each attribute is written
        // only when its builder reports content.
        String sSymbols = getSymbols( compilableInput );
        if( sSymbols != null ) {
          locOwner.addAttribute( "sym", sSymbols );
        }
        String sbinHashes = getBinaryHashes( compilableInput );
        if( sbinHashes != null ) {
          locOwner.addAttribute( "binHash", sbinHashes );
        }
      }
      if( testableInput instanceof IClassFileTestableInput ) {
        IClassFileTestableInput classFileInput = (IClassFileTestableInput)testableInput;
        locOwner.addAttribute( "crc", String.valueOf( classFileInput.getCrcCode() ) );
        locOwner.addAttribute( "classId", String.valueOf( classFileInput.getUniqueId() ) );
        locOwner.addAttribute( "classQName", String.valueOf( classFileInput.getQualifiedName() ) );
      }
    } finally {
      meter.stop();
    }
  }

  /**
   * Joins each symbol id with its hash as id:hash, separated by ";", in getSymbolIds order. Ids A
   * and B with hashes 11 and 22 give "A:11;B:22". An empty id list returns null, so no "sym"
   * attribute is written.
   */
  protected static String getSymbols( final ICompilableTestableInput input ) {
    List<String> symbolIds = input.getSymbolIds();
    StringBuilder symbols = new StringBuilder();
    boolean hasSymbol = false;
    for( String symbolId : symbolIds ) {
      if( hasSymbol ) {
        symbols.append( ";" );
      }
      symbols.append( symbolId );
      symbols.append( ":" );
      symbols.append( input.getSymbolHash( symbolId ) );
      hasSymbol = true;
    }
    return hasSymbol ? symbols.toString() : null;
  }

  /**
   * Builds one ";"-separated slot per symbol id and leaves a slot empty when the binary hash is
   * -1, so positions stay aligned with the ids. Hashes 5, -1, 7 give "5;;7". Null is returned when
   * there are no ids or every hash is -1; for example, -1, -1 gives null rather than ";".
   */
  protected static String getBinaryHashes( final ICompilableTestableInput input ) {
    List<String> symbolIds = input.getSymbolIds();
    StringBuilder binaryHashes = new StringBuilder();
    boolean firstHash = true;
    boolean hasHashes = false;
    for( String symbolId : symbolIds ) {
      if( !firstHash ) {
        binaryHashes.append( ";" );
      }
      long binaryHash = input.getBinaryHash( symbolId );
      if( binaryHash != -1 ) {
        binaryHashes.append( binaryHash );
        hasHashes = true;
      }
      firstHash = false;
    }
    return hasHashes ? binaryHashes.toString() : null;
  }

  private void processLine( final ILocationOwner locOwner, final IFileInfoService fileInfoService ) {
    //performance meter
    final String sProcessedType = locOwner.getClass().getSimpleName()
        + (locOwner instanceof ResultLocationOwner ? "("
            + locOwner.getProcessedEntity().getClass().getSimpleName() + ")" : "");
    final PerformanceMeter meter = ResultsProfiler.getDebugMeter( getClass(), getClass().getSimpleName()
        + ".processLine: " + sProcessedType );
    meter.start();
    try {

      // With no source range, or a start line of -1, nothing is written, not even loc_ln.
      ISourceRange sourceRange = locOwner.getSourceRange();
      if( sourceRange == null ) {
        return;
      }
      int lineNumber = sourceRange.getStartLine();
      if( lineNumber == -1 ) {
        return; // no line information
      }

      // loc_ln is written on every call, but an existing lnHash stops the hash from being computed
      // again.
      locOwner.addAttribute( "loc_ln", String.valueOf( lineNumber ) );
      if( locOwner.getAttribute( "lnHash" ) != null ) {
        // line hash already present
        return;
      }

      ITestableInput testableInput = locOwner.getTestableInput();
      // The hash is computed for this line of the input through the file info service; a null
      // result leaves lnHash unset.
      String sLineHash = TestableInputUtil.calculateLineHash( testableInput, lineNumber, fileInfoService );
      if( sLineHash != null ) {
        locOwner.addAttribute( "lnHash", sLineHash );
      }
    } finally {
      meter.stop();
    }
  }

}
