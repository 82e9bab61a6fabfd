package com.ellelia.xtest.lic.client;

import com.ellelia.xtest.common.ParasoftConstants;
import com.ellelia.xtest.common.SystemInfoUtil;
import com.ellelia.xtest.common.UTesting;
import com.ellelia.xtest.common.application.UApplication;
import com.ellelia.xtest.common.io.IOUtils;
import com.ellelia.xtest.common.preferences.PreferencesServiceUtil;
import com.ellelia.xtest.preference.api.IParasoftPreferenceStore;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.license.LicenseControllerInfo;
import com.ellelia.xtest.services.api.license.LicenseDefinition;
import com.ellelia.xtest.services.api.license.LicenseEdition;
import com.ellelia.xtest.services.api.license.LicenseType;

import java.io.File;

/**
 * Per-definition holder of license preferences, the per-user license directory and the edition
 * configurator. Tool-specific preference keys are prefixed with the definition's controller id so
 * several tools can share one store.
 */
public class LicenseDefinitionStorage  {

  /**
   * Holds the information on the license controller known by this {@link LicenseDefinitionStorage}
   */
  private final LicenseDefinition _definition;
  
  /** 
   * Data store containing preferences such as local license attributes or
   * information on the selected network edition.
   */
  private final IParasoftPreferenceStore _store;

  /** 
   * Directory for storing imported license files on local machine
   */
  private final File _homeLicenseDir;

  /**
   * Service context for this license storage
   */
  private final IParasoftServiceContext _context;
  
  private final LicenseEditionConfigurator _editionConfigurator;

  /**
   * Order matters: _definition and _context must be set before the store is built, because
   * getLicenseFile reads _context and setDefaultPreferences calls getToolKey, which reads
   * _definition. The home directory is created before the store because it is passed in. The
   * configurator receives this last, once the store exists. getLicenseFile is overridable and runs
   * during construction, before any subclass fields are initialised.
   */
  public LicenseDefinitionStorage(LicenseDefinition definition, IParasoftServiceContext context) {
    _definition = definition;
    _context = context;
    _homeLicenseDir = createHomeLicenseDir(_definition.getLicenseControllerInfo());
    _store = setupPreferenceStore(_definition.getInstallDir(), _homeLicenseDir);
    _editionConfigurator = new LicenseEditionConfigurator(this);
  }

  /**
   * @return {@link LicenseDefinition} corresponding to this {@link LicenseDefinitionStorage}
   */
  public LicenseDefinition getDefinition() {
    return _definition;
  }
    
  /**
   * @return {@link IParasoftServiceContext} that was passed to this {@link LicenseDefinitionStorage}'s constructor
   */
  public IParasoftServiceContext getContext() {
    return _context;
  }
  
  /**
   * @return {@link IParasoftPreferenceStore} for license-related preferences
   */
  public IParasoftPreferenceStore getDataStore() {
    return _store;
  }

  
  /** @return license edition configurator for given license definition */
  public LicenseEditionConfigurator getEditionConfigurator() {
    return _editionConfigurator;
  }

  //==================================================================================================================
  // Helper methods
  //====================================================================================================================

  /**
   * Helper method that adds tool's ID prefix to the key defined locally within preference page.
   * Should be used in order to make sure that the settings used for tool A will 
   * not affect tool B. 
   * @param sKeyBase key base local to the license module
   * @return key for license property in tool-A specific properties file
   */
  public String getToolKey( String sKeyBase ) {
    return getToolKey(sKeyBase, _definition.getControllerId());
  }

  /** @return given key base prefixed with the given tool prefix */
  public static String getToolKey( String keyBase, String sToolPrefix ) {
    // Example: getToolKey("license.enabled", "tool") gives "tool.license.enabled". A null prefix
    // becomes the text "null" through string concatenation.
    return sToolPrefix + '.' + keyBase;
  }
  
  /**
   * Resolves to <user home>/.<company dir in lower case>/<id>/<major>.<minor>/license, for example
   * .../x/10.6/license for id "x", version 10.6. The directories are created as a side effect.
   */
  public static File createHomeLicenseDir( LicenseControllerInfo licToolInfo ) {
    File homeDir = SystemInfoUtil.getUserHome();
    String sSuffix = File.separator + _PARASOFT_DIR + File.separator + 
                     licToolInfo.getId() + File.separator + licToolInfo.getMajorVersion() + '.' + licToolInfo.getMinorVersion() +
                     File.separator + _LICENSE_DIR;
    File storeDir = new File( homeDir, sSuffix );
    // The "test" child only serves as a handle: creating its parent directories creates storeDir
    // itself.
    File fakeFile = new File(storeDir, "test");
    IOUtils.mkParentDirs(fakeFile); 
    return storeDir;
  }
  
  /**
   * Retrieves {@link IParasoftPreferenceStore} for storing information about license.
   * 
   * @param installDir directory where the tool being run is laying
   * @param homeLicenseDir directory used to store license files
   * @return preferences store to be used for obtaining/saving license properties
   */
  protected IParasoftPreferenceStore getLicenseFile( File installDir, File homeLicenseDir ) {
    // Both parameters are ignored here; the store comes from the service context.
    return PreferencesServiceUtil.getPreferencesStore(_context);
  }

  private IParasoftPreferenceStore setupPreferenceStore( File installDir, File homeLicenseDir ) {
    IParasoftPreferenceStore store = getLicenseFile(installDir, homeLicenseDir);
    Logger.getLogger().info("Using license source store from " + store.getURL());
    
    // The store is patched before the defaults are registered below.
    PreferencesServiceUtil.patchPreferencesStore(store, _context, "license.preferences.id");

    setDefaultPreferences(store);

    return store;
  }

  private void setDefaultPreferences( IParasoftPreferenceStore store ) {
    // Defaults apply only where the store holds no explicit value. This key has no tool prefix, so
    // it is shared by every tool that uses the store.
    store.setDefault("license.start_deactivated", false);
    store.setDefault(getToolKey("license.enabled"), true );
    // Stored as the string "true"; getLicenseType reads it back with getString and
    // Boolean.valueOf.
    store.setDefault(getToolKey("license.use_network"), Boolean.TRUE.toString());
    store.setDefault(getToolKey("license.network.type"), ILicenseConsts.NETWORK_LICSERV);
    
    // configure from application default edition, first edition will be default
    LicenseEdition[] allEditions = _definition.getAllEditions();
    // Default edition rules: in command-line mode, always the custom edition. Otherwise the
    // desktop edition if one is listed, else the first edition. A null or empty edition list falls
    // back to the custom edition.
    if(allEditions != null && allEditions.length > 0) {
      // default configuration - let's assume first version
      String sDefaultEditionKey = allEditions[0].getKey();
      for (LicenseEdition licEdition : allEditions) {
        // The mode check sits inside the loop, so it applies only when at least one edition
        // exists.
        if(isCmdLine()) {
          sDefaultEditionKey = LicenseEdition.CUSTOM_EDITION;
          break;
        }
        if (LicenseEdition.DESKTOP_EDITION.equals(licEdition.getKey())) {
          sDefaultEditionKey = licEdition.getKey();
          break;
        }
      }
      store.setDefault(getToolKey("license.network.edition"), sDefaultEditionKey);
    }
    else {
      store.setDefault(getToolKey("license.network.edition"), LicenseEdition.CUSTOM_EDITION);
    }
  }
  
  /** @return <code>true</code> if command line is working */
  private boolean isCmdLine() {
    // Under testing this always reports command line, and nothing is cached. Otherwise the
    // application mode is read once and cached in _bCmdMode.
    if(UTesting.get()) {
      return true;
    }
    if(_bCmdMode == null) {
      _bCmdMode = UApplication.isCommandLineMode();
    }
    return _bCmdMode;
  }

  /**
   * @return type of license selected in preference store, see {@link #getToolKey(String)}
   */
  public LicenseType getLicenseType() {
    // Any value other than a case-insensitive "true", including a missing one, means Local. The
    // legacy DTP network type only logs a warning and still maps to LicServ.
    String sValue = _store.getString(getToolKey("license.use_network")); 
    if (Boolean.valueOf(sValue)){
      if(isLegacyDtpNetworkLicenseType()) {
        Logger.getLogger().warn("License network type: "+ILicenseConsts.NETWORK_DTP + " is not supported since 2022.1 (10.6.0)");
      }
      return LicenseType.Network_LicServ;
    }
	return LicenseType.Local;
  }
  
  public boolean isLegacyDtpNetworkLicenseType() {
    String sNetworkType = _store.getString(getToolKey("license.network.type"));
    // Case-insensitive match; a missing type does not match.
    return ILicenseConsts.NETWORK_DTP.equalsIgnoreCase(sNetworkType);
  }
  
  /**
   * @return key of currently selected edition. For old DTP model, it's just a plain string,
   * for licServ it's one of keys set in {@link LicenseEdition} entries.
   */
  public String getCurrentNetworkEditionKey() {
    return _store.getString(getToolKey("license.network.edition"));
  }

  /**
   * @return home directory of current user to store license information, e.g. features imported from client license file.
   */
  public File getHomeLicenseDir() {
    return _homeLicenseDir;
  }

  /** Command line mode enabled flag - initially unknown */
  private Boolean _bCmdMode = null;

  private static final String _PARASOFT_DIR = '.'+ParasoftConstants.COMPANY_DIR_FILE_NAME.toLowerCase();
  private static final String _LICENSE_DIR = "license";
}
