/*
 * Looks up the newest build that matches a result filter and a kind of run. create checks the
 * preferences and gets the service URI from the registry. getLatestBuildId then builds the query
 * with getBuildsURI, fetches it with the long timeout and passes the text to
 * getLatestBuildIdFromJSON, which takes the id of the first array element. Failures in building
 * the URI or making the request come back as DtpException, while an empty or unparseable response
 * yields null.
 */
package com.ellelia.xtest.common.dtp;

import com.ellelia.xtest.common.httpclient.ResponseWithContentException;
import com.ellelia.xtest.common.httpclient.URIBuilder;
import com.ellelia.xtest.common.httpclient.XRestClient;
import com.ellelia.xtest.common.json.JSONArray;
import com.ellelia.xtest.common.json.JSONException;
import com.ellelia.xtest.common.json.JSONObject;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

/**
 * Gets builds from DTP registry.
 */
public final class XRestBuildsClient extends XRestAuthorizedClient {

   private XRestBuildsClient( URI buildsURI, IDtpPreferences prefs ) {
      super(buildsURI, prefs);
   }

   /**
    * The type of runs that will be considered to determine the builds to return
    */
   public static enum RunType {
      STATIC_ANALYSIS,

      DYNAMIC_ANALYSIS,

      COVERAGE,

      METRICS
   }

   private static final String PARAM_RUN_TYPES = "runTypes";
   private static final String PARAM_DETAILED_RUN_TYPES = "detailedRunTypes";
   private static final String STATIC_ANALYSIS_RUN_TYPE = "staticAnalysis";
   private static final String DYNAMIC_ANALYSIS_RUN_TYPE = "dynamicAnalysis";
   private static final String COVERAGE_RUN_TYPE = "coverage";
   private static final String METRICS_RUN_TYPE = "metrics";
   private static final String PARAM_FILTER = "filterId";
   private static final String PARAM_LIMIT = "limit";

   /**
    * Sent as the limit parameter, so the server is asked for at most one build; that is why
    * getLatestBuildIdFromJSON reads only element 0.
    */
   private static final int BUILDS_LIMIT = 1;

   /**
    * Adds limit, filterId and one run-type parameter to the given builder, which is changed in
    * place. Static analysis uses runTypes and the other three kinds use detailedRunTypes; for
    * example filterId 7 with COVERAGE adds limit=1, filterId=7 and detailedRunTypes=coverage.
    * runType must not be null, since switching on a null enum throws NullPointerException.
    */
   protected static URI getBuildsURI( URIBuilder uriBuilder, int filterId, RunType runType ) throws URISyntaxException {
      uriBuilder.addParameter(PARAM_LIMIT, String.valueOf(BUILDS_LIMIT));
      uriBuilder.addParameter(PARAM_FILTER, String.valueOf(filterId));
      switch (runType) {
         case STATIC_ANALYSIS:
            uriBuilder.addParameter(PARAM_RUN_TYPES, STATIC_ANALYSIS_RUN_TYPE);
            break;
         case COVERAGE:
            uriBuilder.addParameter(PARAM_DETAILED_RUN_TYPES, COVERAGE_RUN_TYPE);
            break;
         case DYNAMIC_ANALYSIS:
            uriBuilder.addParameter(PARAM_DETAILED_RUN_TYPES, DYNAMIC_ANALYSIS_RUN_TYPE);
            break;
         case METRICS:
            uriBuilder.addParameter(PARAM_DETAILED_RUN_TYPES, METRICS_RUN_TYPE);
            break;
      }
      return uriBuilder.build();
   }

   /**
    * Returns null for an empty array, and also for JSON that fails to parse or lacks an id, which
    * is logged as a warning.
    */
   protected static String getLatestBuildIdFromJSON( String buildsJSON ) {
      try {
         JSONArray buildsArray = new JSONArray(buildsJSON);
         if (buildsArray.length() > 0) {
            JSONObject buildObj = buildsArray.getJSONObject(0);
            String buildId = buildObj.getString("id"); //$NON-NLS-1$
            return buildId;
         }
      }
      catch (JSONException ex) {
         Logger.getLogger().warn("Unable to parse builds", ex); //$NON-NLS-1$
      }
      return null;
   }

   public String getLatestBuildId( int filterId, RunType runType ) throws DtpException {
      try {
         URI buildsURI = getBuildsURI(getEndpointBuilder(), filterId, runType);
         String buildsJSON = getString(buildsURI, XRestClient.TimeoutCategory.LONG);
         return getLatestBuildIdFromJSON(buildsJSON);
      }
      catch (ResponseWithContentException ex) {
         throw new DtpException(ex);
      }
      catch (IOException ex) {
         throw new DtpException(ex);
      }
      catch (URISyntaxException e) {
         throw new DtpException(e);
      }
   }

   /**
    * Returns null, after logging, when the preferences are disabled or no service URI is obtained;
    * a registry failure is only logged, so it also ends in null.
    */
   public static XRestBuildsClient create( IDtpServiceRegistry registry ) {
      IDtpPreferences dtpPreferences = registry.getPreferences();
      if (!dtpPreferences.isEnabled()) {
         Logger.getLogger().info("DTP registry is not enabled, cannot create builds REST client for DTP."); //$NON-NLS-1$
         return null;
      }

      URI serviceURI = null;
      try {
         serviceURI = registry.getServiceURI("builds", "v1.9");
      }
      catch (DtpException e) {
         Logger.getLogger().error(e);
      }
      if (serviceURI == null) {
         Logger.getLogger().warn("No builds service URI available, cannot create builds REST client for DTP"); //$NON-NLS-1$
         return null;
      }
      return new XRestBuildsClient(serviceURI, dtpPreferences);
   }
}
