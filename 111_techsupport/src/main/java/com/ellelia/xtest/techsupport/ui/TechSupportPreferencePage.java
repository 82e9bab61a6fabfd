/*
 * Preference page for technical support settings. addAllControls builds the controls in this
 * order: the master enable checkbox, checkboxes for the provider items, the create-on-exit box, a
 * custom archives directory with its own checkbox, and an action bar with create-package and
 * explore buttons. customLoad and customStore move values between these controls and the
 * preference store. updateEnableState greys out the dependent controls from the master checkbox.
 * addAllControls must run before initialize, load, store or defaults, because those methods
 * dereference the control fields it sets.
 */
package com.ellelia.xtest.techsupport.ui;

import com.ellelia.xtest.common.api.techsupport.ITechSupportItem;
import com.ellelia.xtest.common.api.techsupport.ITechSupportService;
import com.ellelia.xtest.common.containers.TwoString;
import com.ellelia.xtest.common.nls.NLS;
import com.ellelia.xtest.common.preferences.ITechSupportPreferences;
import com.ellelia.xtest.common.preferences.PreferencesServiceUtil;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.common.ui.IBrowser;
import com.ellelia.xtest.common.ui.application.UIServiceContext;
import com.ellelia.xtest.common.ui.application.UUIApplication;
import com.ellelia.xtest.common.ui.dialogs.DialogSeverity;
import com.ellelia.xtest.common.ui.dialogs.IXDialogsFactory;
import com.ellelia.xtest.common.ui.dialogs.IXMessageDialog;
import com.ellelia.xtest.common.ui.preferences.IPreferencePageUI;
import com.ellelia.xtest.common.ui.preferences.PreferencePage;
import com.ellelia.xtest.common.ui.xeditors.IXButton;
import com.ellelia.xtest.common.ui.xeditors.IXButtonListener;
import com.ellelia.xtest.common.ui.xeditors.IXCheckBox;
import com.ellelia.xtest.common.ui.xeditors.IXContainer;
import com.ellelia.xtest.common.ui.xeditors.IXControl;
import com.ellelia.xtest.common.ui.xeditors.IXEditor;
import com.ellelia.xtest.common.ui.xeditors.Margin;
import com.ellelia.xtest.common.ui.xeditors.custom.FileChooserControl;
import com.ellelia.xtest.preference.api.IParasoftPropertyChangeListener;
import com.ellelia.xtest.preference.api.ParasoftPropertyChangeEvent;
import com.ellelia.xtest.preference.api.PreferenceStoreKeysUtil;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.ServiceUtil;
import com.ellelia.xtest.techsupport.internal.TechSupportUtil;
import com.ellelia.xtest.techsupport.internal.preferences.TechSupportPreferences;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class TechSupportPreferencePage extends PreferencePage {

  /**
   * Context used to read the support preferences and to look up the support service.
   */
  private final IParasoftServiceContext _context;

  /**
   * Each control field stays null until addAllControls runs. _itemsContainer stays null for good
   * when no provider yields a usable item.
   */
  private IXCheckBox _enableEditor = null;
  private IXCheckBox _createOnExit = null;
  private IXContainer _itemsContainer = null;
  private FileChooserControl _archivesLocationChooserControl = null;
  private IXButton _createButton = null;
  private IXButton _openDirButton = null;
  private IXCheckBox _archivesLocationCheckBox = null;

  public TechSupportPreferencePage(IPreferencePageUI page) {
    this(UIServiceContext.get(), page);
  }

  public TechSupportPreferencePage(IParasoftServiceContext ctx, IPreferencePageUI page ) {
    // The page edits the ITechSupportPreferences store resolved from the given context.
    super(PreferencesServiceUtil.getPreferences(ITechSupportPreferences.class, ctx), page);
    _context = ctx;
  }

  public String getPageId() {
    return "com.ellelia.xtest.techsupport.TechSupportPreferencePage";
  }

  public void addAllControls() {

    addEnableDtpContainer();

    addOptionalItemsContainer();

    _createOnExit = _xEditorsFactory.createCheckBox(
      "techsupport.create.on.exit", Messages.TechSupportPreferencePage_CreateOnExit);
    addControl(_createOnExit);

    IXContainer customLocationsContainer = _xEditorsFactory.createContainer("custom_locations", Messages.TechSupportPreferencePage_CustomLocations);

    // Directory mode restricts the chooser to folders, since it names where archives go.
    _archivesLocationChooserControl = new FileChooserControl("techsupport.archive.location");
    _archivesLocationChooserControl.setDirectoryMode(true);

    // This checkbox's own value is never stored. customLoad derives it from whether the location
    // key holds a public value.
    _archivesLocationCheckBox = _xEditorsFactory.createCheckBox(CUSTOM_ARCHIVES_LOCATION_KEY, Messages.TechSupportPreferencePage_ArchivesDirectory);
    _archivesLocationCheckBox.addPropertyChangeListener(new IParasoftPropertyChangeListener() {

      // The listener looks only at this box's state. updateEnableState also folds in the master
      // checkbox.
      public void propertyChange(ParasoftPropertyChangeEvent event) {
        boolean customEnabled = _archivesLocationCheckBox.getValue();
        _archivesLocationChooserControl.setEnabled(customEnabled);
      }
    });

    IXContainer fileContainer = _archivesLocationChooserControl.createControl(_xEditorsFactory);
    fileContainer.setMargin(new Margin(0, 10));

    customLocationsContainer.add(_archivesLocationCheckBox);
    customLocationsContainer.add(fileContainer);

    addControl(customLocationsContainer);

    // The action bar is added last so the buttons sit below all settings.
    addActionBar();
  }

  private void addEnableDtpContainer() {
    IXContainer container = _xEditorsFactory.createContainer("enable_techsupport", null);
    container.setGrabHorizontalSpace(false);
    _enableEditor = _xEditorsFactory.createCheckBox(
        "techsupport.enabled", Messages.TechSupportPreferencePage_EnableTechsupport);
    // Each toggle of the master box re-runs updateEnableState so the dependent controls follow it
    // at once.
    _enableEditor.addPropertyChangeListener(new IParasoftPropertyChangeListener() {

      public void propertyChange(ParasoftPropertyChangeEvent event) {
        updateEnableState();
      }
    });
    container.add(_enableEditor);
    addControl(container);
  }

  /**
   * Only items whose key and display name are both non-blank become checkboxes, with the key as
   * the preference id. For example, an item with key "x" and label " " is skipped. If nothing
   * survives, the method returns before creating the container.
   */
  private void addOptionalItemsContainer() {
    List<TwoString> preferences = new ArrayList<>();
    List<ITechSupportItem> items = TechSupportUtil.collectItems();
    for( ITechSupportItem item : items ) {
      String sKey = item.getItemKey();
      if( UString.isEmptyTrimmed(sKey) ) {
        continue;
      }
      String sLabel = item.getDisplayName();
      if( UString.isEmptyTrimmed(sLabel) ) {
        continue;
      }

      preferences.add(new TwoString(sKey, sLabel));
    }
    if( preferences.isEmpty() ) {
      return;
    }

    _itemsContainer = _xEditorsFactory.createContainer("custom_items", Messages.TechSupportPreferencePage_OptionalItems);

    addControl(_itemsContainer);

    for( TwoString item : preferences ) {
      IXCheckBox itemBox = _xEditorsFactory.createCheckBox(item.getFirstString(), item.getSecondString());
      _itemsContainer.add(itemBox);
    }
  }

  private void addActionBar() {
    IXContainer bar = _xEditorsFactory.createContainer("action_bar", null);
    bar.setGrabHorizontalSpace(true);
    // A placeholder fills the first of the three columns, so the two buttons take the second and
    // third.
    bar.setNumberOfColumns(3);

    bar.add(_xEditorsFactory.createPlaceHolder());

    _createButton = _xEditorsFactory.createButton("create_button", Messages.TechSupportPreferencePage_CreatePackage);
    _createButton.registerButtonListener(new IXButtonListener() {

      public String changePressed() {
        doCreatePackage();
        return null;
      }
    });

    _openDirButton = _xEditorsFactory.createButton("open_dir_button", Messages.TechSupportPreferencePage_Explore);
    _openDirButton.setToolTipText(Messages.TechSupportPreferencePage_ExploreTooltip);
    _openDirButton.registerButtonListener(new IXButtonListener() {

      public String changePressed() {
        doOpenDir();
        return null;
      }
    });

    bar.add(_createButton);
    bar.add(_openDirButton);

    addControl(bar);
  }

  @Override
  public void initialize() {
    // Syncs the enabled state with the checkbox values once base initialization has finished.
    super.initialize();

    updateEnableState();
  }

  @Override
  protected void customLoad() {
    load(_enableEditor);
    load(_createOnExit);
    // The chooser is loaded through its text editor, whose id is the location preference key.
    load(_archivesLocationChooserControl.getText());

    if (_itemsContainer != null) {
      for (IXControl control : _itemsContainer.getControls()) {
        if (control instanceof IXEditor) {
          load((IXEditor)control);
        }
      }
    }

    // the custom location is considered enabled when the store holds a public value for it
    String sLocationKey = _archivesLocationChooserControl.getText().getId();
    boolean bCustomLocationEnabled = PreferenceStoreKeysUtil.hasPublicValue(_preferenceStore, sLocationKey);
    // The box is derived here: a stored location with a public value turns the custom location on.
    _archivesLocationCheckBox.setValue(bCustomLocationEnabled);

    // Runs after every value is set, so the enabled state matches what was loaded.
    updateEnableState();
  }

  @Override
  protected void customStore() {
    // The enable flag is always passed true. Each dependent setting gets the master state instead.
    // The location alone is gated by two flags: for example, enabled with the custom box unchecked
    // gives true && false = false.
    boolean bEnabled = _enableEditor.getValue();

    store(_enableEditor, true);
    store(_createOnExit, bEnabled);
    if( _itemsContainer != null ) {
      for( IXControl control : _itemsContainer.getControls() ) {
        if( control instanceof IXEditor ) {
          store((IXEditor)control, bEnabled);
        }
      }
    }

    boolean bCustomLocationEnabled = _archivesLocationCheckBox.getValue();
    store(_archivesLocationChooserControl.getText(), bEnabled && bCustomLocationEnabled);
  }

  @Override
  public void restoreDefaultsIsPressed() {
    // Restoring defaults can change the master box, so the dependent controls are refreshed
    // afterwards.
    super.restoreDefaultsIsPressed();

    updateEnableState();
  }

  private void updateEnableState() {
    boolean bEnabled = _enableEditor.getValue();

    _createOnExit.setEnabled(bEnabled);
    _archivesLocationCheckBox.setEnabled(bEnabled);
    boolean bCustomLocation = _archivesLocationCheckBox.getValue();
    // The chooser needs both boxes checked. With either one off, it is disabled.
    _archivesLocationChooserControl.setEnabled(bEnabled && bCustomLocation);

    if (_itemsContainer != null) {
      // The item checkboxes are enabled and disabled as one group through their container.
      _itemsContainer.setEnabled(bEnabled);
    }

    // Only the create button follows the master flag. The explore button is never changed here, so
    // it stays usable with support disabled.
    _createButton.setEnabled(bEnabled);
  }

  protected void doOpenDir() {
    // The directory comes from a fresh preferences object over the context, so it reflects stored
    // values and not the page's unsaved edits. The save-first check below relies on this.
    TechSupportPreferences techSupportPreferences = new TechSupportPreferences(_context);
    File rootDir = techSupportPreferences.getPackagesDirectoryPath();
    if (rootDir == null) {
      // A null directory is only logged, and no dialog is shown.
      Logger.getLogger().error("Null techsupport directory");
      return;
    }

    IXDialogsFactory dialogsFactory = UUIApplication.get().getXDialogsFactory();
    IXMessageDialog dialog = dialogsFactory.createMessageDialog();
    dialog.setTitle(Messages.TechSupportPreferencePage_ExploreDialogTitle);

    // The dialog is built before this check so each branch shares one title. While
    // getChangeEventTrackingState reports true, the user is told to save first.
    if (getChangeEventTrackingState()) {
      dialog.setMessage(Messages.TechSupportPreferencePage_SaveChangesFirst);
      dialog.open();
      return;
    }

    // A path that is missing or is not a directory gets a warning instead of opening the browser.
    if (!rootDir.isDirectory()) {
      dialog.setSeverity(DialogSeverity.Warning);
      dialog.setMessage(Messages.TechSupportPreferencePage_ExploreDialogMessage);
      dialog.open();

      return;
    }

    IBrowser browser = UUIApplication.get().getBrowser(true);
    browser.showFile(rootDir);
  }

  protected void doCreatePackage() {
    IXDialogsFactory dialogsFactory = UUIApplication.get().getXDialogsFactory();
    IXMessageDialog dialog = dialogsFactory.createMessageDialog();
    String dialogTitle = Messages.TechSupportPreferencePage_NewPackageTitle;
    dialog.setTitle(dialogTitle);

    // The same save-first guard applies, since the package is built from the stored settings.
    if (getChangeEventTrackingState()) {
      dialog.setMessage(Messages.TechSupportPreferencePage_SaveChangesFirst);
      dialog.open();
      return;
    }

    ITechSupportService service = ServiceUtil.getService(ITechSupportService.class, _context);
    // A missing service is only logged as a warning, and no dialog is shown.
    if (service == null)
    {
      Logger.getLogger().warn("TechSupport service not available");
      return;
    }

    File file = service.createPackage();
    // A null return counts as failure and shows an error dialog.
    if (file == null) {
      dialog.setSeverity(DialogSeverity.Error);
      dialog.setMessage(Messages.TechSupportPreferencePage_NewPackageFailed);
      dialog.open();
      return;
    }

    // The file name fills the message's placeholder. For example, a package named "pkg.zip" is
    // shown by name only, without its directory.
    String sMessage = NLS.getFormatted(Messages.TechSupportPreferencePage_NewPackageCreated, file.getName());
    dialog.setMessage(sMessage);
    dialog.open();
  }

  /**
   * Id of the custom-location checkbox. customStore never writes it, and customLoad sets it from
   * the location key.
   */
  private static final String CUSTOM_ARCHIVES_LOCATION_KEY = "_custom.archives.location.enabled";
}
