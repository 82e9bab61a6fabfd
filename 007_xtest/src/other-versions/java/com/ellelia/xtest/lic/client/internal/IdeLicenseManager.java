/*
 * Obtains a short-lived IDE license from a local file whose path is carried, encrypted, in a
 * password that starts with the IDE* prefix. The constructor strips the prefix and decrypts the
 * rest into a file path. It then reads and decodes the file, parses its IDE_LICENSE XML into a
 * description, and checks that against this machine and the license controller. Once the path is
 * known, the file is deleted even when no license came out of it. isIdeLicense tells callers
 * beforehand whether a password belongs here, and getLicense returns the verified description or
 * null.
 */
package com.ellelia.xtest.lic.client.internal;

import com.ellelia.xtest.common.crypto.CryptUtil;
import com.ellelia.xtest.common.io.IOUtils;
import com.ellelia.xtest.common.xml.XMLException;
import com.ellelia.xtest.common.xml.XMLUtil;
import com.ellelia.xtest.lic.client.internal.validator.CryptoUtils;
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
  /**
   * Compared against the license's machine id in verify.
   */
  private final int _machineId;
  /**
   * Stays null when decryption, loading or verification fails.
   */
  private IdeLicenseDescription _currentLicense = null;

  private static final String IDE_LICENSE_TAG = "IDE_LICENSE";
  private static final String IDE_LICENSE_PASSWORD_PREFIX = "IDE*";
  /**
   * Twenty minutes in milliseconds: 1000 × 60 × 20 = 1,200,000. verify rejects an expiration
   * further ahead than this.
   */
  private static final long EXP_MAX_IN_FUTURE = 1000l * 60 * 20;

  /**
   * Expects sPassword to carry the prefix, as isIdeLicense checks; the first four characters are
   * dropped unconditionally before decryption.
   */
  public IdeLicenseManager(String sPassword, LicenseControllerInfo licenseControllerInfo, int machineId) {
    _machineId = machineId;
    String sFile = null;
    try {
      sFile = CryptUtil.decryptPassword( sPassword.substring( IDE_LICENSE_PASSWORD_PREFIX.length() ) );
    } catch (UnsupportedEncodingException e) {
      Logger.getLogger().error( "IDE license password: can't decrypt password.", e );
      // On a decryption failure no file is touched and the license stays null.
      return;
    }
    File storeFile = new File(sFile);
    _currentLicense = load(storeFile, licenseControllerInfo);
    // The file is deleted right after it is read, so its content can be consumed only once.
    delete(storeFile);
  }

  public IdeLicenseDescription getLicense() {
    return _currentLicense;
  }

  /**
   * True only for a Local license type with a non-null password that starts with the prefix.
   */
  public static boolean isIdeLicense(LicenseType licenseType, String sPassword) {
    if( licenseType != LicenseType.Local ) {
      return false;
    }
    if( sPassword == null ) {
      return false;
    }
    if( !sPassword.startsWith( IDE_LICENSE_PASSWORD_PREFIX ) ) {
      return false;
    }
    return true;
  }

  /**
   * Returns null at the first mismatch, checking in order: machine id, client id, expiration
   * window, then major and minor version. The expiration must fall between now and now plus 20
   * minutes. For example, at time T an expiration of T + 10 min passes and T + 25 min is rejected.
   */
  private IdeLicenseDescription verify(LicenseControllerInfo licenseControllerInfo, IdeLicenseDescription currentLicense) {
    if (currentLicense == null) {
      return null;
    }

    if (_machineId != currentLicense.getMachineId()) {
      Logger.getLogger().debug("IDE lic verify failed: wrong machine id.");
      return null;
    }

    if (!currentLicense.getClientId().equals(licenseControllerInfo.getId())) {
      Logger.getLogger().debug("IDE lic verify failed: wrong client id.");
      return null;
    }

    if( currentLicense.getExpiration() < System.currentTimeMillis() ) {
      Logger.getLogger().debug("IDE lic verify failed: expired.");
      return null;
    }
    if (currentLicense.getExpiration() > System.currentTimeMillis() + EXP_MAX_IN_FUTURE) {
      Logger.getLogger().debug("IDE lic verify failed: expired.");
      return null;
    }

    if ((licenseControllerInfo.getMajorVersion() != currentLicense.getLicensedToolInfo().getMajorVersion()) ||
        (licenseControllerInfo.getMinorVersion() != currentLicense.getLicensedToolInfo().getMinorVersion())) {
      Logger.getLogger().debug("IDE lic verify failed: wrong version.");
      return null;
    }

    return currentLicense;
  }

  /**
   * I/O and XML failures are logged and turned into null, so the constructor never sees these
   * exceptions.
   */
  private IdeLicenseDescription load(File storeFile, LicenseControllerInfo licenseControllerInfo) {
    try {
      IdeLicenseDescription ideLicenseDescription = load(storeFile);
      return verify(licenseControllerInfo, ideLicenseDescription);
    } catch (XMLException e) {
      Logger.getLogger().error("Cannot load ide license...", e);
    } catch (IOException e) {
      Logger.getLogger().error("Cannot load ide license...", e);
    }
    return null;
  }

  private void delete(File storeFile) {
    storeFile.delete();
  }

  /**
   * A missing file gives null, which verify passes through unchanged.
   */
  private static IdeLicenseDescription load(File file) throws IOException, XMLException {
    if (file.exists() == false) {
      Logger.getLogger().debug("IDE licene is not available.");
      return null; // file does not exist
    }
    BufferedInputStream bis = null;
    try {
      FileInputStream fis = new FileInputStream(file);
      bis = new BufferedInputStream(fis);
      byte[] aByte = readByteArray(bis);
      // The raw file bytes are decoded by CryptoUtils before they are parsed as XML.
      aByte = CryptoUtils.decodeData(aByte);
      IdeLicenseDescription bld = load(aByte);
      return bld;
    } finally {
      IOUtils.close(bis);
    }
  }

  /**
   * Reads the bytes as UTF-8, falling back to the platform default only if UTF-8 is unsupported,
   * then hands the IDE_LICENSE element to IdeLicenseDescription.read.
   */
  private static IdeLicenseDescription load(byte[] aByte) throws XMLException {
    if (aByte == null) {
      return null;
    }

    ByteArrayInputStream bais = null;

    try {
      bais = new ByteArrayInputStream(aByte);
      Reader reader = null;
      try {
        reader = new InputStreamReader(bais, "UTF-8");
      } catch (UnsupportedEncodingException e) {
        Logger.getLogger().warn(
            "UTF-8 is unsupported. Creating Input stream reader with default encoding instead.", e);
        reader = new InputStreamReader(bais);
      }
      Logger.getLogger().debug("Creating InputStreamReader from byte array and setting encoding UTF-8");
      InputSource inputSource = new InputSource(reader);
      Logger.getLogger().debug("Creating InputSource from InputStreamReader");
      inputSource.setEncoding("UTF-8");
      Logger.getLogger().debug("Encoding of InputSource is set asUTF-8");
      Document document = XMLUtil.getXmlDocument(inputSource);

      Node borrowedLicenseNode = XMLUtil.findNodeByName2(document, IDE_LICENSE_TAG);

      IdeLicenseDescription bld = IdeLicenseDescription.read(borrowedLicenseNode);

      return bld;
    } finally {
      IOUtils.close(bais);
    }
  }

  /**
   * Reads one byte at a time until -1; the buffered stream passed in by the file loader keeps this
   * from going to the file for every byte.
   */
  private static byte[] readByteArray(InputStream is) throws IOException {
    ByteArrayOutputStream baos = null;
    try {
      baos = new ByteArrayOutputStream();
      int c = is.read();
      while (c != -1) {
        baos.write(c);
        c = is.read();
      }
      baos.flush();
      return baos.toByteArray();
    } finally {
      IOUtils.close(baos);
    }
  }

}
