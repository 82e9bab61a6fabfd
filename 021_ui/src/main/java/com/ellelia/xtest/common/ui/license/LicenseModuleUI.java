/*
 * Builds and drives a license settings panel. The top part chooses whether a license is used and
 * of which type. A page book switches between network-license editors (server address, borrowing
 * time, edition combo) and local-license editors (machine ID, expiration date, password,
 * load-from-file button), followed by a features list and a status label. The expected call order
 * is construction, setUIStateProvider, getUI to build the widgets, initialize to fill the edition
 * combo, then setLicenseModule once the module exists; until then updatePageState keeps the panel
 * disabled with a loading message. Listeners on the type radios, edition combo and borrow checkbox
 * all lead to toggleComponents, which recomputes enablement on the UI thread. Activation and
 * release go through the license module, inline or in a background job, and the status label and
 * features list are then refreshed.
 */
package com.ellelia.xtest.common.ui.license;

import com.ellelia.xtest.common.SafeRunnable;
import com.ellelia.xtest.common.SystemInfoUtil;
import com.ellelia.xtest.common.UIO;
import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.common.async.AsyncParams;
import com.ellelia.xtest.common.async.AsyncResult;
import com.ellelia.xtest.common.async.IAsyncCallback;
import com.ellelia.xtest.common.license.ArchInfo;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.common.ui.application.AbstractJob;
import com.ellelia.xtest.common.ui.application.IJob;
import com.ellelia.xtest.common.ui.application.IJobManager;
import com.ellelia.xtest.common.ui.application.UUIApplication;
import com.ellelia.xtest.common.ui.dialogs.DialogAnswer;
import com.ellelia.xtest.common.ui.dialogs.DialogSeverity;
import com.ellelia.xtest.common.ui.dialogs.IXDialogsFactory;
import com.ellelia.xtest.common.ui.dialogs.IXFileDialog;
import com.ellelia.xtest.common.ui.dialogs.IXMessageDialog;
import com.ellelia.xtest.common.ui.xeditors.EditorItem;
import com.ellelia.xtest.common.ui.xeditors.IXButton;
import com.ellelia.xtest.common.ui.xeditors.IXButtonListener;
import com.ellelia.xtest.common.ui.xeditors.IXCheckBox;
import com.ellelia.xtest.common.ui.xeditors.IXComboBox;
import com.ellelia.xtest.common.ui.xeditors.IXContainer;
import com.ellelia.xtest.common.ui.xeditors.IXEditorsFactory;
import com.ellelia.xtest.common.ui.xeditors.IXHyperlink;
import com.ellelia.xtest.common.ui.xeditors.IXLabel;
import com.ellelia.xtest.common.ui.xeditors.IXPageBookContainer;
import com.ellelia.xtest.common.ui.xeditors.IXText;
import com.ellelia.xtest.common.ui.xeditors.LayoutOptions;
import com.ellelia.xtest.common.ui.xeditors.Margin;
import com.ellelia.xtest.common.ui.xeditors.NumberRangeValidator;
import com.ellelia.xtest.common.ui.xeditors.XEditorUtil;
import com.ellelia.xtest.common.ui.xeditors.XEditorValidatorResult;
import com.ellelia.xtest.common.ui.xeditors.page.XControlsPage;
import com.ellelia.xtest.lic.client.ActivationParams;
import com.ellelia.xtest.lic.client.LicenseDefinitionStorage;
import com.ellelia.xtest.lic.client.LicenseModule;
import com.ellelia.xtest.lic.client.LicenseStatus;
import com.ellelia.xtest.lic.client.LicenseUtils;
import com.ellelia.xtest.preference.api.IParasoftPreferenceStore;
import com.ellelia.xtest.preference.api.IParasoftPropertyChangeListener;
import com.ellelia.xtest.preference.api.ParasoftPropertyChangeEvent;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.license.LicenseDefinition;
import com.ellelia.xtest.services.api.license.LicenseEdition;
import com.ellelia.xtest.services.api.license.LicenseFeature;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.lang.reflect.InvocationTargetException;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Semaphore;

/**
 * License module UI.
 */
@SuppressWarnings("deprecation")
public class LicenseModuleUI {

   /**
    * License module.
    */
   private LicenseModule _licenseModule = null;

   /**
    * Main container.
    */
   private IXContainer _licenseEditionContainer = null;

   /**
    * PageBook for editors switching between software and network-based licenses.
    */
   private IXPageBookContainer _licenseTypePageBook = null;

   /**
    * Container with radio buttons for license type selection
    */
   private LicenseTypeContainer _licenseTypeContainer = null;

   /**
    * Enable borrowing network license editor
    */
   private IXCheckBox _borrowNetworkLicenseEditor = null;

   /**
    * Number of borrowing days editor
    */
   private IXText _borrowDaysEditor = null;

   /**
    * Number of borrowing hours editor
    */
   private IXText _borrowHoursEditor = null;

   /**
    * Hours label
    */
   private IXLabel _borrowHoursLabel = null;

   /**
    * Borrow time validator.
    */
   private BorrowTimeValidator _borrowTimeValidator = null;

   /**
    * Container with network license related UI components.
    */
   private IXContainer _networkLicenseContainer = null;

   /**
    * Edition combo box editor.
    */
   private IXComboBox _editionEditor = null;

   /**
    * The label used to show the license settings data.
    */
   private IXLabel _licenseSettingsAddressLabel = null;

   /**
    * Container with software license related UI components.
    */
   private IXContainer _localLicenseContainer = null;

   /**
    * Machine ID editor.
    */
   private IXText _machineIdEditor = null;

   /**
    * Expiration date editor.
    */
   private IXText _expirationDateEditor = null;

   /**
    * Password editor.
    */
   private IXText _passwordEditor = null;

   /**
    * Button for loading license file. Located beside password editor.
    */
   private IXButton _loadLicenseFileButton = null;

   /**
    * Container with checkbox and list of license features.
    */
   private LicenseFeaturesContainer _featuresContainer = null;

   /**
    * Container with license status label.
    */
   private IXContainer _licenseStatusContainer = null;

   /**
    * License status label.
    */
   private IXLabel _licenseHeaderLabel = null;

   /**
    * Storage cached locally.
    */
   private final LicenseDefinitionStorage _storage;

   /**
    * Cached locally, same as in storage.
    */
   private final LicenseDefinition _definition;

   /**
    * When false, getUI puts a Margin(10, 0) around the main container; the flag is also handed to
    * LicenseTypeContainer.
    */
   private final boolean _bCanDisableLicense;
   /**
    * Controls whether the edition combo gets an extra custom-edition item; getUI may clear it and
    * initialize reads it, so getUI must run before initialize.
    */
   private boolean _bShowCustomLicense = true;

   /**
    * While this is null or disposed, toggleComponents, updateLicenseStatusLabel and
    * updateFeaturesList do nothing; getUI passes its current value to LicenseFeaturesContainer, so
    * it should be set before getUI.
    */
   private IUIStateProvider _uiStateProvider = null;
   /**
    * Source of the preferences read each time the server address label text is built.
    */
   private final IParasoftServiceContext _context;

   /**
    * Used as the parent page when the configure link opens LicenseAdvancedDialog.
    */
   private final XControlsPage _parentPage;

   // License type selection buttons are contained in LicenseTypeContainer so only rest is used here.
   public LicenseModuleUI( LicenseDefinitionStorage storage, boolean canDisableLicense,
      IParasoftServiceContext context, XControlsPage parentPage )
   {
      // Only references are stored here; no widgets exist until getUI is called.
      _parentPage = parentPage;
      _bCanDisableLicense = canDisableLicense;
      _storage = storage;
      _definition = storage.getDefinition();
      _context = context;
   }

   /**
    * Requires getUI to have run, because the borrow validator and the containers touched by
    * updatePageState are created there; passing null returns the panel to its disabled loading
    * state.
    */
   public void setLicenseModule( LicenseModule licenseModule ) {
      _licenseModule = licenseModule;
      _borrowTimeValidator.setLicenseModule( licenseModule );
      updatePageState();
   }

   void setUIStateProvider( IUIStateProvider uiStateProvider ) {
      _uiStateProvider = uiStateProvider;
   }

   /**
    * If LicenseModule has been already set.
    * 
    * @return true if is a LicenseModule instance
    */
   public boolean isLicenseModule() {
      // True only after setLicenseModule received a non-null module.
      if( _licenseModule != null ) {
         return true;
      }
      return false;
   }

   /**
    * Returns LicenseDefinitionStorage object which was passed via constructor
    */
   public LicenseDefinitionStorage getStorage() {
      return _storage;
   }

   /**
    * Returns LicenseDefinition object, which is cached from LicenseDefinitionStorage
    */
   public LicenseDefinition getDefinition() {
      return _definition;
   }

   /**
    * Creates container with license components like checkbox, combo boxes, etc.
    * 
    * @param factory used for editors creation
    * @return main container with license feature gui components
    */
   public IXContainer getUI( IXEditorsFactory factory ) {
      // Features are counted without the main feature; for example, a definition whose only
      // feature is the main one and which lists two editions hides the custom edition item.
      LicenseFeature[] aFeatures = LicenseUtils.removeFeature( _definition.getAllFeatures(),
         _definition.getMainFeature() );
      if( aFeatures.length == 0 && _definition.getAllEditions().length > 0 ) {
         _bShowCustomLicense = false;
      }

      // Zero vertical spacing packs the type radios and the page book together; the outer
      // container below uses 20.
      _licenseEditionContainer = factory.createContainer( "licenseModuleEditionContainer", null );
      setVerticalSpacing( _licenseEditionContainer, 0 );

      IXContainer licenseTypeContainer = createUseLicenseContainer( factory );
      _licenseEditionContainer.add( licenseTypeContainer );

      createLicenseServerContainer( factory );
      createLocalLicenseContainer( factory );

      // Pages are selected by the container ids "1" (network) and "0" (local), set in the create
      // methods and passed to setSelected by toggleLicenseMode.
      _licenseTypePageBook = factory.createPageBookContainer( _storage.getToolKey( "license_type" ) );
      _licenseTypePageBook.addPage( _networkLicenseContainer );
      _licenseTypePageBook.addPage( _localLicenseContainer );
      _licenseEditionContainer.add( _licenseTypePageBook );

      _licenseStatusContainer = factory.createContainer( LABEL_LICENSE_DETAIL_ID,
         Messages.LICENSE_STATUS_LABEL );
      _licenseHeaderLabel = factory.createLabel( LABEL_LICENSE_STATE_ID,
         Messages.LICENSE_STATE_NOT_CHECKED_LABEL );
      // Receives whatever state provider is set at this moment.
      _featuresContainer = new LicenseFeaturesContainer( _storage, _uiStateProvider );

      _licenseStatusContainer.add( _licenseHeaderLabel );

      IXContainer mainContainer = factory.createContainer( "licenseModuleContainer", null );
      // A margin is added only when the license cannot be disabled.
      if( !_bCanDisableLicense ) {
         mainContainer.setMargin( new Margin( 10, 0 ) );
      }
      LayoutOptions options = new LayoutOptions( 5, 20 );
      mainContainer.setLayoutOptions( options );
      mainContainer.add( _licenseEditionContainer );
      mainContainer.add( _featuresContainer.createContainer( factory ) );
      mainContainer.add( _licenseStatusContainer );
      return mainContainer;
   }

   public void initialize() {
      // Stays at the first edition when the stored network edition key matches none of the listed
      // editions and is not the custom key.
      int selectedIndex = 0;
      final String sCurrentEditionKey = _storage.getCurrentNetworkEditionKey();
      final LicenseEdition[] aEditions = _definition.getAllEditions();
      List<EditorItem> items = new ArrayList<EditorItem>();
      for( int i = 0; i < aEditions.length; i++ ) {
         String sId = aEditions[i].getKey();
         String sLabel = aEditions[i].getDisplayName();
         items.add( new EditorItem( sId, sLabel ) );
         // The stored key is the receiver of equals, so it must be non-null.
         if( sCurrentEditionKey.equals( sId ) ) {
            selectedIndex = i;
         }
      }
      // The custom item is appended last, so its index is items.size() - 1; with three editions it
      // sits at index 3 and is selected when the stored key is the custom edition key.
      if( _bShowCustomLicense ) {
         items.add( new EditorItem( LicenseEdition.CUSTOM_EDITION,
            com.ellelia.xtest.lic.client.Messages.CUSTOM_EDITION_NAME ) );
         if( LicenseEdition.CUSTOM_EDITION.equals( sCurrentEditionKey ) ) {
            selectedIndex = items.size() - 1;
         }
      }
      _editionEditor.setItems( items );
      _editionEditor.setSelectedIndex( selectedIndex );

      // With no module yet this disables the edition container; otherwise it refreshes the
      // address, status and features.
      updatePageState();
   }

   /**
    * Stores current widget values to passed preference store. It is working in conjunction with customLoad() method.
    * 
    * @param store
    * @see #customLoad(IParasoftPreferenceStore)
    */
   void customStore( IParasoftPreferenceStore store ) {
      // Only editors inside the edition container and the features container are saved; the status
      // label holds no stored value.
      XEditorUtil.customStore( _licenseEditionContainer, store );
      _featuresContainer.customStore( store );
   }

   /**
    * Loads widget values from passed preference store.
    */
   void customLoad( IParasoftPreferenceStore store ) {
      XEditorUtil.customLoad( _licenseEditionContainer, store );
      _featuresContainer.customLoad( store );
   }

   boolean isEnabled() {
      return _licenseTypeContainer.isEnabled();
   }

   private void updatePageState() {
      // The status update is called with true so that, once the status arrives, the editable
      // components are re-enabled and synced with the borrow state.
      if( _licenseModule != null ) {
         updateLicenseServerAddressInfo();
         updateLicenseStatusLabel( true );
         updateFeaturesList();
      }
      else {
         _licenseEditionContainer.setEnabled( false );
         _licenseHeaderLabel.setLabelText( Messages.LicenseModuleUI_LoadingModuleState );
         _featuresContainer.disableAll();
      }
   }

   /**
    * Called on the UI thread from the status callback: enables the edition container, syncs the
    * borrow widgets with the module, then recomputes per-widget enablement.
    */
   private void updateEditableComponentsState() {
      _licenseEditionContainer.setEnabled( true );
      updateComponentsWithBorrowData();
      toggleComponents();
   }

   /**
    * Passes the event to the features container.
    * 
    * @param event
    * @return accepted the event boolean value
    */
   public boolean acceptEvent( ParasoftPropertyChangeEvent event ) {
      return _featuresContainer.acceptEvent( event );
   }

   /**
    * Validates content of widgets.
    * 
    * @return XEditorValidatorResult with an error if validation ends with non expected results
    */
   public XEditorValidatorResult validate() {
      // Applies only on Windows with a local license: when the read-only machine ID equals the
      // architecture name followed by "-0", an administrator-privileges error is returned before
      // borrow time is checked.
      if( SystemInfoUtil.isWindowsOS() && !_licenseTypeContainer.isNetworkLicenseEnabled() ) {
         String sMachineId = _machineIdEditor.getValue();
         if( String.valueOf( ( new StringBuilder() ).append( ArchInfo.getArch() ).append( '-' ).append( 0 ).toString() )
            .equals( sMachineId ) )
         {
            return XEditorValidatorResult.createErrorResult( Messages.ADMIN_PRIVILEGES_REQUIRED );
         }
      }
      // Borrow validation runs for both license types; it passes when borrowing is off or already
      // applied.
      XEditorValidatorResult result = _borrowTimeValidator.validate();
      return result;
   }

   /**
    * Activates (loads) license with current configuration.
    */
   void activateLicense() {
      activateLicense( true );
   }

   /**
    * Deactivates (releases) license with current configuration.
    */
   void deactivateLicense() {
      deactivateLicense( true );
   }

   /**
    * Activates (loads) license with current configuration.
    */
   void activateLicense( boolean bUpdateUI ) {
      // A missing module only logs a warning: no job starts and the UI is not refreshed.
      if( _licenseModule == null ) {
         Logger.getLogger().warn( "License module not ready, cannot activate" ); //$NON-NLS-1$
         return;
      }

      // The borrow checkbox value is captured here on the calling thread, before any background
      // job runs.
      final ActivationParams params = new ActivationParams( true, _borrowNetworkLicenseEditor.getValue() );
      Runnable runnable = new Runnable() {

         @Override
         public void run() {
            // Every Throwable is logged instead of propagated, so a failing activation does not
            // abort the caller or the job.
            try {
               internalActivateLicense( params );
            }
            catch( Throwable throwable ) {
               Logger.getLogger().error( throwable );
            }
         }
      };
      runActivateRunnable( runnable, bUpdateUI );
   }

   /**
    * Deactivates (releases) license with current configuration.
    */
   void deactivateLicense( boolean bUpdateUI ) {
      if( _licenseModule == null ) {
         Logger.getLogger().warn( "License module not ready, cannot deactivate" ); //$NON-NLS-1$
         return;
      }

      Runnable runnable = new Runnable() {

         @Override
         public void run() {
            try {
               internalDeactivateLicense();
            }
            catch( Throwable throwable ) {
               Logger.getLogger().error( throwable );
            }
         }

      };
      runActivateRunnable( runnable, bUpdateUI );
   }

   private void runActivateRunnable( final Runnable runnable, boolean bUpdateUI ) {
      // Starts with zero permits, so acquire blocks until a single release: from the job once its
      // task has started for network licenses, or after the runnable finishes for local ones.
      final Semaphore started = new Semaphore( 0 );

      // Background or inline execution follows the type radio selection at the moment of the call.
      if( isNetworkLicenseEnabled() ) {
         // Run as a background job with progress, since
         // activation of network license may take longer.
         IJob importJob = new AbstractJob() {
            @Override
            public void runImpl( IProgressMonitor monitor )
               throws InvocationTargetException,
                  InterruptedException
            {
               try {
                  monitor.startTask( Messages.LICENSE_PROGRESS_LABEL, -1L );
                  // Released before the runnable, so the caller waits only for the job to begin;
                  // the status query that follows may run while activation is still in progress.
                  started.release();
                  runnable.run();
               }
               finally {
                  // endTask runs even if the runnable throws.
                  monitor.endTask();
               }
            }

            @Override
            public boolean isBackground() {
               return true;
            }

            @Override
            public String getName() {
               return Messages.LICENSE_PROGRESS_LABEL;
            }

            @Override
            public String getId() {
               return CONNECT_TO_LICENSE_SERVER_JOB_ID;
            }

            @Override
            public String getGroupId() {
               // No group id is given for this job.
               return null;
            }
         };
         IJobManager jobManager = UUIApplication.get().getJobManager();
         jobManager.run( importJob );
      }
      else {
         // On the inline path activation completes before the permit is released, so the later
         // acquire returns at once.
         runnable.run();
         started.release();
      }

      // When bUpdateUI is false there is no waiting and the permit is simply left unused.
      if( bUpdateUI ) {
         // The address label is refreshed before waiting, so it does not depend on the job having
         // started.
         updateLicenseServerAddressInfo();
         try {
            started.acquire();
         }
         catch( InterruptedException e ) {
            // An interrupt is only logged at debug level; the status and features refresh still
            // runs.
            Logger.getLogger().debug( "Waiting for license checking start interrupted." ); //$NON-NLS-1$
         }
         // false leaves the editable components as they are; only the header text and expiration
         // date change.
         updateLicenseStatusLabel( false );
         updateFeaturesList();
      }
   }

   /**
    * Method used to set enabled or disable all state first level dependence
    */
   void toggleComponents() {
      // Checked on the caller's thread and again inside the runnable, because the provider can be
      // disposed before the queued runnable runs.
      if( _uiStateProvider == null || _uiStateProvider.isDisposed() || _licenseModule == null ) {
         //license module is sometimes not ready during preference page creation.
         return;
      }

      // All widget changes happen inside this runnable on the UI thread, whatever thread fired the
      // listener.
      UUIApplication.get().runInUIThread( false, new SafeRunnable() {

         @Override
         protected void runImpl() {
            if( _uiStateProvider == null || _uiStateProvider.isDisposed() ) {
               return;
            }

            boolean bLicenseEnabled = isEnabled();
            boolean bNetworkLicenseEnabled = isNetworkLicenseEnabled();
            boolean bBorrowApplied = false;
            String sNetworkEdition = null;

            // The type radios follow only the enabled state; page selection and container
            // enablement follow both flags in toggleLicenseMode.
            _licenseTypeContainer.setLicenseTypeRadioEnabled( bLicenseEnabled );

            toggleLicenseMode( bLicenseEnabled, bNetworkLicenseEnabled );

            // Borrow handling applies only to an enabled network license; otherwise
            // sNetworkEdition stays null and bBorrowApplied stays false for the features
            // container.
            if( bLicenseEnabled && bNetworkLicenseEnabled ) {
               sNetworkEdition = _editionEditor.getSelected();
               bBorrowApplied = _licenseModule.isBorrowed();
               boolean bBorrowEnabled = _borrowNetworkLicenseEditor.getValue();
               // With a borrow active, edition and type selection are locked; without one they are
               // unlocked. The borrow checkbox itself is enabled in both cases.
               if( !bBorrowApplied ) {
                  toggleBorrowingDependent( false );
               }

               if( bBorrowApplied ) {
                  toggleBorrowingDependent( true );
               }

               // Days and hours are editable only when borrowing is ticked and no borrow is active
               // yet; ticked with an active borrow leaves them disabled, showing the applied
               // duration.
               if( bBorrowEnabled && !bBorrowApplied ) {
                  toggleBorrowingTime( true );
               }
               else {
                  toggleBorrowingTime( false );
               }
               // Validation is requested after the borrow widgets change, since
               // BorrowTimeValidator checks whether the days and hours editors are enabled.
               _uiStateProvider.requestValidation();
            }

            // Hands the same computed state to the features list so it follows license type,
            // borrow and edition.
            _featuresContainer.toogleComponents( bLicenseEnabled, bNetworkLicenseEnabled, bBorrowApplied,
               sNetworkEdition );
         }
      } );
   }

   private IXContainer createUseLicenseContainer( IXEditorsFactory factory ) {
      // Any change of the type radios recomputes enablement across the whole panel.
      IParasoftPropertyChangeListener listener = new IParasoftPropertyChangeListener() {
         @Override
         public void propertyChange( ParasoftPropertyChangeEvent event ) {
            toggleComponents();
         }
      };

      _licenseTypeContainer = new LicenseTypeContainer( _storage, listener, _bCanDisableLicense );
      return _licenseTypeContainer.createControl( factory );
   }

   private void createLicenseServerContainer( IXEditorsFactory factory ) {
      // The id "1" is the page key toggleLicenseMode selects for network mode.
      _networkLicenseContainer = factory.createContainer( String.valueOf( 1 ), "" ); //$NON-NLS-1$

      _editionEditor = factory.createComboBox( _storage.getToolKey( "license.network.edition" ),
         Messages.NETWORK_EDITION_LABEL );
      _editionEditor.setGrabHorizontalSpace( true );
      _editionEditor.addPropertyChangeListener( new IParasoftPropertyChangeListener() {
         @Override
         public void propertyChange( ParasoftPropertyChangeEvent event ) {
            toggleComponents();
         }
      } );

      // The add order sets the display order: address row, borrow row, then edition combo.
      _networkLicenseContainer.add( createLicenseAdvancedSettingsContainer( factory ) );
      _networkLicenseContainer.add( createBorrowContainer( factory ) );
      _networkLicenseContainer.add( _editionEditor );
   }

   /**
    * Creates container with license advanced settings UI elements
    * 
    * @param factory used for creating editors
    * @return container with license advanced settings UI elements
    */
   private IXContainer createLicenseAdvancedSettingsContainer( IXEditorsFactory factory ) {
      IXContainer licenseSettingsContainer = factory.createContainer( "lic.settings.container", null ); //$NON-NLS-1$
      licenseSettingsContainer.setNumberOfColumns( 3 );
      licenseSettingsContainer.setColumnsEqualWidth( false );
      licenseSettingsContainer.setBorderVisible( false );

      IXHyperlink configureLink = factory.createHyperlink( "lic.settings.container.data.configure.link", //$NON-NLS-1$
         Messages.NETWORK_CONFIGURE_LABEL );
      configureLink.addHyperlinkListener( new IXHyperlink.IHyperlinkListener() {
         @Override
         public void linkActivated() {
            // The dialog works on the storage; the address label is refreshed later by
            // updateLicenseServerAddressInfo, not here.
            LicenseAdvancedDialog.show( _storage, _parentPage );
         }
      } );
      configureLink.setGrabHorizontalSpace( false );
      // Initial text comes from the preferences as they are at creation time.
      _licenseSettingsAddressLabel = factory.createLabel( "lic.settings.container.data", //$NON-NLS-1$
         getLicenseServerAddressLabelText() );
      _licenseSettingsAddressLabel.setGrabHorizontalSpace( true );

      licenseSettingsContainer
         .add( factory.createLabel( "lic.settings.container.data.license.from", Messages.NETWORK_LICENSE_SETTINGS ) ); //$NON-NLS-1$
      licenseSettingsContainer.add( _licenseSettingsAddressLabel );
      licenseSettingsContainer.add( configureLink );
      return licenseSettingsContainer;
   }

   private String getLicenseServerAddressLabelText() {
      Properties preferences = _context.getPreferences();
      String addressLabelText = ""; //$NON-NLS-1$
      String sUrl = null;
      String sPrefix = null;

      // When the use-specified-server property is true, the custom server URL is shown; otherwise
      // the dtp.url value is shown.
      if( isAlternativeLicenseServer( preferences ) ) {
         sPrefix = Messages.CUSTOM_LICENSE_SERVER_CONNECTION_METHOD;
         sUrl = preferences.getProperty( "license.network.url" ); //$NON-NLS-1$
      }
      else {
         sPrefix = Messages.DTP_LICENSE_SERVER_CONNECTION_METHOD;
         sUrl = preferences.getProperty( "dtp.url" ); //$NON-NLS-1$
      }

      // Each part is added only when present: prefix P and URL U give "P - U", a blank URL gives
      // "P - ", and a blank prefix gives just U or an empty string.
      if( UString.isNonEmptyTrimmed( sPrefix ) ) {
         addressLabelText += sPrefix + " - "; //$NON-NLS-1$
      }

      if( sUrl != null && sUrl.trim().length() > 0 ) {
         addressLabelText += sUrl;
      }

      return addressLabelText;
   }

   void updateLicenseServerAddressInfo() {
      // Re-reads the preferences on each call, so edits made in the advanced dialog show up on the
      // next activation or page-state update.
      _licenseSettingsAddressLabel.setLabelText( getLicenseServerAddressLabelText(), true );
   }

   private boolean isAlternativeLicenseServer( final Properties preferences ) {
      // A missing or non-"true" value parses as false, which selects the default server text.
      return Boolean.parseBoolean( preferences.getProperty( "license.network.use.specified.server" ) ); //$NON-NLS-1$
   }

   private IXContainer createBorrowContainer( IXEditorsFactory factory ) {
      IXContainer borrowContainer = factory.createContainer( "borrow_container", null ); //$NON-NLS-1$
      // Four columns place checkbox, days field, hours field and hours label in one row.
      borrowContainer.setNumberOfColumns( 4 );
      borrowContainer.setColumnsEqualWidth( false );
      borrowContainer.setMargin( new Margin( 5, 0 ) );

      _borrowNetworkLicenseEditor = factory.createCheckBox( _storage.getToolKey( "license.borrow_network" ), //$NON-NLS-1$
         Messages.BORROW_NETWORK_LICENSE_LABEL );
      _borrowNetworkLicenseEditor.addPropertyChangeListener( new IParasoftPropertyChangeListener() {
         @Override
         public void propertyChange( ParasoftPropertyChangeEvent event ) {
            toggleComponents();
         }
      } );

      _borrowDaysEditor = factory.createText( _storage.getToolKey( "license.borrow_days" ), "" ); //$NON-NLS-1$ //$NON-NLS-2$
      _borrowDaysEditor.setTrimValue( true );
      _borrowDaysEditor.setTextFieldMaxCharsWidth( 4, true );

      // The hours field is created with the days label text; the separate label added after it
      // carries the hours text.
      _borrowHoursEditor = factory.createText( _storage.getToolKey( "license.borrow_hours" ), Messages.BORROW_DAYS_LABEL ); //$NON-NLS-1$
      _borrowHoursEditor.setTrimValue( true );
      _borrowHoursEditor.setTextFieldMaxCharsWidth( 4, true );
      // Range limits given to the validators are 0 to 14 for days and 0 to 23 for hours.
      NumberRangeValidator daysNumberValidator = new NumberRangeValidator( _borrowDaysEditor,
         Messages.INCORRECT_BORROW_DAYS_MESSAGE, 0L, 14L );
      NumberRangeValidator hoursNumberValidator = new NumberRangeValidator( _borrowHoursEditor,
         Messages.INCORRECT_BORROW_HOURS_MESSAGE, 0L, 23L );
      // The label's id is its own text.
      _borrowHoursLabel = factory.createLabel( Messages.BORROW_HOURS_LABEL, Messages.BORROW_HOURS_LABEL );

      _borrowTimeValidator = new BorrowTimeValidator( _borrowNetworkLicenseEditor, _borrowDaysEditor,
         _borrowHoursEditor, daysNumberValidator, hoursNumberValidator );
      // _licenseModule is normally still null here; setLicenseModule passes the real module to the
      // validator later.
      _borrowTimeValidator.setLicenseModule( _licenseModule );

      borrowContainer.add( _borrowNetworkLicenseEditor );
      borrowContainer.add( _borrowDaysEditor );
      borrowContainer.add( _borrowHoursEditor );
      borrowContainer.add( _borrowHoursLabel );
      return borrowContainer;
   }

   /**
    * Creates local license editors and the button for loading a license file.
    */
   private void createLocalLicenseContainer( IXEditorsFactory factory ) {
      // Machine ID and expiration date are read-only displays; of the three fields only the
      // password is user-editable.
      _machineIdEditor = factory.createText( "_license.machine_id", Messages.MACHINE_ID ); //$NON-NLS-1$
      _machineIdEditor.setTextFieldEditable( false );
      _machineIdEditor.setGrabHorizontalSpace( true );

      _expirationDateEditor = factory.createText( _storage.getToolKey( "license.local.expiration" ), //$NON-NLS-1$
         Messages.EXPIRATION_DATE_LABEL );
      _expirationDateEditor.setTextFieldEditable( false );

      _passwordEditor = factory.createText( _storage.getToolKey( "license.local.password" ), Messages.PASSWORD_LABEL ); //$NON-NLS-1$
      _passwordEditor.setTrimValue( true );
      _passwordEditor.addPropertyChangeListener( new IParasoftPropertyChangeListener() {
         @Override
         public void propertyChange( ParasoftPropertyChangeEvent evt ) {
            // Any password edit clears the shown expiration date until the next status check fills
            // it again.
            _expirationDateEditor.setValue( "" ); //$NON-NLS-1$
         }
      } );

      _loadLicenseFileButton = factory.createButton( LOCAL_FILE_BUTTON_ID, Messages.LICENSE_LOAD_LABEL );
      _loadLicenseFileButton.setToolTipText( Messages.LICENSE_FROM_FILE_LABEL );
      _loadLicenseFileButton.setGrabHorizontalSpace( false );
      _loadLicenseFileButton.registerButtonListener( new IXButtonListener() {
         @Override
         public String changePressed() {
            // The last chosen file path is remembered in the storage's data store.
            loadLocalFileButtonPressed( _storage.getDataStore() );
            return null;
         }
      } );

      // The id "0" is the page key toggleLicenseMode selects for local mode.
      _localLicenseContainer = factory.createContainer( String.valueOf( 0 ), "" ); //$NON-NLS-1$
      _localLicenseContainer.add( _machineIdEditor );
      _localLicenseContainer.add( _expirationDateEditor );

      IXContainer passwordContainer = factory.createContainer( "XXX", null ); //$NON-NLS-1$
      passwordContainer.setNumberOfColumns( 2 );
      passwordContainer.add( _passwordEditor );
      passwordContainer.add( _loadLicenseFileButton );
      _localLicenseContainer.add( passwordContainer );
   }

   private void internalActivateLicense( ActivationParams params ) {
      // Called with AsyncParams.defaultSynch() and no callback of its own; results reach the UI
      // only through the later status query.
      _licenseModule.activateLicense( params, AsyncParams.defaultSynch() );
   }

   private void internalDeactivateLicense() {
      _licenseModule.releaseLicense( AsyncParams.defaultSynch() );
   }

   void updateLicenseStatusLabel( final boolean bUpdateEditableComponentsState ) {
      // Skips the call when the page is not built or already closed, or the module is not set.
      if( _uiStateProvider == null || _uiStateProvider.isDisposed() || _licenseModule == null ) {
         //license module is sometimes not ready during preference page creation.
         return;
      }
      IAsyncCallback<LicenseStatus> updateLabelCallback = new IAsyncCallback<LicenseStatus>() {
         @Override
         public void onCompletion( AsyncResult<LicenseStatus> result ) {
            // The callback may arrive after the page closed, so disposal is checked here and once
            // more inside the UI runnable.
            if( _uiStateProvider == null || _uiStateProvider.isDisposed() ) {
               return;
            }
            final LicenseStatus licenseStatus = result.getResponse();
            // A null status only logs a warning, leaving the label and editors as they were.
            if( licenseStatus == null ) {
               Logger.getLogger().warn( "LicenseStatus expected but there is null" );
               return;
            }
            UUIApplication.get().runInUIThread( false, new Runnable() {
               @Override
               public void run() {
                  try {
                     if( _uiStateProvider == null || _uiStateProvider.isDisposed() ) {
                        return;
                     }
                     String sHeaderLabel = null;
                     String sLicenseStatus = licenseStatus.getOverallMessage();
                     // Network mode puts the edition name and status into the heading format;
                     // local mode shows the status message alone.
                     if( isNetworkLicenseEnabled() ) {
                        String sEditionName = _storage.getEditionConfigurator().getEditionName();
                        Object[] formatArgs = new Object[]{ sEditionName, sLicenseStatus };
                        sHeaderLabel = MessageFormat.format( Messages.LICENSE_DETAILS_HEADING_FORMAT, formatArgs );
                     }
                     else {
                        sHeaderLabel = sLicenseStatus;
                     }
                     _licenseHeaderLabel.setLabelText( sHeaderLabel );
                     if( bUpdateEditableComponentsState ) {
                        updateEditableComponentsState();
                     }

                     //update expiration status for local license
                     if( !LicenseStatus.OK.equals( licenseStatus ) ) {
                        _expirationDateEditor.setValue( "" ); //$NON-NLS-1$
                     }
                     else {
                        String controllerId = _definition.getControllerId();
                        Date date = LicenseUtils.getLastLocalExpirationDate( controllerId );
                        _expirationDateEditor.setValue( date != null
                           ? DateFormat.getDateInstance( DateFormat.MEDIUM ).format( date )
                           : ""
                        ); //$NON-NLS-1$
                     }
                  }
                  catch( Throwable thr ) {
                     // Every Throwable is caught so a failure while updating widgets does not
                     // escape the UI runnable.
                     Logger.getLogger().error( thr );
                  }
               }
            } );
         }
      };
      AsyncParams<LicenseStatus> callParams = new AsyncParams<LicenseStatus>( updateLabelCallback );
      // The value returned by getStatus is discarded; the label changes only through the callback.
      _licenseModule.getLicenseStatus( callParams ).getStatus();
   }

   void updateFeaturesList() {
      if( _uiStateProvider == null || _uiStateProvider.isDisposed() || _licenseModule == null ) {
         //license module is sometimes not ready during preference page creation.
         return;
      }
      _featuresContainer.updateState( _licenseModule );
   }

   boolean isNetworkLicenseEnabled() {
      return _licenseTypeContainer.isNetworkLicenseEnabled();
   }

   private void updateComponentsWithBorrowData() {
      // Without an active borrow only the checkbox is cleared; the days and hours fields keep
      // their text.
      if( !_licenseModule.isBorrowed() ) {
         _borrowNetworkLicenseEditor.setValue( false );
         return;
      }
      _borrowNetworkLicenseEditor.setValue( true );
      int iDays = 0;
      int iHours = 0;
      final int dayInMinutes = 24 * 60;
      final int hourInMinutes = 60;
      // Minutes are split into whole days and leftover whole hours, dropping minutes: 1530 minutes
      // gives 1 day (1530 / 1440) and 90 leftover minutes, which is 1 hour. Zero or negative
      // durations show 0 and 0.
      long durationInMinutes = _licenseModule.getBorrowDuration();
      if( durationInMinutes > 0 ) {
         iDays = (int)( durationInMinutes / dayInMinutes );
         iHours = (int)( ( durationInMinutes % dayInMinutes ) / hourInMinutes );
      }
      _borrowDaysEditor.setValue( String.valueOf( iDays ) );
      _borrowHoursEditor.setValue( String.valueOf( iHours ) );
   }

   private void loadLocalFileButtonPressed( IParasoftPreferenceStore store ) {
      String sFileName = null;
      // A missing store still opens the dialog, only without a remembered start location.
      if( store != null ) {
         sFileName = store.getString( BROWSE_FOR_FILE_LAST_FILE_NAME_KEY );
      }
      else {
         Logger.getLogger().error(
            "Preference store is not set to LicensePreferencePage. Can't obtain last local file name" );
      }
      // An empty name gives a File that does not exist, so the starting directory is empty too.
      sFileName = UString.getNotNull( sFileName );
      File file = new File( sFileName );
      // The parent directory is used only if the remembered file still exists.
      String sDirName = UString.getNotNull( file.exists() ? file.getParent() : null );

      IXDialogsFactory dialogsFactory = UUIApplication.get().getXDialogsFactory();
      IXFileDialog dialog = dialogsFactory.createFileDialog();
      dialog.setTitle( Messages.BROWSE_FOR_LICENSE_FILE );
      dialog.setStartingDir( sDirName );
      dialog.setStartingFileName( file.getName() );
      dialog.setMultiSelectionAllowed( false );

      // Cancelling changes nothing; on OK the path is stored before the license is loaded.
      if( dialog.open() == DialogAnswer.OK ) {
         sFileName = dialog.getFile();
         if( store != null ) {
            store.setValue( BROWSE_FOR_FILE_LAST_FILE_NAME_KEY, sFileName );
         }
         loadLicense( new File( sFileName ) );
      }
   }

   private void loadLicense( File licenseFile ) {
      // A missing file shows a warning and leaves the editors untouched.
      if( !licenseFile.exists() ) {
         IXDialogsFactory dialogsFactory = UUIApplication.get().getXDialogsFactory();
         IXMessageDialog dialog = dialogsFactory.createMessageDialog();
         dialog.setTitle( Messages.WRONG_LICENSE_FILE_TITLE );
         dialog.setMessage( Messages.LICENSE_FILE_DOES_NOT_EXIST_MESSAGE );
         dialog.setSeverity( DialogSeverity.Warning );
         dialog.open();
         return;
      }
      String licToolId = _definition.getLicenseControllerInfo().getId();
      String sExpirationDate = null;
      String sPassword = null;

      // The file is opened twice with separate readers, one for each parse, and each reader is
      // closed in its finally block, so each parser starts at the beginning of the file.
      FileReader expirationReader = null;
      try {
         expirationReader = new FileReader( licenseFile );
         sExpirationDate = LicenseUtils.parseForExiprationDate( expirationReader, licToolId );
      }
      catch( FileNotFoundException e ) {
         Logger.getLogger().error( e );
      }
      finally {
         UIO.close( expirationReader );
      }

      FileReader passwordReader = null;
      try {
         passwordReader = new FileReader( licenseFile );
         sPassword = LicenseUtils.parseForPassword( passwordReader, licToolId );
      }
      catch( FileNotFoundException e ) {
         Logger.getLogger().error( e );
      }
      finally {
         UIO.close( passwordReader );
      }

      // A found password is applied even if the expiration date is missing, and the expiration
      // field is cleared until the next status check.
      if( sPassword != null ) {
         _passwordEditor.setValue( sPassword );
         _expirationDateEditor.setValue( "" ); //$NON-NLS-1$
      }

      // Either value missing shows an error dialog; a file with a password but no expiration date
      // fills the password and still reports a wrong file.
      if( sExpirationDate == null || sPassword == null ) {
         IXDialogsFactory dialogsFactory = UUIApplication.get().getXDialogsFactory();
         IXMessageDialog dialog = dialogsFactory.createMessageDialog();
         dialog.setTitle( Messages.WRONG_LICENSE_FILE_TITLE );
         dialog.setMessage( Messages.WRONG_LICENSE_FILE_MESSAGE );
         dialog.setSeverity( DialogSeverity.Error );
         dialog.open();
      }
   }

   private void toggleLicenseMode( boolean bLicenseEnabled, boolean bNetworkMode ) {
      // With licensing disabled both containers are disabled, but the page matching the type
      // selection stays shown.
      _licenseTypePageBook.setSelected( bNetworkMode ? String.valueOf( 1 ) : String.valueOf( 0 ) );
      _localLicenseContainer.setEnabled( bLicenseEnabled && !bNetworkMode );
      _networkLicenseContainer.setEnabled( bLicenseEnabled && bNetworkMode );
   }

   /**
    * true locks edition and license type selection during an active borrow; the borrow checkbox is
    * left enabled either way.
    */
   private void toggleBorrowingDependent( boolean bBorrowApplied ) {
      boolean bEnable = !bBorrowApplied;
      _editionEditor.setEnabled( bEnable );
      _borrowNetworkLicenseEditor.setEnabled( true );
      _licenseTypeContainer.setEnabled( bEnable );
   }

   private void toggleBorrowingTime( boolean bState ) {
      _borrowDaysEditor.setEnabled( bState );
      _borrowHoursEditor.setEnabled( bState );
      _borrowHoursLabel.setEnabled( bState );
   }

   /**
    * Checks borrow days and hours only when they matter: an active borrow or an unticked checkbox
    * passes at once. Otherwise each field goes through its range validator, and when both fields
    * are enabled a pair of zero days and zero hours is rejected.
    */
   private final static class BorrowTimeValidator {

      private final IXCheckBox _enableBorrowEditor;
      private final IXText _daysEditor;
      private final IXText _hoursEditor;
      private NumberRangeValidator _daysValidator = null;
      private NumberRangeValidator _hoursValidator = null;
      /**
       * Stays null until setLicenseModule is called; while null, the check for an active borrow is
       * skipped.
       */
      private LicenseModule _licenseModule = null;

      BorrowTimeValidator( IXCheckBox enableBorrowEditor, IXText daysEditor, IXText hoursEditor,
         NumberRangeValidator daysValidator, NumberRangeValidator hoursValidator )
      {
         _enableBorrowEditor = enableBorrowEditor;
         _daysEditor = daysEditor;
         _hoursEditor = hoursEditor;
         _daysValidator = daysValidator;
         _hoursValidator = hoursValidator;
      }

      public void setLicenseModule( LicenseModule licenseModule ) {
         _licenseModule = licenseModule;
      }

      public XEditorValidatorResult validate() {
         if( _licenseModule != null && _licenseModule.isBorrowed() ) {
            return XEditorValidatorResult.createOkResult();
         }
         if( !_enableBorrowEditor.getValue() ) {
            return XEditorValidatorResult.createOkResult();
         }
         // Range errors are returned first, days before hours, so only one message shows at a
         // time.
         XEditorValidatorResult result = _daysValidator.validate( _daysEditor.getValue() );
         if( !result.getResult() ) {
            return result;
         }
         result = _hoursValidator.validate( _hoursEditor.getValue() );
         if( !result.getResult() ) {
            return result;
         }
         // The zero check is skipped when either field is disabled, for example while a borrow is
         // active.
         if( _daysEditor.isEnabled() && _hoursEditor.isEnabled() ) {
            String sDays = _daysEditor.getValue();
            String sHours = _hoursEditor.getValue();
            try {
               int iDays = Integer.parseInt( sDays );
               int iHours = Integer.parseInt( sHours );
               // Days 0 with hours 0 fails; days 0 with hours 5 passes.
               if( iDays == 0 && iHours == 0 ) {
                  return XEditorValidatorResult
                     .createErrorResult( Messages.ZERO_BORROW_DAYS_AND_HOURS_MESSAGE );
               }
            }
            catch( NumberFormatException nfe ) {
               // Text the range validators accepted but Integer.parseInt rejects gives a separate
               // incorrect-time error.
               return XEditorValidatorResult.createErrorResult( Messages.INCORRECT_BORROW_TIME_MESSAGE );
            }
            return XEditorValidatorResult.createOkResult();
         }
         return XEditorValidatorResult.createOkResult();
      }
   }

   /**
    * Horizontal spacing is fixed at 5; only the vertical value varies.
    */
   private static void setVerticalSpacing( IXContainer container, int value ) {
      LayoutOptions options = new LayoutOptions( 5, value );
      container.setLayoutOptions( options );
   }

   /**
    * Local file button gui component id.
    */
   private final static String LOCAL_FILE_BUTTON_ID = "LOCAL_FILE_BUTTON_ID"; //$NON-NLS-1$
   /**
    * Ids of the status label and of its container.
    */
   private final static String LABEL_LICENSE_STATE_ID = "LABEL_LICENSE_STATE_ID";
   private final static String LABEL_LICENSE_DETAIL_ID = "LABEL_LICENSE_DETAIL_ID";
   /**
    * Key in the storage's data store that holds the last chosen license file path.
    */
   private final static String BROWSE_FOR_FILE_LAST_FILE_NAME_KEY = "_license.browse_for_file_last_file_name_key"; //$NON-NLS-1$
   /**
    * Id of the background job that runs network activation or release.
    */
   private final static String CONNECT_TO_LICENSE_SERVER_JOB_ID = "connect.lic.server"; //$NON-NLS-1$
}
