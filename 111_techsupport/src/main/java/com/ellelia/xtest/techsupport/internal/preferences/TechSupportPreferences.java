/*
 * Reads technical support settings from the preference store and works out where packages are
 * written. The constructor resolves the archive location, with variable substitution, and caches
 * the state directory. A listener refreshes both whenever preferences change.
 * getPackagesDirectoryPath falls back from the configured directory to the state directory and
 * then to the user home. It creates the chosen directory if it is missing and returns null when no
 * directory can be found or created. The nested provider declares four fixed keys plus one boolean
 * key for each registered item whose key isn't null.
 */
package com.ellelia.xtest.techsupport.internal.preferences;

import com.ellelia.xtest.common.SystemInfoUtil;
import com.ellelia.xtest.common.api.techsupport.ITechSupportItem;
import com.ellelia.xtest.common.api.variables.IVariablesResolver;
import com.ellelia.xtest.common.preferences.AbstractLocalSettingsProvider;
import com.ellelia.xtest.common.preferences.AbstractPreferences;
import com.ellelia.xtest.common.preferences.ITechSupportPreferences;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.common.variables.VariablesResolverUtil;
import com.ellelia.xtest.preference.api.IParasoftPreferenceStore;
import com.ellelia.xtest.preference.api.IPreferencesListener;
import com.ellelia.xtest.preference.api.localsettings.ILocalSettingsTypes;
import com.ellelia.xtest.preference.api.localsettings.LocalSettingsKey;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.techsupport.TechSupportUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Default implementation of {@link ITechSupportPreferences}
 */
public final class TechSupportPreferences extends AbstractPreferences
    implements ITechSupportPreferences {

  /**
   * Location after variable substitution; null or blank makes getPackagesDirectoryPath use its
   * fallbacks.
   */
  private String _sDirectory = null;
  private File _techSupportStateDir = null;

  /**
   * Constructor
   */
  public TechSupportPreferences( IParasoftServiceContext context ) {
    // ServiceDiagnostics reads this provider back through getLocalSettingsProvider to dump every
    // declared setting.
    super( context, new TechSupportLocalSettingsProvider( context ) );

    updatePackagesDirectoryPath();

    // The listener keeps both cached values in step with the store; without it, a changed archive
    // location would be ignored until a new instance is made.
    addPreferencesListener( new IPreferencesListener() {

      public void preferencesChanged() {
        updatePackagesDirectoryPath();
        // refresh state dir after preferences changed
        _techSupportStateDir = TechSupportUtil.getTechSupportStateDir( getContext() );
      }
    } );

    _techSupportStateDir = TechSupportUtil.getTechSupportStateDir( context );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isEnabled() {
    return getStore().getBoolean( "techsupport.enabled" ); //$NON-NLS-1$
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isCreationOnExitEnabled() {
    // An absent key yields the constant default (true) directly, without depending on what
    // getBoolean returns for a missing key.
    if( !getStore().contains( "techsupport.create.on.exit" ) ) { //$NON-NLS-1$
      return TECHSUPPORT_CREATE_PACKAGE_ON_EXIT_DEFAULT;
    }
    return getStore().getBoolean( "techsupport.create.on.exit" ); //$NON-NLS-1$
  }

  @Override
  public File getPackagesDirectoryPath() {
    File result = null;
    // A whitespace-only location such as "  " counts as unset and falls through to the state
    // directory.
    if( UString.isNonEmptyTrimmed( _sDirectory ) ) {
      result = new File( _sDirectory );
    }
    if( result == null ) {
      result = _techSupportStateDir;
    }
    if( result == null ) {
      result = SystemInfoUtil.getUserHome();
    }
    if( result == null ) {
      Logger.getLogger().warnTrace( "Unable to determine techsupportpackage directory" ); //$NON-NLS-1$
      return null;
    }
    // Each call may create directories on disk. A null result on mkdirs failure makes
    // TechSupportFilesManager fall back to a temp file.
    if( !result.exists() ) {
      if( !result.mkdirs() ) {
        Logger.getLogger().warnTrace( "Unable to create techsupportpackage directory - " //$NON-NLS-1$
            + result.getAbsolutePath() );
        return null;
      }
    }
    return result;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getSingleModeSuffix() {
    String sModeSuffix = getStore().getString( "techsupport.single.archive.mode" ); //$NON-NLS-1$
    // Whitespace-only values become null, so TechSupportFilesManager uses numbered names such as
    // TechnicalSupport_0.zip instead of a single fixed name.
    if( sModeSuffix == null || sModeSuffix.trim().length() == 0 ) {
      sModeSuffix = null;
    }
    return sModeSuffix;
  }

  public String getDisplayName() {
    return Messages.TechSupportPreferences_ModuleName;
  }

  @Override
  public String getId() {
    return "techsupport.preferences.id"; //$NON-NLS-1$
  }

  /**
   * Registers true as the store default for create-on-exit, matching the constant used when the
   * key is absent.
   */
  protected void setDefaultPreferences( IParasoftPreferenceStore store ) {
    store.setDefault( "techsupport.create.on.exit", //$NON-NLS-1$
        TECHSUPPORT_CREATE_PACKAGE_ON_EXIT_DEFAULT );
  }

  private void updatePackagesDirectoryPath() {
    // The raw value is kept when it is empty or when there is no global variables resolver;
    // substitution runs only when both checks pass.
    _sDirectory = getStore().getString( "techsupport.archive.location" ); //$NON-NLS-1$
    if( UString.isNonEmpty( _sDirectory ) ) {
      IVariablesResolver variablesResolver = VariablesResolverUtil.getGlobalVariablesResolver();
      if( variablesResolver != null ) {
        _sDirectory = variablesResolver.performSubstitution( _sDirectory, getContext() );
      }
    }
  }

  private final static boolean TECHSUPPORT_CREATE_PACKAGE_ON_EXIT_DEFAULT = true;

  private static class TechSupportLocalSettingsProvider extends AbstractLocalSettingsProvider {

    TechSupportLocalSettingsProvider( IParasoftServiceContext context ) {
      super( context );
    }

    /**
     * Each key uses the same string for the local setting and the preference store key, which
     * ServiceDiagnostics relies on when it reads values by getPreferenceStoreKey.
     */
    protected List<LocalSettingsKey> createLocalSettingsKeys() {
      List<LocalSettingsKey> result = new ArrayList<>();
      result.add( new LocalSettingsKey( "techsupport.enabled", "techsupport.enabled", //$NON-NLS-1$ //$NON-NLS-2$
          ILocalSettingsTypes.KeyType.BOOLEAN ) );
      result.add( new LocalSettingsKey( "techsupport.create.on.exit", //$NON-NLS-1$
          "techsupport.create.on.exit", ILocalSettingsTypes.KeyType.BOOLEAN ) ); //$NON-NLS-1$
      result.add( new LocalSettingsKey( "techsupport.archive.location", //$NON-NLS-1$
          "techsupport.archive.location", ILocalSettingsTypes.KeyType.NORMAL ) ); //$NON-NLS-1$
      result.add( new LocalSettingsKey( "techsupport.single.archive.mode", //$NON-NLS-1$
          "techsupport.single.archive.mode", ILocalSettingsTypes.KeyType.NORMAL ) ); //$NON-NLS-1$

      // add list of all registered tech support items
      List<ITechSupportItem> items = TechSupportUtil.collectItems();
      for( ITechSupportItem item : items ) {
        String sKey = item.getItemKey();
        // Items without a key, such as TestConfigurationTechSupportItem, get no on/off setting.
        if( sKey == null ) {
          continue;
        }
        result.add( new LocalSettingsKey( sKey, sKey, ILocalSettingsTypes.KeyType.BOOLEAN ) );
      }

      return result;
    }
  }

}
