/*
 * Static helpers that decide whether the VSS integration can run here and drive it through both
 * the VSS shell executable and COM calls made via jawin. Availability is checked in a fixed order
 * (JVM bitness, OS, a test run of the executable, the registered type library version, a trial COM
 * start), and the result is cached per executable path. Every COM-using method brackets its work
 * with ole32CoInitialize and ole32CoUnitialize, the latter in a finally block. These share a
 * static counter and a one-time jawin load flag. The environment builder strips inherited VSS
 * variables before custom ones are added for child processes.
 */
package com.ellelia.xtest.scontrol.internal.vss;

import com.ellelia.xtest.common.SystemInfoUtil;
import com.ellelia.xtest.common.nativecode.NativeCodeException;
import com.ellelia.xtest.common.nativecode.NativeDLL;
import com.ellelia.xtest.common.nativecode.NativeEnvironment;
import com.ellelia.xtest.common.nativecode.NativeRegistry;
import com.ellelia.xtest.common.nls.NLS;
import com.ellelia.xtest.common.process.CommandLineUtil;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.scontrol.api.IRepositoryCredentials;
import com.ellelia.xtest.scontrol.api.IRepositoryProperties;
import com.ellelia.xtest.scontrol.api.IScmPreferences;
import com.ellelia.xtest.scontrol.api.RepositoryDescription;
import com.ellelia.xtest.scontrol.api.SourceControlException;
import com.ellelia.xtest.scontrol.api.extensions.ExplainedSourceControlException;
import com.ellelia.xtest.scontrol.internal.VCMCommand;
import com.ellelia.xtest.scontrol.internal.vss.cmd.VSSDatabase;
import com.ellelia.xtest.scontrol.internal.vss.cmd.VSSFileListCommand;
import com.ellelia.xtest.scontrol.internal.vss.cmd.VSSItem;
import com.ellelia.xtest.scontrol.internal.vss.cmd.VSSServerOption;
import com.ellelia.xtest.scontrol.internal.vss.cmd.jawin.IVSSItem;
import com.ellelia.xtest.scontrol.internal.vss.cmd.ss.VSSAbstractShellCommand;
import com.ellelia.xtest.scontrol.internal.vss.cmd.ss.VSSLocateCommand;
import com.ellelia.xtest.scontrol.internal.vss.cmd.ss.VSSShellCommandUtil;
import com.ellelia.xtest.scontrol.util.ScmUtil;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jawin.COMException;
import org.jawin.DispatchPtr;
import org.jawin.win32.COINIT;
import org.jawin.win32.Ole32;

/**
 * Chosen VSS utilities methods.
 */
public final class VSSUtil {

  /**
   * Cached explanation from the last availability check; null means no problem was found.
   */
  private static String _bIsAvailabilityCheckedMessage = null;

  /**
   * True once a check has run, and reset when the configured executable differs from
   * _sLastCheckedVSSExecutable.
   */
  private static boolean _bIsAvailabilityChecked = false;

  /**
   * Raised on each successful CoInitialize and lowered on each successful CoUninitialize; it is
   * shared by all threads, not kept per thread.
   */
  private static int _ole32InitCounter = 0;

  /**
   * Executable path the cached availability result belongs to; it acts as the cache key.
   */
  private static String _sLastCheckedVSSExecutable = null;

  /**
   * Set only after NativeDLL.loadLibrary returns, so a failed load is retried on the next
   * initialize and a successful one is never repeated.
   */
  private static boolean _bJawinLoad = false;

  /**
   * Names are matched against the upper-cased name of each inherited variable, so every entry here
   * must be upper case.
   */
  public static final Set<String> ENV_VSS_VARIABLES;

  /**
   * Appended after the inherited SSDIR has been removed, so the test command sees this entry
   * instead of the parent's value.
   */
  private static final String SSDIR_ENV_VARIABLE = "SSDIR="; //$NON-NLS-1$

  private static final String DIR_NAME = "Dir"; //$NON-NLS-1$


  static {
    // Builds the fixed set once at class load and exposes only an unmodifiable view.
    Set<String> env_var = new HashSet<String>();
    env_var.addAll(Arrays.asList("SSCURPRJ", "SSINI", "SSINIENV", "SSPWD", "SSUSER", "SSDIR")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
    ENV_VSS_VARIABLES = Collections.unmodifiableSet(env_var);
  }

  private VSSUtil() {}


  /**
   * Checks if connection to source control repository could be established using given description.
   */
  public static void checkConnection(RepositoryDescription description, IScmPreferences prefs) throws SourceControlException {
    if (description == null) {
      throw new SourceControlException("Illegal null description"); //$NON-NLS-1$
    }
    if (!SystemInfoUtil.isWindowsOS()) {
      throw new ExplainedSourceControlException(Messages.VSS_WORKS_ON_MICROSOFT_WINDOWS_ONLY);
    }
    if (!isCommandLineAvailable(prefs)) {
      throw new ExplainedSourceControlException(Messages.UNABLE_TO_RUN_VSS_COMMAND);
    }

    VSSFileListCommand cmd = null;
    // Tracks whether initialization succeeded, so the finally block uninitializes only in that
    // case and the counter stays balanced.
    boolean bOle32Initialized = false;

    try {
      IRepositoryProperties properties = description.getRepositoryProperties();
      IRepositoryCredentials credentials = description.getRepositoryCredentials();

      // A null properties or credentials object also fails instanceof and lands here.
      if (!(properties instanceof VSSRepositoryProperties && credentials instanceof VSSRepositoryCredentials)) {
        throw new SourceControlException("Invalid credential objects"); //$NON-NLS-1$
      }

      VSSRepositoryProperties vssProps = (VSSRepositoryProperties)properties;
      VSSRepositoryCredentials vssCreds = (VSSRepositoryCredentials)credentials;

      VSSServerOption option = new VSSServerOption(vssProps, vssCreds);
      // Fails before COM is started, so the finally block has nothing to undo.
      if (option.getVssIniFile() == null) {
        throw new ExplainedSourceControlException(Messages.VSS_CONFIG_FILE_NOT_FOUND);
      }
      ole32CoInitialize();
      bOle32Initialized = true;
      cmd = new VSSFileListCommand(option, 0, false);
      cmd.setRepositoryPath(vssProps.getRepositoryRoot());

      // Listing the repository root over OLE serves as the connectivity probe; a false result
      // carries the command's last error text.
      if (!cmd.runOLECommand()) {
        throw new ExplainedSourceControlException(NLS.getFormatted(Messages.VSS_COMMAND_EXEC_FAILED, cmd.getLastErrorMessage()));
      }
    }
    catch (VSSException vsse) {
      // Only VSSException is logged and rewrapped; SourceControlException thrown above propagates
      // unchanged.
      Logger.getLogger().error(vsse);
      throw new ExplainedSourceControlException(vsse.getMessage());
    }
    finally {
      if (cmd != null) {
        // Results are cleared before COM is uninitialized.
        cmd.clearResults();
      }
      if (bOle32Initialized) {
        ole32CoUnitialize();
      }
    }
  }


  /**
   * Checks if VSS integration is work on current operation system. As result string (if exceptional
   * situation occurred) explanation is returned
   */
  public static String checkAvailability(IScmPreferences prefs) {
    // The cache stays valid only while the executable is unchanged; for example, two calls with
    // the same path return the first message, but after the preferences point to another
    // executable every check runs again.
    _bIsAvailabilityChecked = _bIsAvailabilityChecked && UString.equals(VSSAbstractShellCommand.getExecutable(prefs), _sLastCheckedVSSExecutable);
    if (_bIsAvailabilityChecked) {
      return _bIsAvailabilityCheckedMessage;
    }

    _sLastCheckedVSSExecutable = VSSAbstractShellCommand.getExecutable(prefs);
    _bIsAvailabilityCheckedMessage = null;
    // The flag is set before the checks, so each early return below also caches its message.
    _bIsAvailabilityChecked = true;

    // 64-bit java is supported only within Visual Studio
    if (!SystemInfoUtil.isVStudio() && is64BitJvm()) {
      _bIsAvailabilityCheckedMessage = Messages.VSS_UNSUPPORTED_JVM;
      return _bIsAvailabilityCheckedMessage;
    }
    if (!SystemInfoUtil.isWindowsOS()) {
      _bIsAvailabilityCheckedMessage = Messages.VSS_WORKS_ON_MICROSOFT_WINDOWS_ONLY;
      return _bIsAvailabilityCheckedMessage;
    }
    if (!isCommandLineAvailable(prefs)) {
      _bIsAvailabilityCheckedMessage = Messages.UNABLE_TO_RUN_VSS_COMMAND;
      return _bIsAvailabilityCheckedMessage;
    }
    final double vssVersion = getTypelibVersion();
    // NOT_DETECTED (-1) is matched exactly; any real version then goes to the range check.
    if (Double.compare(vssVersion, VSSProductVersion.NOT_DETECTED) == 0) {
      _bIsAvailabilityCheckedMessage = Messages.VSS_NOT_INSTALLED_OR_NOT_COMPATIBLE;
      return _bIsAvailabilityCheckedMessage;
    }
    // For example, a registered version of 5.0 is reported as unsupported, while 5.1 and 5.2 pass.
    if (vssVersion < VSSProductVersion.VSS_60) {
      _bIsAvailabilityCheckedMessage = Messages.VSS_UNSUPPORTED_VERSION;
      return _bIsAvailabilityCheckedMessage;
    }
    // The OLE32 initialization is attempted only to see whether jawin loads and COM starts; the
    // paired uninitialize right after it undoes it, which leaves the counter as it was on success.
    try {
      ole32CoInitialize(prefs.getContext());
      ole32CoUnitialize();
    }
    catch (VSSException e) {
      // The failure is only recorded as a message; no exception leaves this method.
      Logger.getLogger().warn(e);
      _bIsAvailabilityCheckedMessage = Messages.VSS_NOT_INSTALLED_OR_NOT_COMPATIBLE;
    }
    return _bIsAvailabilityCheckedMessage;
  }


  /**
   * Initializes OLE32 engine. It should be invoked in each thread before invoking VSS API.
   */
  public synchronized static void ole32CoInitialize() throws VSSException {
    // Initializes without a service context, so no bundle path can be looked up for jawin.dll.
    ole32CoInitialize(null);
  }


  /**
   * Initializes OLE32 engine. It should be invoked in each thread before invoking VSS API.
   */
  public synchronized static void ole32CoInitialize(IParasoftServiceContext context) throws VSSException {
    try {
      // load jawin
      if (!_bJawinLoad) {
        // The hardlib property is set before the load so the load can find the bundled DLL; a null
        // path leaves the property untouched.
        String sJawinDllPath = getJawinDllPath(context);
        if (sJawinDllPath != null) {
          Logger.getLogger().info("Setting org.jawin.hardlib property: " + sJawinDllPath); //$NON-NLS-1$
          System.setProperty("org.jawin.hardlib", sJawinDllPath); //$NON-NLS-1$
        }
        NativeDLL.loadLibrary();
        
        _bJawinLoad = true;
      }
      Ole32.CoInitialize(COINIT.SPEED_OVER_MEMORY);
      // Incremented only after CoInitialize returns without throwing.
      _ole32InitCounter++;
    }
    catch (COMException e) {
      if (e.hresult == -2147417850) {
        // RPC_E_CHANGED_MODE possible solution
        try {
          // Retries with the no-argument overload and counts that success the same way.
          Ole32.CoInitialize();
          _ole32InitCounter++;
        }
        catch (COMException e1) {
          throw new VSSException(VSSStringUtil.getJawinErrorMessage(e1), false);
        }
      }
      else {
        throw new VSSException(VSSStringUtil.getJawinErrorMessage(e), false);
      }
    }
    catch (Throwable e) {
      throw new VSSException("Required library jawin.dll was not loaded properly: " + e.getMessage(), false); //$NON-NLS-1$
    }
  }


  /**
   * Closes use of OLE32 engine. It should be invoked in each thread after invoking VSS API.
   */
  public synchronized static void ole32CoUnitialize() {
    try {
      Ole32.CoUninitialize();
      // Decremented only when CoUninitialize succeeds; failures are swallowed, so callers can use
      // this in finally blocks without risk of a new exception.
      _ole32InitCounter--;
    }
    catch (COMException ex) {
      // ignore
    }
  }


  /**
   * Returns count of initializations of OLE32 engine.
   */
  public static int getOle32CoInitializeCounter() {
    // Read without synchronization.
    return _ole32InitCounter;
  }


  /**
   * Checks if given credentials are valid and stores result in itself.
   */
  public static boolean checkCredentials(String sSSDIR, VSSRepositoryCredentials creds) throws VSSException {
    if (creds == null) {
      return false;
    }
    // The outcome is memoized on the credentials object, so each object is tested at most once.
    if (creds.isChecked()) { // creds already tested
      return creds.isValid();
    }
    // Marked before the attempt, so a later call returns isValid() without retrying even if this
    // attempt throws.
    creds.setChecked(true);

    try {
      VSSUtil.ole32CoInitialize();
      VSSDatabase db = VSSDatabase.getInstance(new VSSServerOption(new VSSRepositoryProperties(sSSDIR), creds));
      // Credentials count as valid exactly when a database instance is obtained.
      creds.setValid(db != null);
      return creds.isValid();
    }
    catch (COMException eCOM) {
      creds.setValid(false);
      return false;
    }
    finally {
      VSSUtil.ole32CoUnitialize();
    }
  }


  /**
   * Null safe call for closing {@link VSSItem}.
   */
  public static void closeWrappedItem(VSSItem item) {
    if (item != null) {
      item.close();
    }
  }


  /**
   * Returns Windows OS environment variables plus given custom environments.
   * @param asCustomEnvironment have a highest priority.
   */
  public static String[] getCompleteWin32Environment(String[] asCustomEnvironment, Set variablesToRemove) {
    try {
      String[] asParentProcessEnv = NativeEnvironment.getEnvironment();
      // With a removal set, inherited entries are filtered and custom entries are appended last;
      // without one, custom entries come first and inherited ones follow.
      if (variablesToRemove != null) {
        List<String> resultEnv = new ArrayList<String>(asParentProcessEnv.length + 1);
        for (String element : asParentProcessEnv) {
          // Entries with no '=' are dropped in this mode.
          int index = element.indexOf('=');
          if (index != -1) {
            // An entry such as "=C:=C:\work" has its name taken up to the second '=' ("=C:"); a
            // bare "=" or one with no second '=' is skipped.
            if (index == 0) {
              //there is a variable starting with '='
              if (element.length() < 2) {
                continue;
              }
              index = element.indexOf('=', 1);
              if (index == -1) {
                continue;
              }
            }
            String sName = element.substring(0, index);
            // The comparison is case-insensitive on the entry's side, so "ssdir=x" is removed by
            // "SSDIR".
            if (!variablesToRemove.contains(sName.toUpperCase())) {
              resultEnv.add(element);
            }
          }
        }
        resultEnv.addAll(Arrays.asList(asCustomEnvironment));
        return resultEnv.toArray(new String[resultEnv.size()]);
      }

      String[] asChildEnv = new String[asParentProcessEnv.length + asCustomEnvironment.length];
      System.arraycopy(asCustomEnvironment, 0, asChildEnv, 0, asCustomEnvironment.length);
      System.arraycopy(asParentProcessEnv, 0, asChildEnv, asCustomEnvironment.length, asParentProcessEnv.length);

      return asChildEnv;
    }
    catch (NativeCodeException nce) {
      Logger.getLogger().error("Failed to retrieve native environment", nce); //$NON-NLS-1$
      // If the native environment cannot be read, only the custom entries are returned.
      return asCustomEnvironment;
    }
  }


  /**
   * Null-safe close of a COM reference; a COM error is logged as a warning and not rethrown.
   */
  public static void closeDispatchPtr(DispatchPtr item) {
    if (item != null) {
      try {
        item.close();
      }
      catch (COMException eCOM) {
        // ignore exception
        Logger.getLogger().warn("Error of closing reference to COM object: " + VSSStringUtil.getJawinErrorMessage(eCOM)); //$NON-NLS-1$
      }
    }
  }


  /**
   * Runs the configured executable with DIR_NAME and treats only exit code 100 as available; any
   * other code, a timeout or any Throwable gives false.
   */
  private static boolean isCommandLineAvailable(IScmPreferences prefs) {
    VCMTestCommand command = new VCMTestCommand(prefs);
    try {
      int exitCode = command.executeCommand();
      if (exitCode == 100) {
        return true;
      }
    }
    catch (Throwable e) {
      // ignore
    }
    return false;
  }


  /**
   * Reads the Version value of the type library registered for the interface GUID; only when the
   * reported type is 4 and data is present is it parsed, e.g. "5.1" gives 5.1, while a native
   * error or unparsable text yields NOT_DETECTED.
   */
  public static double getTypelibVersion() {
    try {
      NativeRegistry.DecodedValueInfo vi = new NativeRegistry.DecodedValueInfo();
      // the GUID of the type library of sorcecontrol
      final String GUID = "2A0DE0E2-2E9F-11D0-9236-00AA00A1EB95"; //$NON-NLS-1$
      NativeRegistry.queryValue((byte)0, "Interface\\{" + GUID + "}\\TypeLib", "Version", vi); //$NON-NLS-1$ //$NON-NLS-2$

      if (vi.type == 4 && vi.data != null) {
        return Double.parseDouble((String)vi.data);
      }
    }
    catch (NativeCodeException nce) {
      Logger.getLogger().info(nce);
    }
    catch (NumberFormatException nfe) {
      Logger.getLogger().info(nfe);
    }
    return VSSProductVersion.NOT_DETECTED;
  }


  /**
   * The shell command runs first; if it reports false, the COM step is skipped and false is
   * returned.
   */
  public static boolean setWorkingDir(VSSSourceControl scontrol, File file, String sRepositoryPath) throws VSSException {

    // set using shell command
    if (!VSSShellCommandUtil.setWorkingDir(scontrol, file, sRepositoryPath)) {
      return false;
    }

    // set using COM call
    VSSItem item = null;
    try {
      VSSUtil.ole32CoInitialize();
      item = VSSItem.getVSSItem(sRepositoryPath, scontrol.getRepositoryDescription());
      // The COM item is pointed at the absolute local path, whatever form the given File has.
      item.getItem().setLocalSpec(file.getAbsolutePath());
      return true;
    }
    catch (COMException eCOM) {
      throw new VSSException(VSSStringUtil.getJawinErrorMessage(eCOM), false);
    }
    finally {
      VSSUtil.ole32CoUnitialize();
    }
  }


  public static String lookupRepositoryPath(VSSRepositoryProperties props, VSSRepositoryCredentials creds, String sLocalPath, String sStartRepositoryPath, Set ignoredPaths, boolean bIncludeFile) throws VSSException {
    File file = new File(sLocalPath);
    // Bit 2 is always set and bit 1 only when bIncludeFile; an existing path overrides both, e.g.
    // a missing path with bIncludeFile gives 3, an existing directory 2 and an existing file 1.
    int flags = 2 | (bIncludeFile ? 1 : 0);
    if (file.exists()) {
      flags = file.isDirectory() ? 2 : 1;
    }
    // Combined with 0x10 and 0x20, an existing directory yields 0x32.
    VSSLocateCommand locateCmd = new VSSLocateCommand(props, creds, sLocalPath, 0x10 | 0x20 | flags, ignoredPaths);
    locateCmd.setRepositoryPath(sStartRepositoryPath);

    try {
      VSSUtil.ole32CoInitialize();
      // Only a single match yields a path; zero matches or several matches return null.
      if (locateCmd.runOLECommand() && locateCmd.getFileList() != null && locateCmd.getFileList().size() == 1) {
        List fileList = locateCmd.getFileList();
        VSSItem firstItem = (VSSItem)fileList.get(0);
        IVSSItem item = firstItem.getItem();
        return item.getSpec();
      }
      else {
        return null;

      }
    }
    catch (COMException eCOM) {
      throw new VSSException("Lookup failed: " + VSSStringUtil.getJawinErrorMessage(eCOM), false); //$NON-NLS-1$
    }
    finally {
      // Results are cleared even when the lookup throws, and COM is uninitialized afterwards.
      locateCmd.clearResults();
      VSSUtil.ole32CoUnitialize();
    }
  }


  /**
   * Resolves jawin.dll under the bundle's fixed relative path and returns null, with a warning,
   * when the bundle location is unknown or the file is absent.
   */
  private static String getJawinDllPath(IParasoftServiceContext context) {
    File location = ScmUtil.getBundleLocation(context);
    if (location == null) {
      Logger.getLogger().warn("Cannot determine source control bundle location."); //$NON-NLS-1$
      return null;
    }

    // look for jawin.dll in the bundle
    File jawinDll = new File(location, "os\\win32\\x86\\jawin.dll"); //$NON-NLS-1$
    if (jawinDll.isFile()) {
      return jawinDll.getAbsolutePath();
    }
    else {
      Logger.getLogger().warn("Cannot find jawin.dll under install dir path: " + jawinDll.getPath()); //$NON-NLS-1$
    }
    return null;
  }


  private static boolean is64BitJvm() {
    // A missing property, or any value other than "64", counts as not 64-bit.
    return "64".equals(System.getProperty("sun.arch.data.model")); //$NON-NLS-1$ //$NON-NLS-2$
  }

  /**
   * Probe command used by isCommandLineAvailable; its private constructor means only the enclosing
   * class creates it.
   */
  static final class VCMTestCommand extends VCMCommand {

    private final IScmPreferences _prefs;


    private VCMTestCommand(IScmPreferences prefs) {
      _prefs = prefs;
      // Bounds the probe so a hung executable cannot block the availability check indefinitely.
      setTimeout(30000L);
      setInteractionHandler(new VSSUtilVCMTestCommandClosure(this));
    }


    @Override
    protected IScmPreferences getPreferences() {
      return _prefs;
    }


    @Override
    protected String[] getCommand() throws SourceControlException {
      // The executable path and DIR_NAME are passed through patchPartiallyQuotedOptions before
      // being run.
      return CommandLineUtil.patchPartiallyQuotedOptions(new String[]{VSSAbstractShellCommand.getExecutable(_prefs), DIR_NAME});
    }


    @Override
    protected String getId() {
      return "vss"; //$NON-NLS-1$
    }


    @Override
    protected String[] getEnvironment() {
      // Runs with inherited VSS variables removed and SSDIR supplied through SSDIR_ENV_VARIABLE.
      return VSSUtil.getCompleteWin32Environment(new String[]{SSDIR_ENV_VARIABLE}, VSSUtil.ENV_VSS_VARIABLES);
    }
  }

  /**
   * Type library version numbers that getTypelibVersion results are compared against as doubles.
   */
  public interface VSSProductVersion {

    /**
     * VSS6.0
     */

    final static double VSS_60 = 5.1;

    /**
     * VSS2005
     */

    final static double VSS_2005 = 5.2;

    /**
     * A sentinel below every real version, matched with Double.compare in checkAvailability.
     */
    final static double NOT_DETECTED = -1;
  }
}
