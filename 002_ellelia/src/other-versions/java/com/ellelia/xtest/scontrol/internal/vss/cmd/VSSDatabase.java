/*
 * Keeps one process-wide Visual SourceSafe database connection opened through COM, and reopens it
 * when a different server option is requested. getInstance holds the class lock while it creates,
 * compares and replaces the static instance, and getItem and getDb then use the open COM
 * reference. Each successful open is paired with a COM uninitialization in close, and a failed
 * open uninitializes in the constructor itself. A shutdown hook registered at class load tears the
 * connection down at process exit.
 */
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
 * Use some commands on Visual Source Safe database.
 */
public final class VSSDatabase {

  static {
    // Registered once when the class loads, so the connection is closed through closeInstance when
    // the process exits.
    USystem.addShutdownHook(new SafeRunnable() {

      @Override
      protected void runImpl() throws Throwable {
        closeInstance();
      }
    });
  }

  private static VSSDatabase _instance = null;

  public static final GUID CLSID = new GUID("{783cd4e4-9d54-11cf-B8EE-00608CC9A71F}"); //$NON-NLS-1$

  private IVSSDatabase _refDb = null;

  final private VSSServerOption _option;

  /**
   * Constructor.
   */
  private VSSDatabase(VSSServerOption option) throws COMException {
    _option = option;
    try {
      // If COM initialization fails, the error is only logged and the constructor returns with
      // _refDb still null, which skips the uninitialize below; getItem then fails with its own COM
      // error.
      VSSUtil.ole32CoInitialize();
    } catch (VSSException eVSS) {
      Logger.getLogger().error(eVSS);
      return;
    }
    try {
      _refDb = new IVSSDatabase("SourceSafe"); //$NON-NLS-1$
      _refDb.Open(_option.getVssIniFile(), _option.getUserName(), _option.getPassword());
      Logger.getLogger()
          .info("Open Visual SourceSafe database '" + _option.getSsDir() + "' as '" //$NON-NLS-1$ //$NON-NLS-2$
              + _option.getUserName() + '\'');
    } catch (COMException e) {
      // Release the dispatch object created before Open failed, so COM is uninitialized below.
      IVSSDatabase refDb = _refDb;
      _refDb = null;
      if (refDb != null) {
        VSSUtil.closeDispatchPtr(refDb);
      }
      throw e;
    } finally {
      // Only a failed open leaves _refDb null here, so COM is uninitialized exactly when close
      // will not do it later.
      if (_refDb == null) {
        VSSUtil.ole32CoUnitialize();
      }
    }
  }

  public static synchronized VSSDatabase getInstance(VSSServerOption configuration)
      throws COMException {
    VSSDatabase dbInstance = null;

    try {
      if (_instance == null) {
        _instance = new VSSDatabase(configuration);
      } else {
        // The instance is reused only when the option equals the current one: a second call with
        // an equal option returns the same object, while a different option closes the old
        // connection and opens a new one.
        if (!configuration.equals(_instance.getOption())) {
          _instance.close();
          _instance = new VSSDatabase(configuration);
        }
      }
      dbInstance = _instance;
    } catch (COMException e) {
      Logger.getLogger()
          .warn("Error while retrieve VSS database: " + VSSStringUtil.getJawinErrorMessage(e)); //$NON-NLS-1$ 
      // Any failure drops the shared instance so the next call starts a fresh open.
      if (_instance != null) {
        _instance.close();
        _instance = null;
      }
      // This one HRESULT is rethrown with an "SSDIR not Found" message, and every other COM error
      // is rethrown unchanged.
      if (e.hresult == -2147024770) {
        // Convert exception to be understandable by end user.
        throw new COMException("SSDIR not Found: " + e.getMessage()); //$NON-NLS-1$
      } else {
        throw e;
      }
    }
    return dbInstance;
  }

  public IVSSItem getItem(String sVssPath, boolean bUpdate) throws COMException {
    if (_refDb == null) {
      throw new COMException(-2147418113,
          "Database COM reference is not initialized"); //$NON-NLS-1$
    }
    return _refDb.getVSSItem(sVssPath, bUpdate);
  }

  public IVSSDatabase getDb() {
    return _refDb;
  }

  private VSSServerOption getOption() {
    return _option;
  }

  public void close() {
    VSSPathCache.getInstance().clear();
    if (_refDb != null) {
      // The database close and dispatch release run only when the type library version is above
      // 5.1, but COM is uninitialized for any open reference.
      if (VSSUtil.getTypelibVersion() > 5.1) {
        Logger.getLogger()
            .info("Closing Visual SourceSafe database '" + _option.getSsDir() + '\''); //$NON-NLS-1$
        try {
          _refDb.closeDb();
          VSSUtil.closeDispatchPtr(_refDb);
        } catch (COMException e) {
          Logger.getLogger().error("Error on database close", e); //$NON-NLS-1$
        }
      }
      VSSUtil.ole32CoUnitialize();
    }
    _refDb = null;
  }

  public static void closeInstanceUnsafe() {
    if (_instance != null) {
      _instance.close();
    }
    _instance = null;
  }

  public static void closeInstance() {
    VSSRepositoryRecognizer.getInstance(null).closeDatabase();
  }
}
