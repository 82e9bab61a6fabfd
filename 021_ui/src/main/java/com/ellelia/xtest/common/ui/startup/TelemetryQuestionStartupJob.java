/*
 * Startup job that asks the user, once, whether to enable telemetry. run checks shouldAsk, which
 * skips when the general preferences say the user was already asked or when telemetry cannot be
 * enabled, and otherwise hands ask to the UI thread proxy. ask opens a modal
 * TelemetryQuestionDialog whose checkbox starts checked. Pressing OK stores the checkbox value as
 * the telemetry setting and marks the user as asked, so shouldAsk returns false on later runs.
 */
package com.ellelia.xtest.common.ui.startup;

import com.ellelia.xtest.common.SafeThrowingRunnable;
import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.common.preferences.GeneralPreferences;
import com.ellelia.xtest.common.preferences.IGeneralPreferences;
import com.ellelia.xtest.common.preferences.PreferencesServiceUtil;
import com.ellelia.xtest.common.telemetry.UTelemetry;
import com.ellelia.xtest.common.ui.IBrowser;
import com.ellelia.xtest.common.ui.application.UIServiceContext;
import com.ellelia.xtest.common.ui.application.UUIApplication;
import com.ellelia.xtest.common.ui.dialogs.XDialogPage;
import com.ellelia.xtest.common.ui.util.UIThreadProxy;
import com.ellelia.xtest.common.ui.xeditors.Dimension;
import com.ellelia.xtest.common.ui.xeditors.IXCheckBox;
import com.ellelia.xtest.common.ui.xeditors.IXContainer;
import com.ellelia.xtest.common.ui.xeditors.IXHyperlink;
import com.ellelia.xtest.common.ui.xeditors.IXLabel;
import com.ellelia.xtest.common.ui.xeditors.LayoutOptions;
import com.ellelia.xtest.preference.api.IParasoftPreferenceStore;

/**
 * Shows telemetry question dialog on startup
 *
 */
public class TelemetryQuestionStartupJob implements IStartupJob {

  @Override
  public void run(IProgressMonitor monitor) {
    if (!shouldAsk()) {
      return;
    }
    // ask is wrapped by SafeThrowingRunnable.logged and handed to UIThreadProxy.showRunnable, so
    // the dialog is opened through the proxy rather than directly on the calling thread.
    UIThreadProxy.getInstance().showRunnable(SafeThrowingRunnable.logged(this::ask), true);
  }

  /**
   * The stored asked flag is tested first, then UTelemetry.canBeEnabled; both read from
   * UIServiceContext, and only when both pass does the dialog appear.
   */
  boolean shouldAsk() {
    IGeneralPreferences generalPreferences = GeneralPreferences.get(UIServiceContext.get());
    if (generalPreferences.wasUserAskedForTelemetry()) {
      return false;
    }
    if (!UTelemetry.canBeEnabled(UIServiceContext.get())) {
      return false;
    }
    return true;
  }

  /**
   * The dialog gets the preference store for its page and the general preferences that it writes
   * when OK is pressed.
   */
  private void ask() {
    IParasoftPreferenceStore prefStore = PreferencesServiceUtil.getPreferencesStore(UIServiceContext.get());
    TelemetryQuestionDialog dialog = new TelemetryQuestionDialog(prefStore, GeneralPreferences.get(UIServiceContext.get()));
    dialog.open();
  }

  public static class TelemetryQuestionDialog extends XDialogPage {

    /**
     * The OK handler writes the telemetry choice and the asked flag here.
     */
    private final IGeneralPreferences _generalPreferences;
    /**
     * Created in addAllControls; initialize and okIsPressed dereference it, so they must run after
     * the controls are added.
     */
    IXCheckBox _enableTelemetryCheckBox;

    private static final String _CONTAINER_ID = "container.id";
    private static final String _CONTAINER2_ID = "container2.id";
    private static final String _LABEL_1_ID = "label.1.id";
    private static final String _LABEL_2_ID = "label.2.id";
    private static final String _LINK_ID = "link-privacy-policy";
    private static final String _CHECKBOX_ID = "checkbox.id";

    /**
     * The cancel button is hidden; only okIsPressed writes the preferences.
     */
    protected TelemetryQuestionDialog(IParasoftPreferenceStore store, IGeneralPreferences generalPreferences) {
      super(store, UUIApplication.get().getPreferenceUIFactory().createDialogUI(), UUIApplication.get().getXEditorsFactory());
      _generalPreferences = generalPreferences;
      getDialogUI().setTitle(Messages.TELEMETRY_QUESTION_MAIN_TITLE);
      getDialogUI().setModal(true);
      getDialogUI().setCancelButtonVisible(false);
    }

    @Override
    public void addAllControls() {
      IXContainer container = _xEditorsFactory.createContainer(_CONTAINER_ID, null);
      container.setLayoutOptions(new LayoutOptions(0, 10));
      IXLabel label1 = _xEditorsFactory.createLabel(_LABEL_1_ID, Messages.TELEMETRY_QUESTION_LABEL1);
      label1.setWrap(true);
      label1.setGrabHorizontalSpace(true);
      container.add(label1);
      IXLabel label2 = _xEditorsFactory.createLabel(_LABEL_2_ID, Messages.TELEMETRY_QUESTION_LABEL2);
      label2.setWrap(true);
      label2.setGrabHorizontalSpace(true);
      container.add(label2);
      // Clicking the link calls openPolicyPrivacyLinkInBrowser through a method reference.
      IXHyperlink policyPrivacy = _xEditorsFactory.createHyperlink(_LINK_ID, com.ellelia.xtest.common.ui.actions.Messages.PARASOFT_PRIVACY_LINK);
      policyPrivacy.setGrabHorizontalSpace(true);
      policyPrivacy.addHyperlinkListener(TelemetryQuestionDialog::openPolicyPrivacyLinkInBrowser);
      container.add(policyPrivacy);
      _enableTelemetryCheckBox = _xEditorsFactory.createCheckBox(_CHECKBOX_ID, Messages.TELEMETRY_QUESTION_CHECKBOX_LABEL);
      container.add(_enableTelemetryCheckBox);
      // enforce a minimum dialog width of 600
      if (isEclipse()) {
        // Under Eclipse the hint goes on the main container itself, with a height of -1 passed
        // through as given.
        container.setSizeHints(new Dimension(600, -1));
      } else {
        // special container with minimal size.
        IXContainer minSizeSetter = _xEditorsFactory.createContainer(_CONTAINER2_ID, null);
        // Elsewhere, an empty child 600 wide and 1 high sets the width through its own size hint.
        minSizeSetter.setSizeHints(new Dimension(600, 1));
        container.add(minSizeSetter);
      }
      addControl(container);
    }

    @Override
    public void initialize() {
      // The checkbox starts checked each time the dialog opens, so pressing OK without touching it
      // enables telemetry.
      _enableTelemetryCheckBox.setValue(true);
      _enableTelemetryCheckBox.setFocus();
    }

    @Override
    public void okIsPressed() {
      // Trace: unchecking the box and pressing OK gives setTelemetryEnabled(false) and
      // setUserAlreadyAskedForTelemetry(true), so shouldAsk returns false on the next startup.
      final boolean enableTelemetry = _enableTelemetryCheckBox.getValue();
      _generalPreferences.setTelemetryEnabled(enableTelemetry);
      _generalPreferences.setUserAlreadyAskedForTelemetry(true);
    }

    /**
     * Compares the application id with the literal "eclipse"; any other id, null included, takes
     * the branch that adds the min-size container.
     */
    private boolean isEclipse() {
      return "eclipse".equals(UUIApplication.get().getId());
    }

    private static void openPolicyPrivacyLinkInBrowser() {
      // If getBrowser(true) returns null, a warning is logged and no page is opened.
      final IBrowser browser = UUIApplication.get().getBrowser(true);
      if (browser == null) {
        Logger.getLogger().warn("No browser in " + UUIApplication.get() + ", cannot open parasoft privacy policy page");
        return;
      }
      browser.showPage(com.ellelia.xtest.common.ui.actions.Messages.PARASOFT_PRIVACY_URL);
    }

  }

}
