/*
 * Reads key/value settings from the local settings endpoint into a Properties object and keeps
 * sensitive values out of the debug log. readLocalSettings fetches the JSON, copies every entry of
 * its settings object and logs each one, masking values whose keys the system service marks as
 * sensitive. Error responses become ExplainedDtpException with the server's message, obtained
 * through readMessage. I/O and parse failures become DtpException.
 */
package com.ellelia.xtest.common.dtp;

import com.ellelia.xtest.common.api.ISystemService;
import com.ellelia.xtest.common.crypto.CryptUtil;
import com.ellelia.xtest.common.httpclient.ResponseContent;
import com.ellelia.xtest.common.httpclient.ResponseWithContentException;
import com.ellelia.xtest.common.json.JSONException;
import com.ellelia.xtest.common.json.JSONObject;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.ServiceUtil;

import java.io.IOException;
import java.net.URI;
import java.util.Iterator;
import java.util.Properties;

/**
 * Service to read local settings from DTP.
 */

public class XRestLocalSettingsClient extends XRestAuthorizedClient {

   public XRestLocalSettingsClient( URI serviceURI, IParasoftServiceContext context, IDtpPreferences prefs ) {
      super(serviceURI, context, prefs);
      _context = context;
   }

   public Properties readLocalSettings() throws DtpException {
      // The service may be null, in which case cannotPrintValue treats every key as sensitive and
      // every logged value is masked.
      ISystemService service = ServiceUtil.getService(ISystemService.class, _context);

      Properties result = new Properties();
      String sJSON = null;

      try {
         sJSON = getString(getEndpointURI());
         // This is logged before the null check, which works because anonymize passes a null body
         // through unchanged.
         Logger.getLogger().debug("JSON: " + anonymize(sJSON, service)); //$NON-NLS-1$

         // A missing body, or a body with no settings object, gives an empty Properties rather
         // than an error.
         if (sJSON == null) {
            return result;
         }

         JSONObject map = new JSONObject(sJSON);
         JSONObject settingsJSONObject = map.optJSONObject(JSON_REST_SETTINGS_OBJECT);

         if (settingsJSONObject == null) {
            return result;
         }

         Iterator<?> itr = settingsJSONObject.keys();

         while (itr.hasNext()) {

            String sKey = (String)itr.next();
            String sValue = settingsJSONObject.getString(sKey);

            // The real value always goes into the result; only the logged copy is masked.
            result.setProperty(sKey, sValue);

            String sDisplayValue;

            if (cannotPrintValue(sKey, service)) {
               sDisplayValue = CryptUtil.anonymize(sValue);
            }
            else {
               sDisplayValue = sValue;
            }

            Logger.getLogger().debug("Read property: " + sKey + ":" + sDisplayValue); //$NON-NLS-1$ //$NON-NLS-2$
         }

         return result;
      }
      catch (ResponseWithContentException rwce) {
         ResponseContent responseContent = rwce.getResponseContent();
         String message = readMessage(responseContent);
         throw new ExplainedDtpException(message, rwce);
      }
      catch (IOException ioe) {
         throw new DtpException("Could not retrieve available services: " + ioe.getMessage(), ioe); //$NON-NLS-1$
      }
      catch (JSONException jsone) {
         throw new DtpException("Unable to parse response: " + anonymize(sJSON, service) + ", " + jsone.getMessage(), jsone); //$NON-NLS-1$ //$NON-NLS-2$
      }
   }

   private boolean cannotPrintValue( String sKey, ISystemService service ) {
      return (service != null) ? service.isSensitiveSetting(sKey) : true;
   }

   /**
    * Splits the body on double quotes so that each quoted key becomes a token, and masks the whole
    * text if any token is a sensitive setting name. For example, {"password":"x"} gives the tokens
    * {, password, :, x, } and is masked if password is sensitive. Without a system service, any
    * non-null body is masked.
    */
   private String anonymize( String sJSON, ISystemService systemService ) {
      if (sJSON != null) {
         String[] jsonTokens = sJSON.split("\""); //$NON-NLS-1$
         for (String token : jsonTokens) {
            if (cannotPrintValue(token, systemService)) {
               return CryptUtil.anonymize(sJSON);
            }
         }
      }
      return sJSON;
   }

   /**
    * Expects a JSON error body with a message field. A missing body, or one without that field,
    * becomes a plain DtpException instead of the caller's ExplainedDtpException.
    */
   private static String readMessage( ResponseContent responseContent ) throws DtpException {
      if (responseContent == null) {
         throw new DtpException("Couldn't parse server response");
      }
      String sJsonErrorResponse = responseContent.asString();
      try {
         JSONObject response = new JSONObject(sJsonErrorResponse);
         return response.getString(ERROR_MESSAGE);
      }
      catch (JSONException e) {
         Logger.getLogger().error(e);
         throw new DtpException("Couldn't parse server response", e);
      }
   }

   //JSON attributes
   private static final String ERROR_MESSAGE = "message";

   //Attributes for REST
   private static final String JSON_REST_SETTINGS_OBJECT = "settings";

   private final IParasoftServiceContext _context;
}
