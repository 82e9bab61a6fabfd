package com.ellelia.xtest.scontrol.internal.vss.cmd;

import com.ellelia.xtest.common.SafeRunnable;
import com.ellelia.xtest.common.USystem;
import com.ellelia.xtest.scontrol.internal.vss.VSSException;
import com.ellelia.xtest.scontrol.internal.vss.VSSPathCache;
import com.ellelia.xtest.scontrol.internal.vss.VSSRepositoryRecognizer;
import com.ellelia.xtest.scontrol.internal.vss.VSSStringUtil;
import com.ellelia.xtest.scontrol.internal.vss.VSSUtil;
import com.ellelia.xtest.scontrol.internal.vss.cmd.jawin.IVSSDatabase;
import com.ellelia.xtest.scontrol.internal.vss.cmd.jawin.IVSSItem;

import org.jawin.COMException;
import org.jawin.GUID;

/**
 * 
 *         Wrapper class for the database COM object.
 * 
 */
public final class VSSDatabase
{
  /**
   * Shared across all commands; replaced whenever getInstance receives an option that is not equal
   * to the stored one.
   */
  private static VSSDatabase             _instance          = null;

  private IVSSDatabase                   _refDb             = null;

  private final VSSServerOption          _option;

  static {
    // Closes the shared database on JVM shutdown through the repository recognizer, so the close
    // runs under its lock.
    USystem.addShutdownHook( new SafeRunnable()
    {
      @Override
      protected void runImpl() throws Throwable
      {
        closeInstance();
      }
    } );
  }

  /**
   * OLE CoClass header
   */
  public static final GUID               CLSID              = new GUID( "{783cd4e4-9d54-11cf-B8EE-00608CC9A71F}" );

  /**
   * Instantiates the VSS app and opens a connection to the database. If this sequence fails the
   * class variable <code>_refDb</code> will be left initialized to null
   * 
   * @param option the server options used to open the database
   * @throws COMException in case of errors communicating with COM object
   */
  private VSSDatabase( final VSSServerOption option ) throws COMException
  {
    // Set before COM initialization so getOption works even when opening the database fails.
    _option = option;

    try {
      VSSUtil.ole32CoInitialize();
    } catch( VSSException eVSS ) {
      Logger.getLogger().error( eVSS );
      // COM could not be initialized: the object is still built, but with a null database
      // reference, and getItem will throw.
      return;
    }
    try {
      _refDb = new IVSSDatabase( "SourceSafe" );
      _refDb.Open( _option.getVssIniFile(), _option.getUserName(), _option.getPassword() );

      Logger.getLogger().info( "Open Visual SourceSafe database '" + _option.getSsDir() + "' as '" + _option.getUserName() + '\'' );
    } catch( COMException e ) {
      // Release the dispatch object created before Open failed, so COM is uninitialized below.
      VSSUtil.closeDispatchPtr( _refDb );
      _refDb = null;
      throw e;
    } finally {
      // Runs when construction or Open throws; only then does this undo the CoInitialize done
      // above.
      if( _refDb == null ) {
        VSSUtil.ole32CoUnitialize();
      }
    }
  }

  /**
   * Returns the unique database instance for this run if the input configuration object equals the
   * current one. A new instance is returned otherwise.
   * 
   * @param configuration the configuration object holding the information to open the database
   * @return a new database instance in case the input configuration object is different from the
   *         previous one
   * @throws COMException in case of failure retrieving the database instance
   */
  public static synchronized VSSDatabase getInstance( VSSServerOption configuration ) throws COMException
  {
    // Synchronized, so only one thread can create or replace the shared instance at a time.
    try {
      if( _instance == null ) {
        // A configuration change closes the old connection before opening the new one, so two
        // databases are never open together.
        _instance = new VSSDatabase( configuration );
      } else if( !configuration.equals( _instance.getOption() ) ) {
        // the configuration has been changed: shutdown current connection
        _instance.close();
        // database values changed: create a new database
        _instance = new VSSDatabase( configuration );
      }
      return _instance;
    } catch( COMException e ) {
      // On failure the shared instance is dropped, so the next call tries a fresh connection.
      Logger.getLogger().warn( "Error while retrieve VSS database: " + VSSStringUtil.getJawinErrorMessage( e ) );
      // ensure database is null
      if( _instance != null ) {
        // ! release database
        _instance.close();
        _instance = null;
      }
      // This HRESULT code gets a clearer message that names SSDIR; every other code is rethrown
      // unchanged.
      if( e.hresult == -2147024770 ) {
        throw new COMException( "SSDIR not Found: " + e.getMessage() );
      }
      throw e;
    }
  }

  /**
   * To retrieve the VSS COM project reference
   * 
   * @param sVssPath project full VSS path name
   * @param suppressExc flag passed through to the database item lookup
   * @return the item found at the given VSS path
   * @throws COMException in case of errors communicating with COM object
   */
  public IVSSItem getItem( String sVssPath, boolean suppressExc ) throws COMException
  {
    // if any failure occurred during creation the database reference will be null
    if( _refDb == null ) {
      // Reached when COM initialization failed during construction.
      throw new COMException( -2147418113, "Database COM reference is not initialized" );
    }
    return _refDb.getVSSItem( sVssPath, suppressExc );
  }

  /**
   * To retrieve the VSS COM database reference
   * 
   * @return a COM object instance or null if an initialization exception occurred
   */
  public IVSSDatabase getDb()
  {
    return _refDb;
  }

  /**
   * Returns the stored configuration object
   * 
   * @return a not-null configuration object
   */
  private VSSServerOption getOption()
  {
    return _option;
  }

  /**
   * Closes the VSS database connection and de-inits the COM object
   */
  public void close()
  {
    // ensure any cached data is coherent with current database access
    VSSPathCache.getInstance().clear();

    // Checked after clearing the path cache, so the cache is emptied even when no database was
    // opened.
    if( _refDb == null ) {
      return;
    }
    // the database is closed explicitly only for type library versions above 5.1
    if( VSSUtil.getTypelibVersion() > 5.1 ) {
      Logger.getLogger().info( "Closing Visual SourceSafe database '" + _option.getSsDir() + '\'' );
      try {
        _refDb.closeDb();
        VSSUtil.closeDispatchPtr( _refDb );
      } catch( COMException e ) {
        Logger.getLogger().error( "Error on database close", e );
      }
    }
    // Reached for any open database, whatever the type library version, matching the CoInitialize
    // in the constructor.
    VSSUtil.ole32CoUnitialize();
    _refDb = null;
  }

  /**
   * Closes the VSS database and de-inits the COM object
   */
  public static void closeInstanceUnsafe()
  {
    // Has no lock of its own; callers are expected to serialize, as closeInstance does through the
    // recognizer.
    if( _instance != null ) {
      _instance.close();
    }
    _instance = null;
  }

  /**
   * Acquires repository lock, closes the VSS database and de-inits the COM object
   */
  public static void closeInstance()
  {
    VSSRepositoryRecognizer.getInstance( null ).closeDatabase();
  }

}
