package com.ellelia.xtest.results.locations;

import com.ellelia.xtest.common.TestableInputUtil;
import com.ellelia.xtest.common.api.IProjectFileTestableInput;
import com.ellelia.xtest.common.api.ISourceRange;
import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.api.io.IFileInfoService;
import com.ellelia.xtest.common.api.progress.ProgressDisplayHints;
import com.ellelia.xtest.common.io.FileInfoServiceFactory;
import com.ellelia.xtest.common.locations.ILocationAttributes;
import com.ellelia.xtest.common.profiler.PerformanceMeter;
import com.ellelia.xtest.coverage.api.results.ICoverageInfo;
import com.ellelia.xtest.results.api.IAttributedResult;
import com.ellelia.xtest.results.api.IFlowAnalysisViolation;
import com.ellelia.xtest.results.api.IMLearningResult;
import com.ellelia.xtest.results.api.IMetricsResult;
import com.ellelia.xtest.results.api.IPathElement;
import com.ellelia.xtest.results.api.IResult;
import com.ellelia.xtest.results.api.IResultLocation;
import com.ellelia.xtest.results.api.IResultsServiceContext;
import com.ellelia.xtest.results.api.IViolation;
import com.ellelia.xtest.results.internal.AbstractResultPostProcessor;
import com.ellelia.xtest.scope.api.IScopeResult;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.ServiceUtil;
import com.ellelia.xtest.testcases.api.IExecutionResult;
import com.ellelia.xtest.testcases.api.ITestArtifact;

import java.util.List;
import java.util.Map;

/**
 * Enhances attributed results by appending common attributes for location.
 */
public class ResultLocationProcessor extends AbstractResultPostProcessor {

  @Override
  public String getName()
  {
    return Messages.LOCATIONS_PROCESSOR_NAME;
  }

  @Override
  protected boolean isPostProcessRequired( IResult result_ )
  {
    return result_ instanceof IAttributedResult;
  }

  @Override
  protected List<IResult> process( List<IResult> result_, IResultsServiceContext context_ )
  {
    // The file info service is looked up once per batch and shared by every result, because it
    // feeds the per-file and per-line hash calculations.
    IFileInfoService fileInfoService = ServiceUtil.getService( IFileInfoService.class, context_ );
    for( IResult oResult : result_ ) {
      if( oResult instanceof IAttributedResult ) {
        IAttributedResult attributedResult = (IAttributedResult)oResult;
        process( attributedResult, context_, fileInfoService );
      }
    }
    return result_;
  }

  @Override
  protected boolean verifyProcessor( IParasoftServiceContext context_ )
  {
    return true;
  }

  @Override
  protected ProgressDisplayHints getProgressDisplayHints()
  {
    return ProgressDisplayHints.doNotShowAtAll();
  }

  /**
   * Creates location attributes for the given attributed result.
   * @param result_ attributed result
   * @return attributes for <code>result_</code>
   */
  public ILocationAttributes adapt( IAttributedResult result_ )
  {
    // All adapt variants report under the same "adapt" meter, so their timings add up together;
    // stop runs in finally so early returns and exceptions are still counted.
    PerformanceMeter meter = getProfileMeter( "adapt" );
    meter.start();

    try {
      if( result_ instanceof IViolation ) {
        IResultLocation resultLocation = ((IViolation)result_).getResultLocation();
        // A violation whose location already carries attributes is returned as is, without
        // computing anything; otherwise its attributes are built and cached on the result.
        if( resultLocation instanceof ILocationAttributes ) {
          return (ILocationAttributes)resultLocation;
        } else {
          return getLocationAttributes( new ResultLocationOwner( result_ ), null );
        }
      } else if( result_ instanceof IScopeResult ) {
        return getLocationAttributes( new ResultLocationOwner( result_ ), null );
      } else if( result_ instanceof ICoverageInfo ) {
        return getLocationAttributes( new ResultLocationOwner( result_ ), null );
      } else if( result_ instanceof IExecutionResult ) {
        return getLocationAttributes( new ResultLocationOwner( result_ ), null );
      } else if( result_ instanceof IMetricsResult ) {
        return getLocationAttributes( new ResultLocationOwner( result_ ), null );
      } else if( result_ instanceof IMLearningResult ) {
        return getLocationAttributes( new ResultLocationOwner( result_ ), null );
      } else if( result_ instanceof ILocationAttributes ) {
        return (ILocationAttributes)result_;
      }
      // Result kinds not listed above and not already ILocationAttributes get no attributes, and
      // callers must handle null.
      return null;
    }
    finally {
      meter.stop();
    }
  }

  /**
   * Creates location attributes for the given path element.
   * @param descriptor_ path element descriptor
   * @return attributes for <code>descriptor_</code>
   */
  public ILocationAttributes adapt( IPathElement descriptor_ )
  {
    PerformanceMeter meter = getProfileMeter( "adapt" );
    meter.start();

    try {
      // Path elements without a location have no input to describe, so null is returned before an
      // owner is built.
      if( descriptor_.getLocation() == null ) {
        return null;
      }
      return getLocationAttributes( new PathElementLocationOwner( descriptor_ ), null );
    }
    finally {
      meter.stop();
    }
  }

  /**
   * Creates location attributes for the given unit test result descriptor.
   * @param test_ unit test result descriptor
   * @param attributes_ the table of attributes associated with the result descriptor
   * @return attributes for <code>test_</code>
   */
  public ILocationAttributes adapt( ITestArtifact test_, Map<String, String> attributes_ )
  {
    PerformanceMeter meter = getProfileMeter( "adapt" );
    meter.start();

    try {
      if( test_.getTestLocation() == null ) {
        return null;
      }
      return getLocationAttributes( new TestLocationOwner( test_, attributes_ ), null );
    }
    finally {
      meter.stop();
    }
  }

  /**
   * Creates location attributes for <code>"Cause Location"</code> of the given flow analysis violation.
   * @param violation_ the violation to get location attributes from
   * @return attributes for <code>"Cause Location"</code>
   */
  public ILocationAttributes adaptCause( IFlowAnalysisViolation violation_ )
  {
    PerformanceMeter meter = getProfileMeter( "adapt" );
    meter.start();

    try {
      FACauseLocationOwner locOwner = new FACauseLocationOwner( violation_ );
      // A flow analysis violation without a resolvable cause input yields null rather than empty
      // attributes.
      if( locOwner.getTestableInput() == null ) {
        return null;
      }
      return getLocationAttributes( locOwner, null );
    }
    finally {
      meter.stop();
    }
  }

  /**
   * Creates location attributes for the given result location.
   * @param resultLocation_ the result location to get attributes from
   * @return location attributes
   */
  public ILocationAttributes adapt( com.ellelia.xtest.results.violations.IResultLocation resultLocation_ )
  {
    PerformanceMeter meter = getProfileMeter( "adapt" );
    meter.start();

    try {
      // Only locations that already implement ILocationAttributes can be adapted; nothing is
      // computed for other locations.
      if( !(resultLocation_ instanceof ILocationAttributes) ) {
        return null;
      }
      return (ILocationAttributes)resultLocation_;
    }
    finally {
      meter.stop();
    }
  }

  /**
   * @param locOwner_ the result location owner, must not be <code>null</code>
   * @param context_ the service context, optional, can be <code>null</code>
   * @return location attributes for the given result location owner
   */
  LocationAttributes getLocationAttributes( IAttributedLocationOwner locOwner_, IParasoftServiceContext context_ )
  {
    ITestableInput testableInput = locOwner_.getTestableInput();
    // Without a testable input no attributes can be derived, so null is returned even though
    // locOwner_ is non-null.
    if( testableInput == null ) {
      return null;
    }
    // process only if needed
    if( locOwner_.getAttribute( "loc_name" ) == null ) {
      // Hashing needs a context to look up the file service, so a fake context stands in when none
      // is given. The real context_, possibly null, is still passed on, which means line hashes
      // and console messages are skipped in that case.
      IParasoftServiceContext hashCalcContext = context_ != null ? context_ : FileInfoServiceFactory.getFakeContext();
      IFileInfoService fileInfoService = ServiceUtil.getService( IFileInfoService.class, hashCalcContext );
      process( locOwner_, context_, fileInfoService );
    }
    return new LocationAttributes( locOwner_ );
  }

  /**
   * Checks the location of the given attributed result instance and adds
   * 'loc_name' and 'loc_project' location attributes to the results.
   * <p>Additionally, for {@link com.ellelia.xtest.common.api.inputs.IClassFileTestableInput}
   * inputs it adds 'crc' and 'classId' location attributes.</p>
   * <p>For results with line number info, line's signature can be added under
   * 'lnHash' attribute. Line signature attribute can not be added if the
   * context is not available.</p>
   * @param attributedResult_  the attributed result to process
   * @param context_ service context
   * @param fileInfoService_ file info service to use
   */
  public static void process( IAttributedResult attributedResult_, IParasoftServiceContext context_,
                              IFileInfoService fileInfoService_ )
  {
    // The result itself comes first, followed by any nested owners (throwable frames, flow cause,
    // path elements, test), and each of them gets its own attributes.
    List<IAttributedLocationOwner> locationOwners = ResultLocationUtil.collectLocationOwners( attributedResult_ );
    for( IAttributedLocationOwner locationOwner : locationOwners ) {
      process( locationOwner, context_, fileInfoService_ );
    }
  }

  private static void process( IAttributedLocationOwner toProcess_, IParasoftServiceContext context_,
                               IFileInfoService fileInfoService_ )
  {
    // This guard makes repeated calls cheap and keeps an earlier set of attributes from being
    // overwritten.
    if( toProcess_.getAttribute( "loc_name" ) != null ) {
      return; // already processed
    }

    ITestableInput testableInput = toProcess_.getTestableInput();
    if( testableInput == null ) {
      return;
    }

    String sName = testableInput.getName();
    // Inputs that do not belong to a project are recorded under the literal project name
    // "unknown".
    String sProjectName = "unknown";
    if( testableInput instanceof IProjectFileTestableInput ) {
      sProjectName = ((IProjectFileTestableInput)testableInput).getProjectName();
    }

    toProcess_.addAttribute( "loc_name", sName );
    toProcess_.addAttribute( "loc_project", sProjectName );

    // A precomputed "locHash" is kept, so the file hash is computed only when it is absent.
    if( toProcess_.getAttribute( "locHash" ) == null ) {
      int locationHash = TestableInputUtil.calculateFileHash( testableInput, fileInfoService_ );
      toProcess_.addAttribute( "locHash", String.valueOf( locationHash ) );
    }

    ResultLocationUtil.processPaths( toProcess_, context_ );

    // Only owners that wrap a whole result get line attributes; path element, cause and test
    // owners stop after the path attributes.
    if( toProcess_ instanceof ResultLocationOwner ) {
      IAttributedResult result = ((ResultLocationOwner)toProcess_).getProcessedResult();

      // scope results get no line attributes
      if( !(result instanceof IScopeResult) ) {
        // -1 means no source range, and in that case no "loc_ln" or "lnHash" is added.
        int lineNumber = -1;
        ISourceRange sourceRange = toProcess_.getSourceRange();
        if( sourceRange != null ) {
          lineNumber = sourceRange.getStartLine();
        }

        if( lineNumber != -1 ) {
          toProcess_.addAttribute( "loc_ln", String.valueOf( lineNumber ) );

          if( toProcess_.getAttribute( "lnHash" ) == null ) {
            // The line hash is computed only when a context is present; otherwise a warning is
            // logged and "lnHash" stays unset, so a later call with a context can still add it.
            if( context_ == null ) {
              Logger.getLogger().warnTrace( "Processing location without access to context." );
            }
            else {
              String sLineHash = TestableInputUtil.calculateLineHash( testableInput, lineNumber, fileInfoService_ );
              // A null line hash, for example when the line cannot be read, leaves the attribute
              // absent instead of storing an empty value.
              if( sLineHash != null ) {
                toProcess_.addAttribute( "lnHash", sLineHash );
              }
            }
          }
        }
      }
    }
  }
}
