/*
 * Builds a page that asks whether to convert suppressions and records the user's answer for the
 * caller. addAllControls lays out the page: an explanation with a documentation link, a header
 * counting invalid paths when there are any, a pointer to the console, a do-not-show-again
 * checkbox and an OK button relabeled Convert. It then writes the details to the console.
 * setInvalidPaths must be called before the controls are built, because both the header and the
 * console output read the size of that list. The button handlers set flags that the caller reads
 * later through the getters.
 */
package com.ellelia.xtest.common.ui.suppressions;

import com.ellelia.xtest.common.api.MessageSeverity;
import com.ellelia.xtest.common.api.console.IConsole;
import com.ellelia.xtest.common.ui.IBrowser;
import com.ellelia.xtest.common.ui.actions.HelpSupportActionsFactory;
import com.ellelia.xtest.common.ui.application.UIServiceContext;
import com.ellelia.xtest.common.ui.application.UUIApplication;
import com.ellelia.xtest.common.ui.dialogs.IDialogUIWithProgress;
import com.ellelia.xtest.common.ui.xeditors.IXCheckBox;
import com.ellelia.xtest.common.ui.xeditors.IXContainer;
import com.ellelia.xtest.common.ui.xeditors.IXEditorsFactory;
import com.ellelia.xtest.common.ui.xeditors.IXHyperlink;
import com.ellelia.xtest.common.ui.xeditors.IXLabel;
import com.ellelia.xtest.common.ui.xeditors.LayoutOptions;
import com.ellelia.xtest.common.ui.xeditors.page.XControlsPage;
import com.ellelia.xtest.preference.api.IParasoftPreferenceStore;

import java.util.List;

public class SuppressionInFileConvertDialog extends XControlsPage {

  public boolean open() {
    return _dialogUI.open();
  }

  @Override
  public void addAllControls() {
    IXContainer mainContainer = _xEditorsFactory.createContainer(MAIN_CONTAINER_ID, null);

    // A one-column container holds the first message, and below it a row with the second message
    // and the link.
    IXContainer messageContainer = _xEditorsFactory.createContainer(MESSAGE_CONTAINER_ID, null);
    messageContainer.setNumberOfColumns(1);
    messageContainer.setLayoutOptions(new LayoutOptions(0, 0));
    IXLabel lbl1 = _xEditorsFactory.createLabel(MESSAGE_LABEL_ID, Messages.SUPPRESSION_STARTUP_MAIN_MESSAGE_1);
    lbl1.setWrap(true);
    lbl1.setGrabHorizontalSpace(true);
    // The second message goes into the hyperlink row, not the message container, so it sits beside
    // the link on the same line.
    IXLabel lbl2 = _xEditorsFactory.createLabel(MESSAGE_LABEL_ID, Messages.SUPPRESSION_STARTUP_MAIN_MESSAGE_2);
    messageContainer.add(lbl1);

    IXContainer hyperlinkContainer = _xEditorsFactory.createContainer(MESSAGE_CONTAINER_ID, null);
    hyperlinkContainer.setNumberOfColumns(2);
    hyperlinkContainer.setLayoutOptions(new LayoutOptions(0, 0));
    // The two columns of the link row are not forced to the same width.
    hyperlinkContainer.setColumnsEqualWidth(false);

    IXHyperlink hyperlink = _xEditorsFactory.createHyperlink(DOCUMENTATION_HYPERLINK_ID, Messages.SEE_DOCUMENTATION);

    hyperlink.addHyperlinkListener(new IXHyperlink.IHyperlinkListener() {

      @Override
      public void linkActivated() {
        // Opens the online documentation page whose link is built from the hyperlink's id.
        IBrowser browser = UUIApplication.get().getBrowser(true);
        browser.showPage(HelpSupportActionsFactory.createOnlineDocLink(null, DOCUMENTATION_HYPERLINK_ID));
      }
    });

    hyperlinkContainer.add(lbl2);
    hyperlinkContainer.add(hyperlink);
    messageContainer.add(hyperlinkContainer);

    mainContainer.add(messageContainer);
    // This label is null when no path is invalid, and then the console hint uses the first text.
    // Otherwise the header is added and the second text follows it.
    IXLabel invalidLabel = createInvalidPathsLabel();
    String infoOnConsoleLabel = Messages.SEE_CONSOLE1;
    if (invalidLabel != null) {
      mainContainer.add(invalidLabel);
      infoOnConsoleLabel = Messages.SEE_CONSOLE2;
    }

    IXLabel infoOnConsole = _xEditorsFactory.createLabel(MESSAGE_LABEL_ID, infoOnConsoleLabel);
    mainContainer.add(infoOnConsole);

    // Kept in a field because cancelIsPressed reads its value later.
    doNotShowMeAgain = _xEditorsFactory.createCheckBox(DO_NOT_SHOW_AGAIN_ID, Messages.DO_NOT_SHOW_AGAIN);
    mainContainer.add(doNotShowMeAgain);

    _dialogUI.setOkButtonLabel(Messages.CONVERT);

    addControl(mainContainer);

    // Console output is written as part of building the page, so it repeats every time
    // addAllControls runs.
    printToConsole();
  }

  @Override
  public void cancelIsPressed() {
    Logger.getLogger().debug("cancel button hit by the user");
    // The checkbox value is saved only on cancel. Pressing Convert leaves _doNotAskAgainValue
    // false whatever the checkbox shows.
    if(doNotShowMeAgain != null) {
      _doNotAskAgainValue = doNotShowMeAgain.getValue();
      Logger.getLogger().warn("_doNotAskAgainValue=" + _doNotAskAgainValue);
    }
    else {
      Logger.getLogger().warn("doNotShowMeAgain checkbox cannot be null!!!!");
    }
    _cancelPressed = true;
    super.cancelIsPressed();
  }

  @Override
  public void okIsPressed() {
    _convertPressed = true;
    super.okIsPressed();
  }

  private IXLabel createInvalidPathsLabel() {
    // Zero invalid paths yields null and one uses the singular header. More paths, for example
    // three, format the count 3 into the plural header.
    if (_invalidPaths.size() == 1) {
      return _xEditorsFactory.createLabel(INVALID_CONTAINER_ID, Messages.INVALID_PATHS_HEADER_MESSAGE_SINGLE);
    } else if (_invalidPaths.size() > 1) {
      return _xEditorsFactory.createLabel(INVALID_CONTAINER_ID, String.format(Messages.INVALID_PATHS_HEADER_MESSAGE, _invalidPaths.size()));
    }
    return null;
  }

  /**
   * The zip path is used only in the console line that names the backup file.
   */
  public SuppressionInFileConvertDialog(IParasoftPreferenceStore store, IDialogUIWithProgress dialogUI, IXEditorsFactory xEditorsFactory, String zipFilePath) {
    this(store, dialogUI, xEditorsFactory);
    _zipFilePath = zipFilePath;
  }

  private SuppressionInFileConvertDialog(IParasoftPreferenceStore store, IDialogUIWithProgress dialogUI, IXEditorsFactory xEditorsFactory) {
    super(store, dialogUI, xEditorsFactory);
    _dialogUI = dialogUI;

    // Registers the store default for the in-file suppression location, a fixed file name under
    // the ${file_loc} variable.
    store.setDefault("suppression.infile.location", "${file_loc}/" + "parasoft.suppress"); //$NON-NLS-1$ //$NON-NLS-2$
  }

  private void printToConsole() {
    IConsole console = UIServiceContext.get().getConsole();
    // With no console, the details are skipped and only a traced warning is logged; the page is
    // still built.
    if (console == null) {
      Logger.getLogger().warnTrace("Got null console!");
      return;
    }

    console.writeln("");
    console.writeln(Messages.CONSOLE_INTRO, MessageSeverity.HIGH);
    Logger.getLogger().debug(Messages.CONSOLE_INTRO);

    // The invalid-path block is written only when the list is non-empty: a heading, then one line
    // per path, framed by blank lines.
    if (_invalidPaths.size() != 0) {
      console.writeln("");
      console.writeln(Messages.CONSOLE_CANNOT_CONVERT, MessageSeverity.HIGH);
      Logger.getLogger().debug(Messages.CONSOLE_CANNOT_CONVERT);
      for (String path : _invalidPaths) {
        console.writeln(path, MessageSeverity.HIGH);
        Logger.getLogger().debug(path);
      }
      console.writeln("");
    }

    // Every console line here is also written to the debug log.
    console.writeln(Messages.CONSOLE_BACKUP_FILE + " " + _zipFilePath, MessageSeverity.HIGH);
    Logger.getLogger().debug(Messages.CONSOLE_BACKUP_FILE + " " + _zipFilePath);

  }

  public boolean isDoNotAskMeAgainChecked() {
    return _doNotAskAgainValue;
  }

  public boolean isCancelPressed() {
    return _cancelPressed;
  }

  public boolean isConvertPressed() {
    return _convertPressed;
  }

  public void setInvalidPaths(List<String> invalidPaths) {
    _invalidPaths = invalidPaths;
  }

  private final IDialogUIWithProgress _dialogUI;
  /**
   * Stays false unless cancel is pressed while the checkbox is ticked.
   */
  private boolean                     _doNotAskAgainValue  = false;
  private IXCheckBox                  doNotShowMeAgain;
  private String                      _zipFilePath;
  private List<String>                _invalidPaths;
  private boolean                     _cancelPressed       = false;
  private boolean                     _convertPressed      = false;
  public static final String          DO_NOT_SHOW_AGAIN_ID = "suppression.dialog.importer.checkbox";
  private static final String         MAIN_CONTAINER_ID    = "suppression.dialog.importer.container";
  private static final String         MESSAGE_LABEL_ID     = "suppression.dialog.importer.message";
  private static final String         INVALID_CONTAINER_ID = "suppression.dialog.importer.invalidContainer";
  private static final String         MESSAGE_CONTAINER_ID = "suppression.dialog.importer.main.message";
  /**
   * Also passed to createOnlineDocLink as the key of the documentation page.
   */
  private final static String         DOCUMENTATION_HYPERLINK_ID = "suppressions_migration";
}
