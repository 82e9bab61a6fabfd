/*
 * Downloads a rule map archive from a DTP server and saves it as a local zip file. The static
 * factory create looks up the ruleMapResources v1.9 endpoint in the service registry. It logs and
 * returns null when DTP is disabled or no endpoint is registered. downloadRulePack checks the
 * destination, attaches the rulemap parameter and fetches the whole response as bytes before
 * writing it out. It reports every failure by logging and returning null, not by throwing.
 */
package com.ellelia.xtest.configuration.dtp;

import com.ellelia.xtest.common.dtp.DtpException;
import com.ellelia.xtest.common.dtp.IDtpPreferences;
import com.ellelia.xtest.common.dtp.IDtpServiceRegistry;
import com.ellelia.xtest.common.dtp.XRestAuthorizedClient;
import com.ellelia.xtest.common.httpclient.ResponseWithContentException;
import com.ellelia.xtest.common.io.IOUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;

/**
 * Dtp REST client for retrieving rule maps (downloads rule map archive from DTP).
 */
public class XRestRulemapDtpClient extends XRestAuthorizedClient {

  public XRestRulemapDtpClient( URI endpointURI, IDtpPreferences prefs ) {
    super( endpointURI, prefs );
  }

  /**
   * Callers must handle a null result; only a DtpException from the registry lookup is passed up.
   */
  public static XRestRulemapDtpClient create( IDtpServiceRegistry registry ) throws DtpException {
    IDtpPreferences dtpPreferences = registry.getPreferences();
    if( !dtpPreferences.isEnabled() ) {
      Logger.getLogger().info( "DTP registry is not enabled, cannot create rulemap dtp REST client." );
      return null;
    }
    URI uri = registry.getServiceURI( "ruleMapResources", "v1.9" );
    if( uri == null ) {
      Logger.getLogger().warn( "No DTP ruleMapResources URI available, cannot create dtp rulemap client." );
      return null;
    }

    return new XRestRulemapDtpClient( uri, dtpPreferences );
  }

  /**
   * @param sConfigProperty rulemap identifier passed as the mandatory "rulemap" request parameter
   * @param destZipFile destination zip file to store downloaded rulemap
   * @return file where rulemap was downloaded; null if download failed
   */
  public File downloadRulePack( String sConfigProperty, File destZipFile ) {
    Logger.getLogger().info( "Downloading rulemap from dtp:" + sConfigProperty );

    File parent = destZipFile.getParentFile();
    // A directory target, or one whose parent folder is missing, is refused; for example new
    // File("rulemap.zip") has no parent and is rejected even though it would resolve against the
    // working directory.
    if( destZipFile.isDirectory() || parent == null || !parent.exists() ) {
      Logger.getLogger().error( "Improper destination file: " + destZipFile );
      return null;
    }

    addMandatoryParam( "rulemap", sConfigProperty );
    byte[] bytes = null;
    try {
      // The whole archive is held in memory before the file is opened, so a failed download leaves
      // destZipFile untouched.
      bytes = getBytes( _apiURI );
    }
    catch( ResponseWithContentException e ) {
      int statusCode = e.getCode();
      Logger.getLogger().
          error( "Unable to download rulemap from dtp, status code: " + statusCode + ", message: " + e.getMessage() );
      return null;
    }
    catch( IOException e ) {
      Logger.getLogger().error( e );
      return null;
    }

    FileOutputStream fos = null;
    try {
      fos = new FileOutputStream( destZipFile );
      fos.write( bytes );
    }
    catch( IOException e ) {
      Logger.getLogger().error( e );
      return null;
    }
    finally {
      // Closing in finally releases the handle on both the success and the write-failure path; a
      // failed write may still leave a partial file.
      IOUtils.close( fos );
    }

    return destZipFile;
  }
}
