/*
 * Attaches location attributes to results and formats result locations, handing the attribute work
 * to a ResultLocationProcessor. That processor comes from a service proxy filtered on
 * post.processor.id, or is a new instance when the service is not one. The helpers find a result's
 * testable input by result type and turn it into a project path plus relative path, an absolute
 * file path, or the input name. processPaths writes file, class and project attributes, and
 * collectLocationOwners lists every owner nested in a result that needs them. File URIs get the
 * local host as their authority. The only shared state is the static proxy, built once when the
 * class loads.
 */
package com.ellelia.xtest.results.locations;

import com.ellelia.xtest.common.PathUtil;
import com.ellelia.xtest.common.SystemInfoUtil;
import com.ellelia.xtest.common.api.IFileTestableInput;
import com.ellelia.xtest.common.api.IProjectFileTestableInput;
import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.api.MessageSeverity;
import com.ellelia.xtest.common.api.inputs.IClassFileTestableInput;
import com.ellelia.xtest.common.console.ConsoleUtil;
import com.ellelia.xtest.common.locations.ILocationAttributes;
import com.ellelia.xtest.common.nls.NLS;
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

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Utility class for {@link ResultLocationProcessor}.
 */
public final class ResultLocationUtil {

  /**
   * Assigned once in the static initializer and read by getLocationsProcessor on every lookup.
   */
  private static ParasoftServiceProxy<IResultPostProcessorService> _LocationsProcessorProxy;
  /**
   * Key passed to ConsoleUtil.writeMessageOnce when an illegal host name message is written from
   * embedMachineName.
   */
  private static final String EMBED_MACHINE_PROBLEM_REPORTED = "result_location_util_embed_machine_name_problem_msg";

  static {
    // The proxy is narrowed by a property filter, so only the post processor registered with id
    // LocationsProcessor is returned.
    _LocationsProcessorProxy = new ParasoftServiceProxy<IResultPostProcessorService>( IResultPostProcessorService.class,
                                                                                      null,
                                                                                      ServiceUtil.createPropertyFilter( "post.processor.id",
                                                                                                                        "LocationsProcessor" ) );
  }

  /**
   * @return the {@link ResultLocationProcessor} or a new instance if the service can't be obtained
   */
  private static ResultLocationProcessor getLocationsProcessor()
  {
    // A null service fails the instanceof test as well, so a missing service also yields a new
    // processor; that instance is not cached, and each call makes another.
    IResultPostProcessorService processor = _LocationsProcessorProxy.getService();
    return processor instanceof ResultLocationProcessor
      ? (ResultLocationProcessor)processor
      : new ResultLocationProcessor();
  }

  /**
   * Only casts the location; no attributes are computed here, so a location that does not
   * implement ILocationAttributes gives null.
   */
  public static ILocationAttributes getLocationAttributes( IResultLocation result_ )
  {
    if( result_ instanceof ILocationAttributes ) {
      return (ILocationAttributes)result_;
    }
    return null;
  }

  public static ILocationAttributes getLocationAttributes( IAttributedLocationOwner locationOwner_ )
  {
    // With a null context the processor computes file hashes under
    // FileInfoServiceFactory.getFakeContext() and does not add lnHash, because its line hash step
    // needs a context.
    return getLocationAttributes( locationOwner_, null );
  }

  public static ILocationAttributes getLocationAttributes( IAttributedLocationOwner locationOwner_,
                                                           IParasoftServiceContext context_ )
  {
    // The processor returns null for an owner without testable input, and only runs attribute
    // processing when loc_name is still absent, so repeated calls do not recompute.
    ResultLocationProcessor processor = getLocationsProcessor();
    return processor.getLocationAttributes( locationOwner_, context_ );
  }

  public static ILocationAttributes getLocationAttributes( IAttributedResult result_ )
  {
    // adapt picks by result type: a violation whose location already implements
    // ILocationAttributes is returned as is, and other supported types are wrapped in a
    // ResultLocationOwner.
    ResultLocationProcessor processor = getLocationsProcessor();
    return processor.adapt( result_ );
  }

  public static ILocationAttributes getCauseLocationAttributes( IFlowAnalysisViolation faViolation_ )
  {
    // Gives null when the flow analysis cause owner has no testable input.
    ResultLocationProcessor processor = getLocationsProcessor();
    return processor.adaptCause( faViolation_ );
  }

  public static ILocationAttributes getLocationAttributes( IPathElement descriptor_ )
  {
    ResultLocationProcessor processor = getLocationsProcessor();
    // Gives null when the path element has no location.
    return processor.adapt( descriptor_ );
  }

  public static ILocationAttributes getLocationAttributes( ITestArtifact test_, Map<String, String> attributes_ )
  {
    ResultLocationProcessor processor = getLocationsProcessor();
    // The given map becomes the attribute table of the TestLocationOwner that receives the
    // location attributes.
    return processor.adapt( test_, attributes_ );
  }

  public static Integer getLocationHash( IViolation violation_ )
  {
    // The processor stores locHash as String.valueOf of an int, so the value parses back; for
    // example "-12345" gives -12345. A malformed value is logged and null is returned.
    final String sHash = violation_.getAttribute( "locHash" );
    if( sHash != null ) {
      try {
        return Integer.parseInt( sHash );
      }
      catch( NumberFormatException nfe ) {
        Logger.getLogger().error( nfe );
      }
    }
    return null;
  }

  public static ITestableInput getTestableInput( IResult result_ )
  {
    // Branch order decides the result for types that implement several interfaces; a violation
    // with a null location logs a warning and returns null instead of trying the later branches.
    if( result_ instanceof IViolation ) {
      IResultLocation location = ((IViolation)result_).getResultLocation();
      if( location != null ) {
        return location.getTestableInput();
      }
      Logger.getLogger().warn( "Null result location." );
    }
    else if( result_ instanceof IScopeResult ) {
      return ((IScopeResult)result_).getInput();
    }
    else if( result_ instanceof ITestableInfo ) {
      return ((ITestableInfo)result_).getTestableInput();
    }
    else if( result_ instanceof ICoverageInfo ) {
      return ((ICoverageInfo)result_).getInput();
    }
    else if( result_ instanceof IMetricsResult ) {
      IResultLocation location = ((IMetricsResult)result_).getResultLocation();
      if( location != null ) {
        return location.getTestableInput();
      }
    }
    else if( result_ instanceof IExecutionResult ) {
      IExecutionResult execResult = (IExecutionResult)result_;
      // For execution results the input comes from the test's location, and a test without
      // location gives null.
      ITestLocation location = execResult.getTest().getTestLocation();
      if( location != null ) {
        return location.getInput();
      }
    }
    else if( result_ instanceof IMLearningResult ) {
      return ((IMLearningResult)result_).getTestableInput();
    }

    return null;
  }

  /**
   * In case of IProjectFileTestableInput the project relative path is returned,
   * prefixed by the project path.
   * @return external canonical description of location, which can be used for presentation or serialization
   */
  public static String getLocationString( IResult result_ )
  {
    // Gives null when the result type is not handled by getTestableInput or it finds no input.
    ITestableInput testableInput = getTestableInput( result_ );
    if( testableInput == null ) {
      return null;
    }
    return getLocationString( testableInput );
  }

  /**
   * In case of IProjectFileTestableInput the project relative path is returned,
   * prefixed by the project path.
   * @return external canonical description of location, which can be used for presentation or serialization
   */
  public static String getLocationString( ITestableInput testableInput_ )
  {
    if( testableInput_ instanceof IProjectFileTestableInput ) {
      IProjectFileTestableInput fileInProjectInput = (IProjectFileTestableInput)testableInput_;
      String sProjectPath = fileInProjectInput.getProjectPath();
      String sProjectRelativePath = fileInProjectInput.getProjectRelativePath();
      // If either path part is missing, the absolute file path is used instead of the joined form.
      if( sProjectPath == null || sProjectRelativePath == null ) {
        Logger.getLogger().warn( "Unexpected null project relative path or project path in testable input" );
        return fileInProjectInput.getFileLocation().getAbsolutePath();
      }
      sProjectRelativePath = PathUtil.normalizePath( sProjectRelativePath );
      // For example, project path "/ws/app" and relative path "src/A.java" give
      // "/ws/app/src/A.java".
      return sProjectPath + "/" + sProjectRelativePath; //$NON-NLS-1$
    }
    else if( testableInput_ instanceof IFileTestableInput ) {
      // A file input not tied to a project is described by its absolute path.
      IFileTestableInput fileInput = (IFileTestableInput)testableInput_;
      return fileInput.getFileLocation().getAbsolutePath();
    }
    // Inputs of any other type give null, which the external form replaces with the input name.
    return null;
  }

  /**
   * Returns the location string of the result location's testable input, or the
   * name of the input if no location string is available.
   * @param resultLocation_ result location
   * @return external representation of location, which can be used for presentation or serialization
   */
  public static String getExternalLocationString( IResultLocation resultLocation_ )
  {
    // resultLocation_ must be non-null, since its testable input is read directly.
    return getExternalLocationString( resultLocation_.getTestableInput() );
  }

  /**
   * @param result_ attributed result to get location from
   * @return external representation of the result's location, <code>null</code> if the result has no testable input
   */
  public static String getExternalLocationString( IAttributedResult result_ )
  {
    ITestableInput testableInput = getTestableInput( result_ );
    if( testableInput == null ) {
      return null;
    }
    return getExternalLocationString( testableInput );
  }

  /**
   * @param testableInput_ testable input
   * @return location string of given testable input, or its name if no location string is available
   */
  public static String getExternalLocationString( ITestableInput testableInput_ )
  {
    String sExternalForm = getLocationString( testableInput_ );
    if( sExternalForm == null ) {
      // The input must be non-null, because its name is the fallback when no location string
      // exists.
      sExternalForm = testableInput_.getName();
    }
    return sExternalForm;
  }

  /**
   * Adds attributes that describe the location: file URI, class file and project details.
   *
   * @param processed_ location owner to add attributes to
   * @param context_ service context
   */
  public static void processPaths( IAttributedLocationOwner processed_, IParasoftServiceContext context_ )
  {
    ITestableInput testableInput = processed_.getTestableInput();

    // The three checks are independent, so an input that implements several of these interfaces
    // gets every matching group of attributes.
    if( testableInput instanceof IFileTestableInput ) {
      IFileTestableInput fileInput = (IFileTestableInput)testableInput;
      File fileLocation = fileInput.getFileLocation();
      String sFileUri = embedMachineName( fileLocation.toURI(), context_ );
      processed_.addAttribute( "uri", sFileUri );
    }

    if( testableInput instanceof IClassFileTestableInput ) {
      IClassFileTestableInput classFileInput = (IClassFileTestableInput)testableInput;
      // String.valueOf turns a null value into the text "null" rather than skipping the attribute.
      processed_.addAttribute( "crc", String.valueOf( classFileInput.getCrcCode() ) );
      processed_.addAttribute( "classId", String.valueOf( classFileInput.getUniqueId() ) );
      processed_.addAttribute( "classQName", String.valueOf( classFileInput.getQualifiedName() ) );
    }

    if( testableInput instanceof IProjectFileTestableInput ) {
      IProjectFileTestableInput fileInProjectInput = (IProjectFileTestableInput)testableInput;
      // project and projId are added without a null check, while resProjPath and projPath are
      // added only when present.
      processed_.addAttribute( "project", fileInProjectInput.getProjectName() );
      processed_.addAttribute( "projId", fileInProjectInput.getProjectId() );
      String sProjectRelativePath = fileInProjectInput.getProjectRelativePath();
      if( sProjectRelativePath != null ) {
        sProjectRelativePath = PathUtil.normalizePath( sProjectRelativePath );
        processed_.addAttribute( "resProjPath", sProjectRelativePath );
      }
      else {
        Logger.getLogger().warn( "Unexpected null project relative path in testable input" );
      }
      String sProjectPath = fileInProjectInput.getProjectPath();
      if( sProjectPath != null ) {
        processed_.addAttribute( "projPath", sProjectPath );
      }
      else {
        Logger.getLogger().warn( "Unexpected null project path in testable input" );
      }
    }

  }

  public static IAttributedLocationOwner adaptToLocationOwner( IAttributedResult result_ )
  {
    return new ResultLocationOwner( result_ );
  }

  public static IAttributedLocationOwner adaptToLocationOwner( IPathElement pathElement_ )
  {
    return new PathElementLocationOwner( pathElement_ );
  }

  public static List<IAttributedLocationOwner> collectLocationOwners( IAttributedResult result_ )
  {
    // The result's own owner is always first, followed by throwable frames, the flow analysis
    // cause, flow path elements, duplicate code elements and finally the test owner.
    List<IAttributedLocationOwner> locationOwners = new ArrayList<IAttributedLocationOwner>();

    ResultLocationOwner resultLocationOwner = new ResultLocationOwner( result_ );
    locationOwners.add( resultLocationOwner );

    if( result_ instanceof IUnitTestViolation ) {
      IThrowable throwable = ((IUnitTestViolation)result_).getThrowable();
      collectLocationOwners( throwable, locationOwners );
    }

    if( result_ instanceof IFlowAnalysisViolation ) {
      IFlowAnalysisViolation faViolation = (IFlowAnalysisViolation)result_;
      // The cause owner is only added when the violation has a cause location.
      if( faViolation.getCauseLocation() != null ) {
        FACauseLocationOwner causeLocationOwner = new FACauseLocationOwner( faViolation );
        locationOwners.add( causeLocationOwner );
      }
      IFlowAnalysisPathElement[] aPathElements = faViolation.getPathElements();
      collectLocationOwners( aPathElements, locationOwners );
    }

    if( result_ instanceof IDupCodeViolation ) {
      IDupCodeViolation dcViolation = (IDupCodeViolation)result_;
      IPathElement[] aPathElements = dcViolation.getPathElements();
      collectLocationOwners( aPathElements, locationOwners );
    }

    if( result_ instanceof IExecutionResult ) {
      ITestArtifact test = ((IExecutionResult)result_).getTest();
      // The test owner gets a fresh empty attribute map.
      locationOwners.add( new TestLocationOwner( test, new HashMap<String, String>() ) );
    }

    return locationOwners;
  }

  private static void collectLocationOwners( IThrowable throwable_, List<? super PathElementLocationOwner> locationOwners_ )
  {
    // Recursing into the cause before reading this throwable's frames puts the innermost cause's
    // elements first in the list.
    IThrowable cause = throwable_.getCause();
    if( cause != null ) {
      collectLocationOwners( cause, locationOwners_ );
    }
    IPathElement[] pathElements = throwable_.getElements();
    for( IPathElement pathElement : pathElements ) {
      // Frames without a location are left out, since they have nothing to attach attributes to.
      if( pathElement.getLocation() != null ) {
        PathElementLocationOwner locOwner = new PathElementLocationOwner( pathElement );
        locationOwners_.add( locOwner );
      }
    }
  }

  private static void collectLocationOwners( IPathElement[] aPathElements_, List<? super PathElementLocationOwner> locationOwners_ )
  {
    // Children of a flow analysis element are visited even when the parent has no location, in
    // pre-order, parent before children.
    for( IPathElement pathElement : aPathElements_ ) {
      if( pathElement.getLocation() != null ) {
        PathElementLocationOwner locOwner = new PathElementLocationOwner( pathElement );
        locationOwners_.add( locOwner );
      }
      if( pathElement instanceof IFlowAnalysisPathElement ) {
        IPathElement[] aChildPathElements = ((IFlowAnalysisPathElement)pathElement).getChildren();
        collectLocationOwners( aChildPathElements, locationOwners_ );
      }
    }
  }

  public static URI removeMachineName( final URI fileUri_ ) throws URISyntaxException
  {
    return new URI( fileUri_.getScheme(), fileUri_.getUserInfo(), "", fileUri_.getPort(), fileUri_.getPath(), //$NON-NLS-1$
                    fileUri_.getQuery(), fileUri_.getFragment() );
  }

  private static String embedMachineName( final URI fileUri_, final IParasoftServiceContext context_ )
  {
    String sResult = null;
    String sHostName = SystemInfoUtil.getHostName();
    try {
      if( sHostName != null && sHostName.indexOf( '_' ) >= 0 ) {
        // host name contains '_': embed the host address, then replace it with the host name
        String sAddr = SystemInfoUtil.getHostAddress();
        String sUri = ResultLocationUtil.doEmbedHost(fileUri_, sAddr);
        sResult = sUri.replace( sAddr, sHostName );
      }
      else {
        sResult = ResultLocationUtil.doEmbedHost(fileUri_, sHostName);
      }
    }
    catch( URISyntaxException urie ) {
      // The failure is always logged, but the console message is only written when a context is
      // available.
      Logger.getLogger().warn( "Problem with embedding machine name in file URI", urie ); //$NON-NLS-1$
      if( context_ != null ) {
        String sMessage =  NLS.getFormatted( Messages.ILLEGAL_HOST_NAME,
                                             SystemInfoUtil.getHostName());
        ConsoleUtil.writeMessageOnce( context_,
                                      sMessage,
                                      MessageSeverity.HIGH,
                                      ResultLocationUtil.EMBED_MACHINE_PROBLEM_REPORTED );
      }
    }

    // A failed embedding leaves sResult null, so the unchanged file URI is returned.
    if( sResult == null ) {
      sResult = fileUri_.toString();
    }

    return sResult;
  }

  private static String doEmbedHost( final URI fileUri_, String sHostName_ ) throws URISyntaxException
  {
    // Only the host changes; scheme, user info, port, path, query and fragment are copied from the
    // original URI.
    URI uri = new URI(fileUri_.getScheme(), fileUri_.getUserInfo(), sHostName_, fileUri_.getPort(),
                      fileUri_.getPath(), fileUri_.getQuery(), fileUri_.getFragment());

    return uri.toString();
  }
  /**
   * The private constructor prevents instances, since every member is static.
   */
  private ResultLocationUtil()
  {
    // not allowed
  }

}
