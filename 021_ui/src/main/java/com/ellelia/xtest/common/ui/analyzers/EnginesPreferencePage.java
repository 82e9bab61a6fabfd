/*
 * Builds a preference page with one group of controls for each IAnalyzerRunnerService found in the
 * service context. addAllControls builds an EngineContainer per engine, made of an enable checkbox
 * plus one editor per supported engine option, all keyed as "engineId.suffix". initialize,
 * restoring defaults and toggling a checkbox each call updateState, which enables an engine's
 * option editors only while its checkbox is ticked. Each enable checkbox carries a validator that
 * reports an error when more than one engine is ticked. Each option editor carries a validator
 * that passes the value to the option's own check.
 */
package com.ellelia.xtest.common.ui.analyzers;

import com.ellelia.xtest.analyzers.api.runner.EngineDescription;
import com.ellelia.xtest.analyzers.api.runner.IAnalyzerRunnerService;
import com.ellelia.xtest.common.preferences.IEnginesPreferences;
import com.ellelia.xtest.common.preferences.PreferencesServiceUtil;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.common.ui.application.UIServiceContext;
import com.ellelia.xtest.common.ui.application.UUIApplication;
import com.ellelia.xtest.common.ui.continuous.ContinuousRunManager;
import com.ellelia.xtest.common.ui.preferences.IPreferencePageUI;
import com.ellelia.xtest.common.ui.preferences.PreferencePage;
import com.ellelia.xtest.common.ui.xeditors.IXCheckBox;
import com.ellelia.xtest.common.ui.xeditors.IXContainer;
import com.ellelia.xtest.common.ui.xeditors.IXEditor;
import com.ellelia.xtest.common.ui.xeditors.IXEditorValidator;
import com.ellelia.xtest.common.ui.xeditors.IXEditorsFactory;
import com.ellelia.xtest.common.ui.xeditors.Margin;
import com.ellelia.xtest.common.ui.xeditors.XEditorValidatorResult;
import com.ellelia.xtest.common.ui.xeditors.custom.FileChooserControl;
import com.ellelia.xtest.preference.api.IParasoftPropertyChangeListener;
import com.ellelia.xtest.preference.api.ParasoftPropertyChangeEvent;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.ServiceUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Preference page for analyzer engines. Shows one group of controls per available
 * {@link IAnalyzerRunnerService}; at most one engine may be enabled at a time.
 */
public class EnginesPreferencePage extends PreferencePage {

  /**
   * Used both to load the IEnginesPreferences store and to look up the runner services.
   */
  private final IParasoftServiceContext _context;

  /**
   * Filled by addAllControls in service order; both updateState and EnabledEnginesValidator walk
   * this list.
   */
  private final List<EngineContainer> _containers = new ArrayList<EngineContainer>();

  private static final String ENGINE_DATA_CONTAINER_ID = "container.id"; //$NON-NLS-1$

  public EnginesPreferencePage(IPreferencePageUI preferencePageUI) {
    this(UIServiceContext.get(), preferencePageUI);
    // Only this constructor registers the ContinuousRunManager listener, and it can do so only
    // after the this(...) call, which Java requires to come first.
    super.registerPreferencesUIListener(ContinuousRunManager.getInstance().getPreferencesUIListener());
  }

  public EnginesPreferencePage(IParasoftServiceContext context, IPreferencePageUI preferencePageUI) {
    this(context, preferencePageUI, UUIApplication.get().getXEditorsFactory());
  }

  public EnginesPreferencePage(IParasoftServiceContext context,
                        IPreferencePageUI preferencePageUI,
                        IXEditorsFactory xEditorsFactory) {
    super(PreferencesServiceUtil.getPreferences(IEnginesPreferences.class, context),
          preferencePageUI,
          xEditorsFactory);
    _context = context;
  }

  @Override
  public String getPageId() {
    return "com.ellelia.xtest.common.EnginesPreferencePage"; //$NON-NLS-1$
  }

  @Override
  public void addAllControls() {
    // One container per returned service, in list order.
    List<IAnalyzerRunnerService> services = ServiceUtil.getServices(IAnalyzerRunnerService.class, _context);
    EngineContainer container = null;
    for (IAnalyzerRunnerService runner : services) {
      EngineDescription engineDesc = runner.getEngineDescription();
      container = new EngineContainer();
      addControl(container.createControl(engineDesc, _xEditorsFactory));
      _containers.add(container);
    }
  }

  @Override
  public void initialize() {
    super.initialize();
    // Runs after super.initialize so editor enablement matches the checkbox values as
    // initialization leaves them.
    updateState();
  }

  @Override
  public void dispose() {
    super.dispose();
  }

  @Override
  public void restoreDefaultsIsPressed() {
    super.restoreDefaultsIsPressed();
    // Defaults may flip enable checkboxes, so editor enablement is recomputed afterwards.
    updateState();
  }

  private void updateState() {
    for (EngineContainer container : _containers) {
      container.updateState();
    }
  }

  /**
   * String.valueOf turns a null id into "null"; for example, id "a" and suffix "engine.enabled"
   * give "a.engine.enabled".
   */
  private static String getFullKey(String sId, String sSuffix) {
    return new StringBuilder(String.valueOf(sId)).append('.').append(sSuffix).toString();
  }

  /**
   * Holds one engine's enable checkbox and the option editors that follow it; createControl must
   * run before isChecked or updateState, since the checkbox field stays null until then.
   */
  private final class EngineContainer {

    private IXCheckBox _customEngineCheckbox = null;
    private final List<IXEditor> _editors = new ArrayList<IXEditor>();

    private IXContainer createControl(EngineDescription engineDesc, IXEditorsFactory factory) {
      String sId = engineDesc.getEngineId();
      String sLabel = engineDesc.getDisplayName();

      IXContainer container = factory.createContainer(getFullKey(sId, ENGINE_DATA_CONTAINER_ID), sLabel);

      String sEnableKey = getFullKey(sId, "engine.enabled"); //$NON-NLS-1$
      _customEngineCheckbox = factory.createCheckBox(sEnableKey, Messages.EnginesPreferences_EnableLabel);
      // Every checkbox gets its own validator instance, but all of them count over the same shared
      // container list.
      _customEngineCheckbox.setValidator(new EnabledEnginesValidator());
      _customEngineCheckbox.addPropertyChangeListener(new IParasoftPropertyChangeListener() {
        @Override
        public void propertyChange(ParasoftPropertyChangeEvent event) {
          // Resolves to EngineContainer.updateState, so toggling one checkbox refreshes only this
          // engine's editors.
          updateState();
        }
      });
      container.add(_customEngineCheckbox);

      EngineDescription.EngineOption[] options = engineDesc.getOptions();
      for (EngineDescription.EngineOption option : options) {
        IXEditor editor = createEditor(factory, option, sId);
        // A null result means the option type is unsupported, and the option gets no control.
        if (editor != null) {
          editor.setMargin(new Margin(0, 10));
          container.add(editor);
          _editors.add(editor);
        }
      }

      return container;
    }

    private boolean isChecked() {
      return _customEngineCheckbox.getValue();
    }

    /**
     * Disabled editors are also skipped by EngineOptionValidator, so an unticked engine's options
     * never fail validation.
     */
    void updateState() {
      boolean bEnabled = _customEngineCheckbox.getValue();
      for (IXEditor editor : _editors) {
        editor.setEnabled(bEnabled);
      }
    }

    private IXEditor createEditor(IXEditorsFactory factory, EngineDescription.EngineOption option, String sEngineId) {
      String sKey = getFullKey(sEngineId, option.getKey());
      String sName = option.getName();
      String sDescription = option.getDescription();
      // Text options get a text field and Boolean options a checkbox; both share the same
      // validator and optional tooltip.
      if (EngineDescription.OptionType.Text.equals(option.getType()) || EngineDescription.OptionType.Boolean.equals(option.getType())) {
        IXEditor editor = EngineDescription.OptionType.Text.equals(option.getType()) ? factory.createText(sKey, sName)
                                                                                     : factory.createCheckBox(sKey, sName);
        editor.setValidator(new EngineOptionValidator(editor, option));
        if (sDescription != null) {
          editor.setToolTipText(sDescription);
        }
        return editor;
      } else if (EngineDescription.OptionType.FilePath.equals(option.getType()) || EngineDescription.OptionType.DirPath.equals(option.getType())) {
        boolean bFileChooser = EngineDescription.OptionType.FilePath.equals(option.getType());
        boolean bDirChooser = EngineDescription.OptionType.DirPath.equals(option.getType());
        if (bFileChooser || bDirChooser) {
          FileChooserControl chooser = new FileChooserControl(sKey);
          chooser.setDirectoryMode(bDirChooser);
          // An empty path is accepted by the chooser, so an unset location is not rejected at this
          // level.
          chooser.setEmptyPathAllowed(true);
          if (UString.isNonEmpty(sName)) {
            chooser.setDialogTitle(sName);
            chooser.setLabel(sName);
          }
          IXContainer editor = chooser.createControl(factory);
          if (sDescription != null)
            chooser.getText().setToolTipText(sDescription);
          // The validator is given the chooser's container as its editor, so the enabled check
          // reads the container's state.
          chooser.addValidator(new EngineOptionValidator(editor, option));
          return editor;
        }
      } else {
        // Any other type is logged and falls through to the null return.
        Logger.getLogger().warn("Unsupported engine option type: " + option.getType()); //$NON-NLS-1$
      }
      return null;
    }

  }

  private final class EnabledEnginesValidator implements IXEditorValidator {
    @Override
    public XEditorValidatorResult validate(Object data) {
      // The checkbox value passed in is ignored; the count covers every container's checkbox, for
      // example two ticked gives an error and zero or one gives OK.
      int count = 0;
      for (EngineContainer container: _containers) {
        if (container.isChecked()) {
          count += 1;
        }
      }
      if (count > 1) {
        return XEditorValidatorResult.createErrorResult(Messages.EnginesPreferences_MoreThanOneEngineEnabledLabel);
      } else {
        return XEditorValidatorResult.createOkResult();
      }
    }
  }

  private static final class EngineOptionValidator implements IXEditorValidator {
    private final IXEditor _editor;
    private final EngineDescription.EngineOption _option;

    private EngineOptionValidator(IXEditor editor, EngineDescription.EngineOption option) {
      _editor = editor;
      _option = option;
    }

    @Override
    public XEditorValidatorResult validate(Object data) {
      // Values that are not Strings, and all values while the editor is disabled, pass without
      // consulting the option.
      if (_editor.isEnabled() && (data instanceof String)) {
        try {
          // A null message from the option means the value is valid; otherwise it becomes the
          // error text.
          String sError = _option.validate((String)data);
          if (sError != null) {
            return XEditorValidatorResult.createErrorResult(sError);
          }
        }
        catch (Throwable t) {
          Logger.getLogger().warn(t);
          // Any Throwable from the option's own check is logged and shown as a generic
          // incompatible-engine error.
          return XEditorValidatorResult.createErrorResult(Messages.EnginesPreferences_IncompatibleEngineLabel);
        }
      }
      return XEditorValidatorResult.createOkResult();
    }
  }

}
