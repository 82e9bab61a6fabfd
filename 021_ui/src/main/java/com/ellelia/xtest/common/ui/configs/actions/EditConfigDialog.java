/*
 * Edits one stored test configuration in a dialog with a name field, a folder field, a text area
 * holding the raw properties text, and a link that opens rule documentation. The constructor only
 * sets title and size. addAllControls creates the editor fields, initialize fills them from the
 * configuration, and okIsPressed writes them back, so the fields must exist before the other two
 * run. Generated keys (name, path, parent) sit under a fixed heading line at the end of the
 * properties; they are stripped before the text is shown and rebuilt on save, so any such lines
 * left in the edited text are replaced. After a successful OK, getEditedConfig returns the saved
 * and possibly renamed configuration.
 */
package com.ellelia.xtest.common.ui.configs.actions;

import com.ellelia.xtest.common.UArrays;
import com.ellelia.xtest.common.UURL;
import com.ellelia.xtest.common.configs.ConfigInfo;
import com.ellelia.xtest.common.configs.ConfigurationUrl;
import com.ellelia.xtest.common.configs.IStorableTestConfiguration;
import com.ellelia.xtest.common.configs.ITestConfigurationsService2;
import com.ellelia.xtest.common.nls.NLS;
import com.ellelia.xtest.common.preferences.FormattedProperties;
import com.ellelia.xtest.common.preferences.IConfigurationPreferences;
import com.ellelia.xtest.common.preferences.PPreferenceStore;
import com.ellelia.xtest.common.telemetry.UTelemetry;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.common.ui.IBrowser;
import com.ellelia.xtest.common.ui.application.UIServiceContext;
import com.ellelia.xtest.common.ui.application.UUIApplication;
import com.ellelia.xtest.common.ui.configs.manager.ConfigInfoManager;
import com.ellelia.xtest.common.ui.dialogs.DialogSeverity;
import com.ellelia.xtest.common.ui.dialogs.IDialogUI;
import com.ellelia.xtest.common.ui.dialogs.IXDialogsFactory;
import com.ellelia.xtest.common.ui.dialogs.IXMessageDialog;
import com.ellelia.xtest.common.ui.dialogs.XDialogPage;
import com.ellelia.xtest.common.ui.xeditors.IXEditor;
import com.ellelia.xtest.common.ui.xeditors.IXHyperlink;
import com.ellelia.xtest.common.ui.xeditors.IXLabel;
import com.ellelia.xtest.common.ui.xeditors.IXText;
import com.ellelia.xtest.common.ui.xeditors.IXTextArea;
import com.ellelia.xtest.common.ui.xeditors.NonEmptyStringValidator;
import com.ellelia.xtest.common.ui.xeditors.XEditorValidatorResult;
import com.ellelia.xtest.configuration.api.ITestConfiguration;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.URL;
import java.util.List;
import java.util.ListIterator;

final class EditConfigDialog
extends XDialogPage
{
  EditConfigDialog( IConfigurationPreferences prefs,
                    IStorableTestConfiguration config,
                    ITestConfigurationsService2 service )
  {
    // The page starts from a fresh preference store, and takes its dialog UI and editor factory
    // from the running application.
    super(PPreferenceStore.getCleanInstance(),
          UUIApplication.get().getPreferenceUIFactory().createDialogUI(),
          UUIApplication.get().getXEditorsFactory());
    _prefs = prefs;
    _config = config;
    _service = service;
    IDialogUI ui = getDialogUI();
    // The title shows the configuration's current name through the localized format, not the name
    // being typed.
    String sTitle = NLS.getFormatted(Messages.EditConfigAction_DialogTitle,
                                                     new Object[] {_config.getName()});
    ui.setTitle(sTitle);
    ui.setInitialSize(400, 600);
  }

  /**
   * Null until okIsPressed has saved successfully; it stays at its previous value if the save
   * returned false or threw.
   */
  public ITestConfiguration getEditedConfig()
  {
    return _editedConfig;
  }

  @Override
  public void addAllControls()
  {
    _configName = _xEditorsFactory.createText("configName", //$NON-NLS-1$
                                                      Messages.EditConfigAction_NameLabel);
    // Checks are done by ConfigNameValidator: non-empty, no illegal characters, and no clash with
    // an existing configuration URL.
    _configName.setValidator(new ConfigNameValidator(_configName));
    addControl(_configName);
    // The tooltip is formatted with '/' as the folder separator, matching the trailing '/' that
    // initialize adds to the shown path.
    String sPathTooltip = NLS.getFormatted(Messages.EditConfigAction_FolderTooltip,
                                                              new Object[] {'/'});
    _configPath = _xEditorsFactory.createText("configFolder", //$NON-NLS-1$
                                                      Messages.EditConfigAction_FolderLabel);
    _configPath.setToolTipText(sPathTooltip);
    addControl(_configPath);

    String sContentsLabelText = NLS.getFormatted(Messages.EditConfigAction_ContentsLabel,
                                                                    new Object[] {"sConfigName"}); //$NON-NLS-1$
    IXLabel editLabel = _xEditorsFactory.createLabel("editContentsLabel", //$NON-NLS-1$
                                                     sContentsLabelText);
    addControl(editLabel);
    // Holds the raw properties text without the generated block, as prepared by prepareContents in
    // initialize.
    _configContents = _xEditorsFactory.createTextArea("configContents"); //$NON-NLS-1$
    addControl(_configContents);

    IXHyperlink ruleDocHyperlink =
      _xEditorsFactory.createHyperlink("ruleDocHyperlink", //$NON-NLS-1$
                                       Messages.EditConfigDialog_ShowRuleDoc);
    ruleDocHyperlink.setGrabHorizontalSpace(true);
    addControl(ruleDocHyperlink);
    // Clicking the link runs showRulesDocumentation, which uses the rule documentation location
    // from _prefs.
    ruleDocHyperlink.addHyperlinkListener(new IXHyperlink.IHyperlinkListener() {
      @Override
      public void linkActivated() {
        showRulesDocumentation();
      }
    });

  }

  @Override
  public void initialize()
  {
    super.initialize();
    // The text is prepared from a separate properties instance, so the configuration's own lines
    // stay as they are until OK is pressed.
    String sConfigContents = prepareContents(_config.getSourceProperties());
    String sConfigName = _config.getName();
    // Adds '/' after the stored path for display; for example, a path "team" is shown as "team/".
    String sConfigPath = UString.concatenate(_config.getPath(),
                                             String.valueOf('/'));
    _configName.setValue(sConfigName);
    _configPath.setValue(sConfigPath);
    _configContents.setValue(sConfigContents);
  }

  @SuppressWarnings("synthetic-access")
  @Override
  public void okIsPressed()
  {
    // The base class handles OK first; only then are the field values read and written back.
    super.okIsPressed();
    FormattedProperties originalProperties = _config.getSourceProperties();
    String sName = _config.getName();
    // The parent must be read before the contents are replaced, because updateConfigProperties
    // overwrites all raw data and cleanBuiltinData then removes configuration.parent; without this
    // line the parent would be lost.
    String sParent = originalProperties.getProperty("configuration.parent"); //$NON-NLS-1$
    String sNewName = _configName.getValue();
    String sNewPath = _configPath.getValue();
    String sNewContents = _configContents.getValue();
    try {
      // The order matters: first the whole text is replaced with the edited contents, then any
      // heading and generated keys are removed, then a fresh block with the old name, new path and
      // original parent is appended.
      updateConfigProperties(originalProperties, sNewContents);
      cleanBuiltinData(originalProperties);
      appendBuiltinData(originalProperties, sName, sNewPath, sParent);
      IStorableTestConfiguration config = _config;
      // A rename happens only after a save that returns true, and ConfigInfoManager is told about
      // both the old and the renamed configuration. The name comparison is case-sensitive, so
      // changing only letter case also triggers a rename.
      if(_service.saveConfiguration(config)) {
        if(!sNewName.equals(sName)) {
          config = _service.renameConfiguration(config, sNewName);
          ConfigInfo from = new ConfigInfo(_config);
          ConfigInfo to = new ConfigInfo(config);
          ConfigInfoManager.getInstance().handleConfigRenamed(from, to);
          Logger.getLogger().debug("Renamed config " + sName + " to " + sNewName); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        }
        _editedConfig = config;
      }
    }
    catch(IOException ioe) {
      // The IOException is only logged, so _editedConfig keeps its previous value and callers see
      // no edited configuration.
      Logger.getLogger().error(ioe);
    }
  }

  /**
   * Removes dynamically added data from the passed properties
   */
  private static void cleanBuiltinData( FormattedProperties properties )
  {
    // Only the first line containing the heading is handled; -1 means no heading was found.
    int headingIndex = -1;
    List<String> rawLines = properties.getRawLines();
    ListIterator<String> iterator = rawLines.listIterator();
    while(iterator.hasNext()) {
      String sLine = iterator.next();
      // The match uses contains, so a heading line with extra text around it is still found.
      if(sLine.contains(INTERNAL_PROPS_HEADING)) {
        headingIndex = iterator.previousIndex();
        break;
      }
    }
    if(headingIndex >= 0) {
      // Passes null for the line at the heading's index.
      properties.setLine(headingIndex, null);
    }
    // These three keys are set to null whether or not a heading was found.
    properties.setProperty("configuration.name", null); //$NON-NLS-1$
    properties.setProperty("configuration.path", null); //$NON-NLS-1$
    properties.setProperty("configuration.parent", null); //$NON-NLS-1$
  }

  /**
   * Appends builtin data to the passed properties.
   */
  private static void appendBuiltinData( FormattedProperties properties,
                                         String sName,
                                         String sPath,
                                         String sParent )
  {
    List<String> rawLines = properties.getRawLines();
    // If last raw line does NOT contain white space characters only, then the content is occupied by some text other than white spaces.
    if(!rawLines.isEmpty()) {
      String sLastLine = rawLines.get(rawLines.size() - 1);
      if (UString.isNonEmptyTrimmed(sLastLine)) {
        // A blank separator is added only when the last line has non-whitespace text. A file
        // ending in "x=1" gets "", then the heading and keys; a file already ending in a blank
        // line gets no second blank.
        properties.setLine(-1, ""); //$NON-NLS-1$
      }
    }
    // Index -1 is what this code passes to add a line after the current last one.
    properties.setLine(-1, INTERNAL_PROPS_HEADING);
    properties.appendProperty("configuration.name", sName); //$NON-NLS-1$
    // The name is always written, while the path and the parent are written only when they are
    // non-blank.
    if(UString.isNonEmptyTrimmed(sPath)) {
      properties.appendProperty("configuration.path", sPath); //$NON-NLS-1$
    }
    if(UString.isNonEmptyTrimmed(sParent)) {
      properties.appendProperty("configuration.parent", sParent); //$NON-NLS-1$
    }
  }

  private static void updateConfigProperties( FormattedProperties properties, String sNewContents )
    throws IOException
  {
    // The edited text replaces the entire raw data as UTF-8 bytes. getBytes with a charset name
    // declares UnsupportedEncodingException, an IOException, which okIsPressed catches.
    properties.setRawBytes(sNewContents.getBytes("UTF-8")); //$NON-NLS-1$
  }

  private static String prepareContents( FormattedProperties properties )
  {
    // Cleaning runs on a new instance built from the source properties, not on the configuration's
    // own instance.
    FormattedProperties copy = new FormattedProperties(properties);
    cleanBuiltinData(copy);
    return copy.getRawText();
  }

  /**
   * Show all rules documentation (if available)
   */
  private void showRulesDocumentation()
  {
    // The telemetry event is reported on every click, even when no location is set.
    UTelemetry.reportEvent( "xtest.rule.doc.all.show.pressed", UIServiceContext.get() )  ;
    String ruleDocLoc = _prefs.getRuleDocLocation();

    // With no location configured, only an informational dialog is shown and no browser is opened.
    if( UString.isEmpty( ruleDocLoc ) ) {
      IXDialogsFactory factory = UUIApplication.get().getXDialogsFactory();
      IXMessageDialog dialog = factory.createMessageDialog();
      dialog.setTitle( Messages.EditConfigDialog_ShowRuleDoc );
      dialog.setMessage( Messages.EditConfigDialog_RuleDocNotSet );
      dialog.setSeverity( DialogSeverity.Info );
      dialog.open();
      return;
    }

    URL url = null;
    File baseDir = new File( ruleDocLoc );
    // For a directory, the first index file found is used. If there is none, or the location is
    // not a directory, the raw location string is converted to a URL instead.
    if( baseDir.isDirectory() ) {
      File indexFile = getIndexFile( baseDir );
      if( indexFile != null ) {
        url = UURL.toURL( indexFile.getAbsolutePath() );
      }
    }
    if( url == null ) {
      url = UURL.toURL( ruleDocLoc );
    }

    // If no URL could be made, only a warning is logged and nothing is shown to the user.
    if( url != null ) {
      IBrowser browser = UUIApplication.get().getBrowser( true );
      browser.showPage( url );
    } else {
      Logger.getLogger().warn( "Cannot create rule documentation url from: " + ruleDocLoc );
    }
  }

  private static File getIndexFile( File root )
  {
    // Matches names that start with "index.htm" in any case, so both "index.htm" and "Index.HTML"
    // qualify. listFiles gives no fixed order, so with several matches the chosen file is not
    // fixed.
    File[] indexes = root.listFiles( new FilenameFilter() {
      @Override
      public boolean accept( File dir, String name ) {
        return name.toLowerCase().startsWith( "index.htm" );
      }
    } );
    if( !UArrays.isEmpty( indexes ) ) {
      return indexes[0];
    }
    return null;
  }
  /**
   * Runs the base non-empty check first, then accepts the current name, rejects illegal
   * characters, and finally rejects names whose configuration URL is already taken.
   */
  private final class ConfigNameValidator
  extends NonEmptyStringValidator
  {
    public ConfigNameValidator(IXEditor editorToValidate)
    {
      super(Messages.EditConfigDialog_ConfigNameEmpty, editorToValidate);
    }

    @Override
    public XEditorValidatorResult validate(Object data)
    {
      XEditorValidatorResult result = super.validate(data);
      if(!result.getResult()) {
        return result;
      }
      // The value is cast to String and trimmed before all further checks, so surrounding spaces
      // never cause a rejection.
      String sName = (String) data;
      sName = sName.trim();
      // Keeping the current name in any case passes without further checks; for example, "FOO" is
      // accepted when the current name is "foo".
      if(sName.equalsIgnoreCase(_config.getName())) {
        return XEditorValidatorResult.createOkResult();
      }
      Character badChar = findIllegalCharacters(sName);
      if(badChar != null) {
        String sMsg = NLS.getFormatted(Messages.EditConfigDialog_InvalidChars, new Object[] {badChar});
        return XEditorValidatorResult.createErrorResult(sMsg);
      }
      // The candidate URL keeps the current analyzer id and protocol, and only the name changes;
      // isFreeUrl then decides whether it clashes.
      ConfigurationUrl oldUrl = new ConfigurationUrl(_config.getConfigurationUrl());
      ConfigurationUrl newUrl = new ConfigurationUrl(oldUrl.getAnalyzerId(),
                                                     oldUrl.getProtocol(),
                                                     sName);
      if(ConfigActionsUtil.isFreeUrl(newUrl, _service)) {
        return XEditorValidatorResult.createOkResult();
      }
      return XEditorValidatorResult.createErrorResult(
                                      NLS.getFormatted(Messages.EditConfigDialog_ConfigNameExists,
                                      new Object[] {sName}));
    }

    private Character findIllegalCharacters(String sConfigurationName) {
        if (sConfigurationName == null) {
            return null;
        }

        // Returns the first illegal character found
        for (char element : ILLEGAL_NAME_CHARS) {
            if (sConfigurationName.indexOf(element) >= 0) {
                return element;
            }
        }
        return null;
    }

  }


  private final IConfigurationPreferences  _prefs;
  private final ITestConfigurationsService2 _service;
  /**
   * Assigned once in the constructor; this is the configuration being edited, and it is used for
   * the original name, path and properties.
   */
  private IStorableTestConfiguration       _config = null;
  private ITestConfiguration               _editedConfig = null;
  private IXText                   _configName = null;
  private IXText                   _configPath = null;
  private IXTextArea                       _configContents = null;

  /**
   * Characters rejected in a new name: line breaks, path separators and characters such as '*',
   * '?' and '|'.
   */
  private static final char[] ILLEGAL_NAME_CHARS = { '\n', '\r', '/', '\\', ':', '#', '*', '<', '>', '"', '|', '?' };
  /**
   * Marker line that cleanBuiltinData searches for and appendBuiltinData writes. Changing this
   * text means older files' headings are no longer found.
   */
  private static final String INTERNAL_PROPS_HEADING =
    "# The properties below are added automatically and should not be modified"; //$NON-NLS-1$
}
