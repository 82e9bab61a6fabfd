/*
 * Loads a license that another process has left in an encrypted file, checks it against this
 * machine and the license controller, then deletes the file. The constructor turns the password
 * into a file path. It reads the whole file, decrypts it, parses it as UTF-8 XML and builds the
 * description from the IDE_LICENSE element, then runs it through the checks in verify. Any failure
 * along this path leaves getLicense returning null.
 */
package com.ellelia.xtest.lic.client.internal;

import com.ellelia.xtest.common.crypto.CryptUtil;
import com.ellelia.xtest.common.io.IOUtils;
import com.ellelia.xtest.common.nativecode.NativeCodeException;
import com.ellelia.xtest.common.nativecode.NativeEnvironment;
import com.ellelia.xtest.common.xml.XMLException;
import com.ellelia.xtest.common.xml.XMLUtil;
import com.ellelia.xtest.services.api.license.LicenseControllerInfo;
import com.ellelia.xtest.services.api.license.LicenseType;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class IdeLicenseManager
{
  /**
   * Machine id that the license's own machine id must equal for verification to pass.
   */
  private final int _machineId;
  /**
   * Stays null unless decryption, loading and every check in verify succeed.
   */
  private IdeLicenseDescription _currentLicense = null;

  private static final String IDE_LICENSE_TAG = "IDE_LICENSE";
  /**
   * Marks a Local-license password whose remainder is an encrypted path to the license file.
   */
  private static final String IDE_LICENSE_PASSWORD_PREFIX = "IDE*";

  /**
   * How far in the future license expiration date may be set.
   */
  private static final long EXP_MAX_IN_FUTURE = 20 * 60 * 1000;

  public IdeLicenseManager( String sPassword, LicenseControllerInfo licenseControllerInfo, int machineId )
  {
    _machineId = machineId;

    String sFile = null;
    try {
      // Expects a password accepted by isIdeLicense: the 4 characters of the prefix are cut off
      // and the rest is decrypted to a file path, so "IDE*abc" decrypts "abc".
      sFile = CryptUtil.decryptPassword( sPassword.substring( IDE_LICENSE_PASSWORD_PREFIX.length() ) );
    } catch( UnsupportedEncodingException e ) {
      Logger.getLogger().error( "IDE license password: can't decrypt password.", e );
      // The path is unknown here, so no file is loaded or deleted and the license stays null.
      return;
    }

    File storeFile = new File( sFile );
    _currentLicense = load( storeFile, licenseControllerInfo );
    // Runs after loading whether or not the license passed verification, so the file can be read
    // only once.
    delete( storeFile );
  }

  public IdeLicenseDescription getLicense()
  {
    return _currentLicense;
  }

  // password of a local license pointing to the encrypted license file
  public static boolean isIdeLicense( LicenseType licenseType, String sPassword )
  {
    if( licenseType != LicenseType.Local ) {
      return false;
    }
    if( sPassword == null ) {
      return false;
    }
    return sPassword.startsWith( IDE_LICENSE_PASSWORD_PREFIX );
  }

  // Verify the data with license controller
  private IdeLicenseDescription verify(
    LicenseControllerInfo licenseControllerInfo, IdeLicenseDescription currentLicense )
  {

    if( currentLicense == null ) {
      return null;
    }

    // On a machine id mismatch, the value of a native environment variable is logged to help
    // diagnose it; an error while reading that variable is only logged and does not change the
    // result.
    if( _machineId != currentLicense.getMachineId() ) {
      Logger.getLogger().debug(
        "IDE lic verify failed: wrong machine id: " + _machineId + " vs " + currentLicense.getMachineId() );
      try {
        Logger.getLogger().debug(
          "Predefined interfaces variable: " + NativeEnvironment.getEnvironmentVariable( "PARASOFT_SUPPORT_NET_INTERFACES" ) );
      } catch( NativeCodeException e ) {
        Logger.getLogger().error( e );
      }
      return null;
    }

    if( !currentLicense.getClientId().equals( licenseControllerInfo.getId() ) ) {
      Logger.getLogger().debug(
        "IDE lic verify failed: wrong client id: " + currentLicense.getClientId() + " vs "
          + licenseControllerInfo.getId() );
      return null;
    }

    long now = System.currentTimeMillis();
    // The expiration must lie in the window [now, now + 20 min]; with now = 1,000,000, values from
    // 1,000,000 to 2,200,000 pass, and both 999,999 and 2,200,001 fail.
    if( (currentLicense.getExpiration() < now) || (currentLicense.getExpiration() > (now + EXP_MAX_IN_FUTURE)) ) {
      Logger.getLogger().debug(
        "IDE lic verify failed: expired: " + currentLicense.getExpiration() + " vs " + now );
      return null;
    }

    // Both the major and the minor version must match the controller exactly.
    if( (licenseControllerInfo.getMajorVersion() != currentLicense.getLicensedToolInfo().getMajorVersion())
      || (licenseControllerInfo.getMinorVersion() != currentLicense.getLicensedToolInfo().getMinorVersion()) ) {
      Logger.getLogger().debug(
        "IDE lic verify failed: wrong version: " + licenseControllerInfo.getMajorVersion() + " vs "
          + currentLicense.getLicensedToolInfo().getMajorVersion() + " and " + licenseControllerInfo.getMinorVersion() + " vs "
          + currentLicense.getLicensedToolInfo().getMinorVersion() );
      return null;
    }
    return currentLicense;
  }

  /**
   * Reading and checking are combined here so that every XML, I/O or decryption failure becomes a
   * logged null, and the constructor never sees an exception.
   */
  private IdeLicenseDescription load( File storeFile, LicenseControllerInfo licenseControllerInfo )
  {
    try {
      IdeLicenseDescription ideLicenseDescription = load( storeFile );
      return verify( licenseControllerInfo, ideLicenseDescription );
    } catch( XMLException e ) {
      Logger.getLogger().error( "Cannot load ide license...", e );
    } catch( IOException e ) {
      Logger.getLogger().error( "Cannot load ide license...", e );
    } catch( IllegalArgumentException e ) {
      Logger.getLogger().error( "Cannot decrypt ide license...", e );
    }
    return null;
  }

  private void delete( File storeFile )
  {
    storeFile.delete();
  }

  private static IdeLicenseDescription load( File file ) throws IOException, XMLException
  {
    if( !file.exists() ) {
      Logger.getLogger().debug( "IDE licene is not available." );
      // A missing file gives null, which verify passes straight through as null.
      return null;
    }

    BufferedInputStream bis = null;
    try {
      FileInputStream fis = new FileInputStream( file );
      bis = new BufferedInputStream( fis );
      byte[] aByte = readByteArray( bis );
      // The whole file is decrypted as a single block before any parsing.
      aByte = CryptUtil.decrypt( aByte );
      IdeLicenseDescription bld = load( aByte );
      return bld;
    } finally {
      IOUtils.close( bis );
    }
  }

  private static IdeLicenseDescription load( byte[] aByte ) throws XMLException
  {
    // A null buffer gives no license instead of a parse error.
    if( aByte == null ) {
      return null;
    }

    ByteArrayInputStream bais = null;
    try {
      bais = new ByteArrayInputStream( aByte );
      Reader reader = null;
      try {
        // The Java platform must support UTF-8, so the default-encoding fallback is not expected
        // to run.
        reader = new InputStreamReader( bais, "UTF-8" );
      } catch( UnsupportedEncodingException e ) {
        Logger.getLogger().warn( "UTF-8 is unsupported. Creating Input stream reader with default encoding instead.", e );
        reader = new InputStreamReader( bais );
      }

      Logger.getLogger().debug( "Creating InputStreamReader from byte array and setting encoding UTF-8" );
      InputSource inputSource = new InputSource( reader );
      Logger.getLogger().debug( "Creating InputSource from InputStreamReader" );
      inputSource.setEncoding( "UTF-8" );
      Logger.getLogger().debug( "Encoding of InputSource is set asUTF-8" );
      Document document = XMLUtil.getXmlDocument( inputSource );

      // The license data is taken from the IDE_LICENSE element, not from the document root.
      Node borrowedLicenseNode = XMLUtil.findNodeByName2( document, IDE_LICENSE_TAG );

      IdeLicenseDescription bld = IdeLicenseDescription.read( borrowedLicenseNode );
      return bld;
    } finally {
      IOUtils.close( bais );
    }
  }

  /**
   * Reads one byte at a time until end of stream (-1); the caller's BufferedInputStream keeps
   * these single reads cheap.
   */
  private static byte[] readByteArray( InputStream is ) throws IOException
  {
    ByteArrayOutputStream baos = null;
    try {
      baos = new ByteArrayOutputStream();
      int c = is.read();
      while( c != -1 ) {
        baos.write( c );
        c = is.read();
      }
      baos.flush();
      return baos.toByteArray();
    } finally {
      IOUtils.close( baos );
    }
  }

}
