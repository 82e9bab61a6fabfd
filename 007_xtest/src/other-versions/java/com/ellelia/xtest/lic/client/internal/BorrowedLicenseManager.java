/*
 * Keeps one borrowed license on disk as an encoded XML file named current.bor in the home license
 * directory, and caches it in memory with the file's timestamp so it can be reloaded when the file
 * changes. When a different license is borrowed, or the user releases one, the current file is
 * renamed to a released_*.bor file. processReleassing later loads each of those files and returns
 * its features to the license server through the validator, deleting a file once it is handled.
 * Writing goes description → XML bytes → CryptoUtils.encodeData → file, and loading reverses that
 * chain. The static check and isMatching answer whether a borrowed description covers a feature
 * from a given server.
 */
package com.ellelia.xtest.lic.client.internal;

import com.ellelia.xtest.common.UObject;
import com.ellelia.xtest.common.io.FileUtil;
import com.ellelia.xtest.common.io.IOUtils;
import com.ellelia.xtest.common.xml.XMLException;
import com.ellelia.xtest.common.xml.XMLUtil;
import com.ellelia.xtest.common.xml.XMLWriteException;
import com.ellelia.xtest.lic.client.LicenseDefinitionStorage;
import com.ellelia.xtest.lic.client.LicenseStatus;
import com.ellelia.xtest.lic.client.internal.validator.CryptoUtils;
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
import java.util.Iterator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class BorrowedLicenseManager {

   /**
    * In-memory copy of current.bor; null when the file is missing, could not be read, or was
    * cleared by a release.
    */
   private BorrowedLicenseDescription _current         = null;
   /**
    * Timestamp of current.bor when _current was loaded or saved, or -1 for no file; getLicense
    * compares it with the file's live timestamp to decide whether to reload.
    */
   private long                       _currentLastModified = -1;
   /**
    * Directory that holds current.bor and every released_*.bor file, taken from the storage's home
    * license directory.
    */
   private File                       _storeDir        = null;

   /**
    * Machine id passed to the validator when features are returned to the license server.
    */
   private final int                  _machineId;
   private IParasoftServiceContext    _context;

   /**
    * The current file and the released files share the .bor extension; only the released_ prefix
    * tells ReleasedFileFilter which files are pending release.
    */
   private static final String CURRENT_FILE_NAME            = "current.bor";
   private static final String BORROWED_LICENSE_EXT         = ".bor";
   private static final String RELEASED_FILE_NAME_PREFIX    = "released_";


   private static final String BORROWED_LICENSE_TAG = "BORROWED_LICENSE";
   /**
    * 60,000 ms, used to convert between minutes and the millisecond clock.
    */
   private static final long _MINUTE_IN_MILLIS = 60L * 1000L;

   /**
    * Consturctor
    */
   BorrowedLicenseManager( LicenseDefinitionStorage storage, final int machineId ) {
      super();
      _storeDir = storage.getHomeLicenseDir();
      _machineId = machineId;
      _context = storage.getContext();
      // Failures inside load are logged rather than thrown, so construction succeeds even when
      // current.bor is unreadable, and _current stays null.
      this.load();
   }

   public void check() throws BorrowedLicenseException{
      // The null test must come first because every later test dereferences _storeDir; nothing is
      // created here, a bad directory only raises BorrowedLicenseException.
      if( _storeDir == null) {
         throw new BorrowedLicenseException("Borrowing store dir is null!");
      }
      if( !_storeDir.exists()){
         throw new BorrowedLicenseException( "Borrowing store dir ["
                                             + _storeDir.getPath()
                                             + "] not exists!");
      }
      if( !_storeDir.canRead()){
         throw new BorrowedLicenseException( "Borrowing store dir ["
                                             + _storeDir.getPath()
                                             + "] has not read privileges!");
      }
      if( !_storeDir.canWrite()){
         throw new BorrowedLicenseException( "Borrowing store dir ["
                                             + _storeDir.getPath()
                                             + "] has not write privileges!");
      }
      // A missing current.bor is fine, since nothing may be borrowed yet; only an existing file
      // must be readable and writable.
      File currentLicenseFile = this.getCurrentFile();
      if( currentLicenseFile.exists()){
         if( !currentLicenseFile.canRead()){
            throw new BorrowedLicenseException( "Borrowed license file ["
                                                + currentLicenseFile.getPath()
                                                + "] has not read privileges!");
         }
         if( !currentLicenseFile.canWrite()){
            throw new BorrowedLicenseException( "Borrowed license file ["
                                                + currentLicenseFile.getPath()
                                                + "] has not write privileges!");
         }
      }
   }

   /**
    * Return currently borrowed license description.
    */
   public BorrowedLicenseDescription getLicense() {
      // Another process may rewrite or delete current.bor; a changed timestamp triggers a reload,
      // while both values being -1 means no file and no reload.
      if(_currentLastModified != BorrowedLicenseManager.getLastModified( this.getCurrentFile())){
         this.load();
      }
      return _current;
   }

   /**
    * This method should be called when borrow of license was successful
    * because it takes care about moving current borrowed license to released state.
    * It check also if current borrowed license is exactly the same as this new one.
    * If it is then do not release.
    */
   public void borrowLicense( final BorrowedLicenseDescription bld )
   throws BorrowedLicenseException {
      if( bld == null) {
         throw new BorrowedLicenseException( "BorrowedLicenseDescription cannot be null!");
      }
      try{
         // A borrow with a different connection or tool first turns the old file into a released_
         // file, so its features are returned later by processReleassing; a matching borrow just
         // overwrites current.bor in place.
         if( !bld.equalConnectionAndTool( _current)){
            // borrowed license with different properties
            this.moveToReleased( this.getCurrentFile());
            this.clearCurrent();
         }
         // If moveToReleased throws because the rename failed, this save is never reached and the
         // old current.bor is left untouched.
         BorrowedLicenseManager.save( bld, this.getCurrentFile());
         _current = bld;
         // Recording the new timestamp right after saving stops the next getLicense from reloading
         // the file just written.
         _currentLastModified = BorrowedLicenseManager.getLastModified( this.getCurrentFile());
      }catch( IOException e){
         throw new BorrowedLicenseException(e);
      }catch( XMLException e){
         throw new BorrowedLicenseException(e);
      }catch( XMLWriteException e){
         throw new BorrowedLicenseException(e);
      }
   }

   /**
    * Invoke when releasing license is requested by user.
    */
   public void releaseLicense()
   throws IOException{
      // A rename failure throws IOException before clearCurrent, so the cached license is kept; a
      // missing current file is skipped quietly and pending files are still processed.
      this.moveToReleased( this.getCurrentFile());
      this.clearCurrent();
      this.processReleassing();
   }

   /**
    * Release one by one all pending released files (prefix "released_", extension ".bor").
    */
   public void processReleassing(){
      // listFiles returns null when the directory cannot be listed, which is handled together with
      // an empty result below.
      File[] filesToRelease = _storeDir.listFiles( BorrowedLicenseManager._RELEASED_FILE_FILTER);
      if( (filesToRelease == null) || (filesToRelease.length == 0)) {
         Logger.getLogger().debug("No pending released found, skip releasing..");
         return;
      }
      for( File toRelease : filesToRelease){
         if( toRelease != null) {
            BorrowedLicenseDescription bld = null;
            try{
               // Load errors are only logged, so an undecodable file ends up with bld null and is
               // deleted below rather than retried.
               bld = BorrowedLicenseManager.load( toRelease, _context);
            }catch( XMLException e){
               Logger.getLogger().warn(e);
            }catch( IOException e){
               Logger.getLogger().warn(e);
            }
            // Each file is deleted in three cases (unloadable, no longer valid, or released) and
            // kept for a later call only when the server release fails.
            if( bld == null) {
               Logger.getLogger().warn( "Cannot load file: " + toRelease.getPath()
                                        + ", removing file...");
               toRelease.delete();
            } else if( !bld.isValid()) {
               Logger.getLogger().debug( "Borrowed license [" + toRelease.getPath()
                                         + "] no longer valid, removing file...");
               toRelease.delete();
            } else if( this.release( bld)) {
               Logger.getLogger().debug( "Borrowed license [" + toRelease.getPath()
                                         + "] released, removing file...");
               toRelease.delete();
            } else {
               Logger.getLogger().info( "Releasing borrowed license failed ["
                                        + toRelease.getPath()
                                        + "], leaving file for future try...");
            }
         }
      }
   }

   /**
    * Check if given license description is borrowed including properties
    * and that it was borrowed from the server described by <code>serverDescriptor</code>.
    * <p>
    * Returns <code>defaultValue</code> if NOT borrowed or NOT available.
    */
   public static LicenseResult check( final BorrowedLicenseDescription borrowed,
                                      final LicenseResult defaultValue,
                                      final String name,
                                      final LicenseServerDescriptor serverDescriptor){
      // Each failed test returns defaultValue, which lets callers such as isMatching pass null and
      // read any non-null result as a hit.
      if( borrowed == null) {
         return defaultValue;
      }
      if( !borrowed.isValid()) {
         return defaultValue;
      }
      // UObject.equals is used for the descriptor comparison, so a borrowed license only counts
      // for the server it was borrowed from.
      if( !UObject.equals( borrowed.getServerDescriptor(), serverDescriptor)) {
         return defaultValue;
      }
      LicenseStatus status = borrowed.getFeaturesStates().getState( new LicenseFeature(name));
      // NOT_FOUND_IN_HASHTABLE means the feature was not part of the borrow, so the caller's
      // default is used; any other status, including a failing one, is wrapped and returned.
      if( status == LicenseStatus.NOT_FOUND_IN_HASHTABLE) {
         return defaultValue;
      }
      return new LicenseResult(status);
   }

   public boolean isMatching( final BorrowedLicenseDescription bld,
                              final Iterator<LicenseControllerInfo> licToolInfoIter,
                              final LicenseFeature mainFeature,
                              final LicenseServerDescriptor serverDescriptor){
      // Returns true on the first iteration where the static check, called with a null default,
      // gives a non-null result for mainFeature; an empty iterator gives false.
      boolean found = false;
      while( licToolInfoIter.hasNext()){
         LicenseControllerInfo licToolInfo = licToolInfoIter.next();
         LicenseResult result = BorrowedLicenseManager.check( bld, null, mainFeature.getName(), serverDescriptor);
         if( result != null){
            found = true;
            break;
         }
      }
      return found;
   }

   /**
    * Release all features borrowed in given <code>bld</code> borrowed description.
    * <p>
    * This method may be called when we want to return features to licence server
    */
   public boolean release( final BorrowedLicenseDescription bld ) {
      // A null description counts as a failed release, so processReleassing would keep such a
      // file; an empty feature array returns true without calling the server.
      if( bld == null){
         return false;
      }
      FeaturesStates featuresStates = bld.getFeaturesStates();
      LicenseFeature[] features = featuresStates.getFeatures();
      for( LicenseFeature feature : features){
         // The type is read from featuresStates, so it is the same on every pass; a non-network
         // license stops the loop before any feature is returned.
         LicenseType licenseType = featuresStates.getLicenseType();
         if( !licenseType.isNetwork()){
            Logger.getLogger().warn( "Incorrect license type: " + licenseType);
            return false;
         }
         LicenseStatus status = featuresStates.getState( feature);
         // Only features in an OK state are sent to the server; others are skipped and do not
         // affect the result.
         if( status.isOK()){
            LicenseControllerInfo info = bld.getLicensedToolInfo();
            LicenseStatus releaseStatus
               = LicenseConfiguration.getValidator().releaseLicservLicense( _machineId,
                                                                            feature.getName(),
                                                                            info.getMajorVersion(),
                                                                            info.getMinorVersion(),
                                                                            bld.getServerDescriptor(),
                                                                            "borrow");
            // Stopping at the first failure leaves later features untouched, while earlier ones
            // are already marked NOT_ACTIVE in memory.
            if( !releaseStatus.isOK()){
               // release not succeeded
               return false;
            }
            // Marking the feature NOT_ACTIVE keeps it from being sent again if release is called
            // again on the same object.
            featuresStates.setState( feature, LicenseStatus.NOT_ACTIVE);
         }
      }
      return true;
   }

   /**
    * Create expirateion time for new borrowed license that will be
    * calculated from current date and <code>lBorrowDurationInMinutes</code>.
    */
   public static long createBorrowExpiration( long lBorrowDurationInMinutes){
      // Example: 90 minutes gives now + 90 × 60,000 = now + 5,400,000 ms.
      return System.currentTimeMillis() + (lBorrowDurationInMinutes * _MINUTE_IN_MILLIS);
   }

   /**
    * Calculate from borrowed description remaining borrow duration. It is done according to
    * borrow expiration time minus current time. Value is in minutes.
    * Returns -1 if <code>bld</code> is null.
    * Returns 0 if <code>bld</code> already expired or borrow time goes to 0.
    */
   public static long getBorrowDuration(final BorrowedLicenseDescription bld){
      if( bld == null) {
         return -1;
      }
      // Long division truncates, so 119,999 ms remaining gives 1 minute and anything under 60,000
      // ms gives 0.
      long duration = (bld.getBorrowExpiration() - System.currentTimeMillis()) / _MINUTE_IN_MILLIS;
      // A past expiration makes the difference negative, e.g. -90,000 ms gives -1, which is
      // clamped to 0.
      if( duration < 0) {
         return 0;
      } else {
         return duration;
      }
   }

   ///////////
   //
   // PRIVATE METHODS
   //
   ///////////

   private void load(){
      try{
         File currentFile = this.getCurrentFile();
         // A missing file makes the static load return null, so _current is cleared and the
         // timestamp becomes -1 in the same step.
         _current = BorrowedLicenseManager.load( currentFile, _context);
         _currentLastModified = BorrowedLicenseManager.getLastModified( currentFile);
      }catch( XMLException e){
         Logger.getLogger().error( "cannot load currently borrowed license... removing", e);
      }catch( IOException e){
         Logger.getLogger().error( "cannot load currently borrowed license... removing", e);
      }
   }

   /**
    * Save given <code>bld</code>, encoded, to given <code>file</code>.
    */
   private static void save( final BorrowedLicenseDescription bld, final File file)
   throws IOException, XMLException, XMLWriteException {
      // Returning without writing leaves any existing file unchanged.
      if( bld == null) {
         Logger.getLogger().warn( "BorrowedLicenseDescription is null, skip saving!");
         return;
      }
      byte[] data = BorrowedLicenseManager.save( bld);
      if( (data == null) || (data.length == 0)) {
         Logger.getLogger().error( "BorrowedLicenseDescription was translated into null or empty byte array!");
         return;
      }
      // The XML is encoded before it reaches disk; a null result from encodeData skips the write
      // quietly.
      data = CryptoUtils.encodeData( data);
      if( data == null) {
         return;
      }
      FileOutputStream      fos = null;
      BufferedOutputStream  bos = null;
      try{
         fos = new FileOutputStream( file);
         bos = new BufferedOutputStream(fos);
         bos.write( data);
      }finally{
         // The buffered stream is closed first so its buffer is flushed into the file stream
         // before that stream closes.
         IOUtils.close(bos);
         IOUtils.close(fos);
      }
   }

   private static byte[] save( final BorrowedLicenseDescription bld)
   throws XMLException, XMLWriteException{
      ByteArrayOutputStream baos = null;
      try{
         baos = new ByteArrayOutputStream();
         // A fresh document gets the description's content under a BORROWED_LICENSE root element,
         // the tag the byte-array load looks up.
         Document document = XMLUtil.getCleanXmlDocument();
         Element borrowedLicenseElement = document.createElement( BorrowedLicenseManager.BORROWED_LICENSE_TAG);
         bld.store( document, borrowedLicenseElement);
         document.appendChild( borrowedLicenseElement);
         XMLUtil.writeXmlDocument( document, baos);
         return baos.toByteArray();
      }finally{
         IOUtils.close(baos);
      }
   }

   private static BorrowedLicenseDescription load( final File file, IParasoftServiceContext context)
   throws IOException, XMLException{
      // A missing file is the normal case of nothing borrowed and returns null instead of
      // throwing.
      if( !file.exists()){
         Logger.getLogger().debug( "File [" + file.getPath() + "] not exists.");
         return null;
      }
      BufferedInputStream bis = null;
      try{
         FileInputStream fis = new FileInputStream( file);
         bis = new BufferedInputStream(fis);
         // The whole file is read into memory because decodeData works on a complete byte array.
         byte[] bytes = BorrowedLicenseManager.readByteArray( bis);
         // Decoding reverses the encodeData step done in save; a null result makes the byte-array
         // load return null.
         bytes = CryptoUtils.decodeData( bytes);
         BorrowedLicenseDescription bld = BorrowedLicenseManager.load( bytes, context);
         return bld;
      }finally{
         IOUtils.close( bis);
      }
   }

   private static BorrowedLicenseDescription load( final byte[] bytes, IParasoftServiceContext context)
   throws XMLException{
      if( bytes == null) {
         return null;
      }
      ByteArrayInputStream bais = null;
      try{
         bais = new ByteArrayInputStream( bytes);
         Document doc = XMLUtil.getXmlDocument( bais);
         // Looks up the BORROWED_LICENSE element written by the byte-array save and hands it to
         // BorrowedLicenseDescription.read.
         Node borrowLicenseNode = XMLUtil.findNodeByName2( doc, BorrowedLicenseManager.BORROWED_LICENSE_TAG);
         BorrowedLicenseDescription bld = BorrowedLicenseDescription.read( borrowLicenseNode, context);
         return bld;
      }finally{
         IOUtils.close(bais);
      }
   }

   /**
    * Move given <code>file</code> to new location and new name.
    * Unique name is generated inside this directory.
    * @throws IOException
    */
   private void moveToReleased( final File file) throws IOException {
      // Releasing with nothing borrowed is therefore a no-op rather than an error.
      if( !file.exists()) {
         Logger.getLogger().info( "Borrowed license file [" + file.getPath() + "] does not exist, moving to released skipped.");
         return;
      }
      File released = this.createReleasedFile();
      // renameTo reports failure by returning false instead of throwing, so the result is checked
      // and turned into an IOException here.
      boolean renamed = file.renameTo( released);
      if( !renamed) {
         Logger.getLogger().warn( "Cannot move file [" + file.getPath() + "] to ["
                                  + released.getPath() + ", moving to released failed!");
         throw new IOException( "Cannot move file [" + file.getPath() + "] to ["
                                + released.getPath() + "]");
      } else {
         Logger.getLogger().debug( "Borrowed license file [" + file.getPath() + "] moved to ["
                                   + released.getPath() + "]");
      }
   }

   private File getCurrentFile(){
      String fileName = BorrowedLicenseManager.CURRENT_FILE_NAME;
      return new File( _storeDir, fileName);
   }

   private File createReleasedFile(){
      long millis = System.currentTimeMillis();
      final int maxLmt = 1000;
      // The name starts with released_ and the current millisecond time, and FileUtil.nextRandom
      // with a limit of 1000 builds the rest within the store directory.
      String fileName = FileUtil.nextRandom( BorrowedLicenseManager.RELEASED_FILE_NAME_PREFIX
                                             + millis + '_',
                                             maxLmt);
      // Appending .bor to a released_ name makes ReleasedFileFilter accept the file, so
      // processReleassing will pick it up.
      return new File( _storeDir, fileName + BorrowedLicenseManager.BORROWED_LICENSE_EXT);
   }

   private static byte[] readByteArray( final InputStream is)
   throws IOException {
      ByteArrayOutputStream baos = null;
      try{
         baos = new ByteArrayOutputStream();
         // Copies one byte at a time until read returns -1 at end of stream; the buffered stream
         // the caller passes in keeps this from costing one file read per byte.
         int value = is.read();
         while( value != -1) {
            baos.write( value);
            value = is.read();
         }
         baos.flush();
         return baos.toByteArray();
      }finally{
         IOUtils.close(baos);
      }
   }

   private static long getLastModified( final File file){
      // Using -1 for a missing file lets getLicense and clearCurrent use the same value for "no
      // file".
      if( file == null  || !file.exists()) {
         return -1;
      }
      return file.lastModified();
   }

   private void clearCurrent(){
      // Clearing both fields together makes the cache and the timestamp agree that no license is
      // borrowed.
      _current = null;
      _currentLastModified = -1;
   }

   ///////////
   //
   // STATIC VARIBLEDS AND NESTED CLASSES
   //
   ///////////

   private static final FileFilter _RELEASED_FILE_FILTER = new ReleasedFileFilter();

   /**
    * Matches names that start with released_ and end with .bor; current.bor has no such prefix and
    * is never matched.
    */
   private static final class ReleasedFileFilter
   implements FileFilter{

      @Override
      public boolean accept( final File f) {
         if( f == null) {
            return false;
         }
         if ( f.getName().startsWith( BorrowedLicenseManager.RELEASED_FILE_NAME_PREFIX)
              && f.getName().endsWith( BorrowedLicenseManager.BORROWED_LICENSE_EXT)) {
            return true;
         }
         return false;
      }
   }

}
