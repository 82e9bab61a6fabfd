/*
 * Builds the license settings page: a checkbox for starting deactivated plus one module UI per
 * license definition storage, shown directly when there is one storage and in tabs when there are
 * several. Storages are fetched at construction with a short blocking wait. License modules are
 * loaded asynchronously in initialize and bound to the module UIs by matching controller id to
 * tool id. Listeners on the license service and on the network advanced preferences keep the UIs
 * current until dispose removes them. Apply and OK write values to the page store and to each
 * storage's own store, then activate or deactivate each module's license.
 */
package com.ellelia.xtest.common.ui.license;

import com.ellelia.xtest.common.SafeRunnable;
import com.ellelia.xtest.common.UArrays;
import com.ellelia.xtest.common.async.AsyncCallHandler;
import com.ellelia.xtest.common.async.AsyncObjectResult;
import com.ellelia.xtest.common.async.AsyncParams;
import com.ellelia.xtest.common.async.AsyncResult;
import com.ellelia.xtest.common.async.IAsyncCallback;
import com.ellelia.xtest.common.async.ICallable;
import com.ellelia.xtest.common.license.ILicenseNetworkAdvancedPreferences;
import com.ellelia.xtest.common.license.ILicensePreferences;
import com.ellelia.xtest.common.preferences.PreferencesServiceUtil;
import com.ellelia.xtest.common.ui.application.UIServiceContext;
import com.ellelia.xtest.common.ui.application.UUIApplication;
import com.ellelia.xtest.common.ui.dialogs.DialogSeverity;
import com.ellelia.xtest.common.ui.dialogs.IXDialogsFactory;
import com.ellelia.xtest.common.ui.dialogs.IXMessageDialog;
import com.ellelia.xtest.common.ui.oidc.IOidcUIService;
import com.ellelia.xtest.common.ui.oidc.OidcUIUtil;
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
import com.ellelia.xtest.lic.client.LicenseModulesUtil;
import com.ellelia.xtest.lic.client.LicenseStoreUtil;
import com.ellelia.xtest.preference.api.IParasoftPreferenceStore;
import com.ellelia.xtest.preference.api.IPreferencesListener;
import com.ellelia.xtest.preference.api.ParasoftPropertyChangeEvent;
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
 * Preference page for license configuration.
 */
public class LicensePreferencePage extends PreferencePage implements IUIStateProvider {

  /**
   * The license modules.
   */
  private LicenseModule[] _aLicenseModules = null;
  
  /**
   * Service context used to look up preferences, definition storages and, in dispose, the license
   * service.
   */
  private final IParasoftServiceContext                 _context; 
  /**
   * Fixed at construction; index i here matches index i in _aModuleUIs, and the array is empty
   * when the lookup timed out.
   */
  private final LicenseDefinitionStorage[]              _aLicenseStorages; 
  private IXCheckBox                                    _startDeactivatedEditor = null; 
  /**
   * Holds the single module's own container when there is one storage, or a tabbed container when
   * there are several; stays null with no storages.
   */
  private IXBaseContainer                               _modulesContainer       = null;
  /**
   * Built in addAllControls, one per storage in storage order; initialize, customLoad, customStore
   * and the button handlers iterate it, so addAllControls must run first.
   */
  private LicenseModuleUI[] _aModuleUIs = null;
  /**
   * Kept so dispose can unregister the listener that initialize added.
   */
  private ILicenseListener _licenseServiceListener = null;
  /**
   * Kept so dispose can unregister the listener that addAllControls added.
   */
  private IPreferencesListener _advancedPreferenceListener = null;
  
  /**
   * The constructor.
   * @param preferencePageUI UI page to set
   */
  public LicensePreferencePage( IPreferencePageUI preferencePageUI ){
    // Takes the editors factory from the running application and delegates.
    this(preferencePageUI, UUIApplication.get().getXEditorsFactory());
  }
  
  /**
   * The constructor.
   * @param preferencePageUI UI page to set
   * @param xEditorsFactory factory used to create the page editors
   */
  public LicensePreferencePage( IPreferencePageUI preferencePageUI, IXEditorsFactory xEditorsFactory )
  {
    // Uses the UI service context as the context for every later lookup.
    this( UIServiceContext.get(), preferencePageUI, xEditorsFactory );
  }

  /**
   * The constructor.
   * @param context service context
   * @param preferencePageUI UI page to set
   * @param xEditorsFactory factory used to create the page editors
   */
  public LicensePreferencePage( IParasoftServiceContext context, IPreferencePageUI preferencePageUI,
                                IXEditorsFactory xEditorsFactory )
  {
    // The storages are resolved by a static call here because their lookup needs the context and
    // must finish before the final field can be set.
    this( context, preferencePageUI, xEditorsFactory, getDefinitionStorages( context ) );
  }

  @Override
  public String getPageId() {
    return "com.ellelia.xtest.common.LicensePreferencePage";
  }
  
  /**
   * Runs the storage lookup asynchronously and blocks at most 2000 ms for it; a null result, from
   * a timeout or from the lookup itself, yields an empty array, so the page builds no module UIs
   * and the license module load later reports an internal timeout.
   */
  private static LicenseDefinitionStorage[] getDefinitionStorages( final IParasoftServiceContext context )
  {
    ICallable<LicenseDefinitionStorage[]> callable = new ICallable<LicenseDefinitionStorage[]>() {
      public LicenseDefinitionStorage[] call() throws Exception {
        return LicenseModulesUtil.getDefinitionStorages( context );
      }
    };
    // Default asynchronous parameters; the wait below bounds how long the constructor can block.
    AsyncCallHandler<LicenseDefinitionStorage[]> handler = new AsyncCallHandler<>( callable, AsyncParams.defaultAsynch() );
    AsyncObjectResult<LicenseDefinitionStorage[]> result = new AsyncObjectResult<>( handler.invoke() );
    LicenseDefinitionStorage[] storages = result.waitForCompletion( 2000L );
    if( storages == null ) {
      Logger.getLogger().warn( "License storages not obtained on time, page to show will not complete." );
      return new LicenseDefinitionStorage[0];
    }
    return storages;
  }

  /**
   * The page's own preference store is the license preferences obtained from the given context;
   * the per-storage data stores are written separately in storeValuesToModules.
   */
  private LicensePreferencePage( IParasoftServiceContext context,
                                 IPreferencePageUI preferencePageUI,
                                 IXEditorsFactory xEditorsFactory,
                                 LicenseDefinitionStorage[] aStorages ) {
    super( PreferencesServiceUtil.getPreferences( ILicensePreferences.class, context ),
           preferencePageUI, xEditorsFactory );
    _context = context;
    _aLicenseStorages = aStorages;
  }

  /**
   * Checks whether receiver is disposed or not.
   * 
   * @return <code>true</code> if is disposed, otherwise <code>false</code>
   */
  @Override
  public boolean isDisposed() {
    // A page with no UI counts as disposed, which makes the async callbacks and background threads
    // below stop doing work.
    return _pageUI == null ? true : _pageUI.isDisposed();
  }

  @Override
  public void addAllControls(){

    // remote license preferences triggering preferences change event
    ILicenseNetworkAdvancedPreferences preferences = PreferencesServiceUtil.getPreferences( ILicenseNetworkAdvancedPreferences.class, _context );
    // Refreshes the server address info of every module UI when the network preferences change;
    // the null check covers events that arrive before _aModuleUIs is built, since the listener is
    // registered first.
    _advancedPreferenceListener = new IPreferencesListener()
    {
      public void preferencesChanged()
      {
        if( _aModuleUIs == null ) {
          return;
        }
        for( LicenseModuleUI ui : _aModuleUIs ) {
          ui.updateLicenseServerAddressInfo();
        }
      }
    };
    preferences.addPreferencesListener( _advancedPreferenceListener );

    /* General page tab */
    /* Create fields */ 
    _startDeactivatedEditor = _xEditorsFactory.createCheckBox( "license.start_deactivated", Messages.START_DEACTIVATED_LABEL );
    addControl( _startDeactivatedEditor );
    // With one storage there is no enable button and no tabs; with three, three module UIs go into
    // one tabbed container, each tab named by its definition's controller name.
    int count = _aLicenseStorages.length;
    boolean bShowEnableButton = count > 1;
    _aModuleUIs = new LicenseModuleUI[ count ];
    for( int i = 0; i < count; i++ ) {
      LicenseDefinition definition = _aLicenseStorages[ i ].getDefinition();
      LicenseModuleUI moduleUI = new LicenseModuleUI(_aLicenseStorages[ i ], bShowEnableButton, _context, this);
      moduleUI.setUIStateProvider( this );
      _aModuleUIs[ i ] = moduleUI;
      IXContainer container = moduleUI.getUI( _xEditorsFactory );
      if( count == 1 ) {
        _modulesContainer = container;
      } else {
        // The tabbed container is created lazily on the first of several storages and reused for
        // the rest.
        if( _modulesContainer == null ) {
          _modulesContainer = _xEditorsFactory.createTabbedContainer( "ModulesContainer" );
        }
        String sTabName = definition.getControllerName();
        ((IXTabbedContainer)_modulesContainer).addTab( container, sTabName, null );
      }
    }
    // Null only when there are no storages, in which case no modules container is added.
    if( _modulesContainer != null ) {
      addControl( _modulesContainer );
    }

    IXControl placeHolder = _xEditorsFactory.createPlaceHolder();
    addControl( placeHolder );
  }

  @Override
  public void initialize() {
    // Base initialization runs first, then each module UI, then the checkbox state; modules are
    // bound afterwards because they arrive later.
    super.initialize();
    for( LicenseModuleUI ui : _aModuleUIs ) {
      ui.initialize();
    }
    // At this point _aLicenseModules is usually null, so this only disables the start-deactivated
    // checkbox until modules are known.
    updatePageState();
    // Modules are loaded only once per page instance; a later initialize reuses the cached array
    // and just rebinds it.
    if( _aLicenseModules == null ) {
      IAsyncCallback<LicenseModule[]> loadModulesCallback = new IAsyncCallback<LicenseModule[]>() {
        public void onCompletion( final AsyncResult<LicenseModule[]> result ) {
          // The load can finish after the page is closed; its result is then dropped.
          if( isDisposed() ) {
            return;
          }
          final LicenseModule[] response = result.getResponse();
          if( response == null ) {
            Logger.getLogger().warn( "LicenseModule [] expected! Got null response!" );
            return;
          }
          // Model updates and UI binding are moved onto the UI thread.
          UUIApplication.get().runInUIThread( false, new Runnable() {
            public void run(){
              try{
                _aLicenseModules = response;
                updatePageState();
                fillLicenseUIs();
              } catch( IllegalStateException thr ) {
                if ( (! UArrays.isEmpty( _aLicenseModules )) && UArrays.isEmpty( _aLicenseStorages ) ) {
                  Logger.getLogger().debug("There are license modules present, but storages were not at instantiation time, showing internal timeout notification.", thr);
                  IXDialogsFactory factory = UUIApplication.get().getXDialogsFactory();
                  IXMessageDialog dialog = factory.createMessageDialog();
                  dialog.setTitle( Messages.PAGE_INFO_DIALOG_TITLE );
                  dialog.setMessage( Messages.INTERNAL_TIMEOUT_INFO );
                  dialog.open();
                }
                else {
                  Logger.getLogger().error( thr );
                }
              } catch( Throwable thr )
              {
                Logger.getLogger().error( thr );
              }
            }
          });
        }
      };
      AsyncParams<LicenseModule[]> params = new AsyncParams<>( loadModulesCallback );
      LicenseModulesUtil.getModules( params, _context );
    } else {
      fillLicenseUIs();
    }
    // Looks up the license service through the UI service context; when none is available no state
    // listener is registered.
    ILicenseService licenseService = ServiceUtil.getLicenseService( UIServiceContext.get() );
    if( licenseService != null ) {
      _licenseServiceListener = new ILicenseListener() {
        // On any license state change the page reloads values from the stores, resets change
        // tracking so the reload is not counted as user edits, rebinds modules and refreshes
        // enablement.
        public void licenseStateChanged( String sAnalyzerId ) {
          UUIApplication.get().runInUIThread( true, new Runnable() {
            public void run(){
              try {
                if( isDisposed() ) {
                  return;
                }
                customLoad();
                resetChangeEventTracking();
                fillLicenseUIs();
                for( LicenseModuleUI ui : _aModuleUIs ) {
                  ui.toggleComponents();
                }
                toggleComponents( true );
              } catch( Throwable thr ){
                Logger.getLogger().error( thr );
              }
            }
          });
        }
      };
      licenseService.addListener( _licenseServiceListener );
    }
  }

  /**
   * Writes the checkbox to the page store and lets each module UI write its own fields into the
   * same store.
   */
  @Override
  protected void customStore() {

    /* Store page components in preference store */
    store( _startDeactivatedEditor, true );
    for( LicenseModuleUI ui : _aModuleUIs ) {
      ui.customStore( _preferenceStore );
    }
  }

  @Override
  protected void customLoad() {
    
    /* Load page components from preference store */
    load( _startDeactivatedEditor );
    // Module UIs read their fields from the page store after the checkbox is loaded.
    for( LicenseModuleUI ui : _aModuleUIs ) {
      ui.customLoad( _preferenceStore );
    }
  }

  @Override
  public String getHelpContextId() {
    return "xtest_license_preference_page_context_id";
  }

  @Override
  public void requestValidation() {
    // The boolean result is discarded; callers only want the error display and apply-button side
    // effects.
    checkIfIsValid();
  }
  
  @Override
  public boolean checkIfIsValid() {

    //Validate common library page fields
    if( !super.checkIfIsValid() ) 
      return false;
    // The first module UI whose validation fails wins; later modules are not checked.
    XEditorValidatorResult error = null;
    if ( _aModuleUIs != null ) {
      for( LicenseModuleUI moduleUI : _aModuleUIs ) {
        XEditorValidatorResult result = moduleUI.validate();
        if( !result.getResult() ) {
          error = result;
          break;
        }
      }
    }
    if( error != null ) {
      // Marks the page invalid, shows that module's message and disables Apply; with all modules
      // valid the base result stands.
      _bIsValid = false;
      _pageUI.displayError( error.getMessage());
      ((IPreferencePageUI)_pageUI).setApplyButtonEnable( false );
      return false;
    }
    else {
      return true;
    }
  }
  
  @Override
  public void dispose() {
    // Both listeners are removed so license or preference events after closing no longer reach
    // this page.
    super.dispose();
    if( _licenseServiceListener != null ) {
      ILicenseService licenseService = ServiceUtil.getLicenseService( _context );
      if( licenseService != null ) {
        licenseService.removeListener( _licenseServiceListener );
      }
    }
    if ( _advancedPreferenceListener != null ) {
      // remote license preferences triggering preferences change event
      ILicenseNetworkAdvancedPreferences preferences = PreferencesServiceUtil.getPreferences( ILicenseNetworkAdvancedPreferences.class, _context );
      preferences.removePreferencesListener( _advancedPreferenceListener );
    }
  }
  
  //Buttons
  
  @Override
  public void applyIsPressed() {
    // Apply does nothing until the asynchronous module load has completed.
    if( _aLicenseModules == null ) {
      return;
    }
    // The base apply handles the page store; storeValuesToModules then writes each storage's own
    // store.
    super.applyIsPressed();
    storeValuesToModules();

    // Refresh the OIDC token
    IOidcUIService service = OidcUIUtil.getOidcUIService();
    if( service != null ) {
      service.updateTokenAndCall( true, null, false, false );
    }

    // Each module's license follows its UI's enabled flag, then its components and the checkbox
    // are refreshed.
    for( LicenseModuleUI ui : _aModuleUIs ) {
      if( ui.isEnabled() ) {
        ui.activateLicense();
      } else {
        ui.deactivateLicense();
      }  
      ui.toggleComponents();
    }  
    toggleComponents( true );
  }
  
  @Override
  public void okIsPressed(){
    if( _aLicenseModules == null ) {
      return;
    }
    // OK stores the same way as Apply, but changes license activation only when change tracking
    // reported an edit, and uses the variants taking false.
    boolean bAnyChange = getChangeEventTrackingState();
    super.applyIsPressed();
    storeValuesToModules();
    if( bAnyChange ){
      for( LicenseModuleUI ui : _aModuleUIs ) {
        if( ui.isEnabled() ) {
          ui.activateLicense( false );
        } else {
          ui.deactivateLicense( false );
        }   
      }
    }
  }

  @Override
  public void cancelIsPressed() {
    // Here the checkbox update runs synchronously on the calling thread, then labels, server info
    // and feature lists are refreshed.
    super.cancelIsPressed();
    toggleComponents( false );
    updateLicenseInfo( true );  
  }
  
  @Override
  public void restoreDefaultsIsPressed() {
    if( _aLicenseModules == null ) {
      return;
    }
    // If any module is currently borrowed, an error dialog is shown and no defaults are restored
    // for any module.
    for( LicenseModule module : _aLicenseModules ) {
      boolean bBorrowEnabled = module.isBorrowed();
      if( bBorrowEnabled ) {
        IXDialogsFactory factory = UUIApplication.get().getXDialogsFactory();
        IXMessageDialog dialog = factory.createMessageDialog();
        dialog.setTitle( Messages.CANNOT_CHANGE_SETTING_DURING_BORROWING_TITLE );
        dialog.setMessage( Messages.CANNOT_CHANGE_SETTING_DURING_BORROWING_MESSAGE );
        dialog.setSeverity( DialogSeverity.Error );
        dialog.open();
        return;
      }
    }
    super.restoreDefaultsIsPressed();
    for( LicenseModuleUI ui : _aModuleUIs ) {
      ui.toggleComponents();
    }
  }
  
  @Override
  public void propertyChange( IXEditor editor, ParasoftPropertyChangeEvent event ) {
    // If any module UI rejects the event, the base class never sees it.
    for( LicenseModuleUI ui : _aModuleUIs ) {
      if(!ui.acceptEvent( event )){
        return;
      }
    }
    super.propertyChange( editor, event );
  }

  @Override
  protected Collection<String> getAffectingPreferences(){
    // Page ids whose changes also affect this page.
    return Arrays.asList( new String[]{ "com.ellelia.xtest.common.DtpPreferencePage", //$NON-NLS-1$
                                        "com.ellelia.xtest.common.OidcPreferencePage" } ); //$NON-NLS-1$
  }

  //Other methods

  private void updatePageState() { 
    toggleComponents( true );
  }

  /**
   * Disables the checkbox at once; the real state is computed only when modules are loaded, either
   * on a new thread when bInThread is true or inline on the caller's thread when false.
   */
  private void toggleComponents( boolean bInThread ) {
    _startDeactivatedEditor.setEnabled( false );
    if( _aLicenseModules != null ){
      Thread startDeactivatedThread = new Thread(){
        public void run(){
          try{
            // If every module is network-controlled the checkbox is forced checked and disabled;
            // with two modules where one is not network-controlled it is enabled and shows the
            // stored value. An empty module array counts as all network-controlled.
            boolean bAllControlledByNetwork = ( true );
            for( LicenseModule module : _aLicenseModules ) {
              if( ! module.isActivationControlledByNetwork() ) {
                bAllControlledByNetwork = false;
                break;
              }
            }
            if ( !LicensePreferencePage.this.isDisposed() ) {
              final boolean bDoEnable = !bAllControlledByNetwork;
              final boolean bChecked = bAllControlledByNetwork ? true : _startDeactivatedEditor.getPreferenceStore().getBoolean( _startDeactivatedEditor.getId() );
              
              // Editor changes are posted back to the UI thread, and disposal is checked again
              // there since the page may close in between.
              UUIApplication.get().runInUIThread( true, new SafeRunnable() {
                @Override
                protected void runImpl()
                {
                  if( !LicensePreferencePage.this.isDisposed() ){
                    _startDeactivatedEditor.setValue( bChecked );
                    _startDeactivatedEditor.setEnabled( bDoEnable );
                  }
                }
              });
            }
          } catch( Throwable thr )
          {
            Logger.getLogger().error( thr );
          }
        }
      };
      if( bInThread ) {
        startDeactivatedThread.start();
      } else {
        startDeactivatedThread.run();
      }
    }
  }
  
  /**
   * Needs both the module UIs and the loaded modules; without either it does nothing.
   */
  private void updateLicenseInfo( boolean bUpdateEditableComponentsState ) {
    if( _aModuleUIs == null ) {
      return;
    }
    if( _aLicenseModules == null ) {
      return;
    }
    
    for( LicenseModuleUI ui : _aModuleUIs ) {
      ui.updateLicenseStatusLabel( bUpdateEditableComponentsState );
      ui.updateLicenseServerAddressInfo();
      ui.updateFeaturesList();
    }  
  }
 
  /**
   * Binds each loaded module to the UI whose definition controller id equals the module's tool id;
   * a module without such a UI throws IllegalStateException, which the load callback in initialize
   * catches.
   */
  private void fillLicenseUIs() {
    if( _aLicenseModules == null ) {
      return;
    }
    for( LicenseModule module : _aLicenseModules ) {
      LicenseModuleUI ui = findUI( module );
      if( ui == null ){
        throw new IllegalStateException( "No license UI for module: " + module.getToolIdentifier() );
      } 
      ui.setLicenseModule( module );
    }
  }
  
  /**
   * Linear search returning the first match, or null when no UI matches.
   */
  private LicenseModuleUI findUI( LicenseModule module ) {
    for( LicenseModuleUI ui : _aModuleUIs ) {
      String sToolId = ui.getDefinition().getControllerId();
      if( sToolId.equals( module.getToolIdentifier() ) ) {
        return ui;
      }
    }
    return null;
  }
  
  /**
   * Stores the modified values of the licensed products into every unique,
   * writable preference store. All stores are opened for a group change first,
   * then filled and finally closed and saved.
   */
  private void storeValuesToModules() {
    // Several storages can share one store, so writes go through the unique set.
    IParasoftPreferenceStore[] aUniqueStores = LicenseStoreUtil.getUniqueStores( _aLicenseStorages );

    // With exactly one unique store nothing is written here; with zero stores the loops below do
    // nothing.
    if( aUniqueStores.length == 1 )
      return;

    // Stores that refuse to open a group change are recorded by URL and skipped in every later
    // step.
    Set<String> readOnlyStores = new HashSet<>();
    for( IParasoftPreferenceStore store : aUniqueStores ) {
      try {
        store.beginPropertiesGroupChange();
      }
      catch( PreferenceChangeDisallowedException e ) {
        readOnlyStores.add( store.getURL() );
      }
    }
    
    // Each module UI writes only into its own storage's data store, relying on the shared index
    // order.
    for( int i = 0; i < _aLicenseStorages.length; i++ ) {
      IParasoftPreferenceStore store = _aLicenseStorages[ i ].getDataStore();
      if( !readOnlyStores.contains( store.getURL() ) ) {
        _aModuleUIs[ i ].customStore( store );
      }
    }
    
    // Every other page editor, such as the checkbox, is written into every writable unique store;
    // the modules container is excluded by identity because module values were written per storage
    // above.
    for( IXEditor control : getEditors() ) {
      if( System.identityHashCode( control ) != System.identityHashCode( _modulesContainer ) ) {
        for( IParasoftPreferenceStore store : aUniqueStores ) {
          if( !readOnlyStores.contains( store.getURL() ) ) {
            XEditorUtil.customStore( control, store );
          }
        }
      }
    }
    
    // Each opened group change is closed before saving; a save failure is reported and the
    // remaining stores are still saved.
    for( IParasoftPreferenceStore store : aUniqueStores ) {
      if( !readOnlyStores.contains( store.getURL() ) ) {
        store.endPropertiesGroupChange();
        try {
          store.store();
        }
        catch( PreferenceException e ) {
          handleErrorSavingPreferences( e );
        }
      }
    }
    
  }
}
