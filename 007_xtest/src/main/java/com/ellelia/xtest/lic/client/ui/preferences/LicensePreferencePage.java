/*
 * Builds the license preference page, with one editor UI per license definition storage found for
 * the service context, plus a shared start-deactivated checkbox. The storages are fetched once
 * when the page is constructed, waiting at most one second. addAllControls must run before
 * initialize, because it creates the module UI array that the later methods iterate. initialize
 * loads the license modules, asynchronously except in testing mode, and binds each one to its UI
 * by controller id. Apply, OK and restore-defaults do nothing until those modules arrive;
 * otherwise they copy values into each storage's store and activate or deactivate each module.
 */
package com.ellelia.xtest.lic.client.ui.preferences;

import com.ellelia.xtest.common.SafeRunnable;
import com.ellelia.xtest.common.UTesting;
import com.ellelia.xtest.common.async.AsyncCallHandler;
import com.ellelia.xtest.common.async.AsyncObjectResult;
import com.ellelia.xtest.common.async.AsyncParams;
import com.ellelia.xtest.common.async.AsyncResult;
import com.ellelia.xtest.common.async.IAsyncCallback;
import com.ellelia.xtest.common.async.ICallable;
import com.ellelia.xtest.common.license.ILicenseNetworkAdvancedPreferences;
import com.ellelia.xtest.common.license.ILicensePreferences;
import com.ellelia.xtest.common.preferences.IPreferencesListener;
import com.ellelia.xtest.common.preferences.PreferencesServiceUtil;
import com.ellelia.xtest.common.ui.application.UIServiceContext;
import com.ellelia.xtest.common.ui.application.UUIApplication;
import com.ellelia.xtest.common.ui.dialogs.DialogSeverity;
import com.ellelia.xtest.common.ui.dialogs.IXDialogsFactory;
import com.ellelia.xtest.common.ui.dialogs.IXMessageDialog;
import com.ellelia.xtest.common.ui.preferences.IPreferencePageUI;
import com.ellelia.xtest.common.ui.preferences.PreferencePage;
import com.ellelia.xtest.common.ui.xeditors.IXBaseContainer;
import com.ellelia.xtest.common.ui.xeditors.IXCheckBox;
import com.ellelia.xtest.common.ui.xeditors.IXContainer;
import com.ellelia.xtest.common.ui.xeditors.IXControl;
import com.ellelia.xtest.common.ui.xeditors.IXEditor;
import com.ellelia.xtest.common.ui.xeditors.IXEditorsFactory;
import com.ellelia.xtest.common.ui.xeditors.IXTabbedContainer;
import com.ellelia.xtest.common.ui.xeditors.XEditorUtil;
import com.ellelia.xtest.common.ui.xeditors.XEditorValidatorResult;
import com.ellelia.xtest.lic.client.LicenseDefinitionStorage;
import com.ellelia.xtest.lic.client.LicenseModule;
import com.ellelia.xtest.lic.client.LicenseStoreUtil;
import com.ellelia.xtest.preference.api.IParasoftPreferenceStore;
import com.ellelia.xtest.preference.api.PreferenceChangeDisallowedException;
import com.ellelia.xtest.preference.api.PreferenceException;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.ServiceUtil;
import com.ellelia.xtest.services.api.license.ILicenseListener;
import com.ellelia.xtest.services.api.license.ILicenseService;
import com.ellelia.xtest.services.api.license.LicenseDefinition;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Implements license preference page
 */
public class LicensePreferencePage extends PreferencePage implements IUIStateProvider{

  /**
   * Stays null until the module load started in initialize delivers an array; several handlers
   * test it and skip their work while it is null.
   */
  private LicenseModule[] _aLicenseModules = null;
  private final IParasoftServiceContext _context;

  /**
   * Index i here pairs with index i in _aModuleUIs, and storeValuesToModules relies on that
   * pairing.
   */
  private final LicenseDefinitionStorage[] _aLicenseStorages;
  private IXCheckBox _startDeactivatedEditor = null;
  /**
   * Holds either the single module's own container or a tabbed container with one tab per module;
   * storeValuesToModules skips it when copying editors.
   */
  private IXBaseContainer _modulesContainer = null;
  /**
   * Created in addAllControls; initialize, customStore and customLoad loop over it without a null
   * check.
   */
  private LicenseModuleUI[] _aModuleUIs = null;

  /**
   * Both listeners are kept so dispose can unregister them.
   */
  private ILicenseListener _licenseServiceListener = null;
  private IPreferencesListener _advancedPreferenceListener = null;

  /**
   * @see {@link #LicensePreferencePage(IPreferencePageUI, IXEditorsFactory)}
   * @param page
   */
  public LicensePreferencePage(IPreferencePageUI page){
    this(page, UUIApplication.get().getXEditorsFactory());
  }

  /**
   * @see {@link #LicensePreferencePage(IParasoftServiceContext, IPreferencePageUI, IXEditorsFactory)}
   * @param page
   * @param xEditorsFactory
   */
  public LicensePreferencePage(IPreferencePageUI page, IXEditorsFactory xEditorsFactory){
    this(UIServiceContext.get(), page, xEditorsFactory);
  }

  /**
   * @param context
   * @param page
   * @param xEditorsFactory
   */
  public LicensePreferencePage(IParasoftServiceContext context, IPreferencePageUI page, IXEditorsFactory xEditorsFactory){
    // The storage set is resolved here once, so the number of module UIs and tabs is fixed for the
    // life of the page.
    this(context, page, xEditorsFactory, getDefinitionStorages(context));
  }
  
  /**
   * @return the id of this page
   */
  public String getPageId() {
    return "com.ellelia.xtest.common.LicensePreferencePage"; //$NON-NLS-1$
  }

  /**
   * Gets the set of detected license definition storages, waiting a limited time for the result.
   * @param context
   * @return
   */
  private static LicenseDefinitionStorage[] getDefinitionStorages(final IParasoftServiceContext context) {
    ICallable callable = new ICallable() {
      @Override
      public Object call() throws Exception {
        return LicenseModuleUIProviders.getDefinitionStorages(context);
      }
    };
    
    // Call the provider asynchronously and wait for its result
    final AsyncCallHandler handler = new AsyncCallHandler(callable, AsyncParams.ASYNCH);
    final AsyncObjectResult result = new AsyncObjectResult(handler.invoke());
    // Waits at most 1000 ms; on a timeout or a result of another type, the value is not a storage
    // array.
    Object storages = result.waitForCompletion(1000L);
    
    // An empty array leaves the page with only the checkbox and the placeholder, because no module
    // UIs or modules container are created.
    if(storages instanceof LicenseDefinitionStorage[] == false) {
      return new LicenseDefinitionStorage[0];
    } else {
      return (LicenseDefinitionStorage[]) storages;
    }
  }

  private LicensePreferencePage(IParasoftServiceContext context, IPreferencePageUI page, IXEditorsFactory xEditorsFactory, LicenseDefinitionStorage[] aStorages){
    super(
      PreferencesServiceUtil.getPreferences(ILicensePreferences.class, context),
      page, xEditorsFactory);

    _context = context;
    _aLicenseStorages = aStorages;
  }

  /**
   * Check the container state
   * @return true when the container is disposed or unreachable
   */
  @Override
  public boolean isDisposed() {
    // A missing page UI counts as disposed, so late callbacks stop before they touch widgets.
    return _pageUI == null ? true : _pageUI.isDisposed();
  }

  @Override
  public void addAllControls(){
    final ILicenseNetworkAdvancedPreferences preferences = (ILicenseNetworkAdvancedPreferences)PreferencesServiceUtil.getPreferences(ILicenseNetworkAdvancedPreferences.class, _context);
    // Refreshes the server address info of every module UI when the advanced network preferences
    // change; the null guard covers a change that fires before the UIs exist.
    _advancedPreferenceListener = new IPreferencesListener(){
      public void preferencesChanged(){
        if (_aModuleUIs == null) {
          return;
        }
        for (LicenseModuleUI ui : _aModuleUIs) {
          ui.updateLicenseServerAddressInfo();
        }
      }
    };
    preferences.addPreferencesListener(_advancedPreferenceListener);

    _startDeactivatedEditor = _xEditorsFactory.createCheckBox("license.start_deactivated", Messages.START_DEACTIVATED_LABEL); //$NON-NLS-1$
    addControl(_startDeactivatedEditor);

    int count = _aLicenseStorages.length;

    // The per-module enable button appears only when there are several storages; for example, 2
    // storages give true and 1 gives false.
    final boolean bShowEnableButton = count > 1;

    _aModuleUIs = new LicenseModuleUI[count];
    for(int i = 0; i < count; i++) {
      LicenseDefinition definition = _aLicenseStorages[i].getDefinition();

      LicenseModuleUI moduleUI = new LicenseModuleUI(_aLicenseStorages[i], bShowEnableButton, _context);
      moduleUI.setUIStateProvider(this);
      _aModuleUIs[i] = moduleUI;
      IXContainer container = moduleUI.getUI(_xEditorsFactory);
      // One storage is added directly, without tabs; with 3, the tabbed container is created on
      // the first pass and each storage gets a tab titled with its controller name.
      if (count == 1) {
        _modulesContainer = container;
      } else {
        if (_modulesContainer == null) {
          _modulesContainer = _xEditorsFactory.createTabbedContainer("ModulesContainer"); //$NON-NLS-1$
        }
        String sTabName = definition.getControllerName();
        ((IXTabbedContainer) _modulesContainer).addTab(container, sTabName, null);
      }
    }

    if (_modulesContainer != null) {
      addControl(_modulesContainer);
    }

    final IXControl placeHolder = _xEditorsFactory.createPlaceHolder();
    addControl(placeHolder);
  }

  /**
   * @see com.ellelia.xtest.common.ui.preferences.PreferencePage#initialize()
   */
  @Override
  public void initialize(){
    super.initialize();

    for(LicenseModuleUI moduleUI : _aModuleUIs) {
      moduleUI.initialize();
    }

    // update state for UI modules first without modules loaded
    updatePageState();

    // load license modules from service
    
    if (_aLicenseModules == null) {
      // Read once: testing mode selects the synchronous module load and is also passed on to
      // runInUIThread.
      final boolean bTesting = UTesting.isTestingMode();
      IAsyncCallback loadModulesCallback = new IAsyncCallback() {
        
        public void onCompletion(AsyncResult result) {
          // The page may have closed while the modules were loading.
          if (isDisposed()) {
            return;
          }

          final Object response = result.getResponse();
          // Any other response is logged and ignored, which leaves _aLicenseModules null, so
          // apply, OK and restore-defaults stay inert.
          if (response instanceof LicenseModule[] == false) {
            Logger.getLogger().warn("LicenseModule [] expected! Got: " + response);
            return;
          }

          // cannot lock main thread, run this asynchronously
          UUIApplication.get().runInUIThread(bTesting, new Runnable() {
            
            public void run() {
              try {
                // The modules are assigned on the UI thread, the checkbox state is refreshed, and
                // each module is bound to its UI; an IllegalStateException from fillLicenseUIs is
                // logged here.
                _aLicenseModules = (LicenseModule[]) response;
                updatePageState();
                fillLicenseUIs();
              } catch (Throwable thr) {
                Logger.getLogger().error(thr);
              }
            }
          });
        }
      };

      if (bTesting) {
        // In testing mode the modules are fetched synchronously and the callback is called
        // directly.
        LicenseModuleUIProviders.GetModulesResult result = LicenseModuleUIProviders.getModules(AsyncParams.SYNCH, _context);
        loadModulesCallback.onCompletion(result);
      } else {
        AsyncParams params = new AsyncParams(loadModulesCallback);
        LicenseModuleUIProviders.getModules(params, _context);
      }
    } else {
      // If the modules are already loaded, they are only bound to the UIs again.
      fillLicenseUIs();
    }

    ILicenseService licenseService = ServiceUtil.getLicenseService(UIServiceContext.get());
    if (licenseService != null) {
      // When the license state changes, the values are reloaded from the stores, the module UIs
      // are rebound, and the enablement of the components is refreshed.
      _licenseServiceListener = new ILicenseListener(){
        public void licenseStateChanged(String sAnalyzerId){
          // cannot lock main thread, run this asynchronously
          UUIApplication.get().runInUIThread(true, new Runnable() {
            
            public void run() {
              try {
                if (isDisposed()) {
                  return;
                }

                customLoad();
                // Reset after the reload so that reloaded values are not taken as user edits,
                // which okIsPressed checks before it activates anything.
                resetChangeEventTracking();

                fillLicenseUIs();
                
                for (LicenseModuleUI ui : _aModuleUIs) {
                  ui.toggleComponents();
                }
                toggleComponents(true);
              } catch (Throwable thr) {
                Logger.getLogger().error(thr);
              }
            }
          });
        }
      };
      licenseService.addListener(_licenseServiceListener);
    }
  }

  /**
   * store custom settings
   *
   * @see com.ellelia.xtest.common.ui.preferences.PreferencePage#customStore()
   */
  @Override
  protected void customStore(){
    // Each module UI writes its own fields into the page store after the checkbox value.
    store(_startDeactivatedEditor, true);
    
    for(LicenseModuleUI moduleUI : _aModuleUIs) {
      moduleUI.customStore(_preferenceStore);
    }
  }

  @Override
  protected void customLoad(){
    load(_startDeactivatedEditor);
    
    for(LicenseModuleUI moduleUI : _aModuleUIs) {
      moduleUI.customLoad(_preferenceStore);
    }
  }

  /**
   * @return help context id of this page
   */
  @Override
  public String getHelpContextId() {
    return "xtest_license_preference_page_context_id"; //$NON-NLS-1$
  }

  /**
   * Requests validation of current editors content. If current content is not valid the page state should be changed.
   * For that reason it is needed to call {@link #checkIfIsValid()} method after validation of the editor.<br>
   * <b>The method call should not block.</b> Any long last operations should be done internally (for example in not UI
   * thread, when it is needed to get access to editors content).
   */
  @Override
  public void requestValidation() {
    // Validation runs synchronously on the caller's thread, with no deferred work.
    checkIfIsValid();
  }

  @Override
  public boolean checkIfIsValid() {
    // Module validation runs only when the base editors pass.
    boolean bValid = super.checkIfIsValid();
    if (!bValid) {
      return bValid;
    }
    
    XEditorValidatorResult error = null;
    if (_aModuleUIs != null) {
      for(LicenseModuleUI moduleUI : _aModuleUIs) {
        // The first failing module's message is the one shown; modules after it are not checked.
        XEditorValidatorResult result = moduleUI.validate();
        if (!result.getResult()) {
          error = result;
          break;
        }
      }
    }

    if (error != null) {
      // Marks the page invalid, shows the message and disables Apply.
      _bIsValid = false;
      _pageUI.displayError(error.getMessage());
      ((IPreferencePageUI)_pageUI).setApplyButtonEnable(false);

      return false;
    }

    return true;
  }

  @Override
  public void dispose(){
    super.dispose();
    if (_licenseServiceListener != null) {
      // The license service is looked up through _context to remove the listener.
      ILicenseService licenseService = ServiceUtil.getLicenseService(_context);
      if (licenseService != null) {
        licenseService.removeListener(_licenseServiceListener);
      }
    }
    if (_advancedPreferenceListener != null) {
      ILicenseNetworkAdvancedPreferences preferences = (ILicenseNetworkAdvancedPreferences) PreferencesServiceUtil.getPreferences(ILicenseNetworkAdvancedPreferences.class, _context);
      preferences.removePreferencesListener(_advancedPreferenceListener);
    }
  }

  /**
   * Performs actions when apply button on the page has been pressed.
   *
   * @see com.ellelia.xtest.common.ui.preferences.PreferencePage#applyIsPressed()
   */
  @Override
  public void applyIsPressed() {
    // Before the modules have loaded, nothing is stored or activated.
    if (_aLicenseModules == null) {
      return;
    }
    
    super.applyIsPressed();
    // After the base class has stored the page values, they are copied into the per-storage
    // stores.
    storeValuesToModules();
    // Each module is activated or deactivated according to its enabled flag, and its controls are
    // then refreshed.
    for (LicenseModuleUI moduleUI : _aModuleUIs) {
      boolean bEnabled = moduleUI.isEnabled();
      if (bEnabled) {
        moduleUI.activateLicense();
      } else {
        moduleUI.deactivateLicense();
      }
      moduleUI.toggleComponents();
    }
    
    toggleComponents(true);
  }
  
  /**
   * Performs actions when ok button on the page has been pressed.
   *
   * @see com.ellelia.xtest.common.ui.preferences.PreferencePage#okIsPressed()
   */
  @Override
  public void okIsPressed() {
    if (_aLicenseModules == null) {
      return;
    }
    // If no change was tracked, values are still stored, but no module is activated or
    // deactivated.
    boolean bAnyChange = getChangeEventTrackingState();
    super.applyIsPressed();

    // update modules in any case, it might change something
    storeValuesToModules();
    
    if (bAnyChange) {
      for (LicenseModuleUI moduleUI : _aModuleUIs) {
        boolean bEnabled = moduleUI.isEnabled();
        if (bEnabled) {
          moduleUI.activateLicense(false);
        } else {
          moduleUI.deactivateLicense(false);
        }
      }
    }
  }

  /**
   * Performs actions when cancel button on the page has been pressed.
   *
   * @see com.ellelia.xtest.common.ui.preferences.PreferencePage#cancelIsPressed()
   */
  @Override
  public void cancelIsPressed(){
    super.cancelIsPressed();
    // Passing false makes the worker run inline on this thread; the widget update is still posted
    // to the UI thread.
    this.toggleComponents(false);
    this.updateLicenseInfo(true);
  }

  /**
   * Performs specific action when restore defaults button is pressed.
   */
  @Override
  public void restoreDefaultsIsPressed(){
    if (_aLicenseModules == null) {
      return;
    }
    
    // If any module is borrowed, an error dialog is shown and nothing is reset.
    for (LicenseModule module : _aLicenseModules) {
      boolean bBorrowEnabled = module.isBorrowed();
      if (bBorrowEnabled) {
        IXDialogsFactory factory = UUIApplication.get().getXDialogsFactory();
        IXMessageDialog dialog = factory.createMessageDialog();
        dialog.setTitle(Messages.CHANGING_LICENSE_SERVER_SETTINGS_FAILED_TITLE);
        dialog.setMessage(Messages.CANNOT_CHANGE_SETTING_DURING_BORROWING_MESSAGE);
        dialog.setSeverity(DialogSeverity.Error);
        dialog.open();
        return;
      }
    }

    super.restoreDefaultsIsPressed();
    
    for (LicenseModuleUI moduleUI : _aModuleUIs) {
      moduleUI.toggleComponents();
    }
  }

  /**
   * @see com.ellelia.xtest.common.ui.preferences.PreferencePage#getAffectingPreferences()
   */
  @Override
  protected Collection<String> getAffectingPreferences(){
    return Arrays.asList(new String[]{ "dtp.preferences.id" }); //$NON-NLS-1$
  }

  /**
   * Updates page's state
   */
  private void updatePageState(){
    this.toggleComponents(true);
  }

  /**
   * Enables/disables components
   */
  private void toggleComponents(boolean bInThread) {
    // The checkbox is disabled at once; if no modules have loaded, it stays disabled.
    _startDeactivatedEditor.setEnabled(false);
    if (_aLicenseModules != null) {
      // The module queries run in this worker, and only the widget update is posted to the UI
      // thread.
      Thread startDeactivatedThread = new Thread() {

        @Override
        public void run() {
          try {
            // If every module's activation is network-controlled, the checkbox is forced to
            // checked and disabled; if at least one module is not, it is enabled and shows the
            // stored value. An empty module array counts as all network-controlled.
            boolean bAllControlledByNetwork = true;
            for (LicenseModule module : _aLicenseModules) {
              if (!module.isActivationControlledByNetwork()) {
                bAllControlledByNetwork = false;
                break;
              }
            }

            if (isDisposed()) {
              return;
            }

            final boolean bDoEnable = !bAllControlledByNetwork;
            final boolean bChecked = bAllControlledByNetwork ? true 
                : _startDeactivatedEditor.getPreferenceStore().getBoolean(_startDeactivatedEditor.getId());
            UUIApplication.get().runInUIThread(true, new SafeRunnable() {

              @Override
              protected void runImpl() {
                if (!isDisposed()) {
                  _startDeactivatedEditor.setValue(bChecked);
                  _startDeactivatedEditor.setEnabled(bDoEnable);
                }
              }
            });
          } catch (Throwable thr) {
            Logger.getLogger().error(thr);
          }
        }

      };

      // Starts a separate thread, or, when false, runs the same body on the calling thread.
      if (bInThread) {
        startDeactivatedThread.start();
      } 
      else {
        startDeactivatedThread.run();
      }
    }
    
  }

  /**
   * Does nothing until both the UIs and the modules exist.
   */
  private void updateLicenseInfo(boolean bUpdateEditableComponentsState){
    if (_aModuleUIs == null) {
      return;
    }
    
    if (_aLicenseModules == null) {
      return;
    }
    
    for (LicenseModuleUI moduleUI : _aModuleUIs) {
      moduleUI.updateLicenseStatusLabel(bUpdateEditableComponentsState);
      moduleUI.updateLicenseServerAddressInfo();
      moduleUI.updateFeaturesList();
    }
  }

  private void fillLicenseUIs() {
    if (_aLicenseModules == null) {
      return;
    }
    
    // Each loaded module must match a UI whose controller id equals its tool identifier; a module
    // with no match throws, and modules bound before it stay bound. A UI with no module is left
    // unbound.
    for (LicenseModule module : _aLicenseModules) {
      LicenseModuleUI moduleUI = findUI(module);
      if (moduleUI == null) {
        throw new IllegalStateException("No license UI for module: " + module.getToolIdentifier());
      }
      moduleUI.setLicenseModule(module);
    }
  }

  /**
   * @param module
   * @return
   */
  private LicenseModuleUI findUI(LicenseModule module) {
    // Linear search in which the first matching UI wins.
    for(LicenseModuleUI moduleUI : _aModuleUIs) {
      String sToolId = moduleUI.getDefinition().getControllerId();
      if (sToolId.equals(module.getToolIdentifier())) {
        return moduleUI;
      }
    }

    return null;
  }

  private void storeValuesToModules() {
    // Each distinct store is handled once, even when several storages share it.
    IParasoftPreferenceStore[] aUniqueStores = LicenseStoreUtil.getUniqueStores(_aLicenseStorages);

    // With exactly one distinct store, nothing is copied; with none, the loops below have nothing
    // to do.
    if(aUniqueStores.length == 1) {
      return;
    }

    // A store that refuses a group change is recorded by URL and skipped in every later step.
    Set<String> readOnlyStores = new HashSet<String>();
    for( IParasoftPreferenceStore store : aUniqueStores ) {
      try {
        store.beginPropertiesGroupChange();
      } catch( PreferenceChangeDisallowedException e1 ) {
        readOnlyStores.add(store.getURL());
      }
    }

    // Index i ties each storage's data store to the module UI at the same position.
    for (int i=0; i<_aLicenseStorages.length; i++) {
      IParasoftPreferenceStore store = _aLicenseStorages[i].getDataStore();
      if(!readOnlyStores.contains(store.getURL())) {
        _aModuleUIs[i].customStore(store);
      }
    }

    // Every page editor except the modules container, compared by identity, is written into each
    // writable store.
    for( IXEditor control : getEditors() ) {
      if(System.identityHashCode(control) == System.identityHashCode(_modulesContainer)) {
        continue;
      }
      for( IParasoftPreferenceStore store : aUniqueStores ) {
        if(!readOnlyStores.contains(store.getURL())) {
          XEditorUtil.customStore(control, store);
        }
      }
    }

    // Closes the group change and saves each writable store; each save failure is passed to
    // handleErrorSavingPreferences.
    for( IParasoftPreferenceStore moduleStore : aUniqueStores ) {
      if(!readOnlyStores.contains(moduleStore.getURL())) {
        moduleStore.endPropertiesGroupChange();
        try {
          moduleStore.store();
        } catch( PreferenceException e ) {
          handleErrorSavingPreferences(e);
        }
      }
    }
  }
}
