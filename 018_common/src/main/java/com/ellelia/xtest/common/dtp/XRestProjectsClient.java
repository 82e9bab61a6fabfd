/*
 * Lists the active projects known to the server as DtpProjectInfo entries. getAllProjects adds the
 * active=true parameter, fetches the endpoint and passes the body to parseJSON, which reads a
 * top-level array of objects that each have an integer id and a name.
 */
package com.ellelia.xtest.common.dtp;

import com.ellelia.xtest.common.json.JSONArray;
import com.ellelia.xtest.common.json.JSONException;
import com.ellelia.xtest.common.json.JSONObject;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/**
 * Service to read available DTP projects. 
 */

public class XRestProjectsClient extends XRestAuthorizedClient {
   public XRestProjectsClient( URI serviceUri, IParasoftServiceContext context, IDtpPreferences prefs ) {
      super(serviceUri, context, prefs);
   }

   /**
    * Does not catch JSONException, so a malformed body or an element without id or name propagates
    * to getAllProjects, which wraps it with the raw response text. An empty array gives an empty
    * list.
    */
   protected static List<DtpProjectInfo> parseJSON( String sJSON ) {
      List<DtpProjectInfo> result = new ArrayList<DtpProjectInfo>();
      JSONArray projectsJSON = new JSONArray(sJSON);

      int projectsLength = projectsJSON.length();

      for (int i = 0; i < projectsLength; i++) {
         JSONObject projectJSON = projectsJSON.getJSONObject(i);
         int projectId = projectJSON.getInt(JSON_PROJECT_ID);
                   String sProjectName = projectJSON.getString(JSON_PROJECT_NAME);
         DtpProjectInfo project = new DtpProjectInfo(sProjectName, projectId);
         result.add(project);
      }
      return result;
   }

   public List<DtpProjectInfo> getAllProjects() throws DtpException {
      List<DtpProjectInfo> result = null;
      String sJSON = null;
      try {
         URI registryUri = getEndpointURI();
         addMandatoryParam(MANDATORY_PARAM_ACTIVE, Boolean.TRUE.toString());
         sJSON = getString(registryUri);
         Logger.getLogger().debug("JSON: " + sJSON); //$NON-NLS-1$

         // A null body returns null rather than an empty list, so callers can tell "no data" apart
         // from "no projects".
         if (sJSON == null) {
            Logger.getLogger().warn("No data at registry endpoint " + registryUri); //$NON-NLS-1$
            return null;
         }

         result = parseJSON(sJSON);
         return result;
      }
      catch (IOException ioe) {
         throw new DtpException("Could not retrieve available projects: " + ioe.getMessage(), ioe); //$NON-NLS-1$
      }
      catch (JSONException jsone) {
         // The full response text goes into the message so that the failing input can be seen.
         throw new DtpException("Unable to parse response: " + sJSON + ", " + jsone.getMessage(), jsone); //$NON-NLS-1$ //$NON-NLS-2$
      }
   }

   //JSON attributes
   private static final String JSON_PROJECT_NAME = "name";
   private static final String JSON_PROJECT_ID = "id";
   private static final String MANDATORY_PARAM_ACTIVE = "active";
}
