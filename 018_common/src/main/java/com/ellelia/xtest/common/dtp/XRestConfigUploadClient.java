/*
 * Uploads a named test configuration for a tool, as plain text, to the test configuration upload
 * service. create returns a client only when the preferences are enabled and the registry yields a
 * service URI. isClientSupported lets callers check the registry version first. uploadConfigToDtp
 * sets the tool and name parameters and posts the payload to the API URI.
 */
package com.ellelia.xtest.common.dtp;

import com.ellelia.xtest.common.httpclient.ContentTypes;
import com.ellelia.xtest.common.httpclient.ResponseWithContentException;
import com.ellelia.xtest.common.httpclient.XRestClient;

import java.io.IOException;
import java.net.URI;

/**
 * Client for uploading DTP test configurations to DTP server.
 */

public class XRestConfigUploadClient extends XRestAuthorizedClient {

   public XRestConfigUploadClient( URI serviceURI, IDtpPreferences prefs ) {
      super(serviceURI, prefs);
   }

   /**
    * Yields null when the preferences are disabled or no URI is found; a registry exception is
    * only logged, so it also ends in null.
    */
   public static XRestConfigUploadClient create(
   IDtpServiceRegistry registry ) {
      IDtpPreferences dtpPreferences = registry.getPreferences();
      if (!dtpPreferences.isEnabled()) {
         Logger.getLogger().info("DTP registry is not enabled, cannot create dtp config upload REST client."); //$NON-NLS-1$
         return null;
      }

      URI serviceURI = null;
      try {
         serviceURI = registry.getServiceURI("testConfigurationsUpload", "v1.9");
      }
      catch (DtpException e) {
         Logger.getLogger().error(e);
      }
      if (serviceURI == null) {
         Logger.getLogger()
         .warn("No DTP TestConfiguration Service URI available, cannot create dtp upload config client."); //$NON-NLS-1$
         return null;
      }
      return new XRestConfigUploadClient(serviceURI, dtpPreferences);
   }

   /**
    * Checks whether the registry supports the version required by this service.
    * 
    * @throws DtpException if failed to connect or retrieve version from
    *                      the registry
    */
   public static boolean isClientSupported(
   IDtpServiceRegistry registry ) throws DtpException {
      return (registry.isVersionSupported("v1.9"));
   }

   /**
    * Returns true on success. An error response with content is logged and rethrown as
    * DtpException carrying the server's message, while any other I/O failure is logged and
    * reported as false.
    */
   public boolean uploadConfigToDtp( String sTool, String sConfigName, String sPayload ) throws DtpException {
      addMandatoryParam(TOOL, sTool);
      addMandatoryParam(NAME, sConfigName);
      boolean result;
      try {
         postPayload(_apiURI, sPayload, ContentTypes.APPLICATION_PLAIN_TEXT);
         result = true;
      }
      catch (ResponseWithContentException responseException) {
         Logger.getLogger().error(responseException);
         throw new DtpException(XRestClient.getMessage(responseException));
      }
      catch (IOException exception) {
         Logger.getLogger().error(exception);
         result = false;
      }
      return result;
   }

   private static String TOOL = "tool";
   private static String NAME = "name";
}
