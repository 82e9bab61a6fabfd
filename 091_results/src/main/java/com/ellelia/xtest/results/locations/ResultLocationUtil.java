package com.ellelia.xtest.results.locations;

import com.ellelia.xtest.common.PathUtil;
import com.ellelia.xtest.common.api.IAttributedEntity;
import com.ellelia.xtest.common.api.IBinaryTestableInput;
import com.ellelia.xtest.common.api.IFileTestableInput;
import com.ellelia.xtest.common.api.IProjectFileTestableInput;
import com.ellelia.xtest.common.api.IRemoteTestableInput;
import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.api.io.IFileInfoService;
import com.ellelia.xtest.common.io.FileInfoServiceFactory;
import com.ellelia.xtest.common.locations.ILocationAttributes;
import com.ellelia.xtest.common.services.ParasoftServiceProxy;
import com.ellelia.xtest.coverage.api.results.ICoverageInfo;
import com.ellelia.xtest.results.api.IAttributedResult;
import com.ellelia.xtest.results.api.IDupCodeViolation;
import com.ellelia.xtest.results.api.IFlowAnalysisPathElement;
import com.ellelia.xtest.results.api.IFlowAnalysisViolation;
import com.ellelia.xtest.results.api.IMLearningResult;
import com.ellelia.xtest.results.api.IMetricsResult;
import com.ellelia.xtest.results.api.IPathElement;
import com.ellelia.xtest.results.api.IResult;
import com.ellelia.xtest.results.api.IResultLocation;
import com.ellelia.xtest.results.api.IResultPostProcessorService;
import com.ellelia.xtest.results.api.ITestableInfo;
import com.ellelia.xtest.results.api.IThrowable;
import com.ellelia.xtest.results.api.IUnitTestViolation;
import com.ellelia.xtest.results.api.IViolation;
import com.ellelia.xtest.scope.api.IScopeResult;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.ServiceUtil;
import com.ellelia.xtest.testcases.api.IExecutionResult;
import com.ellelia.xtest.testcases.api.ITestArtifact;
import com.ellelia.xtest.testcases.api.ITestLocation;
import com.ellelia.xtest.testcases.api.ITestSuite;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

/**
 * The utility allows to get location attributes of the given result:
 *  - user friendly name
 *  - input location as string (file system absolute path or url)
 */
public final class ResultLocationUtil
{
  /**
   * Only the post-processor service registered with the id "LocationsProcessor" is picked up, and
   * it is looked up with no service context.
   */
  private static ParasoftServiceProxy<IResultPostProcessorService> _LocationsProcessorProxy =
    new ParasoftServiceProxy<IResultPostProcessorService>(
      IResultPostProcessorService.class,
      null,
      ServiceUtil.createPropertyFilter(
        "post.processor.id",
        "LocationsProcessor") );

  //
  // To prevent instantiation of this class
  private ResultLocationUtil()
  {

  }

  /**
   * @return the instance of ResultLocationProcessor
   * A true instance is available only after services are initialized
   */
  public static ResultLocationProcessor getLocationsProcessor()
  {
    // Until services are initialized, or when the registered service is of another type, a fresh
    // ResultLocationProcessor is returned. Callers therefore never get null.
    IResultPostProcessorService processor = _LocationsProcessorProxy.getService();
    return (processor instanceof ResultLocationProcessor ) ?
      (ResultLocationProcessor)processor : new ResultLocationProcessor();
  }

  /**
   * Returns testable input which is associated with the result
   * @param result - the result
   * @return associated with the result testable input or null
   */
  public static ITestableInput getTestableInput( IResult result )
  {
    // The order of these checks decides the input for a result that implements several interfaces,
    // because only the first match is used. A violation whose location is null returns null
    // without trying the later branches.
    if( result instanceof IViolation ) {
      IResultLocation location = ((IViolation)result).getResultLocation();
      if( location != null ) {
        return location.getTestableInput();
      }
    }
    else if( result instanceof IScopeResult ) {
      return ((IScopeResult)result).getInput();
    }
    else if( result instanceof ITestableInfo ) {
      return ((ITestableInfo)result).getTestableInput();
    }
    else if( result instanceof ICoverageInfo ) {
      return ((ICoverageInfo)result).getInput();
    }
    else if( result instanceof IMetricsResult ) {
      IResultLocation location = ((IMetricsResult)result).getResultLocation();
      if( location != null ) {
        return location.getTestableInput();
      }
    }
    else if( result instanceof IExecutionResult ) {
      IExecutionResult execResult = (IExecutionResult)result;
      // Only the test location is checked for null here. The test returned by getTest() is used
      // directly.
      ITestLocation location = execResult.getTest().getTestLocation();
      if( location != null ) {
        return location.getInput();
      }
    }
    else if( result instanceof IMLearningResult ) {
      return ((IMLearningResult)result).getTestableInput();
    }
    return null;
  }

  /**
   * Returns string identifier of the result location - path to the file system or url
   * @param result - the result
   * @return string representation of the result input:
   *  * - for file system it should be the absolute path of the resource
   *  * - for binary it should be the symbol id of the binary input
   *  * - for URL it should be url itself
   */
  public static String getLocationString( IResult result )
  {
    ITestableInput testableInput = getTestableInput( result );
    if( testableInput == null ) {
      return null;
    }

    return getLocationString( testableInput );
  }

  /**
   * Returns string identifier of the testableInput
   * @see #getLocationString(IResult result)
   */
  public static String getLocationString( ITestableInput testableInput )
  {
    // Project inputs are checked before plain file inputs, so the project-based form wins when
    // both apply. For example, project path "/proj" with relative path "src/A.java" gives
    // "/proj/src/A.java".
    if( testableInput instanceof IProjectFileTestableInput ) {
      IProjectFileTestableInput fileInProjectInput = (IProjectFileTestableInput)testableInput;
      String sProjectPath = fileInProjectInput.getProjectPath();
      String sProjectRelativePath = fileInProjectInput.getProjectRelativePath();

      if( sProjectPath != null && sProjectRelativePath != null ) {
        sProjectRelativePath = PathUtil.normalizePath( sProjectRelativePath );
        return sProjectPath + "/" + sProjectRelativePath;
      }
      else {
        // If either part is missing, the absolute path of the file location is used instead.
        Logger.getLogger().warn( "Unexpected null project relative path or project path in testable input" );
        return fileInProjectInput.getFileLocation().getAbsolutePath();
      }
    }
    else if( testableInput instanceof IFileTestableInput ) {
      IFileTestableInput fileInput = (IFileTestableInput)testableInput;
      return fileInput.getFileLocation().getAbsolutePath();
    }
    else if( testableInput instanceof IBinaryTestableInput ) {
      return ((IBinaryTestableInput)testableInput).getSymbolId();
    }
    else if( testableInput instanceof IRemoteTestableInput ) {
      return ((IRemoteTestableInput)testableInput).getUri();
    }
    // Inputs of any other kind have no location string.
    return null;
  }

  /**
   * Returns string identifier of the result location - path to the file system or url,
   * falling back to the input name when no location string is available.
   * @param result - the result
   * @return string representation of the result input:
   *  * - for file system it should be the absolute path of the resource
   *  * - for binary it should be the symbol id of the binary input
   *  * - for URL it should be url itself
   */
  public static String getExternalLocationString( IResult result )
  {
    ITestableInput testableInput = getTestableInput( result );
    if( testableInput == null ) {
      return null;
    }

    return getExternalLocationString(testableInput);
  }

  /**
   * @return external representation of the location's testable input
   */
  public static String getExternalLocationString( IResultLocation resultLocation )
  {
    return getExternalLocationString( resultLocation.getTestableInput() );
  }

  /**
   * The input must not be null, because its name is read whenever no location string can be built.
   */
  public static String getExternalLocationString( ITestableInput testableInput )
  {
    String sExternalForm = getLocationString(testableInput);
    //if there's no location string then use the input name
    if( sExternalForm == null ) {
      sExternalForm = testableInput.getName();
    }
    return sExternalForm;
  }

  // Adapts the result to location attributes using the locations processor
  public static ILocationAttributes adoptToLocationAttributes( IAttributedResult result )
  {
    ResultLocationProcessor processor = getLocationsProcessor();
    return processor.adapt( result );
  }

  /**
   * Provides an information if an IResult is adaptable to the ILocationOwner
   * @param result - the result to adopt
   * @return <code>true</code> if result is adaptable to the location owner
   */
  public static boolean isAdaptableToLocationOwner( IResult result )
  {
    // These are the result types that adaptToLocationOwner wraps in a ResultLocationOwner. A
    // result of any other type falls through to the path element and test artifact checks.
    return ( result instanceof IViolation ) || ( result instanceof IScopeResult ) ||
           ( result instanceof IMetricsResult ) || ( result instanceof IMLearningResult ) ||
           ( result instanceof IExecutionResult) || ( result instanceof ICoverageInfo );
  }

  /**
   * Returns null, rather than an owner, whenever no testable input can be resolved, so that
   * callers can simply skip the entity. Unknown types, including null, are logged as a warning.
   */
  public static ILocationOwner adaptToLocationOwner( IAttributedEntity entity )
  {
    ILocationOwner locOwner;
    if( (entity instanceof IAttributedResult) && ResultLocationUtil.isAdaptableToLocationOwner( (IResult)entity ) )
    {
      IAttributedResult result = (IAttributedResult)entity;
      ITestableInput input = ResultLocationUtil.getTestableInput( result );
      if( input != null ) {
        locOwner = new ResultLocationOwner( result );
      }
      else {
        locOwner = null;
      }
    }
    else if( entity instanceof IPathElement ) {
      IPathElement element = (IPathElement)entity;
      IResultLocation location = element.getLocation();
      if( location != null && location.getTestableInput() != null ) {
        locOwner = new PathElementLocationOwner( element );
      }
      else {
        locOwner = null;
      }
    }
    else if( entity instanceof ITestArtifact ) {
      ITestArtifact artifact = (ITestArtifact)entity;
      ITestLocation location = artifact.getTestLocation();
      if( location != null && location.getInput() != null ) {
        locOwner = new TestLocationOwner( artifact );
      }
      else {
        locOwner = null;
      }
    }
    else {
      locOwner = null;
      // A null entity is reported as "null" instead of failing on getClass().
      String entityType = (entity != null) ? entity.getClass().getName() : "null";
      Logger.getLogger().warn( "Unable to adapt to ILocationOwner an entity of type: " + entityType );
    }
    return locOwner;
  }

  //returns LocationAttributes of a ILocationOwner and if not available for an entity an information is logged and the provided
  //context is used in a call to ResultLocationProcessor.processLocOwner() to compute all the Location Attributes for the entity
  public static ILocationAttributes getLocationAttributes( ILocationOwner locOwner, IParasoftServiceContext context )
  {
    // A non-null "loc_name" attribute marks the owner as already processed, so its stored
    // attributes are returned as they are.
    if( locOwner.getAttribute( "loc_name" ) != null ) {
      return new LocationAttributes( locOwner );
    }

    Logger.getLogger().warn( "Get of un-processed LocationAttributes for: " +
      locOwner.getClass().getSimpleName() +
      (locOwner instanceof ResultLocationOwner ? "("+locOwner.getProcessedEntity().getClass().getSimpleName()+")" : "") +
      " with context: " + context);

    ResultLocationProcessor processor = getLocationsProcessor();
    // A null context falls back to the fake context from FileInfoServiceFactory.
    IFileInfoService fileInfoService = ServiceUtil.getService( IFileInfoService.class,
      context != null ? context : FileInfoServiceFactory.getFakeContext() );

    // Processing runs on the owner itself. The LocationAttributes built afterwards read the
    // attributes from that same owner.
    processor.processLocOwner( locOwner, fileInfoService );
    return new LocationAttributes( locOwner );
  }

  /**
   * Returns the location attributes of a result (see {@link #adoptToLocationAttributes(IAttributedResult)}).
   */
  public static ILocationAttributes getLocationAttributes( IAttributedResult result )
  {
    return adoptToLocationAttributes( result );
  }

  /**
   * Returns the location attributes of a location owner, computing them when needed.
   */
  public static ILocationAttributes getLocationAttributes( IAttributedLocationOwner locOwner )
  {
    if( locOwner instanceof ILocationOwner ) {
      return getLocationAttributes( (ILocationOwner)locOwner, null );
    }
    return null;
  }

  /**
   * The list order is: the result's own owner, then throwable frames, the flow-analysis cause
   * location, path elements, and finally the test and its enclosing suites. Entries that cannot be
   * adapted are left out, so the list may be empty.
   */
  public static List<ILocationOwner> collectLocationOwners( IAttributedResult result )
  {
    List<ILocationOwner> locOwnersList = new ArrayList<ILocationOwner>();

    ILocationOwner locOwner = adaptToLocationOwner( result );
    if( locOwner != null) {
      locOwnersList.add( locOwner );
    }
    if( result instanceof IUnitTestViolation ) {
      IThrowable throwable = ((IUnitTestViolation)result).getThrowable();
      collectLocationOwners( throwable, locOwnersList );
    }
    if( result instanceof IFlowAnalysisViolation ) {
      IFlowAnalysisViolation faViolation = (IFlowAnalysisViolation)result;
      if( faViolation.getCauseLocation() != null ) {
        CauseLocationOwner causeLocationOwner = new CauseLocationOwner( faViolation );
        locOwnersList.add( causeLocationOwner );
      }
      IFlowAnalysisPathElement[] aPathElements = faViolation.getPathElements();
      collectLocationOwners( aPathElements, locOwnersList );
    }
    if( result instanceof IDupCodeViolation ) {
      IDupCodeViolation dcViolation = (IDupCodeViolation)result;
      IPathElement[] aPathElements = dcViolation.getPathElements();
      collectLocationOwners( aPathElements, locOwnersList );
    }
    if( result instanceof IExecutionResult ){
      ITestArtifact test = ((IExecutionResult) result).getTest();
      collectLocationOwners( test, locOwnersList );
    }
    return locOwnersList;
  }

  /**
   * The test comes first, followed by each enclosing suite from innermost to outermost, up to the
   * suite with no parent.
   */
  private static void collectLocationOwners( ITestArtifact test, List<ILocationOwner> locOwnersList )
  {
    ILocationOwner locOwner = adaptToLocationOwner( test );
    if( locOwner != null ) {
      locOwnersList.add( locOwner );
    }

    ITestSuite parent = test.getParentSuite();
    while( parent != null ) {
      locOwner = adaptToLocationOwner( parent );
      if( locOwner != null ) {
        locOwnersList.add( locOwner );
      }

      parent = parent.getParentSuite();
    }
  }

  /**
   * The cause chain is visited before this throwable's own elements, so the deepest cause's frames
   * come first. For example, if A is caused by B, B's frames come before A's. getElements() is
   * iterated without a null check.
   */
  private static void collectLocationOwners( IThrowable throwable, List<ILocationOwner> locOwnersList )
  {
    IThrowable cause = throwable.getCause();
    if( cause != null ) {
      collectLocationOwners( cause, locOwnersList );
    }
    IPathElement[] pathElements = throwable.getElements();
    for( IPathElement pathElement : pathElements ) {
      ILocationOwner locOwner = adaptToLocationOwner( pathElement );
      if( locOwner != null ) {
        locOwnersList.add( locOwner );
      }
    }
  }

  /**
   * The traversal is depth-first: each flow-analysis element is added before its children, and the
   * children are added before the next sibling.
   */
  private static void collectLocationOwners( IPathElement[] aPathElements, List<ILocationOwner> locationOwners )
  {
    for( IPathElement pathElement : aPathElements ) {
      ILocationOwner locOwner = adaptToLocationOwner( pathElement );
      if( locOwner != null ) {
        locationOwners.add( locOwner );
      }
      if( pathElement instanceof IFlowAnalysisPathElement ) {
        collectLocationOwners( ((IFlowAnalysisPathElement)pathElement).getChildren(), locationOwners );
      }
    }
  }
  /**
   * Returns a copy of the given URI with an empty host part.
   * @param fileUri the file URI
   * @return new URI without the machine name
   * @throws URISyntaxException
   */
  public static URI removeMachineName( URI fileUri ) throws URISyntaxException
  {
    return new URI( fileUri.getScheme(),
      fileUri.getUserInfo(),
      "", // host
      fileUri.getPort(),
      fileUri.getPath(),
      fileUri.getQuery(),
      fileUri.getFragment() );
  }
}
