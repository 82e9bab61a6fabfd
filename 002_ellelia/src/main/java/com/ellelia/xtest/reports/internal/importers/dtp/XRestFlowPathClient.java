package com.ellelia.xtest.reports.internal.importers.dtp;

import com.ellelia.xtest.common.dtp.DtpException;
import com.ellelia.xtest.common.dtp.IDtpPreferences;
import com.ellelia.xtest.common.dtp.IDtpServiceRegistry;
import com.ellelia.xtest.common.dtp.XRestAuthorizedClient;
import com.ellelia.xtest.common.locations.IImportLocationMatcher;
import com.ellelia.xtest.common.locations.ITestableInputLocationMatcher;
import com.ellelia.xtest.reports.ReportException;
import com.ellelia.xtest.reports.internal.importers.dtp.XRestViolationsUtil.ViolationProjectsInfo;
import com.ellelia.xtest.reports.internal.importers.dtp.transform.FlowAnalysisPathResponseTransformer;
import com.ellelia.xtest.reports.internal.importers.dtp.transform.IStringTransformer;
import com.ellelia.xtest.results.api.IFlowAnalysisPathElement;
import com.ellelia.xtest.results.api.IPathElementAnnotation;
import com.ellelia.xtest.results.api.PathElementAnnotation;
import com.ellelia.xtest.results.api.ResultLocation;
import com.ellelia.xtest.results.violations.FlowAnalysisPathElement;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client to provide access to static violation flow path elements available through DTP
 */
public class XRestFlowPathClient extends XRestAuthorizedClient {

  private final ITestableInputLocationMatcher _locationMatcher;
  private final ViolationProjectsInfo _projects;
  private final IStringTransformer _responseTransformer;

  /**
   * Provides access to static violation flow path elements available through DTP
   * @param endpointURI endpoint URI to provide access to flow path elements available through DTP
   * @param prefs DTP preferences needed for creation of basic authentication
   * @param locationMatcher matcher used to resolve element locations
   * @param elementProjects projects of the path elements
   * @param responseTransformer transformer of response text
   */
  XRestFlowPathClient( URI endpointURI, IDtpPreferences prefs, ITestableInputLocationMatcher locationMatcher,
                       ViolationProjectsInfo elementProjects, IStringTransformer responseTransformer ) {
    super( endpointURI, prefs );
    _locationMatcher = locationMatcher;
    _projects = elementProjects;
    _responseTransformer = responseTransformer;
  }

  /**
   * Provide access to static violation flow path client if DTP service is available.
   * @param registry DTP service registry to allow DTP service communication
   * @param importLocMatcher import location matcher
   * @param projects Object containing unique projecsIds
   * @return REST client based on current DTP
   * @throws DtpException DTP error
   */
  public static XRestFlowPathClient create( IDtpServiceRegistry registry, IImportLocationMatcher importLocMatcher,
                                            ViolationProjectsInfo projects ) throws DtpException {
    String sServiceIdentifier = "staticAnalysisFindings";
    URI serviceURI = registry.getServiceURI( sServiceIdentifier, "v1.6" );
    // Prefer v1.7 when the server supports it; otherwise keep the v1.6 URI, which may itself be
    // null.
    if( registry.isVersionSupported( "v1.7" ) ) {
      serviceURI = registry.getServiceURI( sServiceIdentifier, "v1.7" );
    }
    if( serviceURI == null ) {
      Logger.getLogger().warn( "No violation flow path service URI available, cannot import results from DTP" );
      return null;
    }
    // Wrapped so that location matching for path elements goes through NoStatsLocationMatcher.
    ITestableInputLocationMatcher locationMatcher = new NoStatsLocationMatcher( importLocMatcher );
    return new XRestFlowPathClient( serviceURI, registry.getPreferences(), locationMatcher, projects,
        new FlowAnalysisPathResponseTransformer() );
  }

  /**
   * Retrieve flow path element descriptors from DTP
   * @param findingId the ID of the finding to retrieve
   * @return array of descriptors
   * @throws JSONException
   * @throws IOException if error occurs
   */
  public synchronized IFlowAnalysisPathElement[] getElementDescriptors( String findingId )
      throws JSONException, IOException {
    JSONObject result = getRawElementDescriptors( findingId );
    IFlowAnalysisPathElement[] aDescriptors = createPathElements( result, _locationMatcher, _projects );
    if( aDescriptors == null ) {
      return _EMPTY_PATH_ELEMENTS;
    }
    return aDescriptors;
  }

  /**
   * Retrieve the raw JSON data describing the flow path.
   * @return The raw flow path JSON data
   * @throws JSONException
   * @throws IOException
   */
  public synchronized JSONObject getRawElementDescriptors( String findingId ) throws JSONException, IOException {
    // Builds a request URI for the given finding and the "flowAnalysisPathElements" resource, then
    // transforms the response text before it is parsed as JSON.
    URI endpointURI = getEndpointURI( findingId, "flowAnalysisPathElements" );
    String response = getString( endpointURI );
    String text = _responseTransformer.transform( response );
    return new JSONObject( text );
  }

  /**
   * Returns flow descriptors created from given DTP JSON object
   * @param object JSON object containing the descriptor array
   * @param locationMatcher Object providing matching of location
   * @param projects Projects containing static violations
   * @return array of descriptors created from the object's JSON array
   * @throws JSONException
   */
  static IFlowAnalysisPathElement[] createPathElements( JSONObject object,
                                                        ITestableInputLocationMatcher locationMatcher,
                                                        ViolationProjectsInfo projects ) throws JSONException {
    // Throws JSONException if "elements" is missing; nested calls are only made after
    // has("elements") is checked.
    JSONArray descriptors = object.getJSONArray( "elements" );
    int descriptorsCount = descriptors.length();
    // An empty array returns the shared zero-length constant instead of allocating a new array.
    if( descriptorsCount <= 0 ) {
      return _EMPTY_PATH_ELEMENTS;
    }
    IFlowAnalysisPathElement[] aDescriptors = new IFlowAnalysisPathElement[descriptorsCount];
    // These stay null for every element and are passed to each one unchanged.
    Map<String, String> attributes = null;
    String sThrownTypes = null;
    String sThrowingMethod = null;
    for( int i = 0; i < descriptorsCount; ++i ) {
      JSONObject descriptorObj = descriptors.getJSONObject( i );
      String sDescription = descriptorObj.getString( "desc" );
      ResultLocation location = getDescriptorLocation( descriptorObj, locationMatcher, projects );
      IFlowAnalysisPathElement[] aChildren = _EMPTY_PATH_ELEMENTS;
      if( descriptorObj.has( "elements" ) ) {
        // Recursion: a descriptor's own "elements" array becomes its children, so nesting depth
        // follows the JSON.
        aChildren = createPathElements( descriptorObj, locationMatcher, projects );
      }
      String sType = descriptorObj.getString( "type" );
      IFlowAnalysisPathElement.Type type = new FlowAnalysisPathElement.TypeImpl( sType );
      List<IPathElementAnnotation> annotations = createAnnotations( //
          descriptorObj.optJSONArray( "annotations" ) );
      IFlowAnalysisPathElement descriptor = aDescriptors[i] = new FlowAnalysisPathElement( sDescription, location,
          attributes, aChildren, type, sThrownTypes, sThrowingMethod, annotations );
      // The file hash is only attached when a location was resolved.
      if( location != null ) {
        Integer origFileHash = XRestViolationsUtil.getFileHash( descriptorObj, "fileHash" );
        if( origFileHash != null ) {
          descriptor.addAttribute( "locHash", origFileHash.toString() );
        }
      }
    }
    return aDescriptors;
  }

  private static List<IPathElementAnnotation> createAnnotations( JSONArray annotationsArray ) {
    if( annotationsArray == null ) {
      // A missing "annotations" array gives null, not an empty list.
      return null;
    }
    List<IPathElementAnnotation> res = new ArrayList<IPathElementAnnotation>( annotationsArray.length() );
    for( Object object : annotationsArray ) {
      // Each entry must be a JSON object with "message" and "kind", or a ClassCastException or
      // JSONException is thrown.
      JSONObject annotationObject = (JSONObject)object;
      res.add( new PathElementAnnotation( annotationObject.getString( "message" ),
          annotationObject.getString( "kind" ) ) );
    }
    return res;
  }

  /**
   * Parses source file information from related flow element JSON information into a result location.
   * @param object JSON object containing descriptor data
   * @param locationMatcher Object providing matching of location
   * @param projectIds Information about all projects
   * @return result location object from given flow element JSON info
   */
  private static ResultLocation getDescriptorLocation( JSONObject object,
                                                       ITestableInputLocationMatcher locationMatcher,
                                                       ViolationProjectsInfo projectIds ) {
    try {
      // A ReportException gives a null location, so one unresolvable element does not stop the
      // whole path from being built.
      return XRestViolationsUtil.getStaticViolLocation( object, projectIds, locationMatcher, true );
    } catch( ReportException e ) {
      // Location cannot be resolved, element is created without it
      return null;
    }
  }

  private static final IFlowAnalysisPathElement[] _EMPTY_PATH_ELEMENTS = new IFlowAnalysisPathElement[0];

}
