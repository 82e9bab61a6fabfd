/*
 * Builds a preference page for test configurations. It shows a tree of configurations from each
 * provider, with a status row naming the active one, and three checkbox-guarded directory
 * choosers: user configurations, a custom rule map and rule documentation. addAllControls creates
 * the widgets and registers the page for preference and configuration events. customLoad and
 * customStore move chooser and tree values between the widgets and the store, and
 * initCustomControls derives the checkbox states from stored values. Preference changes,
 * configuration renames and a periodic provider check run on background threads, which pass widget
 * updates to the UI thread and skip them once the page is disposed.
 */
package com.ellelia.xtest.common.ui.preferences;

import com.ellelia.xtest.common.SafeRunnable;
import com.ellelia.xtest.common.UObject;
import com.ellelia.xtest.common.collections.UCollection;
import com.ellelia.xtest.common.configs.ConfigInfo;
import com.ellelia.xtest.common.configs.ConfigurationUrl;
import com.ellelia.xtest.common.dtp.IDtpPreferences;
import com.ellelia.xtest.common.dtp.IDtpServiceRegistry;
import com.ellelia.xtest.common.io.FileUtil;
import com.ellelia.xtest.common.nls.NLS;
import com.ellelia.xtest.common.preferences.IConfigurationListener;
import com.ellelia.xtest.common.preferences.IConfigurationPreferences;
import com.ellelia.xtest.common.preferences.PreferencesServiceUtil;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.common.ui.IBrowser;
import com.ellelia.xtest.common.ui.application.UIServiceContext;
import com.ellelia.xtest.common.ui.application.UUIApplication;
import com.ellelia.xtest.common.ui.configs.ConfigNode;
import com.ellelia.xtest.common.ui.configs.ConfigTreeInput;
import com.ellelia.xtest.common.ui.configs.ConfigTreeNode;
import com.ellelia.xtest.common.ui.configs.IActiveConfigSelectedListener;
import com.ellelia.xtest.common.ui.configs.ProviderNode;
import com.ellelia.xtest.common.ui.configs.SafeRefresher;
import com.ellelia.xtest.common.ui.configs.actions.IConfigsRefreshListener;
import com.ellelia.xtest.common.ui.configs.manager.ConfigInfoManager;
import com.ellelia.xtest.common.ui.configs.web.ITCWebEditorService;
import com.ellelia.xtest.common.ui.configs.web.TCWebEditorServerChecker;
import com.ellelia.xtest.common.ui.configs.web.TCWebEditorServerCheckerDialog;
import com.ellelia.xtest.common.ui.continuous.ContinuousRunManager;
import com.ellelia.xtest.common.ui.dialogs.IXDialogsFactory;
import com.ellelia.xtest.common.ui.dialogs.IXMessageDialog;
import com.ellelia.xtest.common.ui.tree.ITreeViewer;
import com.ellelia.xtest.common.ui.xeditors.IXButton;
import com.ellelia.xtest.common.ui.xeditors.IXButtonListener;
import com.ellelia.xtest.common.ui.xeditors.IXCheckBox;
import com.ellelia.xtest.common.ui.xeditors.IXContainer;
import com.ellelia.xtest.common.ui.xeditors.IXHyperlink;
import com.ellelia.xtest.common.ui.xeditors.IXLabel;
import com.ellelia.xtest.common.ui.xeditors.IXTree;
import com.ellelia.xtest.common.ui.xeditors.Margin;
import com.ellelia.xtest.common.ui.xeditors.XEditorValidatorResult;
import com.ellelia.xtest.common.ui.xeditors.custom.FileChooserControl;
import com.ellelia.xtest.common.variables.VariablesResolverUtil;
import com.ellelia.xtest.configuration.api.ITestConfiguration;
import com.ellelia.xtest.configuration.api.ITestConfigurationDataProvider;
import com.ellelia.xtest.preference.api.IParasoftPropertyChangeListener;
import com.ellelia.xtest.preference.api.IPreferencesListener;
import com.ellelia.xtest.preference.api.ParasoftPropertyChangeEvent;
import com.ellelia.xtest.preference.api.PreferenceStoreKeysUtil;
import com.ellelia.xtest.services.api.ServiceUtil;

import java.io.File;
import java.net.URL;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Page state is split between widgets created in addAllControls and a ConfigTreeInput that owns
 * the tree contents. customLoad, customStore and the status updaters dereference these fields, so
 * they assume addAllControls has already run.
 */
public class ConfigurationPreferencePage extends PreferencePage implements IPreferencesListener, IConfigurationListener {
   
   /**
    * Obtained in the public constructor and handed to both the superclass and the ConfigTreeInput.
    * applyIsPressed reads it before and after applying to spot a change of the user configurations
    * location.
    */
   private final IConfigurationPreferences _preferences;
   
   private IXCheckBox _ruleDocCheckbox = null;
   private FileChooserControl _ruleDocFileChooser = null;
   
   private IXCheckBox _userConfigsCheckbox = null;
   private FileChooserControl _userConfigsFileChooser = null;
   
   private ConfigTreeInput _configTreeInput = null;
   private IXTree<ITreeViewer> _configTree = null;
   private IXLabel _activeConfigStatusLabel = null;
   private IXHyperlink _activeConfigLink = null;
   private IXButton _configureFavoritesButton = null;

   /**
    * Created by startConfigsRefreshScheduler and shut down in dispose, which tolerates it still
    * being null when the page was never initialized.
    */
   private ScheduledExecutorService _configsRefreshScheduler = null;
   
   /**
    * These three stay null when the web editor service is missing at build time, because
    * addCustomRulesDir returns before creating them. Code outside that method tests the chooser,
    * checkbox or button for null before using them.
    */
   private IXCheckBox _customRulesCheckbox = null;
   private FileChooserControl _customRulesDirChooser = null;
   private IXButton _editRuleMapButton = null;
   /**
    * Control ids for the configuration section, the locations section, the favorites button and
    * the two-column custom rules panel.
    */
   private static final String TEST_CONFIG_CONTAINER_ID = "_test.config.container.id";
   private static final String LOCATIONS_CONTAINER_ID = "_locations.container.id";
   private static final String CONFIGURE_FAVORITES_BUTTON_ID = "_configure.Favorites.button.id";
   private static final String _CUSTOM_RULES_DIR_PANEL_ID = "_configuration.custom.rules.panel";
   static final String CUSTOM_RULES_DIR = "_configuration.custom.rules.dir";
   
   static final String EDIT_RULE_MAP_BUTTON_ID =  "_configuration.edit.rule.map.button.id";
   
   public static final String RULE_DOC_KEY = "_configuration.rules.doc"; //$NON-NLS-1$
   public static final String USER_CONFIGS_KEY = "_configuration.user.configs"; //$NON-NLS-1$   

   /**
    * Resolves the configuration preferences from the UI service context, then delegates to the
    * private constructor.
    */
   public ConfigurationPreferencePage ( IPreferencePageUI ui ) {
      this ( 
         PreferencesServiceUtil.getPreferences(IConfigurationPreferences.class, UIServiceContext.get()),
         ui);
   }

   /**
    * Besides keeping the preferences, registers the continuous run manager's preferences UI
    * listener through the superclass.
    */
   private ConfigurationPreferencePage( IConfigurationPreferences preferences, IPreferencePageUI ui ) {
      super(preferences, ui);
      _preferences = preferences;
      super.registerPreferencesUIListener(ContinuousRunManager.getInstance().getPreferencesUIListener());
   }
   
   /**
    * {@inheritDoc}
    */
   @Override
   public String getPageId() {
      return "com.ellelia.xtest.common.ConfigurationPreferencePage"; //$NON-NLS-1$
   }

   /**
    * {@inheritDoc}
    */
   @Override
   protected void customLoad() {
      // reload the whole tree
      customLoad(true);
   }

   /**
    * Reloads the three choosers and, when bLoadTree is set, the tree, then recomputes checkbox
    * states from the store with initCustomControls(false). The work goes through runInUIThread
    * because preferencesChanged calls this from its own thread. The disposed check stops it from
    * touching widgets torn down before the runnable executes.
    */
   private void customLoad(final boolean bLoadTree) {
      UUIApplication.get().runInUIThread(true, new SafeRunnable() {
         @Override
         protected void runImpl() {
            if (isDisposed()) {
               return;
            }
            load(_userConfigsFileChooser.getText());
            load(_ruleDocFileChooser.getText());
            // The custom rule chooser exists only when the web editor service was found at build
            // time.
            if (_customRulesDirChooser != null) {
               load(_customRulesDirChooser.getText());
            }
            if (bLoadTree) {
               load(_configTree);
            }
            initCustomControls(false);
         }
      });
   }
   
   /**
    * {@inheritDoc}
    */
   @Override
   protected void customStore() {
      // Each chooser's text is stored together with its checkbox's value. The tree is stored with
      // false.
      store(_userConfigsFileChooser.getText(), _userConfigsCheckbox.getValue());
      store(_ruleDocFileChooser.getText(), _ruleDocCheckbox.getValue());
      if (_customRulesDirChooser != null) {
         store(_customRulesDirChooser.getText(), _customRulesCheckbox.getValue());
      }
      store(_configTree, false);
   }
   
   /**
    * {@inheritDoc}
    */
   @Override
   public void addAllControls() {
      // The configuration section is added before the locations section, so it appears first on
      // the page.
      addTestConfigurationControls();
      addCustomControls();
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void restoreDefaultsIsPressed() {
      // After the superclass restores defaults, initCustomControls(true) clears every checkbox and
      // disables the matching choosers.
      super.restoreDefaultsIsPressed();
      initCustomControls( true );
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void applyIsPressed() {
      // The location is read before the superclass applies, so the before/after comparison shows
      // whether the user configurations directory changed. Moving from "" to "/work/configs"
      // triggers a full preferencesChanged reload; applying with the same location does not.
      String sConfigsLoc = _preferences.getUserConfigsLocation();
      super.applyIsPressed();
      
      if (!UString.equals(sConfigsLoc, _preferences.getUserConfigsLocation())) {
         preferencesChanged();
      }
   }
   
   /**
    *  {@inheritDoc}
    */
   @Override
   public void visibilityChanged( boolean bVisible ) {
      // Each time the page becomes visible, the web editor server is started if it is not running
      // and the edit button is re-evaluated, because server availability can change while the page
      // is hidden.
      if (bVisible) {
          ITCWebEditorService tcWebEditorService = ServiceUtil.getService(ITCWebEditorService.class);
          initializeTCWebEditorServer(tcWebEditorService);
          enableOrDisableEditRuleMapButton(tcWebEditorService);
      }
      
      super.visibilityChanged( bVisible );
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void dispose() {
      // The scheduler is stopped first so no periodic check runs against a disposed page. Then the
      // preferences and configuration listeners registered in addTestConfigurationControls are
      // removed from the UI service context.
      if (_configsRefreshScheduler != null) {
         _configsRefreshScheduler.shutdown();
      }
      UIServiceContext.get().removePreferencesListener(this);
      UIServiceContext.get().removeConfigurationListener();      
      super.dispose();
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void preferencesChanged() {
      // Runs on a new thread. It restarts the web editor's file monitor, shows the loading status,
      // reloads the choosers without the tree, and finally reloads the tree input.
      SafeRunnable runnable = new SafeRunnable() {
        @Override
        protected void runImpl() {
            if (isDisposed()) {
               return;
            }
            ITCWebEditorService tcWebEditorService = ServiceUtil.getService(ITCWebEditorService.class);
            if (tcWebEditorService == null) {
               // A missing service is only logged, and the reload steps below still run.
               Logger.getLogger().error("Some error occured while attempt of shutting down the TC standalone editor." //$NON-NLS-1$
               + " The ITCWebEditorService is not available!"); //$NON-NLS-1$
            } 
            else {
               tcWebEditorService.restartFileMonitor();
            }
            safelySetStatusLoading();
            customLoad(false);
            // The tree is refreshed through its input rather than through customLoad's
            // load(_configTree) step, which is why customLoad is called with false above.
            _configTreeInput.reload();
         }
      };
      // run in a separate thread
      new Thread(runnable).start();
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void testConfigurationChanged(final String tcNewPath, final String tcOldPath) {
      // On a new thread, moves the user-provider entry for a renamed configuration file from the
      // old name to the new one, keeping it active and selected.
      SafeRunnable runnable = new SafeRunnable() {
         @Override
         protected void runImpl() {
            // If either path is null, or either derived name is null, handling ends with no
            // change.
            if (tcNewPath == null || tcOldPath == null) {
               return;
            }
            final String tcOldName = getTcName(tcOldPath);
            final String tcNewName = getTcName(tcNewPath);
            if (tcOldName == null || tcNewName == null) {
               return;
            }
            // Both URLs use the "user" protocol, which matches the only provider the loop below
            // reloads.
            final ConfigurationUrl tcOldUrl = new ConfigurationUrl(null, "user", tcOldName);
            final ConfigurationUrl tcNewUrl = new ConfigurationUrl(null, "user", tcNewName);
            ConfigInfoManager.getInstance().handleConfigRenamed(new ConfigInfo(tcOldUrl.toExternalForm(), tcOldName),
               new ConfigInfo(tcNewUrl.toExternalForm(), tcNewName));
            ProviderNode[] rootNodes = _configTreeInput.getRootNodes();
            for (ProviderNode providerNode : rootNodes) {
               ITestConfigurationDataProvider provider = providerNode.getProvider();
               // Only the first provider with the "user" protocol is reset and reloaded. The
               // return after starting its load ends the search.
               if ("user".equals(provider.getProviderProtocol())) {
                  providerNode.reset();
                  providerNode.load(null, new ProviderNode.OnLoad() {
                     @Override
                     public void call(ProviderNode loaded) {
                        // Runs once the provider has reloaded. If the old URL was the active
                        // configuration, the new one becomes active and the viewer refreshes while
                        // keeping its expanded nodes. In every case the new node is then selected.
                        boolean isActive = _configTreeInput.isActiveConfig(tcOldUrl.toExternalForm());
                        if (isActive) {
                           ITestConfiguration config = _configTreeInput.getService().getTestConfiguration(tcNewUrl.toExternalForm());
                           _configTreeInput.selectNewActiveConfig(config);
                           ConfigTreeNode[] expanded = SafeRefresher.getExpandedNodes(null, _configTree.getTreeViewer());
                           SafeRefresher.refreshViewer(_configTree.getTreeViewer(), expanded);
                        }
                        SafeRefresher.selectConfig(_configTreeInput.getConfigNode(tcNewUrl.toExternalForm()), _configTree.getTreeViewer());
                     }
                  });
                  return ;
               }
            }
         }
      };
      // run in a separate thread
      new Thread(runnable).start();
   }

   private String getTcName(String tcPath) {
      return FileUtil.getNoExtensionName(new File(tcPath));
   }

   /**
    * {@inheritDoc}
    */
   @Override
   protected Collection<String> getAffectingPreferences() {
      // Page ids of the DTP and engines preference pages, which this page declares as affecting
      // it.
      return Arrays.asList(new String[] {
         "com.ellelia.xtest.common.DtpPreferencePage", //$NON-NLS-1$
         "com.ellelia.xtest.common.EnginesPreferencePage", //$NON-NLS-1$
      });
   }

   
   /**
    * Builds the locations section in the order user configurations, custom rule map, rule
    * documentation. The middle entry is left out when the web editor service is missing.
    */
   private void addCustomControls() {
      IXContainer container = _xEditorsFactory.createContainer(
         LOCATIONS_CONTAINER_ID,
         Messages.ConfigurationPreferences_Locations);
      addUserConfigsDir(container);
      addCustomRulesDir(container);
      addRuleDocDir(container);
      
      addControl(container);
   }
   
   private void addUserConfigsDir(IXContainer container) {
      // The chooser's key "configuration.dir.user" is the same key initCustomControls reads to
      // decide this checkbox's state.
      _userConfigsFileChooser = new FileChooserControl("configuration.dir.user");
      _userConfigsFileChooser.setDirectoryMode(true);
      // Variable references typed into the path are resolved through the UI service context.
      _userConfigsFileChooser.setVariablesResolving(
            VariablesResolverUtil.variablesResolvingFunction(UIServiceContext.get()));
      _userConfigsCheckbox = _xEditorsFactory.createCheckBox(
         USER_CONFIGS_KEY,
         Messages.ConfigurationPreferences_UserConfigs);
      // Ticking or clearing the checkbox enables or disables the chooser. initCustomControls sets
      // the matching initial state when values load.
      _userConfigsCheckbox.addPropertyChangeListener(new IParasoftPropertyChangeListener() {
         public void propertyChange(ParasoftPropertyChangeEvent event) {
            _userConfigsFileChooser.setEnabled(_userConfigsCheckbox.getValue());
         }             
      });
      IXContainer fileContainer = _userConfigsFileChooser.createControl(_xEditorsFactory);
      fileContainer.setMargin(new Margin(0, 10));
      container.add(_userConfigsCheckbox);
      container.add(fileContainer);
   }
   
   private void addRuleDocDir(IXContainer container) {
      // The key "report.rules" is the one initCustomControls reads to decide whether this checkbox
      // starts ticked.
      _ruleDocFileChooser = new FileChooserControl("report.rules");
      _ruleDocFileChooser.setDirectoryMode(true);
      _ruleDocFileChooser.setVariablesResolving(
              VariablesResolverUtil.variablesResolvingFunction(UIServiceContext.get()));
      _ruleDocCheckbox = _xEditorsFactory.createCheckBox(
         RULE_DOC_KEY,
         Messages.ConfigurationPreferences_RulesDoc);
      _ruleDocCheckbox.addPropertyChangeListener(new IParasoftPropertyChangeListener() {
         public void propertyChange(ParasoftPropertyChangeEvent event) {
            _ruleDocFileChooser.setEnabled(_ruleDocCheckbox.getValue());
         }             
      });
      IXContainer fileContainer = _ruleDocFileChooser.createControl(_xEditorsFactory);
      fileContainer.setMargin(new Margin(0, 10));
      container.add(_ruleDocCheckbox);
      container.add(fileContainer);
   }

   /**
    * Without the web editor service, only a warning is logged and none of the custom rule controls
    * are created.
    */
   private void addCustomRulesDir(IXContainer container) {
      final ITCWebEditorService tcWebEditorService = ServiceUtil.getService(ITCWebEditorService.class);
      if (tcWebEditorService == null) {
         Logger.getLogger().warn(ITCWebEditorService.class.getName() + " service cannot be found."); //$NON-NLS-1$
         return;
      }
      _customRulesDirChooser = new FileChooserControl("rule.dir.user");
      _customRulesDirChooser.setDirectoryMode(true);
      _customRulesDirChooser.setVariablesResolving(
              VariablesResolverUtil.variablesResolvingFunction(UIServiceContext.get()));
      _editRuleMapButton = _xEditorsFactory.createButton(EDIT_RULE_MAP_BUTTON_ID, 
         Messages.ConfigurationPreferences_EditRuleMap);
      _editRuleMapButton.registerButtonListener(new IXButtonListener() {
         @Override
         public String changePressed() {
            // The directory is read at click time, so the editor opens for the chooser's current
            // text even before apply.
            final String customRulesDir = _customRulesDirChooser.getText().getValue();
            // When the server is not alive, a checker dialog opens and its onComplete callback
            // shows the editor. Otherwise the editor opens at once.
            if (!tcWebEditorService.isServerAlive()) {
               TCWebEditorServerCheckerDialog dialog = new TCWebEditorServerCheckerDialog(
                  Messages.ConfigurationPreferences_RuleMapEditor, Messages.ConfigurationPreferences_RuleMapEditor);
               dialog.open(new TCWebEditorServerChecker(dialog) {
                  @Override
                  protected void onComplete() {
                     showRuleMapEditor(tcWebEditorService, customRulesDir);
                  }                       
               });
            } else {
               showRuleMapEditor(tcWebEditorService, customRulesDir);
            }
            return null;
         }              
       });
      _customRulesCheckbox = _xEditorsFactory.createCheckBox(
         CUSTOM_RULES_DIR,
            Messages.ConfigurationPreferences_UserRuleMap);
      // Toggling the checkbox enables the chooser and re-evaluates the edit button, which also
      // requires this checkbox to be set.
      _customRulesCheckbox.addPropertyChangeListener(new IParasoftPropertyChangeListener() {
         public void propertyChange(ParasoftPropertyChangeEvent event) {
            boolean enabed = _customRulesCheckbox.getValue();
            _customRulesDirChooser.setEnabled(enabed);
            enableOrDisableEditRuleMapButton(tcWebEditorService);
         }
      });

      IXContainer fileContainer = _xEditorsFactory.createContainer(_CUSTOM_RULES_DIR_PANEL_ID, null);
      fileContainer.setMargin(new Margin(0, 10));
      // Two columns put the chooser and the edit button on one row.
      fileContainer.setNumberOfColumns(2);
      fileContainer.add(_customRulesDirChooser.createControl(_xEditorsFactory));
      fileContainer.add(_editRuleMapButton);
      // Every text edit re-evaluates the button, since the button is enabled only while the
      // directory text validates.
      _customRulesDirChooser.getText().addPropertyChangeListener(new IParasoftPropertyChangeListener() {
            @Override
            public void propertyChange(ParasoftPropertyChangeEvent event) {
               enableOrDisableEditRuleMapButton(tcWebEditorService);
            }
      });
      
      container.add(_customRulesCheckbox);
      container.add(fileContainer);
   }

   /**
    * Asks the service for the rule map editor URL of localMapDir and shows it in the application's
    * browser. When no browser is available, a warning is logged and nothing opens.
    */
   private static void showRuleMapEditor(ITCWebEditorService tcWebEditorService, 
      final String localMapDir) {
      IBrowser browser = UUIApplication.get().getBrowser(true);
      if (browser == null) {
         Logger.getLogger().warn("Browser cannot be found."); //$NON-NLS-1$
         return;
      }
      URL url = tcWebEditorService.getRuleMapWebURL(localMapDir);
      browser.showPage(url);
   }

   /**
    * Initialize all custom controls.
    * @param bRestoreDefault - flag indicating if default values should be restored
    */
   private void initCustomControls( boolean bRestoreDefault ) {
      // When restoring defaults, the raw store value is read; otherwise the public value is read.
      // A non-empty value ticks the box, so a stored "/home/qa/configs" ticks it and enables the
      // chooser, while an empty value clears it. On restore the box is cleared whatever the value.
      String sUserConfigsDir = bRestoreDefault ?
           _preferenceStore.getString("configuration.dir.user")
         : PreferenceStoreKeysUtil.getPublicValue(_preferenceStore, "configuration.dir.user");
      boolean bCustomUserConfigsDir = UString.isNonEmpty(sUserConfigsDir);
      _userConfigsCheckbox.setValue(bRestoreDefault ? false : bCustomUserConfigsDir);

      String sCustomRulesDir = bRestoreDefault ?
            _preferenceStore.getString("report.rules")
            : PreferenceStoreKeysUtil.getPublicValue( _preferenceStore, "report.rules");
      boolean bCustomRuleDocDir = UString.isNonEmpty(sCustomRulesDir);
      _ruleDocCheckbox.setValue(bRestoreDefault ? false : bCustomRuleDocDir);
      _ruleDocFileChooser.setEnabled(_ruleDocCheckbox.getValue());
      _userConfigsFileChooser.setEnabled(_userConfigsCheckbox.getValue());
      
      // The custom rule controls exist only when the web editor service was found at build time.
      if (_customRulesCheckbox != null) {
         String ruleMapDir = bRestoreDefault ?
                  _preferenceStore.getString("rule.dir.user")
                  : PreferenceStoreKeysUtil.getPublicValue( _preferenceStore, "rule.dir.user");
         boolean ruleMapDirSet = UString.isNonEmpty(ruleMapDir);
         _customRulesCheckbox.setValue(bRestoreDefault ? false : ruleMapDirSet);
         _customRulesDirChooser.setEnabled(_customRulesCheckbox.getValue());
      }
      
      // The edit button is evaluated last because it depends on the custom rules checkbox value
      // set just above.
      enableOrDisableEditRuleMapButton(ServiceUtil.getService(ITCWebEditorService.class));
   }

   /**
    * Builds the configuration section: a four-column status row (label, link, placeholder,
    * favorites button) above the tree. It also registers this page for preference and
    * configuration events and, when a DTP registry is present, for DTP preference changes.
    */
   private void addTestConfigurationControls() {
      IXContainer container = _xEditorsFactory.createContainer( 
         TEST_CONFIG_CONTAINER_ID,
         Messages.ConfigurationPreferences_ConfigsContainerLabel);
      container.setGrabVerticalSpace(true);
      _activeConfigStatusLabel = _xEditorsFactory.createLabel("activeConfigStatus", //$NON-NLS-1$
         getActiveConfigStatus(Messages.ConfigurationPreferences_LoadingConfigsStatus));
      _activeConfigLink = _xEditorsFactory.createHyperlink("activeConfigLink", ""); //$NON-NLS-1$ //$NON-NLS-2$
      _activeConfigStatusLabel.setGrabHorizontalSpace(false);
      _activeConfigLink.setGrabHorizontalSpace(true);
      _activeConfigLink.addHyperlinkListener( new IXHyperlink.IHyperlinkListener() {
         public void linkActivated() {
            // The link's tooltip holds the active configuration URL set by the status updaters.
            // Clicking selects and reveals that node, and does nothing when the URL is empty or no
            // node matches it.
            String sActiveUrl = _activeConfigLink.getToolTipText();
            if(UString.isNonEmpty(sActiveUrl)) {
               ConfigNode node = _configTreeInput.getConfigNode(sActiveUrl);
               if(node != null) {
                  _configTree.getTreeViewer().setSelection(new Object[] {node});
                  _configTree.getTreeViewer().reveal(node);
               }
            }
         }
      });
      
      _configureFavoritesButton = _xEditorsFactory.createButton(CONFIGURE_FAVORITES_BUTTON_ID, 
         Messages.ConfigurationPreferences_Configure_Favorites);
      _configureFavoritesButton.registerButtonListener(new ConfigureFavoritesButtonListener());
      
      IXContainer activeConfigContainer = _xEditorsFactory.createContainer("activeContainer", null); //$NON-NLS-1$
      activeConfigContainer.setNumberOfColumns(4);
      activeConfigContainer.setColumnsEqualWidth(false);
      activeConfigContainer.add(_activeConfigStatusLabel);
      activeConfigContainer.add(_activeConfigLink);
      activeConfigContainer.add(_xEditorsFactory.createPlaceHolder());
      activeConfigContainer.add(_configureFavoritesButton);

      _configTree = _xEditorsFactory.createTree("testConfigsTree"); //$NON-NLS-1$
      setConfigTreeInput();
      // dispose removes both of these registrations from the UI service context.
      UIServiceContext.get().addPreferencesListener(this);
      UIServiceContext.get().setConfigurationListener(this);
      
      IDtpServiceRegistry registry = 
            ServiceUtil.getService(IDtpServiceRegistry.class, UIServiceContext.get());
      // A missing DTP registry is only logged at debug level, and the page is then not registered
      // for DTP preference changes.
      if(registry == null) {
         Logger.getLogger().debug("Dtp registry not available."); //$NON-NLS-1$
      }
      else {
         IDtpPreferences dtpPreferences = registry.getPreferences();
         dtpPreferences.addPreferencesListener(this);
      }
      
      container.add(activeConfigContainer);
      container.add(_configTree);
      addControl(container);
   }
   
   /**
    * Creates the tree input and installs it on the tree. Choosing a new active configuration is
    * wired to safelyUpdateActiveConfig, and each finished refresh to
    * safelyUpdateActiveConfigStatus.
    */
   private void setConfigTreeInput() {
      _configTreeInput = createConfigTreeInput(_preferences);
      _configTreeInput.installOn(_configTree, getPreferencePageUI());
      _configTreeInput.addConfigSelectionListner(new IActiveConfigSelectedListener() {
         public void newConfigSelected(ConfigInfo oldInfo, ConfigInfo newInfo, ITestConfiguration newConfig) {
            safelyUpdateActiveConfig(oldInfo, newInfo, newConfig);
         }
      });
      _configTreeInput.addConfigsRefreshListener(new IConfigsRefreshListener() {
         @Override
         public void congfigRefreshed() {
            safelyUpdateActiveConfigStatus();
         }
         
      });
   }

   /**
    * Factory hook so a subclass can supply a different ConfigTreeInput for the same preferences.
    */
   protected ConfigTreeInput createConfigTreeInput(IConfigurationPreferences preferences) {
      return new ConfigTreeInput(preferences);
   }

   /**
    * On the UI thread, sets the status label and link for a newly chosen active configuration, and
    * fires a property change for the tree when the info changed.
    */
   private void safelyUpdateActiveConfig(
      final ConfigInfo oldInfo, final ConfigInfo newInfo, final ITestConfiguration newConfig) {
      UUIApplication.get().runInUIThread(false, new SafeRunnable() {
         private final String _sInitialUrl;
         {
            // The requested URL is captured when the runnable is built, with ConfigInfo.EMPTY
            // treated as no URL, so a not-found message can name what was requested.
            _sInitialUrl = (newInfo != null && !ConfigInfo.EMPTY.equals(newInfo)) ? newInfo.getUrl() : null;
         }
         @Override
         protected void runImpl() {
            if (isDisposed()) {
               return;
            }
            String sConfigName = ""; //$NON-NLS-1$
            String sConfigUrl = ""; //$NON-NLS-1$
            String sStatus = ""; //$NON-NLS-1$

            // A given config counts only if some provider still lists its URL. Otherwise the link
            // is cleared and the status reads not found when a URL was requested, or not set when
            // none was.
            if (newConfig != null) {
               sConfigUrl = newConfig.getConfigurationUrl();
               boolean available = checkActiveConfigAvailability(sConfigUrl);
               if (available) {
                  sConfigName = newConfig.getName();
               } else {
                  sConfigUrl = ""; //$NON-NLS-1$
                  if (UString.isNonEmptyTrimmed(_sInitialUrl)) {
                     sStatus = NLS.getFormatted(Messages.ConfigurationPreferences_ActiveConfigNotFound, 
                           new Object[] {_sInitialUrl});
                  }
                  else {
                     sStatus = Messages.ConfigurationPreferences_ActiveConfigNotSet;
                  }                  
               }
            }
            else {
               // With no config, the status is chosen in this order: service not configured, still
               // loading, requested URL not found, not set. For a configured, loaded tree with
               // requested URL U, the status is the not-found text filled with U.
               if (!_configTreeInput.isConfigured()) {
                  sStatus = Messages.ConfigurationPreferences_ServiceNotConfigured;
               }
               else if (!_configTreeInput.isLoaded()) {
                  sStatus = Messages.ConfigurationPreferences_LoadingConfigsStatus;
               }
               else if (UString.isNonEmptyTrimmed(_sInitialUrl)) {
                  sStatus = NLS.getFormatted(Messages.ConfigurationPreferences_ActiveConfigNotFound, 
                        new Object[] {_sInitialUrl});
               }
               else {
                  sStatus = Messages.ConfigurationPreferences_ActiveConfigNotSet;
               }
            }
            _activeConfigStatusLabel.setLabelText(getActiveConfigStatus(sStatus),false);            
            _activeConfigLink.setLabelText(sConfigName, true);
            // The tooltip keeps the URL that linkActivated uses to find the node. An empty URL
            // makes the link do nothing.
            _activeConfigLink.setToolTipText(sConfigUrl);
            // The event fires only for a non-null new info that differs from the old one, so
            // reselecting the same configuration notifies no listeners.
            if (newInfo != null && !UObject.equals(oldInfo, newInfo) ) {
               // fire change event for registered listeners
               ParasoftPropertyChangeEvent e = new ParasoftPropertyChangeEvent(
                  1,
                  ConfigurationPreferencePage.this,
                  _configTree.getId(),
                  _sInitialUrl, newInfo.getUrl());
               propertyChange( _configTree, e );
            }
         }
      });
   }
   
   /**
    * Method check if active config still exists/is available.
    * 
    * @param newConfigUrl url to test configuration
    * @return true if active config is available, otherwise false
    */
   private boolean checkActiveConfigAvailability(final String newConfigUrl) {
      // Scans every provider's full URL list in turn. With no root nodes, the result is false.
      ProviderNode []roots = _configTreeInput.getRootNodes();
      for(ProviderNode root : roots) {
         ITestConfigurationDataProvider provider = root.getProvider();
         List<String> allConfigsUrls = provider.getAllTestConfigurationUrls();
         if(allConfigsUrls.contains(newConfigUrl)) {
            return true;
         }
      }
      return false;
   }

   /**
    * Shows the loading text in the status label while preferencesChanged reloads in the
    * background.
    */
   private void safelySetStatusLoading() {
      UUIApplication.get().runInUIThread(true, new SafeRunnable() {
         @Override
         protected void runImpl() {
            if (isDisposed()) {
               return;
            }
            String sLabel = getActiveConfigStatus(Messages.ConfigurationPreferences_LoadingConfigsStatus);
            _activeConfigStatusLabel.setLabelText(sLabel);
         }
      });
   }

   /**
    * Prefixes the status text with the label: status "Loading" gives the label, a space, then
    * "Loading". An empty or blank status leaves the label on its own.
    */
   private static String getActiveConfigStatus(String sStatus) {
      if (UString.isEmptyTrimmed(sStatus)) {
         return Messages.ConfigurationPreferences_ActiveConfigStatus;
      }
      return Messages.ConfigurationPreferences_ActiveConfigStatus + ' ' + sStatus;
   }
   
   /**
    * Opens the favorites dialog, or a message dialog when no favorites exist. When the favorites
    * dialog reports changes, the tree refreshes and keeps its expanded nodes.
    */
   public class ConfigureFavoritesButtonListener implements IXButtonListener {
      
      public String changePressed() {
         List<ConfigInfo> favorites = ConfigInfoManager.getInstance().getFavorites();
         if(UCollection.isEmpty(favorites)) {
            IXDialogsFactory dialogsFactory = UUIApplication.get().getXDialogsFactory();
            IXMessageDialog messageDialog = dialogsFactory.createMessageDialog();
            messageDialog.setMessage(Messages.ConfigurationPreferences_NoFavoritesDialogMessage);
            messageDialog.setTitle(Messages.ConfigurationPreferences_NoFavoritesDialogTitle);
            messageDialog.open();
            return ""; //$NON-NLS-1$
         }
         FavoriteConfigsDialog favoriteConfigsDialog = new FavoriteConfigsDialog();
         boolean changed = favoriteConfigsDialog.open();
         if(changed) {
            ConfigTreeNode[] expanded = SafeRefresher.getExpandedNodes(null, _configTree.getTreeViewer());
            SafeRefresher.refreshViewer(_configTree.getTreeViewer(), expanded);
         }
         return ""; //$NON-NLS-1$
      }
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void initialize() {
      // startConfigsRefreshScheduler reads _configTreeInput's root nodes at once, so the tree
      // input must already be set when this runs.
      super.initialize();
      startConfigsRefreshScheduler();
   }
   
   public void startConfigsRefreshScheduler() {
      // The root nodes are read once here, and that same array is polled on every run.
      final ProviderNode[] roots = _configTreeInput.getRootNodes();
      Runnable runnable = new Runnable() {
         public void run() {
            for (ProviderNode root : roots) {
               // A provider that reports changes is reset and reloaded without a callback, then
               // the status row is refreshed.
               boolean bChanged = root.checkForChanges();
               if (bChanged) {
                  root.reset();
                  root.load(null, null);
                  safelyUpdateActiveConfigStatus();

               }
            }
         }
      };
      _configsRefreshScheduler = Executors.newScheduledThreadPool(1);
      // Uses a single thread: the first check runs 30 seconds after start, then every 10 seconds.
      // Under scheduleAtFixedRate runs never overlap, and an exception thrown by a run suppresses
      // all later runs.
      _configsRefreshScheduler.scheduleAtFixedRate(runnable, 30, 10, TimeUnit.SECONDS);
   }

   /**
    * Re-checks the current active configuration after a refresh, without firing change events. It
    * returns early when nothing is active or the info is ConfigInfo.EMPTY.
    */
   private void safelyUpdateActiveConfigStatus() {
      final ConfigInfo activeConfigInfo = _configTreeInput.getActiveConfigInfo();

      if (activeConfigInfo == null || ConfigInfo.EMPTY.equals(activeConfigInfo)) {
         return;
      }
      UUIApplication.get().runInUIThread(false, new SafeRunnable() {
         private final String _sUrl;
         {
            _sUrl = activeConfigInfo.getUrl();
         }
         @Override
         protected void runImpl() {
            if (isDisposed()) {
               return;
            }
            String sConfigName = ""; //$NON-NLS-1$
            String sConfigUrl = ""; //$NON-NLS-1$
            String sStatus = ""; //$NON-NLS-1$

            // If no provider lists the URL any more, the link is cleared and the status names the
            // missing URL.
            boolean available = checkActiveConfigAvailability(_sUrl);
            if (available) {
               sConfigName = activeConfigInfo.getName();
               sConfigUrl = activeConfigInfo.getUrl();
            } else {
               sConfigUrl = ""; //$NON-NLS-1$
               if (UString.isNonEmptyTrimmed(_sUrl)) {
                  sStatus = NLS.getFormatted(Messages.ConfigurationPreferences_ActiveConfigNotFound,
                     new Object[] { _sUrl });
               } else {
                  sStatus = Messages.ConfigurationPreferences_ActiveConfigNotSet;
               }
            }
            _activeConfigStatusLabel.setLabelText(getActiveConfigStatus(sStatus), false);
            _activeConfigLink.setLabelText(sConfigName, true);
            _activeConfigLink.setToolTipText(sConfigUrl);
         }
      });
   }
   
   /**
    * Enables the edit button only when three things hold: the custom rules checkbox is set, the
    * directory text validates (a null validation result counts as invalid), and the service
    * reports the engine enabled with the server process available. A missing service disables the
    * button and logs an error.
    */
   private void enableOrDisableEditRuleMapButton(ITCWebEditorService tcWebEditorService) {
      if (_editRuleMapButton == null || _customRulesDirChooser == null) {
         return;
      }
      if(tcWebEditorService == null) {
         _editRuleMapButton.setEnabled(false);
         Logger.getLogger().error("An error occured. For some reason the tcWebEditorService is null!!"); //$NON-NLS-1$ 
         return;
      }
      
      XEditorValidatorResult valid = _customRulesDirChooser.getText().isValid();
      boolean isValid = valid != null ? valid.getResult() : false;
      _editRuleMapButton.setEnabled(_customRulesCheckbox.getValue() && isValid
            && tcWebEditorService.isEngineEnabledAndTCEServerProcessAvailable());
   }
   
   /**
    * Starts the web editor server only when its process is not already running. A missing service
    * is logged as an error, and nothing starts.
    */
   private void initializeTCWebEditorServer(ITCWebEditorService tcWebEditorService) {
      if (tcWebEditorService == null) {
         Logger.getLogger().error("Some error occured while attempt of starting the TC standalone editor." //$NON-NLS-1$
            + " The ITCWebEditorService is not available!"); //$NON-NLS-1$
      } else if (!tcWebEditorService.isServerProcessRunning()) {
         // attempt to start TC server when Preference page is opened, do nothing when already running
         Logger.getLogger().debug("TC web editor server is starting..."); //$NON-NLS-1$
         tcWebEditorService.startupServer();
         Logger.getLogger().debug("TC web editor server has started."); //$NON-NLS-1$
      }
   }
}
