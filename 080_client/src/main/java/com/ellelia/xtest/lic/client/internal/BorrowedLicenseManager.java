/*
 * Keeps the single current borrowed license in current.bor inside the store directory. Licenses it
 * replaces or releases move to released_*.bor files, which are later released on the license
 * server and deleted. Each file holds the XML from BorrowedLicenseDescription.store, encrypted as
 * one block with CryptUtil. The in-memory copy is cached together with the file's lastModified
 * time and reloaded when that time changes. applyBorrowedLicense replaces the current license;
 * releaseLicense moves it aside and then runs processReleassing, which keeps only the files whose
 * release failed so a later call can try them again.
 */
package com.ellelia.xtest.lic.client.internal;

import com.ellelia.xtest.common.crypto.CryptUtil;
import com.ellelia.xtest.common.io.FileUtil;
import com.ellelia.xtest.common.io.IOUtils;
import com.ellelia.xtest.common.xml.XMLException;
import com.ellelia.xtest.common.xml.XMLUtil;
import com.ellelia.xtest.common.xml.XMLWriteException;
import com.ellelia.xtest.lic.client.LicenseStatus;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.license.LicenseControllerInfo;
import com.ellelia.xtest.services.api.license.LicenseFeature;
import com.ellelia.xtest.services.api.license.LicenseType;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Borrow license manager gather information about current borrowed license.
 */
public class BorrowedLicenseManager {

  private BorrowedLicenseDescription _current = null;
  /**
   * -1 means no file; it matches what getLastModified returns for a missing file, so getLicense
   * does not reload when there is no current license.
   */
  private long _currentLastModified = -1;

  /**
   * Dir where all borrowed licenses descriptors are stored.
   */
  private File _storeDir = null;

  /**
   * Sent to the license server with every release request.
   */
  private final int _machineId;

  private static final String CURRENT_FILE_NAME = "current.bor"; //$NON-NLS-1$
  private static final String BORROWED_LICENSE_EXT = ".bor"; //$NON-NLS-1$
  private static final String RELEASED_FILE_NAME_PREFIX = "released_"; //$NON-NLS-1$

  private static final String BORROWED_LICENSE_TAG = "BORROWED_LICENSE"; //$NON-NLS-1$

  /**
   * One minute in milliseconds, used to convert between durations and expiration times.
   */
  private static final long _MINUTE_IN_MILLIS = 60000;

  private IParasoftServiceContext _context;

  /**
   * Constructor of license manager providing info about currently borrowed
   * license.
   * @param storeDir - file dir to check for licenses
   * @param machineId - id of this machine, used when releasing licenses
   * @param context - service context
   */
  BorrowedLicenseManager( File storeDir, int machineId, IParasoftServiceContext context ) {
    _storeDir = storeDir;
    _machineId = machineId;
    _context = context;
    // Loads the current file right away; failures are only logged and leave the current license
    // null.
    load();
  }

  /**
   * @throws BorrowedLicenseException - exception with details describing what's the
   * problem with borrowing store
   */
  public void checkStorage() throws BorrowedLicenseException {
    // Checks run in order and the first failure throws; the current file is checked only if it
    // exists.
    if( _storeDir == null ) {
      throw new BorrowedLicenseException( "Borrowing store dir is null!" ); //$NON-NLS-1$
    } else if( !_storeDir.exists() ) {
      throw new BorrowedLicenseException( "Borrowing store dir [" + //$NON-NLS-1$
        _storeDir.getPath() + "] not exists!" ); //$NON-NLS-1$
    } else if( !_storeDir.canRead() ) {
      throw new BorrowedLicenseException( "Borrowing store dir [" + //$NON-NLS-1$
        _storeDir.getPath() + "] has not read privileges!" ); //$NON-NLS-1$
    } else if( !_storeDir.canWrite() ) {
      throw new BorrowedLicenseException( "Borrowing store dir [" + //$NON-NLS-1$
        _storeDir.getPath() + "] has not write privileges!" ); //$NON-NLS-1$
    }
    File currentLicenseFile = getCurrentFile();
    if( currentLicenseFile.exists() && !currentLicenseFile.canRead() ) {
      throw new BorrowedLicenseException( "Borrowed license file [" + //$NON-NLS-1$
        currentLicenseFile.getPath() + "] has not read privileges!" ); //$NON-NLS-1$
    } else if( currentLicenseFile.exists() && !currentLicenseFile.canWrite() ) {
      throw new BorrowedLicenseException( "Borrowed license file [" + //$NON-NLS-1$
        currentLicenseFile.getPath() + "] has not write privileges!" ); //$NON-NLS-1$
    }
  }

  /**
   * @return null if no borrowed license is currently stored
   */
  public BorrowedLicenseDescription getLicense() {
    // Reloads when the file was rewritten or deleted since the last load; a deleted file gives -1,
    // the load then returns null, and so does this method.
    if( _currentLastModified != getLastModified( getCurrentFile() ) ) {
      load();
    }
    return _current;
  }

  /**
   * Sets and saves currently borrowed license.
   * If the current borrowed license differs in connection or tool, it is moved to released.
   *
   * @param bld - license to apply
   * @throws BorrowedLicenseException - exception with details of the problem
   */
  public void applyBorrowedLicense( BorrowedLicenseDescription bld ) throws BorrowedLicenseException {
    if( bld == null ) {
      throw new BorrowedLicenseException( "BorrowedLicenseDescription cannot be null!" ); //$NON-NLS-1$
    }
    try {
      // With the same connection and tool, the current file is overwritten in place and nothing is
      // released. Otherwise the old file is moved to released first. If that move fails, the
      // IOException stops the new license from being saved.
      if( !bld.equalConnectionAndTool( _current ) ) {
        moveToReleased( getCurrentFile() );
        clearCurrent();
      }
      save( bld, getCurrentFile() );
      _current = bld;
      // The timestamp is taken after saving, so the next getLicense does not reload the file just
      // written.
      _currentLastModified = getLastModified( getCurrentFile() );
    } catch( IOException e ) {
      throw new BorrowedLicenseException( e );
    } catch( XMLException e ) {
      throw new BorrowedLicenseException( e );
    } catch( XMLWriteException e ) {
      throw new BorrowedLicenseException( e );
    }
  }

  public void releaseLicense() throws IOException {
    moveToReleased( getCurrentFile() );
    clearCurrent();
    // Runs the release pass over every pending released file, not only the one just moved.
    processReleassing();
  }

  /**
   * Checks if there are any borrowed licenses (*.bor files with ^released_* prefix)
   * found in borrow dir. If so they are load and released. 
   */
  public void processReleassing() {
    // listFiles returns null when the directory cannot be listed; that is treated the same as
    // finding no files.
    File[] aToRelease = _storeDir.listFiles( _RELEASED_FILE_FILTER );
    if( aToRelease == null || aToRelease.length == 0 ) {
      Logger.getLogger().debug( "No pending released found, skip releasing.." ); //$NON-NLS-1$
      return;
    }
    for( File toRelease : aToRelease ) {
      if( toRelease == null ) {
        continue;
      }
      BorrowedLicenseDescription bld = null;
      try {
        // IllegalArgumentException comes from decryption of the file contents.
        bld = load( toRelease, _context );
      } catch( XMLException e ) {
        Logger.getLogger().warn( e );
      } catch( IOException e ) {
        Logger.getLogger().warn( e );
      } catch( IllegalArgumentException e ) {
        Logger.getLogger().warn( e );
      }
      // Unreadable files are deleted so they are not retried on every pass.
      if( bld == null ) {
        Logger.getLogger().warn( "Cannot load file: " + toRelease.getPath() + //$NON-NLS-1$
          ", removing file..." ); //$NON-NLS-1$
        toRelease.delete();
      } else if( !bld.isValid() ) {
        Logger.getLogger().debug( "Borrowed license [" + toRelease.getPath() + //$NON-NLS-1$
          "] no longer valid, removing file..." ); //$NON-NLS-1$
        toRelease.delete();
      } else {
        if( release( bld ) ) {
          Logger.getLogger().debug( "Borrowed license [" + toRelease.getPath() + //$NON-NLS-1$
            "] released, removing file..." ); //$NON-NLS-1$
          toRelease.delete();
        } else {
          Logger.getLogger().info( "Releasing borrowed license failed [" +
            toRelease.getPath() + "], leaving file for future try..." ); //$NON-NLS-1$ //$NON-NLS-2$
        }
      }
    }
  }

  /**
   * Releasing borrowed license on license server.
   * @param bld - borrowed license description to releasing
   * @return - true - if releasing is completed with success, otherwise false
   */
  public boolean release( BorrowedLicenseDescription bld ) {
    if( bld == null ) {
      return false;
    }
    // Release counts as done when there are no features, or when no feature is in an OK state.
    FeaturesStates featuresStates = bld.getFeaturesStates();
    LicenseFeature[] aFeatures = featuresStates.getFeatures();
    if( aFeatures.length == 0 ) {
      return true;
    }
    LicenseType licenseType = featuresStates.getLicenseType();
    // A non-network type returns false, so processReleassing keeps the file until the borrow
    // expires.
    if( !licenseType.isNetwork() ) {
      Logger.getLogger().warn( "Incorrect license type: " + licenseType ); //$NON-NLS-1$
      return false;
    }
    List<String> featuresToRelease = new ArrayList<String>();
    Map<String, LicenseFeature> nameToFeature = new HashMap<String, LicenseFeature>();
    // Only features in an OK state are sent; the name map lets the results below find each feature
    // again.
    for( LicenseFeature feature : aFeatures ) {
      if( featuresStates.getState( feature ).isOK() ) {
        featuresToRelease.add( feature.getName() );
        nameToFeature.put( feature.getName(), feature );
      }
    }
    if( featuresToRelease.isEmpty() ) {
      return true;
    }
    String[] aFeaturesToRelease = featuresToRelease.toArray( new String[featuresToRelease.size()] );
    LicenseControllerInfo info = bld.getLicensedToolInfo();
    LicenseValidator validator = LicenseConfiguration.getValidator();
    LicenseResult results = validator.releaseLicservLicense( _machineId, aFeaturesToRelease,
      info.getMajorVersion(), info.getMinorVersion(), bld.getServerDescriptor(),
      "borrow" ); //$NON-NLS-1$
    int failedCounter = 0;
    // Each feature released successfully is set to NOT_ACTIVE in this description's
    // FeaturesStates; this changes only the in-memory object, not the file.
    for( FeatureStatus featureStatus : results.getFeatureStatuses() ) {
      if( featureStatus.getStatus().isOK() ) {
        featuresStates.setState( nameToFeature.get( featureStatus.getFeatureName() ),
          LicenseStatus.NOT_ACTIVE );
      } else {
        failedCounter++;
      }
    }
    // True only when the overall status and every feature status are OK; for example, three
    // features with one failure returns false.
    if( results.getStatus().isOK() && failedCounter == 0 ) {
      return true;
    }
    return false;
  }

  public static long createBorrowExpiration( long lBorrowDurationInMinutes ) {
    // For example, 90 minutes gives the current time plus 5,400,000 ms.
    return System.currentTimeMillis() + (lBorrowDurationInMinutes * _MINUTE_IN_MILLIS);
  }

  /**
   * Get borrowing duration counting from current time to expiration property 
   * for given borrowed license. This method is better usage profile of 
   * {@link #createBorrowExpiration(long)} and {@link BorrowedLicenseDescription#getBorrowExpiration()} 
   * methods for client purposes. 
   * @param bld borrowed license to get time to expiration from
   * @return number of whole minutes until expiration, 0 if already expired, -1 if bld is null
   */
  public static long getBorrowDuration( BorrowedLicenseDescription bld ) {
    if( bld == null ) {
      return -1;
    }
    // Integer division truncates toward zero, so 119,999 ms left gives 1 minute, and anything past
    // expiration is clamped to 0.
    long duration = (bld.getBorrowExpiration() - System.currentTimeMillis()) / _MINUTE_IN_MILLIS;
    if( duration < 0 ) {
      return 0;
    }
    return duration;
  }

  /**
   * On failure, the previous license and timestamp stay unchanged. Because the stored timestamp
   * then differs from the file's, every getLicense call retries this load.
   */
  private void load() {
    try {
      File currentFile = getCurrentFile();
      _current = load( currentFile, _context );
      _currentLastModified = getLastModified( currentFile );
    } catch( XMLException e ) {
      Logger.getLogger().error( "cannot load currently borrowed license... removing", e ); //$NON-NLS-1$
    } catch( IOException e ) {
      Logger.getLogger().error( "cannot load currently borrowed license... removing", e ); //$NON-NLS-1$
    } catch( IllegalArgumentException e ) {
      Logger.getLogger().error( "cannot decrypt currently borrowed license... removing", e ); //$NON-NLS-1$
    }
  }

  /**
   * Writing is skipped without an exception when serialization gives no bytes or encryption
   * returns null, so callers cannot tell the file was not updated.
   */
  private static void save( BorrowedLicenseDescription bld, File file ) throws IOException,
    XMLException,
    XMLWriteException
  {
    if( bld == null ) {
      Logger.getLogger().warn( "BorrowedLicenseDescription is null, skip saving!" ); //$NON-NLS-1$
      return;
    }
    byte[] aData = save( bld );
    if( aData == null || aData.length == 0 ) {
      Logger.getLogger().error( "BorrowedLicenseDescription was translated into null or empty byte array!" ); //$NON-NLS-1$
      return;
    }
    aData = CryptUtil.encrypt( aData );
    if( aData == null ) {
      return;
    }
    FileOutputStream fos = null;
    BufferedOutputStream bos = null;

    try {
      fos = new FileOutputStream( file );
      bos = new BufferedOutputStream( fos );
      bos.write( aData );
    } finally {
      // The buffered stream is closed first so its data is flushed before the file stream closes.
      IOUtils.close( bos );
      IOUtils.close( fos );
    }
  }

  /**
   * The description's tags are placed under a BORROWED_LICENSE root element, which the byte-array
   * load later looks for.
   */
  private static byte[] save( BorrowedLicenseDescription bld ) throws XMLException, XMLWriteException {
    ByteArrayOutputStream baos = null;
    try {
      baos = new ByteArrayOutputStream();
      Document document = XMLUtil.getCleanXmlDocument();
      Element borrowedLicenseElement = document.createElement( BORROWED_LICENSE_TAG );
      bld.store( document, borrowedLicenseElement );
      document.appendChild( borrowedLicenseElement );
      XMLUtil.writeXmlDocument( document, baos );
      return baos.toByteArray();
    } finally {
      IOUtils.close( baos );
    }
  }

  /**
   * Returns null for a missing file; a decryption IllegalArgumentException is logged at debug
   * level and rethrown to the caller.
   */
  private static BorrowedLicenseDescription load( File file, IParasoftServiceContext context ) throws IOException, XMLException {
    if( !file.exists() ) {
      Logger.getLogger().debug( "File [" + file.getPath() + "] not exists." ); //$NON-NLS-1$
      return null;
    }
    BufferedInputStream bis = null;
    try {
      FileInputStream fis = new FileInputStream( file );
      // The file stream is closed through the buffered stream in the finally block.
      bis = new BufferedInputStream( fis );
      byte[] aByte = readByteArray( bis );
      try {
        aByte = CryptUtil.decrypt( aByte );
      } catch( IllegalArgumentException iae ) {
        Logger.getLogger().debug( "Decryption of borrow license file failed", iae ); //$NON-NLS-1$
        throw iae;
      }
      BorrowedLicenseDescription bld = load( aByte, context );
      return bld;
    } finally {
      IOUtils.close( bis );
    }
  }

  /**
   * If no BORROWED_LICENSE element is found, read receives null and returns null.
   */
  private static BorrowedLicenseDescription load( byte[] aByte, IParasoftServiceContext context) throws XMLException {
    if( aByte == null ) {
      return null;
    }
    ByteArrayInputStream bais = null;
    try {
      bais = new ByteArrayInputStream( aByte );
      Document document = XMLUtil.getXmlDocument( bais );
      Node borrowedLicenseNode = XMLUtil.findNodeByName2( document, BORROWED_LICENSE_TAG );
      BorrowedLicenseDescription bld = BorrowedLicenseDescription.read( borrowedLicenseNode, context);
      return bld;
    } finally {
      IOUtils.close( bais );
    }
  }

  /**
   * Moves the file by renaming it; a missing file is a no-op, and a failed rename throws.
   */
  private void moveToReleased( File file ) throws IOException {
    if( !file.exists() ) {
      Logger.getLogger().info( "Borrowed license file [" + file.getPath() + //$NON-NLS-1$
        "] does not exist, moving to released skipped." ); //$NON-NLS-1$
      return;
    }
    File released = createReleasedFile();
    if( !file.renameTo( released ) ) {
      Logger.getLogger().warn( "Cannot move file [" + file.getPath() + "] to [" + //$NON-NLS-1$ //$NON-NLS-2$
        released.getPath() + ", moving to released failed!" ); //$NON-NLS-1$
      throw new IOException( "Cannot move file [" + file.getPath() + //$NON-NLS-1$ 
        "] to [" + released.getPath() + ']' ); //$NON-NLS-1$
    }
    Logger.getLogger().debug(
      "Borrowed license file [" + file.getPath() + "] moved to [" + released.getPath() + ']' ); //$NON-NLS-1$ //$NON-NLS-2$
  }

  private File getCurrentFile() {
    String sFileName = CURRENT_FILE_NAME;
    return new File( _storeDir, sFileName );
  }

  private File createReleasedFile() {
    long millis = System.currentTimeMillis();
    // The name starts with released_ and the current milliseconds, which the released-file filter
    // relies on; the .bor extension is appended afterwards.
    String sFileName = FileUtil.nextRandom( RELEASED_FILE_NAME_PREFIX + millis + '_', 1000 );
    return new File( _storeDir, sFileName + BORROWED_LICENSE_EXT );
  }

  private static byte[] readByteArray( InputStream is ) throws IOException {
    ByteArrayOutputStream baos = null;
    try {
      baos = new ByteArrayOutputStream();
      // Reads byte by byte until end of stream; the caller's BufferedInputStream keeps these reads
      // cheap.
      for( int c = is.read(); c != -1; c = is.read() ) {
        baos.write( c );
      }
      baos.flush();
      return baos.toByteArray();
    } finally {
      IOUtils.close( baos );
    }
  }

  /**
   * Returns -1 for a missing file, the same value clearCurrent stores.
   */
  private static long getLastModified( File file ) {
    if( file == null || !file.exists() ) {
      return -1;
    }
    return file.lastModified();
  }

  /**
   * After the current file has been moved away, the file's time is also -1, so getLicense does not
   * reload.
   */
  private void clearCurrent() {
    _current = null;
    _currentLastModified = -1;
  }

  private static final FileFilter _RELEASED_FILE_FILTER = new ReleasedFileFilter();

  /**
   * Accepts only released_*.bor names, so current.bor is never picked up by the release pass.
   */
  private static final class ReleasedFileFilter implements FileFilter {

    @Override
    public boolean accept( File file ) {
      if( file == null ) {
        return false;
      }
      if( file.getName().startsWith( RELEASED_FILE_NAME_PREFIX ) &&
        file.getName().endsWith( BORROWED_LICENSE_EXT ) )
      {
        return true;
      }
      return false;
    }

  }

}
