/*
 * Obtains a single-use IDE license token. The password, minus its "IDE*" prefix, decrypts to a
 * file path. The constructor loads that file, verifies the result against this machine and the
 * given controller info, and then deletes the file. Loading reads every byte, decodes it with
 * BorrowedLicenseCrypto, parses it as UTF-8 XML and hands the IDE_LICENSE element to
 * IdeLicenseDescription.read. getLicense returns null when decryption, loading, parsing or any
 * verification check fails. Callers are expected to pass the password through isIdeLicense first,
 * because the constructor strips the prefix without checking it.
 */
package com.ellelia.xtest.lic.client.internal;

import com.ellelia.xtest.common.crypto.CryptUtil;
import com.ellelia.xtest.common.io.IOUtils;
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

public class IdeLicenseManager {

  private final int _machineId;
  
  private IdeLicenseDescription _currentLicense = null;

  private static final String IDE_LICENSE_TAG = "IDE_LICENSE";
  /**
   * isIdeLicense tests for this prefix, and the constructor removes exactly its length before
   * decrypting.
   */
  private static final String IDE_LICENSE_PASSWORD_PREFIX = "IDE*";

  /**
   * Twenty minutes, or 1,200,000 ms. A token whose expiration lies further ahead of now than this
   * is rejected.
   */
  private static final long EXP_MAX_IN_FUTURE = 20 * 60 * 1000;

  public IdeLicenseManager(final String sPassword, final LicenseControllerInfo licenseControllerInfo, 
                           final int machineId) {
    _machineId = machineId; 
    String sFile = null;
    try {
      // Precondition: sPassword is non-null and at least four characters long. Otherwise substring
      // throws, and only UnsupportedEncodingException is caught here.
      sFile = CryptUtil.decryptPassword(sPassword.substring(IDE_LICENSE_PASSWORD_PREFIX.length()));
    } catch (UnsupportedEncodingException e) {
      Logger.getLogger().error("IDE license password: can't decrypt password." , e); //$NON-NLS-1$
      // On a decryption failure the file path is unknown, so _currentLicense stays null and
      // nothing is deleted.
      return;
    }
    File storeFile = new File(sFile);
    _currentLicense = load(storeFile, licenseControllerInfo);
    // The file is deleted even when loading or verification failed, so each token file is consumed
    // once. The boolean result of File.delete is ignored.
    delete(storeFile);
  }

  public IdeLicenseDescription getLicense() {
    return _currentLicense;
  }

  /**
   * True only for a Local license type whose password is non-null and begins with the IDE prefix.
   */
  public static boolean isIdeLicense(final LicenseType licenseType, final String sPassword) {
    if (licenseType != LicenseType.Local) {
      return false;
    }
    if (sPassword == null) {
      return false; // will crash when decrypt password
    }
    if (!sPassword.startsWith(IDE_LICENSE_PASSWORD_PREFIX))
      return false;
    return true;
  }

  /**
   * Applies checks in a fixed order and returns null at the first mismatch, logging the reason.
   * The client id is compared with the controller's id, not with its tool id.
   */
  private IdeLicenseDescription verify(final LicenseControllerInfo licenseControllerInfo,
      final IdeLicenseDescription currentLicense) {
    if (currentLicense == null) {
      //no license to verify
      return null;
    }

    if ( _machineId != currentLicense.getMachineId() ) {
      Logger.getLogger().debug( "IDE lic verify failed: wrong machine id." ); //$NON-NLS-1$
      return null;
    }
    
    if (!currentLicense.getClientId().equals(licenseControllerInfo.getId())) {
      Logger.getLogger().debug( "IDE lic verify failed: wrong client id." ); //$NON-NLS-1$
      return null;
    }

    // Accepts an expiration from now up to now plus 20 minutes. For example, at now = 1,000,000
    // ms, an expiration of 2,300,000 ms exceeds 2,200,000 ms and is rejected.
    if ((currentLicense.getExpiration() < System.currentTimeMillis())
        || (currentLicense.getExpiration() > System.currentTimeMillis() + EXP_MAX_IN_FUTURE)) {
      Logger.getLogger().debug("IDE lic verify failed: expired."); //$NON-NLS-1$
      return null;
    }

    // Only the major and minor versions are compared. The licensed tool id itself is never
    // checked.
    if ((licenseControllerInfo.getMajorVersion() != currentLicense.getLicensedToolInfo()
        .getMajorVersion())
        || (licenseControllerInfo.getMinorVersion() != currentLicense.getLicensedToolInfo()
            .getMinorVersion())) {
      Logger.getLogger().debug( "IDE lic verify failed: wrong version." ); //$NON-NLS-1$
      return null;
    }

    return currentLicense;
  }

  /**
   * IO and XML failures are logged and yield null, while runtime exceptions propagate to the
   * constructor.
   */
  private IdeLicenseDescription load(final File storeFile, final LicenseControllerInfo licenseControllerInfo) {

    IdeLicenseDescription ret = null;
    try {
      ret = load(storeFile);
      ret = verify(licenseControllerInfo, ret);
    } catch (XMLException e) {
      Logger.getLogger().error("Cannot load ide license...", e); //$NON-NLS-1$
    } catch (IOException e) {
      Logger.getLogger().error("Cannot load ide license...", e); //$NON-NLS-1$
    }
    return ret;
  }

  private void delete(final File storeFile) {
    storeFile.delete();
  }

  private static IdeLicenseDescription load(final File file) throws IOException, XMLException {
    // A missing file is reported as "no license" rather than as an error.
    if (!file.exists()) {
      Logger.getLogger().debug("IDE licene is not available.");
      return null;
    }
    Logger.getLogger().debug( "PARASOFT_DEBUG: file with token: " + file.getCanonicalPath() );

    // read encoded string from the file
    BufferedInputStream bis = null;
    try {
      //read encoded entitlement string
      FileInputStream fis = new FileInputStream(file);
      bis = new BufferedInputStream(fis);
      // The whole file is read into memory before decoding, because decoding works on the complete
      // byte array.
      byte[] tokenBytes = readByteArray(bis);

      // decode string
      tokenBytes = BorrowedLicenseCrypto.decode(tokenBytes);

      IdeLicenseDescription license = load(tokenBytes);
      return license;

    } finally {
      IOUtils.close(bis);
    }
  }

  private static IdeLicenseDescription load(final byte[] tokenBytes) throws XMLException{
    // load string
    if (tokenBytes == null) {
      return null;
    }

    StringBuffer buffer = new StringBuffer();
    for (byte b : tokenBytes) {
      buffer.append(b).append(" ");
    }

    Logger.getLogger().debug( "PARASOFT_DEBUG: loading license token: " + buffer.toString() );

    // These alternative decodings only feed debug logging. Any Throwable is swallowed, so they
    // cannot change the result.
    try {
      String str = new String(tokenBytes);
      Logger.getLogger().debug( "PARASOFT_DEBUG: license token as string: " + str );

      String utf8 = new String(tokenBytes, "UTF-8");
      Logger.getLogger().debug( "PARASOFT_DEBUG: license token as UTF-8: " + utf8 );

      String utf16 = new String(tokenBytes, "UTF-16");
      Logger.getLogger().debug( "PARASOFT_DEBUG: license token as UTF-16: " + utf16 );

      String big5 = new String(tokenBytes, "Big5");
      Logger.getLogger().debug( "PARASOFT_DEBUG: license token as Big5: " + big5 );

      String gb2312 = new String(tokenBytes, "GB2312");
      Logger.getLogger().debug( "PARASOFT_DEBUG: license token as GB2312: " + gb2312 );
    }
    catch (Throwable t) {
      Logger.getLogger().debug( "PARASOFT_DEBUG: exception caught during decoding. " + t.getMessage() );
    }

    ByteArrayInputStream bais = null;
    try {
      bais = new ByteArrayInputStream(tokenBytes);
      Reader reader = null;
      try {
        // Java platforms must support UTF-8, so the default-encoding fallback is reached only if
        // that guarantee does not hold.
        reader = new InputStreamReader(bais, "UTF-8"); //$NON-NLS-1$
      } catch (UnsupportedEncodingException e) {
        Logger.getLogger().warn("UTF-8 is unsupported. Creating Input stream reader with default encoding instead.", e); //$NON-NLS-1$
        reader = new InputStreamReader(bais); //use default encoding
      }
Logger.getLogger().debug( "Creating InputStreamReader from byte array and setting encoding UTF-8" );
      InputSource inputSource = new InputSource(reader);
Logger.getLogger().debug( "Creating InputSource from InputStreamReader" );
      inputSource.setEncoding("UTF-8"); //$NON-NLS-1$
Logger.getLogger().debug( "Encoding of InputSource is set asUTF-8" );

      // get document
      Document document = XMLUtil.getXmlDocument(inputSource);
      // get license node
      Node borrowedLicenseNode = XMLUtil.findNodeByName2(document, IDE_LICENSE_TAG);
      // read returns null for a null node, so a document without an IDE_LICENSE element yields no
      // license rather than an exception.
      IdeLicenseDescription license = IdeLicenseDescription.read(borrowedLicenseNode);
      return license;
    } finally {
      IOUtils.close(bais);
    }

  }

  /**
   * Copies the stream one byte at a time until end of stream. An empty file gives an empty array,
   * and the caller keeps ownership of and closes the input stream.
   */
  private static byte[] readByteArray(final InputStream inputStream) throws IOException {
    ByteArrayOutputStream baos = null;
    try {
      baos = new ByteArrayOutputStream();
      int c = inputStream.read();
      while (c != -1) {
        baos.write(c);
        c = inputStream.read();
      }
      baos.flush();
      return baos.toByteArray();
    } finally {
      IOUtils.close(baos);
    }
  }

}
