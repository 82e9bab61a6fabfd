/*
 * Builds code-duplicate path elements for a static violation, either from JSON already in hand or
 * by fetching it from DTP's staticAnalysisFindings service. create resolves the service URI from
 * the registry and returns null when none is available. The static createPathElements is shared
 * with StaticViolationsJSONParser for embedded data. getPathElements fetches the JSON, transforms
 * the raw response text, then builds one DupCodePathElement per entry of the "codeDuplicates"
 * array.
 */
package com.ellelia.xtest.reports.internal.importers.dtp;

import com.ellelia.xtest.common.dtp.DtpException;
import com.ellelia.xtest.common.dtp.IDtpPreferences;
import com.ellelia.xtest.common.dtp.IDtpServiceRegistry;
import com.ellelia.xtest.common.dtp.XRestAuthorizedClient;
import com.ellelia.xtest.common.locations.IImportLocationMatcher;
import com.ellelia.xtest.common.locations.ITestableInputLocationMatcher;
import com.ellelia.xtest.reports.ReportException;
import com.ellelia.xtest.reports.internal.importers.dtp.transform.CodeDuplicateResponseTransformer;
import com.ellelia.xtest.reports.internal.importers.dtp.transform.IStringTransformer;
import com.ellelia.xtest.results.api.IPathElement;
import com.ellelia.xtest.results.api.ResultLocation;
import com.ellelia.xtest.results.violations.DupCodePathElement;

import java.io.IOException;
import java.net.URI;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class XRestDupCodePathClient extends XRestAuthorizedClient {

   private final ITestableInputLocationMatcher _locationMatcher;
   private final XRestViolationsUtil.ViolationProjectsInfo _projects;
   private final IStringTransformer _responseTransformer;

   XRestDupCodePathClient( URI endpointURI,
                           IDtpPreferences prefs,
                           ITestableInputLocationMatcher locationMatcher,
                           XRestViolationsUtil.ViolationProjectsInfo projects,
                           IStringTransformer responseTransformer ) {
      super( endpointURI, prefs );
      _locationMatcher = locationMatcher;
      _projects = projects;
      _responseTransformer = responseTransformer;
   }

   /**
    * @param registry used to access IDtpPreferences and service URI information
    * @return the client, or null if no staticAnalysisFindings service URI is available
    * @throws DtpException
    */
   public static XRestDupCodePathClient create( IDtpServiceRegistry registry,
                                                IImportLocationMatcher importLocMatcher,
                                                XRestViolationsUtil.ViolationProjectsInfo projects )
      throws DtpException {

      String sServiceIdentifier = "staticAnalysisFindings";
      // The client is bound to version "v1.6" of the findings service. A registry with no URI for
      // it gets a warning logged and a null client, which callers treat as "no path".
      URI serviceURI = registry.getServiceURI( sServiceIdentifier, "v1.6" );
      if( serviceURI == null ) {
         Logger.getLogger().warn( "No violation flow path service URI available, cannot import results from DTP" );
         return null;
      }

      // The import matcher is wrapped in NoStatsLocationMatcher before any location is resolved,
      // so every location this client produces goes through the wrapper.
      ITestableInputLocationMatcher locationMatcher = new NoStatsLocationMatcher( importLocMatcher );
      return new XRestDupCodePathClient( serviceURI, registry.getPreferences(), locationMatcher, projects,
                                         new CodeDuplicateResponseTransformer() );
   }

   /**
    * @return array of elements in the code duplicate path/trace
    * @throws JSONException if there is an error interpreting the JSON code duplicate path data received from DTP
    * @throws IOException if there is an issue communicating over HTTP
    */
   public synchronized IPathElement[] getPathElements( String findingId ) throws JSONException, IOException {
      JSONObject result = getRawElementDescriptors( findingId );
      IPathElement[] aPathElems = createPathElements( result, _locationMatcher, _projects );
      if( aPathElems == null ) {
         return _EMPTY_PATH_ELEMENTS;
      }
      return aPathElems;
   }

   public synchronized JSONObject getRawElementDescriptors( String findingId )
      throws JSONException,
         IOException {
      // The request URI is built from the finding id plus "codeDuplicates". The response text
      // passes through the transformer before parsing, so the transformer's output must be JSON
      // object text.
      URI endpointURI = getEndpointURI( findingId, DUPLICATES_ARRAY_ATTR );
      String response = getString( endpointURI );
      String text = _responseTransformer.transform( response );
      return new JSONObject( text );
   }

   static IPathElement[] createPathElements( JSONObject object,
                                             ITestableInputLocationMatcher locationMatcher,
                                             XRestViolationsUtil.ViolationProjectsInfo projects )
      throws JSONException {
      // getJSONArray throws JSONException when "codeDuplicates" is absent, and callers rely on
      // that to tell missing data from an empty list. A present but empty array returns the shared
      // empty result.
      JSONArray duplicates = object.getJSONArray( DUPLICATES_ARRAY_ATTR );
      int duplicatesCount = duplicates.length();
      if( duplicatesCount <= 0 ) {
         return _EMPTY_PATH_ELEMENTS;
      }

      IPathElement[] aDuplicates = new IPathElement[duplicatesCount];
      for( int i = 0; i < duplicatesCount; i++ ) {
         JSONObject duplicateObj = duplicates.getJSONObject( i );

         // getString makes "desc" mandatory: a duplicate without it throws, and that aborts the
         // whole array, not just this element.
         String sDescription = duplicateObj.getString( DESCRIPTION_ATTR ); // description of the code duplicate

         ResultLocation location = null;
         Integer fileHash = null;
         try {
            location = XRestViolationsUtil.getDupCodePathElemLocation( duplicateObj, projects, locationMatcher );
            // The hash is read only when a location was resolved. A ReportException leaves both
            // null; for example, with three duplicates and a failure on the second, three elements
            // are returned and the second has no location and no "locHash".
            if( location != null ) {
               fileHash = XRestViolationsUtil.getResourceFileHash( duplicateObj );
            }
         } catch( ReportException e ) {
            // element is created without a location
         }

         aDuplicates[i] = new DupCodePathElement( sDescription, location );
         if( fileHash != null ) {
            aDuplicates[i].addAttribute( "locHash", fileHash.toString() );
         }
      }
      return aDuplicates;

   }

   private static final IPathElement[] _EMPTY_PATH_ELEMENTS = new IPathElement[0];

   // JSON Attribute keys
   private static final String DUPLICATES_ARRAY_ATTR = "codeDuplicates";
   private static final String DESCRIPTION_ATTR = "desc";

}
