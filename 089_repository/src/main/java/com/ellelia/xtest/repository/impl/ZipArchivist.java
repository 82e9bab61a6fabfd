/*
 * Stores each serialized object as a separate entry inside an archive file, which the
 * de.schlichtherle.io File API treats as a directory. The entry's path inside the archive is the
 * locator's context. store serializes through UArchivist with a store policy, writes the bytes
 * with catFrom, and then schedules a delayed flush. retrieve reads the whole entry into memory and
 * deserializes it with PolicyObjectInputStream, using the retrieval and class-resolution policies.
 * The flush flag is static and shared by all instances, so only one flusher thread is pending at a
 * time in the JVM.
 */
package com.ellelia.xtest.repository.impl;

import com.ellelia.xtest.common.io.IOUtils;
import com.ellelia.xtest.repository.api.IArchivist;
import com.ellelia.xtest.repository.api.IClassResolutionPolicy;
import com.ellelia.xtest.repository.api.IRetrievalPolicy;
import com.ellelia.xtest.repository.api.IStorePolicy;
import com.ellelia.xtest.repository.api.Locator;
import com.ellelia.xtest.repository.api.RepositoryException;

import de.schlichtherle.io.ArchiveDetector;
import de.schlichtherle.io.ArchiveException;
import de.schlichtherle.io.File;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;

/**
 * The zip archivist to store locator-object pairs in a zip file.
 * 
 */
public class ZipArchivist implements IArchivist {

  /** Detect all supported archive types by default */
  static {
    // Runs once per class load and sets the default detector for all File objects created
    // afterwards, in any code in the JVM.
    File.setDefaultArchiveDetector( ArchiveDetector.ALL );
  }

  /**
   * Creates a <code>ZipArchivist</code> for given <code>archiveFile</code>,
   * using given <code>classResolutionPolicy</code>.
   * @param archiveFile Zip file used to store arbitrary objects
   */
  public ZipArchivist( java.io.File archiveFile,
    IClassResolutionPolicy classResolutionPolicy ) {
    _archive = new File( archiveFile );
    // Creates the archive root as a virtual directory, so entries can be written into it.
    _archive.mkdir();
    _classResolutionPolicy = classResolutionPolicy;
  }

  public File getArchive() {
    return _archive;
  }

  public void clear() throws RepositoryException {
    // Deletes every entry, then recreates the empty root so later stores still have a parent.
    _archive.deleteAll();
    _archive.mkdir();
  }

  public void close() throws RepositoryException {
    try {
      // umount is static, so it acts on every archive mounted through this API, not only this
      // instance's archive.
      File.umount();
    }
    catch( ArchiveException e ) {
      Logger.INSTANCE.error( e );
      throw new RepositoryException( e );
    }
  }

  public void flush() throws RepositoryException {
    try {
      File.update( false );
    }
    catch( ArchiveException e ) {
      Logger.INSTANCE.error( e );
      throw new RepositoryException( e );
    }
  }

  public void invalidate( Locator locator ) throws RepositoryException {
    // The boolean result of delete is ignored, so invalidating an entry that does not exist is not
    // an error.
    getFile( locator ).delete();
  }

  public void remove() throws RepositoryException {
    _archive.deleteAll();
    try {
      File.umount();
    }
    catch( ArchiveException e ) {
      Logger.INSTANCE.error( e );
      throw new RepositoryException( e );
    }
  }

  public Object retrieve( Locator locator ) throws RepositoryException {
    return retrieve( locator, NoRetrievalPolicy.INSTANCE );
  }

  public Object retrieve( Locator locator, IRetrievalPolicy policy ) throws RepositoryException {
    File in = getFile( locator );
    if( !in.exists() ) {
      return null;
    }
    long fileLength = in.length();
    // Caps the buffer's starting capacity, because casting a length above Integer.MAX_VALUE to int
    // would overflow; for example, 3000000000 bytes becomes Integer.MAX_VALUE.
    ByteArrayOutputStream baos = new ByteArrayOutputStream(
      fileLength > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int)fileLength );
    in.catTo( baos );
    ObjectInputStream ois = null;
    try {
      ByteArrayInputStream bais = new ByteArrayInputStream( baos.toByteArray() );
      ois = new PolicyObjectInputStream( bais, policy, _classResolutionPolicy, null );
      return ois.readObject();
    }
    catch( IOException e ) {
      Logger.INSTANCE.error( e );
      throw new RepositoryException( e );
    }
    catch( ClassNotFoundException e ) {
      Logger.INSTANCE.error( e );
      throw new RepositoryException( e );
    }
    finally {
      IOUtils.close( baos );
      IOUtils.close( ois );
    }
  }

  public void store( Locator locator, Serializable object ) throws RepositoryException {
    store( locator, object, NoStorePolicy.INSTANCE );
  }

  public void store( Locator locator, Serializable object, IStorePolicy policy )
    throws RepositoryException {
    File out = getFile( locator );
    // catFrom reports failure by returning false, which is turned into a RepositoryException.
    if( !out.catFrom( new ByteArrayInputStream( UArchivist.serializeObject( object, policy ) ) ) ) {
      IOException e = new IOException( "Cannot write archive entry " + out.getPath() ); //$NON-NLS-1$
      Logger.INSTANCE.error( e );
      throw new RepositoryException( e );
    }
    scheduleFlush();
  }

  // Flushes the archive in a separate thread after the flush period
  private static synchronized void scheduleFlush() {
    // The method holds the class lock, so the check here and the flag set below cannot interleave
    // with another store.
    if( _IS_FLUSH_SCHEDULED ) {
      return;
    }
    Thread flusher = new Thread( "ZipArchivistFlusher" ) { //$NON-NLS-1$
      @Override
      public void run() {
        try {
          sleep( _LAZY_FLUSH_PERIOD );
          // The flag is cleared before update runs, so a store made during the update schedules a
          // new flusher and its write is not left waiting.
          _IS_FLUSH_SCHEDULED = Boolean.FALSE;
          try {
            File.update();
          }
          catch( ArchiveException e ) {
            Logger.INSTANCE.error( e );
          }
        }
        catch( Throwable e ) {
          // we should not throw any exceptions
          Logger.INSTANCE.warn( e );
        }
      }
    };
    flusher.start();
    _IS_FLUSH_SCHEDULED = Boolean.TRUE;
  }

  private File getFile( Locator locator ) {
    // A new File object is built on each call, so nothing is cached per locator.
    return new File( _archive, locator.getContext() );
  }

  private final File _archive;
  private final IClassResolutionPolicy _classResolutionPolicy;
  private static volatile Boolean _IS_FLUSH_SCHEDULED = Boolean.valueOf( false );
  private static final long _LAZY_FLUSH_PERIOD = 30000L;
}
