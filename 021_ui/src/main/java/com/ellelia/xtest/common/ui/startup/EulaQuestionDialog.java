/*
 * Shows a modal license dialog with the license text in a scrollable label and a pair of radio
 * buttons, then reports the user's choice. askToAcceptEula drives the flow: it opens a new dialog,
 * returns true if the first radio button was selected when OK was pressed, and otherwise asks the
 * user to confirm declining, either returning false or reopening the dialog. okIsPressed and
 * cancelIsPressed set the _accepted flag, which askToAcceptEula reads right after open.
 */
package com.ellelia.xtest.common.ui.startup;

import com.ellelia.xtest.common.ui.application.UUIApplication;
import com.ellelia.xtest.common.ui.dialogs.AnswersList;
import com.ellelia.xtest.common.ui.dialogs.DialogAnswer;
import com.ellelia.xtest.common.ui.dialogs.IXDialogsFactory;
import com.ellelia.xtest.common.ui.dialogs.IXQuestionDialog;
import com.ellelia.xtest.common.ui.dialogs.XDialogPage;
import com.ellelia.xtest.common.ui.xeditors.Dimension;
import com.ellelia.xtest.common.ui.xeditors.EditorItem;
import com.ellelia.xtest.common.ui.xeditors.IXContainer;
import com.ellelia.xtest.common.ui.xeditors.IXLabel;
import com.ellelia.xtest.common.ui.xeditors.IXRadioButton;
import com.ellelia.xtest.common.ui.xeditors.IXRadioGroup;
import com.ellelia.xtest.common.ui.xeditors.IXScrollable;
import com.ellelia.xtest.common.ui.xeditors.LayoutOptions;
import com.ellelia.xtest.common.ui.xeditors.Margin;
import com.ellelia.xtest.preference.api.IParasoftPreferenceStore;

/**
 * Dialog for accepting Parasoft EULA by user.
 *
 */
public class EulaQuestionDialog extends XDialogPage {

  /**
   * Stays false unless OK is pressed while the first radio button is selected; cancel resets it to
   * false.
   */
  private boolean _accepted = false;
  /**
   * License text shown as given, wrapped inside the scrollable label.
   */
  private final String _eulaContent;
  private static final String EULA_LICENSE_DECISION = "eula.license.decision"; //$NON-NLS-1$
  private static final String EULA_LICENSE_ACCEPT = EULA_LICENSE_DECISION;
  /**
   * Created in addAllControls; okIsPressed reads its selected index, so the controls must be built
   * before OK is handled.
   */
  private IXRadioGroup _radioGroup;
  private static final String EULA_LICENSE_DECLINE = EULA_LICENSE_DECISION;


  /**
   * Sets up a modal dialog, hides the cancel button and relabels OK, then writes the decision key
   * into the store before any controls are built.
   */
  protected EulaQuestionDialog(IParasoftPreferenceStore store, String eulaContent) {
    super(store, UUIApplication.get().getPreferenceUIFactory().createDialogUI(), UUIApplication.get().getXEditorsFactory());
    _eulaContent = eulaContent;
    getDialogUI().setModal(true);
    getDialogUI().setCancelButtonVisible(false);
    getDialogUI().setTitle(Messages.EULA_DIALOG_TITLE);
    getDialogUI().setOkButtonLabel(Messages.EULA_CONTINUE_LABEL);
    store.setValue(EULA_LICENSE_DECISION, EULA_LICENSE_DECISION);
  }

  @Override
  public void addAllControls() {
    // Builds one column: the info label, then the scrollable license text inside a container with
    // a 15 by 15 margin, then the radio buttons container; all of it goes to addControl as one
    // container.
    IXContainer container = _xEditorsFactory.createContainer("main.eula.container", null); //$NON-NLS-1$
    container.setLayoutOptions(new LayoutOptions(10, 10));
    container.setSizeHints(new Dimension(1100, 700));
    container.setNumberOfColumns(1);
    container.setGrabHorizontalSpace(true);
    container.setGrabVerticalSpace(true);
    IXLabel infoLabel = _xEditorsFactory.createLabel("eula.info.label", Messages.EULA_LICENSE_INFO); //$NON-NLS-1$
    infoLabel.setGrabHorizontalSpace(true);
    container.add(infoLabel);
    IXLabel ixLabel = _xEditorsFactory.createLabel("eula.content.area", _eulaContent); //$NON-NLS-1$
    ixLabel.setWrap(true);
    ixLabel.setGrabHorizontalSpace(true);
    ixLabel.setGrabVerticalSpace(true);
    IXScrollable scrollable = _xEditorsFactory.createScrollable();
    scrollable.setScrollableContent(ixLabel);
    scrollable.setHorizontalScrollbarEnabled(true);
    IXContainer scrollableContainer = _xEditorsFactory.createContainer("scrollable.container", null); //$NON-NLS-1$
    scrollableContainer.setGrabHorizontalSpace(true);
    scrollableContainer.setGrabVerticalSpace(true);
    scrollableContainer.add(scrollable);
    scrollableContainer.setMargin(new Margin(15, 15));
    container.add(scrollableContainer);
    // The order of this array sets the radio indexes: the accept item gets index 0, which
    // okIsPressed compares against.
    final EditorItem acceptLicenseItem = new EditorItem(EULA_LICENSE_ACCEPT, Messages.EULA_ACCEPT_RADIO_BUTTON);
    final EditorItem declineLicenseItem = new EditorItem(EULA_LICENSE_DECLINE, Messages.EULA_DECLINE_RADIO_BUTTON);
    EditorItem[] eulaDecisions = {acceptLicenseItem, declineLicenseItem};
    _radioGroup = _xEditorsFactory.createRadioGroup(EULA_LICENSE_DECISION, eulaDecisions);
    IXContainer radioButtonsContainer = _xEditorsFactory.createContainer("eula.radio.button.container", null); //$NON-NLS-1$
    radioButtonsContainer.setGrabHorizontalSpace(true);
    // Preselects any button whose option name equals EULA_LICENSE_ACCEPT, and adds every button to
    // the container.
    for (IXRadioButton radioButton : _radioGroup.getRadioButtons()) {
      if (EULA_LICENSE_ACCEPT.equals(radioButton.getOptionName())) {
        radioButton.setSelected();
      }
      radioButtonsContainer.add(radioButton);
    }
    container.add(radioButtonsContainer);
    this.addControl(container);
  }

  /**
   * Trace: decline, then No on the confirmation, reopens a fresh dialog built from the same store
   * and text; decline, then Yes, returns false; accept returns true at once. Each refusal to
   * confirm adds one level of recursion.
   */
  public static boolean askToAcceptEula(IParasoftPreferenceStore store, String eulaContent) {
    EulaQuestionDialog eulaDialog = new EulaQuestionDialog(store, eulaContent);
    eulaDialog.open();
    if (eulaDialog.isAccepted()) {
      return true;
    }
    if (askToConfirm()) {
      return false;
    }
    return askToAcceptEula(store, eulaContent);
  }

  /**
   * Returns true only when the user answers YES to the decline confirmation question.
   */
  private static boolean askToConfirm() {
    IXDialogsFactory xDialogsFactory = UUIApplication.get().getXDialogsFactory();
    IXQuestionDialog ixQuestionDialog = xDialogsFactory.createQuestionDialog(
      new AnswersList(DialogAnswer.YES, DialogAnswer.NO));
    ixQuestionDialog.setTitle(Messages.EULA_DIALOG_TITLE);
    ixQuestionDialog.setMessage(Messages.EULA_DECLINE_DIALOG_MESSAGE);
    return DialogAnswer.YES.is(ixQuestionDialog.open());
  }

  @Override
  public void okIsPressed() {
    // Index 0 is the accept item from addAllControls, so any other index counts as declined.
    _accepted = (_radioGroup.getSelected() == 0);
    super.okIsPressed();
  }

  @Override
  public void cancelIsPressed() {
    _accepted = false;
    super.cancelIsPressed();
  }

  protected boolean isAccepted() {
    return _accepted;
  }


}
