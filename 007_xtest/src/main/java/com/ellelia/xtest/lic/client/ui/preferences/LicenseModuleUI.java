/*
 * Builds and drives the license preferences panel: getUI assembles a license-type selector, a page
 * book switching between a network page (server address, borrowing, edition) and a local page
 * (machine id, expiration, password), a features panel and a status label. Call setUIStateProvider
 * before getUI, and getUI before setLicenseModule or initialize, since those use objects getUI
 * creates. Until a LicenseModule is set the panel stays disabled with a loading message. Editor
 * listeners route to toggleComponents, which recomputes enablement on the UI thread. Activation
 * runs inline for local licenses and as a background job for network ones.
 */
package com.ellelia.xtest.lic.client.ui.preferences;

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
import com.ellelia.xtest.lic.client.ActivationParams;
import com.ellelia.xtest.lic.client.LicenseDefinitionStorage;
import com.ellelia.xtest.lic.client.LicenseModule;
import com.ellelia.xtest.lic.client.LicenseStatus;
import com.ellelia.xtest.lic.client.internal.LicenseUtils;
import com.ellelia.xtest.lic.client.internal.validator.DecodedPassword;
import com.ellelia.xtest.lic.client.internal.validator.LocalLicenseValidator;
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
 * Provides the UI component for the license module.
 */
public class LicenseModuleUI {

  /**
   * Supplies the license definition and the tool-scoped preference keys that name most editors
   * below; fixed for the life of this object.
   */
  private final LicenseDefinitionStorage _storage;
  private final LicenseDefinition _definition;

  /**
   * Null until setLicenseModule is called; the update methods either return early or show a
   * loading state while it is null.
   */
  private LicenseModule _licenseModule = null;

  /**
   * Holds the license-type selector and the page book; customStore and customLoad persist the
   * editors found inside it.
   */
  private IXContainer _licenseEditionContainer = null;
  /**
   * Pages are identified by the ids "1" (network container) and "0" (local container), which
   * toggleLicenseMode selects by.
   */
  private IXPageBookContainer _licenseTypePageBook = null;
  private LicenseTypeContainer _licenseTypeContainer = null;

  private IXCheckBox _borrowNetworkLicenseEditor = null;
  private IXText _borrowDaysEditor = null;
  private IXText _borrowHoursEditor = null;
  private IXLabel _borrowHoursLabel = null;
  /**
   * Created in createBorrowContainer, so it stays null until getUI has run.
   */
  private BorrowTimeValidator _borrowTimeValidator = null;

  private IXContainer _networkLicenseContainer = null;
  private IXComboBox _editionEditor = null;
  private IXLabel _licenseSettingsAddressLabel = null;

  private IXContainer _localLicenseContainer = null;
  private IXText _machineIdEditor = null;
  private IXText _expirationDateEditor = null;
  private IXText _passwordEditor = null;
  private IXButton _loadLicenseFileButton = null;

  private LicenseFeaturesContainer _featuresContainer = null;

  private IXContainer _licenseStatusContainer = null;
  private IXLabel _licenseHeaderLabel = null;

  /**
   * When false, getUI gives the main container a margin; the flag is also passed to
   * LicenseTypeContainer.
   */
  private final boolean _bCanDisableLicense;
  /**
   * Cleared by getUI when the definition has editions but no features besides the main one;
   * initialize then omits the custom edition entry.
   */
  private boolean _bShowCustomLicense = true;
  /**
   * Checked before each UI refresh so nothing touches disposed editors; getUI hands it to
   * LicenseFeaturesContainer, so it must be set before getUI.
   */
  private IUIStateProvider _uiStateProvider = null;

  private final IParasoftServiceContext _context;

  private static final String LOCAL_FILE_BUTTON_ID = "LOCAL_FILE_BUTTON_ID"; //$NON-NLS-1$
  private static final String LABEL_LICENSE_STATE_ID = "LABEL_LICENSE_STATE_ID"; //$NON-NLS-1$
  private static final String LABEL_LICENSE_DETAIL_ID = "LABEL_LICENSE_DETAIL_ID"; //$NON-NLS-1$

  /**
   * Used to store last local file name in preferences store.
   */
  private static final String BROWSE_FOR_FILE_LAST_FILE_NAME_KEY = "_license.browse_for_file_last_file_name_key"; //$NON-NLS-1$

  /**
   * "connect.lic.server" constant
   */
  private static final String CONNECT_TO_LICENSE_SERVER_JOB_ID = "connect." + "lic" + "." + "server"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$

  /**
   * Constructs the license page.
   * 
   * @param storage Contains license information.
   * @param bCanDisableLicense Determines if license can be disabled.
   * @param context The parent context.
   */
  public LicenseModuleUI(
    LicenseDefinitionStorage storage,
    boolean bCanDisableLicense,
    IParasoftServiceContext context ) {
    _bCanDisableLicense = bCanDisableLicense;
    _storage = storage;
    // The definition is read once here and reused by every later call.
    _definition = _storage.getDefinition();
    _context = context;
  }

  public void setLicenseModule( LicenseModule module ) {
    _licenseModule = module;
    // The borrow validator exists only after getUI, so this method must follow getUI.
    _borrowTimeValidator.setLicenseModule( module );
    updatePageState();
  }

  void setUIStateProvider( IUIStateProvider uiStateProvider ) {
    _uiStateProvider = uiStateProvider;
  }

  /**
   * Returns true if the license module has been set.
   * 
   * @return True if the license module is available.
   */
  public boolean isLicenseModule() {
    if( _licenseModule != null ) {
      return true;
    }
    return false;
  }

  /**
   * @return The license storage used by the module.
   */
  public LicenseDefinitionStorage getStorage() {
    return _storage;
  }

  /**
   * @return The license definition used by the module.
   */
  public LicenseDefinition getDefinition() {
    return _definition;
  }

  /**
   * Returns the component that allows user to modify license of appropriate type.
   * 
   * @return The container that allows user to modify license of appropriate type.
   */
  public IXContainer getUI( IXEditorsFactory factory ) {
    // Get all supported features except the main feature
    LicenseFeature[] aFeatures = LicenseUtils.removeFeature( _definition.getAllFeatures(),
      _definition.getMainFeature() );

    // Example: a definition whose features are only the main feature, with two editions, yields an
    // empty array here and hides the custom edition.
    if( aFeatures.length == 0 && _definition.getAllEditions().length > 0 ) {
      _bShowCustomLicense = false;
    }

    _licenseEditionContainer = factory.createContainer( "licenseModuleEditionContainer", null ); //$NON-NLS-1$

    // Zero vertical spacing keeps the license-type selector and the page book below it close
    // together.
    setVerticalSpacing( _licenseEditionContainer, 0 );
    // add use license container to the main container
    IXContainer licenseTypeContainer = createUseLicenseContainer( factory );
    _licenseEditionContainer.add( licenseTypeContainer );

    createLicenseServerContainer( factory );

    createLocalLicenseContainer( factory );

    // The page book is keyed per tool, so its selected page can be persisted with the other
    // editors in this container.
    _licenseTypePageBook = factory.createPageBookContainer( _storage.getToolKey( "license_type" ) ); //$NON-NLS-1$
    // Network page is added first and local second; selection is done by id, not by this order.
    _licenseTypePageBook.addPage( _networkLicenseContainer );
    _licenseTypePageBook.addPage( _localLicenseContainer );

    _licenseEditionContainer.add( _licenseTypePageBook );

    // Create the state container for the license
    _licenseStatusContainer = factory.createContainer( LABEL_LICENSE_DETAIL_ID,
      Messages.LICENSE_STATUS_LABEL );

    // Create the state editor for the license
    _licenseHeaderLabel = factory.createLabel( LABEL_LICENSE_STATE_ID,
      Messages.LICENSE_STATE_NOT_CHECKED_LABEL );

    // Captures _uiStateProvider at this moment, which is why setUIStateProvider must come first.
    _featuresContainer = new LicenseFeaturesContainer( _storage, _uiStateProvider );

    _licenseStatusContainer.add( _licenseHeaderLabel );

    IXContainer mainContainer = factory.createContainer( "licenseModuleContainer", null ); //$NON-NLS-1$
    // Margin only when the license cannot be disabled.
    if( !_bCanDisableLicense ) {
      mainContainer.setMargin( new Margin( 10, 0 ) );
    }
    LayoutOptions options = new LayoutOptions( 5, 20 );
    mainContainer.setLayoutOptions( options );

    mainContainer.add( _licenseEditionContainer );
    mainContainer.add( _featuresContainer.createContainer( factory ) );

    // move license status container to the bottom
    mainContainer.add( _licenseStatusContainer );

    return mainContainer;
  }

  /**
   * Fills the edition selector and updates the page state.
   */
  public void initialize() {
    // Falls back to the first edition when the stored key matches none of them.
    int iSelectedIndex = 0;
    String sCurrentEditionKey = _storage.getCurrentNetworkEditionKey();
    LicenseEdition[] aEditions = _definition.getAllEditions();
    List<EditorItem> items = new ArrayList<>();
    for( int i = 0; i < aEditions.length; i++ ) {
      String sId = aEditions[i].getKey();
      String sLabel = aEditions[i].getDisplayName();
      items.add( new EditorItem( sId, sLabel ) );
      // Keeps the index of the edition whose key equals the stored one; with duplicate keys the
      // last match wins.
      if( sCurrentEditionKey.equals( sId ) ) {
        iSelectedIndex = i;
      }
    }

    // The custom entry is appended after all editions, so when the stored key is the custom one
    // its index is items.size() - 1.
    if( _bShowCustomLicense ) {
      items.add( new EditorItem( LicenseEdition.CUSTOM_EDITION,
        com.ellelia.xtest.lic.client.Messages.CUSTOM_EDITION_NAME ) );
      if( LicenseEdition.CUSTOM_EDITION.equals( sCurrentEditionKey ) ) {
        iSelectedIndex = items.size() - 1;
      }
    }

    // Requires getUI to have created the combo box.
    _editionEditor.setItems( items );
    _editionEditor.setSelectedIndex( iSelectedIndex );

    // Without a module this disables the edition container; with one it queries the status
    // asynchronously.
    updatePageState();
  }

  void customStore( IParasoftPreferenceStore store ) {
    // Persists the type/edition editors and then the feature editors; customLoad mirrors the same
    // order.
    XEditorUtil.customStore( _licenseEditionContainer, store );
    _featuresContainer.customStore( store );
  }

  void customLoad( IParasoftPreferenceStore store ) {
    XEditorUtil.customLoad( _licenseEditionContainer, store );
    _featuresContainer.customLoad( store );
  }

  boolean isEnabled() {
    // Delegates to the license-type selector, which decides whether licensing is on at all.
    return _licenseTypeContainer.isEnabled();
  }

  private void updatePageState() {
    // With a module, the address, status and features refresh; the status callback later
    // re-enables the editors.
    if( _licenseModule != null ) {
      updateLicenseServerAddressInfo();
      updateLicenseStatusLabel( true );
      updateFeaturesList();
    } else {
      // Without a module everything is disabled and the header shows a loading message.
      _licenseEditionContainer.setEnabled( false );
      _licenseHeaderLabel.setLabelText( Messages.LicenseModuleUI_LoadingModuleState );
      _featuresContainer.disableAll();
    }
  }

  private void updateEditableComponentsState() {
    _licenseEditionContainer.setEnabled( true );
    // Borrow data is written to the checkbox and fields before toggleComponents reads the checkbox
    // value.
    updateComponentsWithBorrowData();
    toggleComponents();
  }

  public XEditorValidatorResult validate() {
    // The machine-id check applies only on Windows with a local license; network mode skips
    // straight to borrow validation.
    if( SystemInfoUtil.isWindowsOS() && !_licenseTypeContainer.isNetworkLicenseEnabled() ) {
      String sMachineId = _machineIdEditor.getValue();
      // Example: if the architecture string is "x86", a machine id of exactly "x86-0" fails with
      // the admin-privileges message.
      if( (ArchInfo.getArch() + "-" + 0).equals( sMachineId ) ) { //$NON-NLS-1$
        return XEditorValidatorResult.createErrorResult( Messages.ADMIN_PRIVILEGES_REQUIRED );
      }
    }

    XEditorValidatorResult result = null;
    // Borrow checks run only when the machine-id check passes.
    result = _borrowTimeValidator.validate();
    return result;
  }

  void activateLicense() {
    activateLicense( true );
  }

  void deactivateLicense() {
    deactivateLicense( true );
  }

  void activateLicense( final boolean bUpdateUI ) {
    // Activation is refused, with only a warning, until a module is set.
    if( _licenseModule == null ) {
      Logger.getLogger().warn( "License module not ready, cannot activate" ); //$NON-NLS-1$
      return;
    }

    // The borrow checkbox is read now, on the calling thread, before the runnable may run on a job
    // thread.
    final ActivationParams params = new ActivationParams( true,
      _borrowNetworkLicenseEditor.getValue() );
    Runnable runnable = new Runnable() {
      @Override
      public void run() {
        // Any failure is logged so it cannot escape the job or the caller.
        try {
          internalActivateLicense( params );
        } catch( Throwable throwable ) {
          Logger.getLogger().error( throwable );
        }
      }
    };
    runActivateRunnable( runnable, bUpdateUI );
  }

  void deactivateLicense( final boolean bUpdateUI ) {
    if( _licenseModule == null ) {
      Logger.getLogger().warn( "License module not ready, cannot deactivate" ); //$NON-NLS-1$
      return;
    }

    Runnable runnable = new Runnable() {
      @Override
      public void run() {
        try {
          internalDeactivateLicense();
        } catch( Throwable throwable ) {
          Logger.getLogger().error( throwable );
        }
      }
    };
    runActivateRunnable( runnable, bUpdateUI );
  }

  private void runActivateRunnable( final Runnable runnable, final boolean bUpdateUI ) {
    // Starts with zero permits; the UI refresh below waits for one to know that activation work
    // has begun.
    final Semaphore started = new Semaphore( 0 );
    // Network activation contacts a server, so it runs as a background job; local activation runs
    // inline.
    if( isNetworkLicenseEnabled() ) {
      IJob importJob = new AbstractJob() {
        @Override
        public void runImpl( IProgressMonitor monitor ) throws InvocationTargetException,
          InterruptedException {
          try {
            monitor.startTask( Messages.LICENSE_PROGRESS_LABEL, -1L );
            // Released after the task starts but before the work, so the waiting caller can
            // refresh the label while the server call is still running.
            started.release();
            runnable.run();
          } finally {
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
          return null;
        }
      };

      IJobManager jobManager = UUIApplication.get().getJobManager();
      jobManager.run( importJob );
    } else {
      // Local mode finishes the work first and only then releases, so the acquire below returns at
      // once.
      runnable.run();
      started.release();
    }

    // When bUpdateUI is false the semaphore is never acquired and nothing is refreshed here.
    if( bUpdateUI ) {
      // The address label needs no license state, so it updates before waiting.
      updateLicenseServerAddressInfo();
      try {
        // Blocks the caller until the job has started; interruption is only logged and the refresh
        // goes ahead.
        started.acquire();
      } catch( InterruptedException e ) {
        Logger.getLogger().debug( "Waiting for license checking start interrupted." ); //$NON-NLS-1$
      }
      // False leaves editable-component state alone, since activation does not change which
      // editors apply.
      updateLicenseStatusLabel( false );
      updateFeaturesList();
    }
  }

  void toggleComponents() {
    // Skips all work when the UI is gone or the module is not set yet, as every listener may call
    // this.
    if( (_uiStateProvider == null)
      || _uiStateProvider.isDisposed() ) {
      return;
    }

    if( _licenseModule == null ) {
      return;
    }

    // Enablement changes are posted to the UI thread, so callers on any thread can use this
    // method.
    UUIApplication.get().runInUIThread( false, new SafeRunnable() {
      @Override
      protected void runImpl() {
        // Disposal is checked again because the UI may close between posting and running.
        if( (_uiStateProvider == null)
          || _uiStateProvider.isDisposed() ) {
          return;
        }

        // Both flags are read once and reused so every toggle below sees the same state.
        boolean bLicenseEnabled = LicenseModuleUI.this.isEnabled();
        boolean bNetworkLicenseEnabled = LicenseModuleUI.this.isNetworkLicenseEnabled();

        // Toggle the use license type components
        boolean bBorrowApplied = false;
        _licenseTypeContainer.setLicenseTypeRadioEnabled( bLicenseEnabled );
        toggleLicenseMode( bLicenseEnabled, bNetworkLicenseEnabled );
        String sNetworkEdition = null;
        // Borrowing and edition only apply to an enabled network license; otherwise
        // sNetworkEdition stays null.
        if( bLicenseEnabled && bNetworkLicenseEnabled ) {
          sNetworkEdition = _editionEditor.getSelected();

          // Toggle the borrow dependent components
          bBorrowApplied = _licenseModule.isBorrowed();
          boolean bBorrowEnabled = _borrowNetworkLicenseEditor.getValue();

          // Toggle the edition selector
          if( !bBorrowApplied ) {
            toggleBorrowingDependent( false );
          }
          if( bBorrowApplied ) {
            toggleBorrowingDependent( true );
          }

          // Toggle the borrow fields
          if( bBorrowEnabled && !bBorrowApplied ) {
            toggleBorrowingTime( true );
          } else {
            toggleBorrowingTime( false );
          }

          // Validation is requested only in network mode, after the borrow fields change state.
          _uiStateProvider.requestValidation();
        }
        // toggle features panel
        _featuresContainer.toogleComponents( bLicenseEnabled, bNetworkLicenseEnabled,
          bBorrowApplied, sNetworkEdition );
      }
    } );
  }

  private IXContainer createUseLicenseContainer( IXEditorsFactory factory ) {
    // Any change to the license type recomputes enablement of the whole panel.
    IParasoftPropertyChangeListener listener = new IParasoftPropertyChangeListener() {
      @Override
      public void propertyChange( ParasoftPropertyChangeEvent event ) {
        toggleComponents();
      }
    };
    // The type container shares the storage and the can-disable flag with this panel.
    _licenseTypeContainer = new LicenseTypeContainer( _storage, listener, _bCanDisableLicense );
    return _licenseTypeContainer.createControl( factory );
  }

  private void createLicenseServerContainer( IXEditorsFactory factory ) {
    // Id "1" is the page id used by toggleLicenseMode for network mode.
    _networkLicenseContainer = factory.createContainer( String.valueOf( 1 ), "" ); //$NON-NLS-1$
    _editionEditor = factory.createComboBox( _storage.getToolKey( "license.network.edition" ), //$NON-NLS-1$
      Messages.NETWORK_EDITION_LABEL );
    _editionEditor.setGrabHorizontalSpace( true );
    // Changing the edition recomputes enablement, including the features panel that depends on the
    // edition.
    _editionEditor.addPropertyChangeListener( new IParasoftPropertyChangeListener() {
      @Override
      public void propertyChange( ParasoftPropertyChangeEvent event ) {
        toggleComponents();
      }
    } );

    _networkLicenseContainer.add( createLicenseAdvancedSettingsContainer( factory ) );
    _networkLicenseContainer.add( createBorrowContainer( factory ) );
    _networkLicenseContainer.add( _editionEditor );
  }

  private IXContainer createLicenseAdvancedSettingsContainer( IXEditorsFactory factory ) {
    IXContainer licenseSettingsContainer = factory.createContainer(
      "lic.settings.container", null ); //$NON-NLS-1$
    licenseSettingsContainer.setNumberOfColumns( 3 );
    licenseSettingsContainer.setColumnsEqualWidth( false );
    licenseSettingsContainer.setBorderVisible( false );

    IXHyperlink configureLink = factory.createHyperlink(
      "lic.settings.container.data.configure.link", Messages.NETWORK_CONFIGURE_LABEL ); //$NON-NLS-1$
    configureLink.addHyperlinkListener( new IXHyperlink.IHyperlinkListener() {
      @Override
      public void linkActivated() {
        // Opens the advanced dialog on the shared storage; the address label is refreshed later by
        // updateLicenseServerAddressInfo.
        LicenseAdvancedDialog.show( _storage );
      }
    } );
    configureLink.setGrabHorizontalSpace( false );

    _licenseSettingsAddressLabel = factory.createLabel(
      "lic.settings.container.data", getLicenseServerAddressLabelText() ); //$NON-NLS-1$
    _licenseSettingsAddressLabel.setGrabHorizontalSpace( true );

    licenseSettingsContainer.add( factory.createLabel(
      "lic.settings.container.data.license.from", Messages.NETWORK_LICENSE_SETTINGS ) ); //$NON-NLS-1$
    licenseSettingsContainer.add( _licenseSettingsAddressLabel );
    licenseSettingsContainer.add( configureLink );

    return licenseSettingsContainer;
  }

  /**
   * Builds "host:port"; example: host "srv" and port "8080" give "srv:8080", a blank host with
   * port "8080" gives ":8080", and no values give "".
   */
  private String getLicenseServerAddressLabelText() {
    Properties preferences = _context.getPreferences();
    String addressLabelText = ""; //$NON-NLS-1$

    String sHost = null;
    String sPort = null;

    // When the alternative server flag is set, the license-specific host and port are used;
    // otherwise the dtp server settings are shown.
    if( isAlternativeLicenseServer( preferences ) ) {
      sHost = preferences.getProperty( "license.network.host" ); //$NON-NLS-1$
      sPort = preferences.getProperty( "license.network.port" ); //$NON-NLS-1$
    } else {
      sHost = preferences.getProperty( "dtp.server" ); //$NON-NLS-1$
      sPort = preferences.getProperty( "dtp.port" ); //$NON-NLS-1$
    }

    // Blank or whitespace-only values are left out of the label.
    if( sHost != null && sHost.trim().length() > 0 ) {
      addressLabelText += sHost;
    }
    if( sPort != null && sPort.trim().length() > 0 ) {
      addressLabelText += ":"; //$NON-NLS-1$
      addressLabelText += sPort;
    }
    return addressLabelText;
  }

  void updateLicenseServerAddressInfo() {
    _licenseSettingsAddressLabel.setLabelText( getLicenseServerAddressLabelText(), true );
  }

  private boolean isAlternativeLicenseServer( Properties preferences ) {
    // Boolean.parseBoolean gives false for a missing property or any value other than "true",
    // ignoring case.
    return Boolean.parseBoolean(
      preferences.getProperty( "license.network.enabled" ) ); //$NON-NLS-1$
  }

  private IXContainer createBorrowContainer( IXEditorsFactory factory ) {
    IXContainer borrowContainer = factory.createContainer( "borrow_container", null ); //$NON-NLS-1$
    // Four columns hold the checkbox, the days field, the hours field and the hours label in one
    // row.
    borrowContainer.setNumberOfColumns( 4 );
    borrowContainer.setColumnsEqualWidth( false );
    Margin margin = new Margin( 5, 0 );
    borrowContainer.setMargin( margin );

    _borrowNetworkLicenseEditor = factory.createCheckBox(
      _storage.getToolKey( "license.borrow_network" ), //$NON-NLS-1$
      Messages.BORROW_NETWORK_LICENSE_LABEL );
    _borrowNetworkLicenseEditor.addPropertyChangeListener( new IParasoftPropertyChangeListener() {
      @Override
      public void propertyChange( ParasoftPropertyChangeEvent event ) {
        toggleComponents();
      }
    } );

    //create borrow data editors
    _borrowDaysEditor = factory.createText( _storage.getToolKey( "license.borrow_days" ), "" ); //$NON-NLS-1$ //$NON-NLS-2$
    _borrowDaysEditor.setTrimValue( true );
    // Both fields are sized for up to four characters.
    _borrowDaysEditor.setTextFieldMaxCharsWidth( 4, true );

    _borrowHoursEditor = factory.createText( _storage.getToolKey( "license.borrow_hours" ), //$NON-NLS-1$
      Messages.BORROW_DAYS_LABEL );
    _borrowHoursEditor.setTrimValue( true );
    _borrowHoursEditor.setTextFieldMaxCharsWidth( 4, true );

    //create validators
    NumberRangeValidator daysNumberValidator = new NumberRangeValidator( _borrowDaysEditor,
      Messages.INCORRECT_BORROW_DAYS_MESSAGE, 0L, 14L );
    NumberRangeValidator hoursNumberValidator = new NumberRangeValidator( _borrowHoursEditor,
      Messages.INCORRECT_BORROW_HOURS_MESSAGE, 0L, 23L );

    _borrowHoursLabel = factory.createLabel( Messages.BORROW_HOURS_LABEL,
      Messages.BORROW_HOURS_LABEL );

    _borrowTimeValidator = new BorrowTimeValidator( _borrowNetworkLicenseEditor, _borrowDaysEditor,
      _borrowHoursEditor, daysNumberValidator, hoursNumberValidator );
    // Usually null at this point; setLicenseModule supplies the module later.
    _borrowTimeValidator.setLicenseModule( _licenseModule );

    borrowContainer.add( _borrowNetworkLicenseEditor );
    borrowContainer.add( _borrowDaysEditor );
    borrowContainer.add( _borrowHoursEditor );
    borrowContainer.add( _borrowHoursLabel );
    
    return borrowContainer;
  }

  private void createLocalLicenseContainer( IXEditorsFactory factory ) {
    // The machine id key is not tool-scoped and the field is read-only.
    _machineIdEditor = factory.createText( "_license.machine_id", //$NON-NLS-1$ 
      Messages.MACHINE_ID );
    _machineIdEditor.setTextFieldEditable( false );
    _machineIdEditor.setGrabHorizontalSpace( true );

    _expirationDateEditor = factory.createText( _storage.getToolKey( "license.local.expiration" ), //$NON-NLS-1$ 
      Messages.EXPIRATION_DATE_LABEL );
    _expirationDateEditor.setTextFieldEditable( false );

    _passwordEditor = factory.createText( _storage.getToolKey( "license.local.password" ), //$NON-NLS-1$
      Messages.PASSWORD_LABEL );
    _passwordEditor.setTrimValue( true );
    // Any password change clears the expiration date, so a date shown always came from the latest
    // status check.
    _passwordEditor.addPropertyChangeListener( new IParasoftPropertyChangeListener() {

      @Override
      public void propertyChange( ParasoftPropertyChangeEvent event ) {
        _expirationDateEditor.setValue( "" ); //$NON-NLS-1$
      }
    } );

    _loadLicenseFileButton = factory.createButton( LOCAL_FILE_BUTTON_ID,
      Messages.LICENSE_LOAD_LABEL );
    _loadLicenseFileButton.setToolTipText( Messages.LICENSE_FROM_FILE_LABEL );
    _loadLicenseFileButton.setGrabHorizontalSpace( false );
    _loadLicenseFileButton.registerButtonListener( new IXButtonListener() {
      @Override
      public String changePressed() {
        // Uses the storage's preference store to remember the last chosen file; returning null
        // leaves nothing for the button framework.
        loadLocalFileButtonPressed( _storage.getDataStore() );
        return null;
      }
    } );

    // Id "0" is the page id toggleLicenseMode selects for local mode.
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
    // SYNCH makes the call block, so the job or inline run ends only after activation finishes.
    _licenseModule.activateLicense( params, AsyncParams.SYNCH );
  }

  private void internalDeactivateLicense() {
    // Release also blocks until done, for the same reason as activation.
    _licenseModule.releaseLicense( AsyncParams.SYNCH );
  }

  void updateLicenseStatusLabel( boolean bUpdateEditableComponentsState ) {
    if( (_uiStateProvider == null)
      || _uiStateProvider.isDisposed() ) {
      return;
    }

    if( _licenseModule == null ) {
      return;
    }

    // Final copy so the anonymous classes below can read the parameter.
    final boolean bUpadteEditableState = bUpdateEditableComponentsState;

    IAsyncCallback updateLabelCallback = new IAsyncCallback() {
      @Override
      public void onCompletion( final AsyncResult result ) {
        // The callback may arrive after the UI is gone, so disposal is checked before any work.
        if( (_uiStateProvider == null)
          || _uiStateProvider.isDisposed() ) {
          return;
        }

        final Object response = result.getResponse();
        // Any response that is not a LicenseStatus is logged and ignored, leaving the label
        // unchanged.
        if( !(response instanceof LicenseStatus) ) {
          Logger.getLogger()
            .warn( "LicenseStatus expected! Got: " + response ); //$NON-NLS-1$
          return;
        }

        // Label and editor updates must happen on the UI thread, while the callback may come from
        // elsewhere.
        UUIApplication.get().runInUIThread( false, new Runnable() {
          @Override
          public void run() {
            try {
              String sHeaderLabel = null;
              LicenseStatus licenseStatus = (LicenseStatus)response;
              String sLicenseStatus = licenseStatus.getOverallMessage();

              if( (_uiStateProvider == null)
                || _uiStateProvider.isDisposed() ) {
                return;
              }

              // In network mode the header combines the edition name with the overall message
              // through the heading format; local mode shows the message alone.
              if( isNetworkLicenseEnabled() ) {
                String sEditionName = _storage.getEditionConfigurator().getEditionName();

                Object[] formatArgs = new Object[] {sEditionName, sLicenseStatus};
                sHeaderLabel = MessageFormat.format( Messages.LICENSE_DETAILS_HEADING_FORMAT,
                  formatArgs );
              } else {
                sHeaderLabel = sLicenseStatus;
              }
              _licenseHeaderLabel.setLabelText( sHeaderLabel );

              // Set by updatePageState so the editors are enabled only once the first status is
              // known; activation passes false.
              if( bUpadteEditableState ) {
                updateEditableComponentsState();
              }

              // The expiration date comes from the last password decoded for this controller, and
              // only when the status is OK or EXPIRED.
              DecodedPassword decodedPassword = LocalLicenseValidator.getLastDecodedPassword(
                _definition.getControllerId() );
              if( decodedPassword != null
                && (LicenseStatus.OK.equals( licenseStatus )
                  || LicenseStatus.EXPIRED.equals( licenseStatus )) ) {
                Date date = LocalLicenseValidator.toDate( decodedPassword.getEndDate() );
                // An end date that cannot be converted gives an empty field; otherwise it is shown
                // in the locale's medium date style.
                _expirationDateEditor.setValue( date == null
                  ? ""
                  : DateFormat.getDateInstance( DateFormat.MEDIUM ).format( date ) ); //$NON-NLS-1$
              } else {
                _expirationDateEditor.setValue( "" ); //$NON-NLS-1$
              }

            } catch( Throwable thr ) {
              Logger.getLogger().error( thr );
            }
          }
        } );
      }
    };
    AsyncParams callParams = new AsyncParams( updateLabelCallback );
    // The callback above fills the label when the status arrives.
    LicenseStatus licenseStatus = _licenseModule.getLicenseStatus( callParams );
    licenseStatus.getStatus();
  }

  void updateFeaturesList() {
    if( (_uiStateProvider == null)
      || _uiStateProvider.isDisposed() ) {
      return;
    }

    if( _licenseModule == null ) {
      return;
    }

    // Features are refreshed from the module directly, outside the status callback.
    _featuresContainer.updateState( _licenseModule );
  }

  boolean isNetworkLicenseEnabled() {
    return _licenseTypeContainer.isNetworkLicenseEnabled();
  }

  private void updateComponentsWithBorrowData() {
    // Without a borrowed license only the checkbox is cleared; the day and hour fields keep their
    // text.
    if( !_licenseModule.isBorrowed() ) {
      _borrowNetworkLicenseEditor.setValue( false );
      return;
    }

    _borrowNetworkLicenseEditor.setValue( true );

    int iDays = 0, iHours = 0;
    // Example: a duration of 1500 minutes gives 1500 / 1440 = 1 day and (1500 % 1440) / 60 = 60 /
    // 60 = 1 hour; leftover minutes are dropped.
    int dayInMinutes = 1440, hourInMinutes = 60;
    long durationInMinutes = _licenseModule.getBorrowDuration();
    // A zero or negative duration shows as 0 days and 0 hours.
    if( durationInMinutes > 0 ) {
      iDays = (int)(durationInMinutes / dayInMinutes);
      iHours = (int)((durationInMinutes % dayInMinutes) / hourInMinutes);
    }

    _borrowDaysEditor.setValue( String.valueOf( iDays ) );
    _borrowHoursEditor.setValue( String.valueOf( iHours ) );
  }

  private void loadLocalFileButtonPressed( IParasoftPreferenceStore store ) {
    //get name of last used file
    String sFileName = null;
    // Without a store the dialog still opens, with no starting file, and the chosen path is not
    // remembered.
    if( store != null ) {
      sFileName = store.getString( BROWSE_FOR_FILE_LAST_FILE_NAME_KEY );
    } else {
      Logger.getLogger().error(
        "Preference store is not set to LicensePreferencePage. Can't obtain last local file name" ); //$NON-NLS-1$

    }
    // A missing name becomes an empty string, and the starting folder is the parent only when the
    // remembered file still exists.
    sFileName = UString.getNotNull( sFileName );
    File file = new File( sFileName );
    String sDirName = UString.getNotNull( file.exists()
      ? file.getParent()
      : null );

    IXDialogsFactory dialogsFactory = UUIApplication.get().getXDialogsFactory();
    IXFileDialog dialog = dialogsFactory.createFileDialog();

    dialog.setTitle( Messages.BROWSE_FOR_LICENSE_FILE );
    dialog.setStartingDir( sDirName );
    dialog.setStartingFileName( file.getName() );
    dialog.setMultiSelectionAllowed( false );
    // Only an OK answer stores the path and loads it; a cancel changes nothing.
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

    // Parsing is keyed by the license controller id, so entries for other tools in the same file
    // are not used.
    String licToolId = _definition.getLicenseControllerInfo().getId();

    String sExpirationDate = null;
    String sPassword = null;

    // The file is read twice with fresh readers, once per value, each closed in its own finally
    // block.
    FileReader expirationReader = null;
    try {
      expirationReader = new FileReader( licenseFile );
      sExpirationDate = LicenseUtils.parseForExiprationDate( expirationReader, licToolId );
    } catch( FileNotFoundException e ) {
      Logger.getLogger().error( e );
    } finally {
      UIO.close( expirationReader );
    }

    FileReader passwordReader = null;
    try {
      passwordReader = new FileReader( licenseFile );
      sPassword = LicenseUtils.parseForPassword( passwordReader, licToolId );
    } catch( FileNotFoundException e ) {
      Logger.getLogger().error( e );
    } finally {
      UIO.close( passwordReader );
    }

    // The password is applied even when no expiration date was found; the old date is cleared
    // until the next status check.
    if( sPassword != null ) {
      _passwordEditor.setValue( sPassword );
      _expirationDateEditor.setValue( "" ); //$NON-NLS-1$
    }

    // An error dialog appears when either value is missing, including after a password was already
    // loaded.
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
    // Selects page "1" or "0", the ids given to the network and local containers when they were
    // created.
    _licenseTypePageBook.setSelected( bNetworkMode ? String.valueOf( 1 ) : String.valueOf( 0 ) );
    // Only the visible page is enabled, and neither is when licensing is off.
    _localLicenseContainer.setEnabled( bLicenseEnabled && !bNetworkMode );
    _networkLicenseContainer.setEnabled( bLicenseEnabled && bNetworkMode );
  }

  private void toggleBorrowingDependent( boolean bBorrowApplied ) {
    boolean bEnable = !bBorrowApplied;

    _editionEditor.setEnabled( bEnable );
    // The borrow checkbox stays enabled in both states, so a borrowed license can still be
    // unchecked.
    _borrowNetworkLicenseEditor.setEnabled( true );
    // While borrowed, the license type cannot be switched away from network.
    _licenseTypeContainer.setEnabled( bEnable );
  }

  private void toggleBorrowingTime( boolean bState ) {
    _borrowDaysEditor.setEnabled( bState );
    _borrowHoursEditor.setEnabled( bState );
    // The hours label follows its fields so the whole row looks disabled together.
    _borrowHoursLabel.setEnabled( bState );
  }

  private static void setVerticalSpacing( IXContainer container, int value ) {
    // The first layout value is fixed at 5; only the vertical value is passed in.
    LayoutOptions options = new LayoutOptions( 5, value );
    container.setLayoutOptions( options );
  }

  /**
   * Checks borrow settings in a fixed order: an already borrowed license and an unchecked box
   * always pass; otherwise each field must be in range, and enabled fields may not both be zero.
   */
  private static final class BorrowTimeValidator {

    private final IXCheckBox _enableBorrowEditor;
    private final IXText _daysEditor;
    private final IXText _hoursEditor;
    private NumberRangeValidator _daysValidator = null;
    private NumberRangeValidator _hoursValidator = null;
    /**
     * Set through setLicenseModule; while null, the borrowed check is skipped and the fields are
     * validated.
     */
    private LicenseModule _licenseModule = null;

    BorrowTimeValidator(
      IXCheckBox enableBorrowEditor,
      IXText daysEditor,
      IXText hoursEditor,
      NumberRangeValidator daysValidator,
      NumberRangeValidator hoursValidator ) {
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
      // A license that is already borrowed passes, since its fields are read-only.
      if( _licenseModule != null && _licenseModule.isBorrowed() ) {
        return XEditorValidatorResult.createOkResult();
      }

      if( !_enableBorrowEditor.getValue() ) {
        return XEditorValidatorResult.createOkResult();
      }

      // The range checks stop at the first failure, so a bad day count is reported before a bad
      // hour count.
      XEditorValidatorResult result = _daysValidator.validate( _daysEditor.getValue() );
      if( !result.getResult() ) {
        return result;
      }

      result = _hoursValidator.validate( _hoursEditor.getValue() );
      if( !result.getResult() ) {
        return result;
      }

      // Disabled fields skip the zero check even when borrowing is checked.
      if( !_daysEditor.isEnabled() || !_hoursEditor.isEnabled() ) {
        return XEditorValidatorResult.createOkResult();
      }

      // borrow time values are enabled and have valid numbers, check if they are both zero
      // if yes return error

      String sDays = _daysEditor.getValue();
      String sHours = _hoursEditor.getValue();
      try {
        int iDays = Integer.parseInt( sDays );
        int iHours = Integer.parseInt( sHours );
        // Example: days "0" and hours "0" fail, while "0" and "5" or "2" and "0" pass.
        if( (iDays == 0) && (iHours == 0) ) {
          return XEditorValidatorResult.createErrorResult( Messages.ZERO_BORROW_DAYS_AND_HOURS_MESSAGE );
        }
      } catch( NumberFormatException e ) {
        // Fires only if the text still cannot be parsed after the range checks passed.
        return XEditorValidatorResult.createErrorResult( Messages.INCORRECT_BORROW_TIME_MESSAGE );
      }

      return XEditorValidatorResult.createOkResult();
    }
  }
}
