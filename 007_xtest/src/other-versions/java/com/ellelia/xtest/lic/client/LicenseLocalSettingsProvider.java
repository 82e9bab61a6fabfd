/*
 * Supplies license-related local settings keys and migrates stored network editions when the
 * settings store is initialized. Keys are built per license tool by prefixing a base key with each
 * definition provider's controller ID. On initialization, a stored edition that matches a legacy
 * edition is replaced by an equivalent current edition or, failing that, by the custom edition
 * carrying the old features. Both paths look up the license service from the context and do
 * nothing when it is absent.
 */
package com.ellelia.xtest.lic.client;

import com.ellelia.xtest.common.preferences.AbstractLocalSettingsProvider;
import com.ellelia.xtest.preference.api.IParasoftPreferenceStore;
import com.ellelia.xtest.preference.api.PreferenceException;
import com.ellelia.xtest.preference.api.localsettings.ILocalSettingsTypes;
import com.ellelia.xtest.preference.api.localsettings.LocalSettingsKey;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.ServiceUtil;
import com.ellelia.xtest.services.api.license.ILicenseDefinitionProvider;
import com.ellelia.xtest.services.api.license.ILicenseService;
import com.ellelia.xtest.services.api.license.LicenseDefinition;
import com.ellelia.xtest.services.api.license.LicenseEdition;
import com.ellelia.xtest.services.api.license.LicenseFeature;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class LicenseLocalSettingsProvider extends AbstractLocalSettingsProvider {
  
  public LicenseLocalSettingsProvider(IParasoftServiceContext context) {
    super(context);
  }
  
  /**
   * Adds seven keys per definition provider; with tool ID "abc" the first is
   * "abc.license.use_network". Without a license service the list is empty.
   */
  @Override
  protected List<LocalSettingsKey> createLocalSettingsKeys() {
    List<LocalSettingsKey> keys = new ArrayList<LocalSettingsKey>();
    
    ILicenseService service = ServiceUtil.getService(ILicenseService.class, getContext());
    if (null == service) {
      return keys;
    }

    for (ILicenseDefinitionProvider provider : service.getDefinitionProviders()) {
      String sToolId = provider.getLicenseDefinition().getControllerId();
      // Only this key is typed as boolean; the others are normal keys.
      keys.add(createKey("license.use_network", sToolId, true)); // false => local
      keys.add(createKey("license.network.type", sToolId, false));
      keys.add(createKey("license.network.edition", sToolId, false));
      keys.add(createKey("license.custom_edition_features", sToolId, false));
      keys.add(createKey("license.local.password", sToolId, false));
      keys.add(createKey("license.local.expiration", sToolId, false));
      keys.add(createKey("license.wait.for.tokens.time", sToolId, false));
    }

    return keys;
  }

  @Override
  protected String[] getNonSharedLocalsettingsKeys(){
    return new String[]{"license.network.type"};
  }
  
  @Override
  protected void initialize(IParasoftPreferenceStore store) {
    upgradePreferences(store);
  }

  /**
   * Returns true when at least one tool's edition was migrated; providers come from the
   * time-limited lookup below, so a slow service yields no migration.
   */
  private boolean upgradePreferences(IParasoftPreferenceStore store) {
    
    ILicenseService service = ServiceUtil.getService(ILicenseService.class, getContext());
    if (null == service) {
      Logger.getLogger().warn("Cannot get License service");
      return false;
    }
    
    boolean bUpgraded = false;
    for (ILicenseDefinitionProvider provider : getDefinitionProviders(service)) {
     LicenseDefinition definition = provider.getLicenseDefinition();
     String sToolId = definition.getControllerId();
     String sEditionKey = LicenseDefinitionStorage.getToolKey("license.network.edition", sToolId);
     
     String sEdition = store.getString(sEditionKey);
     LicenseEdition[] aLegacyEditions = provider.getLicenseDefinition().getLegacyEditions();
     // A stored value that names no legacy edition gives null and leaves that tool's entry
     // untouched.
     LicenseEdition oldEdition = getEdition(aLegacyEditions, sEdition);
     
     if (oldEdition != null) {
       // this is an old edition, let's try to assign it exactly a new one or set a custom one
       LicenseEdition[] aAvailableEditions = definition.getAllEditions();
       LicenseFeature[] aOldFeatures = oldEdition.getEditionFeatures();
       // Maps the legacy edition's features onto one of the current editions; null means none
       // fits, so the features are kept under a custom edition instead.
       LicenseEdition newEdition = LicenseEditionConfigurator.getEdition(aOldFeatures, aAvailableEditions);
       if(newEdition != null) {
         store.setValue( sEditionKey, newEdition.getKey());
       } else {
         // assign custom edition and configure it with features selected previously
         store.setValue( sEditionKey, LicenseEdition.CUSTOM_EDITION );
         LicenseUtils.setCustomEditionFeature( store, sToolId, Arrays.asList(aOldFeatures) );
       }
       bUpgraded = true;
     }
    }
    
    // The store is written only after a migration; a failed save is logged and the method still
    // reports true.
    if ( bUpgraded ) {
      try {
        store.store();
      } catch (PreferenceException pe) {
        Logger.getLogger().error(pe);
      }
    }
    
    return bUpgraded;
  }

  /**
   * Runs the provider query on a separate thread and waits at most one second for it.
   * Interruption, a thrown exception or a timeout all fall through to an empty array instead of
   * propagating.
   */
  private ILicenseDefinitionProvider[] getDefinitionProviders(final ILicenseService licenseService) {
    
    ExecutorService executor = Executors.newSingleThreadExecutor();
    Future<ILicenseDefinitionProvider[]> future = executor.submit(new Callable<ILicenseDefinitionProvider[]>() {
      
      @Override
      public ILicenseDefinitionProvider[] call() throws Exception {
        return licenseService.getDefinitionProviders();
      }
    });
    // Shutting down right after submitting lets the worker thread end once the task completes.
    executor.shutdown();

    try {
      return future.get(1, TimeUnit.SECONDS);
    } catch (InterruptedException e) {
      Logger.getLogger().warn(e);
    } catch (ExecutionException e) {
      Logger.getLogger().warn(e);
    } catch (TimeoutException e) {
      // Cancels with interruption so a stuck query is interrupted before the termination wait
      // below.
      future.cancel(true);
    }

    try {
      // If the worker still has not stopped after one more second, it is forcibly interrupted.
      if ( !executor.awaitTermination(1, TimeUnit.SECONDS) ) {
        executor.shutdownNow();
      }
    } catch (InterruptedException e) {
      Logger.getLogger().warn(e);
    }

    return new ILicenseDefinitionProvider[0];
  }

  private static LocalSettingsKey createKey(String sKeyBase, String sToolId, boolean isBoolKey) {
    String sFullKey = LicenseDefinitionStorage.getToolKey(sKeyBase, sToolId);
    ILocalSettingsTypes.KeyType type = (isBoolKey
          ? ILocalSettingsTypes.KeyType.BOOLEAN
          : ILocalSettingsTypes.KeyType.NORMAL);
    // Both constructor arguments receive the same prefixed key.
    return new LocalSettingsKey(sFullKey, sFullKey, type);
  }
  
  /**
   * Linear search by exact key; returns null when the array is null or no key matches.
   */
  private static LicenseEdition getEdition(LicenseEdition[] aEditions, String sKey) {
    if ( aEditions == null ) {
      return null;
    }
    for (LicenseEdition edition : aEditions) {
      if (edition.getKey().equals(sKey)) {
        return edition;
      }
    }
    return null;
  }
  
}
