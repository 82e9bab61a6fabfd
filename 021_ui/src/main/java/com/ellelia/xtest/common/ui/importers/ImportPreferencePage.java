/*
 * Builds the import-tasks preference page. At the top it shows an auto-import checkbox with a time
 * chooser. Below that are a general group (severity, author, suppressions) and a DTP group
 * (filter, priority, date, limit). addAllControls calls every create method, and those methods
 * fill the control fields, so initialize, updateEnabledState and the validators need
 * addAllControls to have run first. Each filter checkbox has a listener that enables or disables
 * its paired editor. DTP filters and priorities are fetched on a background thread and applied on
 * the UI thread, and again whenever the DTP preferences or DtpViolationsData report a change.
 */
package com.ellelia.xtest.common.ui.importers;

import com.ellelia.xtest.common.SafeRunnable;
import com.ellelia.xtest.common.async.AsyncCallHandler;
import com.ellelia.xtest.common.async.AsyncObjectResult;
import com.ellelia.xtest.common.async.AsyncParams;
import com.ellelia.xtest.common.async.ICallable;
import com.ellelia.xtest.common.containers.TwoString;
import com.ellelia.xtest.common.dtp.IDtpServiceRegistry;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.common.ui.application.UIServiceContext;
import com.ellelia.xtest.common.ui.application.UUIApplication;
import com.ellelia.xtest.common.ui.dtp.DtpViolationsData;
import com.ellelia.xtest.common.ui.preferences.IPreferencePageUI;
import com.ellelia.xtest.common.ui.preferences.PreferencePage;
import com.ellelia.xtest.common.ui.xeditors.EditorItem;
import com.ellelia.xtest.common.ui.xeditors.ICustomEditorLoader;
import com.ellelia.xtest.common.ui.xeditors.IXCheckBox;
import com.ellelia.xtest.common.ui.xeditors.IXComboBox;
import com.ellelia.xtest.common.ui.xeditors.IXContainer;
import com.ellelia.xtest.common.ui.xeditors.IXControl;
import com.ellelia.xtest.common.ui.xeditors.IXEditor;
import com.ellelia.xtest.common.ui.xeditors.IXEditorValidator;
import com.ellelia.xtest.common.ui.xeditors.IXEditorsFactory;
import com.ellelia.xtest.common.ui.xeditors.IXLabel;
import com.ellelia.xtest.common.ui.xeditors.IXText;
import com.ellelia.xtest.common.ui.xeditors.Margin;
import com.ellelia.xtest.common.ui.xeditors.NumberRangeValidator;
import com.ellelia.xtest.common.ui.xeditors.XEditorValidatorResult;
import com.ellelia.xtest.common.ui.xeditors.custom.DateChooserControl;
import com.ellelia.xtest.common.ui.xeditors.custom.TimeChooserControl;
import com.ellelia.xtest.common.ui.xeditors.custom.UserNameControl;
import com.ellelia.xtest.preference.api.IParasoftPreferenceStore;
import com.ellelia.xtest.preference.api.IParasoftPropertyChangeListener;
import com.ellelia.xtest.preference.api.IPreferencesListener;
import com.ellelia.xtest.preference.api.ParasoftPropertyChangeEvent;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.ServiceUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * Each constructor ends in the three-argument one, which hands the preference store and editors
 * factory to the base page.
 */
public class ImportPreferencePage extends PreferencePage {

  /**
   * Taken from the preferences at construction and used for every IDtpServiceRegistry and
   * DtpViolationsData lookup; the registry itself is looked up again each time rather than kept.
   */
  private final IParasoftServiceContext _context;

  /**
   * Every control field below stays null until addAllControls runs the matching create method.
   */
  private IXCheckBox             _enableAutoImport             = null;
  private TimeChooserControl     _timeChooserForAutoImport     = null;
  /**
   * Control built by the time chooser; its enabled state follows _enableAutoImport through a
   * listener and in initialize.
   */
  private IXControl              _timeEditor                   = null;
  private IXCheckBox             _severityCheckbox             = null;
  private SeverityChooserControl _severityChooser              = null;
  private IXCheckBox             _userCheckbox                 = null;
  private IXCheckBox             _limitCheckbox                = null;
  private IXText                 _limitText                    = null;
  private UserNameControl        _userEditor                   = null;
  private IXLabel                _filterLabel                  = null;
  private IXComboBox             _filterCombo                  = null;
  private IXCheckBox             _priorityCheckbox             = null;
  private PriorityChooserControl _priorityChooser              = null;
  private DateChooserControl     _dateChooser                  = null;
  private IXCheckBox             _dateCheckbox                 = null;
  /**
   * After createDateControl this holds the control built by the date chooser, which the date
   * checkbox listener and updateEnabledState toggle.
   */
  private IXControl              _dateEditor                   = null;
  /**
   * Stays null when no DTP registry was found in initialize, which tells dispose there is nothing
   * to unregister.
   */
  private DtpChangesListener     _dtpPreferencesListener       = null;

  //id of container with whole import tasks options
  private static final String IMPORT_CONTAINER_ID                            = "import.container.id";
  //id of sub-container with standard options (all)
  private static final String OPTIONS_CONTAINER_ID                           = "options.container.id";
  //id of sub-container with dtp options
  private static final String DTP_CONTAINER_ID                               = "dtp.container.id";

  //DTP filter label
  private static final String FILTER_LABEL_ID                                = "import.filter.label.id";

  //id of container with auto import tasks option
  private static final String AUTO_IMPORT_CONTAINER_ID_FOR_SPECIFIED_TIME    = "autoimport.container.id.for.specified.time";

  /**
   * Uses the import preferences from the UI service context and the application's editors factory.
   */
  public ImportPreferencePage(IPreferencePageUI preferencePageUI) {
    this(
      ImportPreferences.get(UIServiceContext.get()),
      preferencePageUI,
      UUIApplication.get().getXEditorsFactory());
  }

  public ImportPreferencePage(IPreferencePageUI preferencePageUI, IXEditorsFactory xEditorsfactory) {
    this(
      ImportPreferences.get(UIServiceContext.get()),
      preferencePageUI,
      xEditorsfactory);
  }

  /**
   * The context is read from the same preferences object that supplies the store, so service
   * lookups and stored values share one context.
   */
  public ImportPreferencePage(ImportPreferences preferences, IPreferencePageUI preferencePageUI, IXEditorsFactory xEditorsfactory) {
    super(preferences.getStore(), preferencePageUI, xEditorsfactory);
    _context = preferences.getContext();
  }

  @Override
  public String getPageId() {
    return "com.ellelia.xtest.common.QualityTasksPreferencePage";
  }

  @Override
  public void addAllControls() {
    // Outer group for the general import options, under the auto-import row.
    IXContainer importContainer = _xEditorsFactory.createContainer(IMPORT_CONTAINER_ID, Messages.IMPORT_CONTAINER_TITLE);
    importContainer.setMargin(new Margin(6, 0));

    // Two columns, so each checkbox sits in the first column and its editor in the second column
    // of the same row.
    IXContainer optionsContainer = _xEditorsFactory.createContainer(OPTIONS_CONTAINER_ID, null);
    optionsContainer.setNumberOfColumns(2);

    // All controls are created before any is placed, because the create methods also set the
    // fields the later steps read.
    IXControl[] autoImportControl = createAutoImportControl();
    IXControl[] severityControl = createSeverityControl();
    IXControl[] userControl = createUserControl();
    IXControl suppressionsControl = createImportSuppressions();
    IXControl[] limitControl = createLimitControl();
    IXControl[] filterControl = createFilterControl();
    IXControl[] dateControl = createDateControl();
    IXControl[] priorityControl = createPriorityControl();

    optionsContainer.add(severityControl[0]);
    optionsContainer.add(severityControl[1]);
    optionsContainer.add(userControl[0]);
    optionsContainer.add(userControl[1]);

    importContainer.add(optionsContainer);
    // The suppressions checkbox has no paired editor, so it goes below the two-column grid rather
    // than inside it.
    importContainer.add(suppressionsControl);

    // DTP-only options, laid out as checkbox or label plus editor pairs, two columns per row.
    IXContainer dtpOptionsContainer = _xEditorsFactory.createContainer(DTP_CONTAINER_ID, Messages.DTP_OPTIONS_CONTAINER_TITLE);
    dtpOptionsContainer.setNumberOfColumns(2);
    dtpOptionsContainer.setMargin(new Margin(6, 0));
    dtpOptionsContainer.add(filterControl[0]);
    dtpOptionsContainer.add(filterControl[1]);
    dtpOptionsContainer.add(priorityControl[0]);
    dtpOptionsContainer.add(priorityControl[1]);
    dtpOptionsContainer.add(dateControl[0]);
    dtpOptionsContainer.add(dateControl[1]);
    dtpOptionsContainer.add(limitControl[0]);
    dtpOptionsContainer.add(limitControl[1]);

    // The auto-import array holds a single container, which becomes the first row of the page.
    addControl(autoImportControl[0]);
    addControl(importContainer);
    addControl(dtpOptionsContainer);
  }

  @Override
  public void initialize() {
    // Enabled states are worked out from the checkbox values once the base initialization has run.
    super.initialize();
    updateEnabledState();
    _userEditor.initialize();

    // Without a registry no DTP listener is added, so later DTP changes are not tracked, but the
    // one reload below still runs.
    IDtpServiceRegistry registry = ServiceUtil.getService(IDtpServiceRegistry.class, _context);
    if (registry != null) {
      _dtpPreferencesListener = new DtpChangesListener();
      registry.getPreferences().addPreferencesListener(_dtpPreferencesListener);
      DtpViolationsData.getInstance(_context).addListener(_dtpPreferencesListener);
    }

    // Returns at once; the filter combo and priority chooser are filled later on the UI thread.
    reloadDtpRelatedData();

    // updateEnabledState does not touch the time editor, so its state is set here from the
    // auto-import checkbox.
    _timeEditor.setEnabled(_enableAutoImport.getValue());
  }

  @Override
  public void dispose() {
    // The same listener instance added in initialize is removed here. It is removed from
    // DtpViolationsData even when the registry lookup now returns null.
    super.dispose();
    _userEditor.dispose();
    if (_dtpPreferencesListener != null) {
      IDtpServiceRegistry registry = ServiceUtil.getService(IDtpServiceRegistry.class, _context);
      if (registry != null) {
        registry.getPreferences().removePreferencesListener(_dtpPreferencesListener);
      }
      DtpViolationsData.getInstance(_context).removeListener(_dtpPreferencesListener);
    }
  }

  @Override
  public void restoreDefaultsIsPressed() {
    // Restoring defaults changes checkbox values, so the dependent enabled states are worked out
    // again.
    super.restoreDefaultsIsPressed();
    updateEnabledState();
  }

  @Override
  protected Collection<String> getAffectingPreferences() {
    // Names the DTP preference page as one whose settings affect this page.
    return Arrays.asList(
      "com.ellelia.xtest.common.DtpPreferencePage");
  }

  private IXControl[] createAutoImportControl() {

    // The custom loader makes this checkbox load and store through InternalLoader instead of the
    // editor's own handling.
    _enableAutoImport = _xEditorsFactory.createCheckBox(
      "_auto.import.enabled", Messages.AUTO_IMPORT_CHECKBOX);
    _enableAutoImport.setCustomLoader(new InternalLoader(_enableAutoImport));

    _timeChooserForAutoImport = new TimeChooserControl("_auto.import.time.chooser");
    _timeEditor = _timeChooserForAutoImport.createControl(_xEditorsFactory);

    // Keeps the time editor enabled only while auto import is checked.
    _enableAutoImport.addPropertyChangeListener(new IParasoftPropertyChangeListener() {
      @Override
      public void propertyChange(ParasoftPropertyChangeEvent event) {
        _timeEditor.setEnabled(_enableAutoImport.getValue());
      }
    }
    );

    // Three columns: checkbox, time editor, and a placeholder filling the third cell.
    IXContainer container = _xEditorsFactory.createContainer(AUTO_IMPORT_CONTAINER_ID_FOR_SPECIFIED_TIME, null);
    container.add(_enableAutoImport);
    container.add(_timeEditor);
    container.add(_xEditorsFactory.createPlaceHolder());
    container.setNumberOfColumns(3);

    return new IXControl[] {
        container
    };
  }

  /**
   * Loads the auto-import checkbox as a boolean from the store or its defaults. Stores it back as
   * a lowercase string, then has AutoImportManager check the preference.
   */
  private class InternalLoader implements ICustomEditorLoader {

    /**
     * Singleton obtained once, when the loader is created.
     */
    private final AutoImportManager _autoImportManager = AutoImportManager.getInstance();
    private final IXCheckBox _editor;

    private InternalLoader(IXCheckBox editor) {
      _editor = editor;
    }

    @Override
    public void load(IParasoftPreferenceStore store) {
      internalLoad(store, false);
    }

    @Override
    public void loadDefault(IParasoftPreferenceStore store) {
      internalLoad(store, true);
    }

    @Override
    public void store(IParasoftPreferenceStore store) {
      // store value
      Object oData = _editor.getData();
      // String.valueOf turns the checkbox data into text, for example Boolean.TRUE becomes "true",
      // which is then lowercased before being stored.
      String sData = String.valueOf(oData);
      if (sData != null) {
        store.setValue(_editor.getId(), sData.toLowerCase());
      }
      // Called after every store, whether or not the value changed.
      _autoImportManager.checkPreference();
    }

    /**
     * bDefault picks the store's default value (restore defaults) or the saved value (normal
     * load).
     */
    private void internalLoad(IParasoftPreferenceStore store, boolean bDefault) {
      Boolean bValue = bDefault ? store.getDefaultBoolean(_editor.getId())
          : store.getBoolean(_editor.getId());
      _editor.setValue(bValue);
    }

  }

  ////////////////////////////////////////////////////////////
  // FILTER
  ////////////////////////////////////////////////////////////

  private IXControl[] createFilterControl() {
    _filterLabel = _xEditorsFactory.createLabel(FILTER_LABEL_ID, Messages.PLATFORM_FILTER);
    // Starts with no items; reloadDtpRelatedData fills it once the DTP filters are fetched.
    _filterCombo = _xEditorsFactory.createComboBox("import.tasks.filter", "");
    // Ignores the data passed in and gives only a warning, not an error, when the combo has no
    // items, for example before the background reload finishes or when DTP returns no filters.
    _filterCombo.setValidator(new IXEditorValidator() {
      @Override
      public XEditorValidatorResult validate(Object data) {
        List<EditorItem> items = _filterCombo.getItems();
        if (items == null || items.isEmpty()) {
          return XEditorValidatorResult.createWarningResult(Messages.NO_FILTERS_MESSAGE);
        }
        return XEditorValidatorResult.createOkResult();
      }
    }
    );

    return new IXControl[] {
        _filterLabel, _filterCombo
    };
  }

  ////////////////////////////////////////////////////////////
  // AUTHOR
  ////////////////////////////////////////////////////////////

  private IXControl[] createUserControl() {
    _userCheckbox = _xEditorsFactory.createCheckBox("import.tasks.author.enabled", Messages.AUTHOR);
    _userCheckbox.addPropertyChangeListener(new IParasoftPropertyChangeListener() {
      @Override
      public void propertyChange(ParasoftPropertyChangeEvent event) {
        _userEditor.setEnabled(_userCheckbox.getValue());
      }
    }
    );

    // The page keeps this control to call its initialize and dispose from its own initialize and
    // dispose.
    _userEditor = new UserNameControl(this, "import.tasks.author", "", _context);

    return new IXControl[] {
        _userCheckbox, _userEditor.createContainer(_xEditorsFactory)
    };
  }

  ////////////////////////////////////////////////////////////
  // SUPPRESSIONS
  ////////////////////////////////////////////////////////////

  private IXControl createImportSuppressions() {
    // Only a checkbox: no listener, no paired editor and no field, since nothing else on the page
    // reads it.
    return _xEditorsFactory.createCheckBox("import.tasks.suppressions.enabled", Messages.IMPORT_SUPPRESSED);
  }

  ////////////////////////////////////////////////////////////
  // LIMIT
  ////////////////////////////////////////////////////////////

  private IXControl[] createLimitControl() {
    _limitCheckbox = _xEditorsFactory.createCheckBox("import.tasks.limit.enabled", Messages.LIMIT_FILTER);
    _limitCheckbox.addPropertyChangeListener(new IParasoftPropertyChangeListener() {
      @Override
      public void propertyChange(ParasoftPropertyChangeEvent event) {
        _limitText.setEnabled(_limitCheckbox.getValue());
      }
    }
    );
    _limitText = _xEditorsFactory.createText("import.tasks.limit", "");
    // The validator is given the range 1 to Integer.MAX_VALUE, so for example a limit of 0 is
    // outside it.
    _limitText.setValidator(new NumberRangeValidator(_limitText, Messages.INVALID_LIMIT_MSG, 1, Integer.MAX_VALUE));

    return new IXControl[] {
        _limitCheckbox, _limitText
    };
  }

  private IXControl[] createDateControl() {
    _dateCheckbox = _xEditorsFactory.createCheckBox("import.tasks.date.enabled", Messages.TIME_LIMIT_FILTER);
    _dateCheckbox.addPropertyChangeListener(new IParasoftPropertyChangeListener() {
      @Override
      public void propertyChange(ParasoftPropertyChangeEvent event) {
        _dateEditor.setEnabled(_dateCheckbox.getValue());
      }
    }
    );
    _dateEditor = _xEditorsFactory.createText("import.tasks.date", "");
    _dateChooser = new DateChooserControl("import.tasks.date");
    // The chooser's control replaces the text editor created above, so only the chooser's control
    // is returned and toggled.
    _dateEditor = _dateChooser.createControl(_xEditorsFactory);

    return new IXControl[] {
        _dateCheckbox, _dateEditor
    };
  }

  ////////////////////////////////////////////////////////////
  // SEVERITY
  ////////////////////////////////////////////////////////////

  private IXControl[] createSeverityControl() {
    _severityCheckbox = _xEditorsFactory.createCheckBox(
      "import.tasks.severity.enabled", Messages.SEVERITY);
    _severityChooser = new SeverityChooserControl();
    // Held in a final local so the anonymous listener can reach it; updateEnabledState toggles the
    // chooser through _severityChooser instead.
    final IXEditor severityChooserControl = _severityChooser.createControl(_xEditorsFactory);
    severityChooserControl.setValidator(new SeveritiesValidator());
    _severityCheckbox.addPropertyChangeListener(new IParasoftPropertyChangeListener() {
      @Override
      public void propertyChange(ParasoftPropertyChangeEvent event) {
        severityChooserControl.setEnabled(_severityCheckbox.getValue());
      }
    }
    );
    return new IXControl[] {
        _severityCheckbox, severityChooserControl
    };
  }

  ////////////////////////////////////////////////////////////
  // PRIORITY
  ////////////////////////////////////////////////////////////

  private IXControl[] createPriorityControl() {
    _priorityCheckbox = _xEditorsFactory.createCheckBox(
      "import.tasks.priority.enabled", Messages.PRIORITY);
    _priorityChooser = new PriorityChooserControl();
    // The priority items are not known yet; reloadDtpRelatedData adds them to this chooser after
    // fetching them from DTP.
    final IXEditor priorityChooserControl = _priorityChooser.createControl(_xEditorsFactory);
    priorityChooserControl.setValidator(new PrioritiesValidator());
    _priorityCheckbox.addPropertyChangeListener(new IParasoftPropertyChangeListener() {
      @Override
      public void propertyChange(ParasoftPropertyChangeEvent event) {
        priorityChooserControl.setEnabled(_priorityCheckbox.getValue());
      }
    }
    );
    return new IXControl[] {
        _priorityCheckbox, priorityChooserControl
    };
  }

  /**
   * The filter, priority and date controls are enabled only when a DTP registry exists and its
   * preferences report DTP enabled. Severity, author and limit follow only their own checkboxes.
   * Example: DTP off with priority checked leaves both the priority checkbox and its chooser
   * disabled.
   */
  private void updateEnabledState() {
    IDtpServiceRegistry registry = ServiceUtil.getService(IDtpServiceRegistry.class, _context);
    boolean bDtpEnabled = registry == null ? false : registry.getPreferences().isEnabled();
    _filterLabel.setEnabled(bDtpEnabled);
    _filterCombo.setEnabled(bDtpEnabled);

    _userEditor.updateEnableState();
    // The author checkbox value is applied after the editor's own enable-state update.
    _userEditor.setEnabled(_userCheckbox.getValue());

    _limitText.setEnabled(_limitCheckbox.getValue());

    _severityChooser.setEnabled(_severityCheckbox.getValue());

    _priorityCheckbox.setEnabled(bDtpEnabled);
    _priorityChooser.setEnabled(bDtpEnabled && _priorityCheckbox.getValue());

    _dateCheckbox.setEnabled(bDtpEnabled);
    _dateEditor.setEnabled(bDtpEnabled && _dateCheckbox.getValue());
  }

  /**
   * Clears the filter combo and priority chooser on the UI thread, then reads filters, the default
   * filter id and priorities from DtpViolationsData off the UI thread. Finally it fills and loads
   * the controls on the UI thread.
   */
  private void reloadDtpRelatedData() {
    final SafeRunnable sr = new SafeRunnable() {
      @Override
      public void runImpl() {
        UUIApplication.get().runInUIThread(true, new SafeRunnable() {
          @Override
          public void runImpl() {
            // The page may be disposed before the queued runnable runs, so widgets are not touched
            // then.
            if (isDisposed()) {
              return;
            }
            _filterCombo.setItems(UString.EMPTY);
            _priorityChooser.setItems(_xEditorsFactory, Collections.<TwoString> emptyList());
          }

        }
        );

        // DtpViolationsData is queried on the background thread, keeping the UI thread free while
        // the data is fetched.
        DtpViolationsData dtpViolData = DtpViolationsData.getInstance(_context);

        final List<EditorItem> filterItems = new ArrayList<EditorItem>();
        List<TwoString> filters = dtpViolData.getFilters();
        for (TwoString filter : filters) {
          String sFilterId = filter.getFirstString();
          String sFilterName = filter.getSecondString();
          filterItems.add(new EditorItem(sFilterId, sFilterName));
        }
        // Sorted by label before being handed to the UI thread, so the combo shows filters
        // alphabetically.
        ImportPreferencePage.sortFilters(filterItems);

        final String sDefaultFilterId = dtpViolData.getDefaultFilterId();

        final List<TwoString> priorities = dtpViolData.getPriorities();

        UUIApplication.get().runInUIThread(true, new SafeRunnable() {
          @Override
          public void runImpl() {
            if (isDisposed()) {
              return;
            }
            _filterCombo.setItems(filterItems);

            // A non-empty DTP default becomes the store default. If nothing is saved, the
            // preference is reset to it. Example: saved value "" and default id "f1" gives
            // setToDefault, and the combo then loads f1.
            if (sDefaultFilterId.length() > 0) {
              _preferenceStore.setDefault(_filterCombo.getId(), sDefaultFilterId);

              // if the preference is stored then it is used, otherwise use default
              String sFilter = _preferenceStore.getString(_filterCombo.getId());
              if (UString.isEmpty(sFilter)) {
                _preferenceStore.setToDefault(_filterCombo.getId());
              }
            }
            // Loaded only after setItems, so the stored id can be matched against the new items.
            _filterCombo.load();

            _priorityChooser.setItems(_xEditorsFactory, priorities);
            // Like the combo, the priority chooser loads its stored selection only after its items
            // are replaced.
            _priorityChooser.load(_preferenceStore);
          }

        }
        );

      }
    };
    // Each call starts its own thread, so reloads started close together can run at the same time.
    final Thread t = new Thread(sr);
    t.start();
  }

  /**
   * Orders items by their lowercased labels using String.compareTo, so "beta" comes before
   * "Gamma". Collections.sort is stable, so labels equal ignoring case keep their original order.
   */
  private static void sortFilters(List<EditorItem> filters) {
    Collections.sort(filters, new Comparator<EditorItem>() {
      @Override
      public int compare(EditorItem pair1, EditorItem pair2) {
        String name1 = pair1.getLabel().toLowerCase();
        String name2 = pair2.getLabel().toLowerCase();
        int compare = name1.compareTo(name2);
        return compare;
      }
    }
    );
  }

  /**
   * A DTP data change reloads the filter and priority lists. A DTP preference change updates the
   * enabled states and then resets the cached violations data.
   */
  private final class DtpChangesListener implements IPreferencesListener, DtpViolationsData.IDtpViolationDataListener {
    @Override
    public void dtpViolationDataChanged() {
      reloadDtpRelatedData();
    }

    @Override
    public void preferencesChanged() {
      // Enabled states follow the new DTP setting before the cached violations data is reset.
      updateEnabledState();
      resetDtpViolationsData();
    }

    /**
     * Runs the reset through AsyncCallHandler and blocks the caller until it completes or the 2000
     * wait limit passes; the call's result is not used.
     */
    private void resetDtpViolationsData() {
      ICallable<Object> callable = new ICallable<Object>() {
        @Override
        public Object call() throws Exception {
          DtpViolationsData.getInstance(_context).reset();
          return null;
        }
      };
      AsyncCallHandler<Object> handler = new AsyncCallHandler<Object>(callable, AsyncParams.defaultAsynch());
      AsyncObjectResult<Object> result = new AsyncObjectResult<Object>(handler.invoke());
      result.waitForCompletion(2000);
    }
  }

  /**
   * Passes when the severity filter is unchecked or at least one severity box is checked. Example:
   * filter checked and every severity unchecked gives the NO_SEVERITY_SELECTED error.
   */
  private final class SeveritiesValidator implements IXEditorValidator {
    @Override
    public XEditorValidatorResult validate(Object data) {
      if (!_severityCheckbox.getValue()) {
        return XEditorValidatorResult.createOkResult();
      }
      List<IXCheckBox> severityCheckboxes = _severityChooser.getCheckboxes();
      for (IXCheckBox severityCheckbox : severityCheckboxes) {
        if (severityCheckbox.getValue()) {
          return XEditorValidatorResult.createOkResult();
        }
      }
      return XEditorValidatorResult.createErrorResult(Messages.NO_SEVERITY_SELECTED);
    }
  }

  private final class PrioritiesValidator implements IXEditorValidator {
    @Override
    public XEditorValidatorResult validate(Object data) {
      // Also passes when the priority checkbox is disabled, as it is while DTP is off, so a hidden
      // DTP setting never blocks the page.
      if (!_priorityCheckbox.getValue() || !_priorityCheckbox.isEnabled()) {
        return XEditorValidatorResult.createOkResult();
      }
      List<IXCheckBox> priorityCheckboxes = _priorityChooser.getCheckboxes();
      // No priority boxes exist before priorities are fetched or when DTP returns none, which
      // gives its own error rather than NO_PRIORITY_SELECTED.
      if (priorityCheckboxes.isEmpty()) {
        return XEditorValidatorResult.createErrorResult(Messages.NO_PRIORITY_AVAILABLE);
      }
      for (IXCheckBox priorityCheckbox : priorityCheckboxes) {
        if (priorityCheckbox.getValue()) {
          return XEditorValidatorResult.createOkResult();
        }
      }
      return XEditorValidatorResult.createErrorResult(Messages.NO_PRIORITY_SELECTED);
    }
  }

}
