package com.ellelia.xtest.common.ui.xeditors.custom;

import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.common.ui.application.UUIApplication;
import com.ellelia.xtest.common.ui.dialogs.DialogAnswer;
import com.ellelia.xtest.common.ui.dialogs.IXDialog;
import com.ellelia.xtest.common.ui.dialogs.IXDialogsFactory;
import com.ellelia.xtest.common.ui.dialogs.IXDirectoryDialog;
import com.ellelia.xtest.common.ui.dialogs.IXFileDialog;
import com.ellelia.xtest.common.ui.xeditors.CompositeValidator;
import com.ellelia.xtest.common.ui.xeditors.IXButton;
import com.ellelia.xtest.common.ui.xeditors.IXButtonListener;
import com.ellelia.xtest.common.ui.xeditors.IXContainer;
import com.ellelia.xtest.common.ui.xeditors.IXEditorValidator;
import com.ellelia.xtest.common.ui.xeditors.IXEditorsFactory;
import com.ellelia.xtest.common.ui.xeditors.IXText;
import com.ellelia.xtest.common.ui.xeditors.URLValidator;

import java.io.File;
import java.util.function.Function;

/**
 * Creates file editor and "browse" button to choose file path.
 */
public class FileChooserControl {

  /**
   * Initialize the file chooser creation.
   * @param sId the id of the file chooser.
   */
  public FileChooserControl(String sId) {
    _sId = sId;
  }

  /**
   * Returns the text editor.
   * @return the text editor
   */
  public IXText getText() {
    return _fileEditor;
  }

  /**
   * Specifies if file chooser is enabled or disabled
   * @param bEnabled
   */
  public void setEnabled(boolean bEnabled) {
    // Before createControl, the editor and button do not exist; the call is logged and ignored.
    if (_fileEditor == null) {
      Logger.getLogger().warn("Editor not initialized yet!"); //$NON-NLS-1$
      return;
    }
    _fileEditor.setEnabled(bEnabled);
    _browseButton.setEnabled(bEnabled);
  }

  /**
   * Sets the title of select file dialog.
   * @param sTitle title of select file dialog.
   */
  public void setDialogTitle(String sTitle) {
    _sDialogTitle = sTitle;
  }

  /**
   * Sets the message of select file dialog.
   * @param sMsg message of select file dialog.
   */
  public void setDialogMsg(String sMsg) {
    _sDialogMsg = sMsg;
  }

  /**
   * Indicates whether it is able to choose directory or not. Default is not.
   * @param bDirMode directory mode.
   */
  public void setDirectoryMode(boolean bDirMode) {
    _bDirMode = bDirMode;
  }

  /**
   * Indicates whether it is able to leave the path empty. Default is not.
   * @param bAllowed true - it's allowed to leave path empty; otherwise - false.
   */
  public void setEmptyPathAllowed(boolean bAllowed) {
    _bEmptyPathAllowed = bAllowed;
  }

  /**
   * Sets the label of the text widget.
   * @param sLabel the label of the text widget.
   */
  public void setLabel(String sLabel) {
    _sLabel = sLabel;
    if (_fileEditor != null) {
      _fileEditor.setLabelText(sLabel);
    }
  }

  /**
   * Sets the filtering of select file dialog.
   * @param filtering The filtering of select file dialog.
   */
  public void setFiltering(IXFileDialog.Filtering filtering) {
    _filtering = filtering;
  }

  /**
   * Sets the variable resolving function.
   * @param pathResolvingFunction the variable resolving function.
   */
  public void setVariablesResolving(Function<String, String> pathResolvingFunction) {
    _variablesResolving = pathResolvingFunction;
  }

  /**
   * Adds a new validator to existing ones. Validator is inserted before existing ones.
   * @param validator validator to add
   */
  public void addValidator(IXEditorValidator validator) {
    // Inserted at index 0, so validators added this way run before the URL validator added in
    // createControl.
    _validator.addValidator(0, validator);
  }

  /**
   * Settings such as directory mode, empty-path flag, label and resolver must be set before this
   * call; the URL validator copies them here and later changes do not reach it. Calling twice adds
   * a second URL validator to the shared composite.
   */
  public IXContainer createControl(IXEditorsFactory factory) {

    IXContainer container = factory.createContainer(FILE_CHOOSER_CONTAINER_ID + _sId, null);
    container.setNumberOfColumns(2);

    String sNonNullLabel = UString.getNotNull(_sLabel);

    _fileEditor = factory.createText(_sId, sNonNullLabel);
    // The URL validator is appended after any validators already added, so it runs last.
    URLValidator urlValidator = new URLValidator(_fileEditor, Messages.INVALID_PATH_ERROR_MESSAGE);
    urlValidator.setEmptyPathAllowed(_bEmptyPathAllowed);
    urlValidator.setDirectoryMode(_bDirMode);
    urlValidator.setVariablesResolving(_variablesResolving);
    _validator.addValidator(urlValidator);
    _fileEditor.setValidator(_validator);
    _browseButton = factory.createButton(BROWSE_BUTTON + _sId, Messages.BROWSE_BUTTON_LABEL);

    _browseButton.registerButtonListener(new IXButtonListener() {

      /**
       * This method contains the code executed after "browse" button is pressed to open dialog with files chooser. If
       * user selects a file, file path is stored in file editor.
       * @return name of the executed action
       */
      @Override
      public String changePressed() {
        IXDialogsFactory dialogFactory = UUIApplication.get().getXDialogsFactory();
        IXDialog dialog;

        // Only an existing path is used as starting point; otherwise the dialog opens with its
        // default location.
        File currentFile = findStartingFile();
        if (_bDirMode) {
          IXDirectoryDialog dirDialog = dialogFactory.createDirectoryDialog();
          if (currentFile != null) {
            dirDialog.setStartingDir(currentFile.getAbsolutePath());
          }

          dialog = dirDialog;

        } else {
          // in standard file chooser mode starting name is local file name, path is something
          // different
          IXFileDialog fileDialog = dialogFactory.createFileDialog();
          if (_filtering != null) {
            fileDialog.setFiltering(_filtering);
          }

          // in file mode, starting path and file name are set separately, so here there is file
          // name and its
          // parent is starting directory
          if (currentFile != null && currentFile.getParent() != null) {
            fileDialog.setStartingDir(currentFile.getParentFile().getAbsolutePath());
            fileDialog.setStartingFileName(currentFile.getName());
          }

          dialog = fileDialog;
        }

        dialog.setTitle(_sDialogTitle);
        dialog.setMessage(_sDialogMsg);

        // opens the dialog and stores the chosen path in the editor
        DialogAnswer answer = dialog.open();
        if (answer == DialogAnswer.OK) {
          // The cast matches the dialog type chosen above, since both depend on the same _bDirMode
          // value.
          String sFile =
            _bDirMode ? ((IXDirectoryDialog)dialog).getDirectory() : ((IXFileDialog)dialog).getFile();
          // The raw chosen path is stored, not a form with variables; resolution is applied only
          // when reading.
          _fileEditor.setValue(sFile);
        }
        // Cancelled dialogs leave the editor value untouched.
        return answer.getText();
      }

      /**
       * Finds file corresponding to values set in editor, if any file is there. File must exists and can be found only
       * if it's provided path is valid. Null value is returned if there is no starting file information.
       * @return existing starting file or null
       */
      private File findStartingFile() {
        String sCurrentFile = _fileEditor.getValue();

        if (UString.isNonEmptyTrimmed(sCurrentFile)) {
          // resolve path only to check if file exists
          sCurrentFile = _variablesResolving.apply(sCurrentFile);
          File file = new File(sCurrentFile);
          if (file.exists()) {
            return file;
          }
        }

        return null;
      }
    });

    container.add(_fileEditor);
    container.add(_browseButton);

    return container;
  }

  /**
   * Component that is built to add a file.
   */
  private IXText _fileEditor = null;

  private IXButton _browseButton = null;

  /**
   * Filtering for files selecting frame.
   */
  private IXFileDialog.Filtering _filtering;

  /**
   * Identity by default, so paths are used as typed unless a resolver is set.
   */
  private Function<String, String> _variablesResolving = Function.identity();

  /**
   * Indicates whether a directory is chosen instead of a file.
   */
  private boolean _bDirMode = false;

  /**
   * Indicates whether it is able to leave the path empty.
   */
  private boolean _bEmptyPathAllowed = false;

  /**
   * Label of the text widget.
   */
  private String _sLabel = null;

  /**
   * Validator of file chooser form widgets.
   */
  private final CompositeValidator _validator = new CompositeValidator();

  /**
   * Title of selecting file dialog frame.
   */
  private String _sDialogTitle = Messages.FILE_DIALOG_TITLE;

  /**
   * Message displayed when choosing file.
   */
  private String _sDialogMsg = Messages.FILE_DIALOG_MESSAGE;

  /**
   * Identifier of the container of files chooser widgets.
   */
  private final String _sId;

  /**
   * Prefixed to _sId so container and button ids stay distinct from the text editor id.
   */
  private static final String FILE_CHOOSER_CONTAINER_ID = "file.chooser.container.id"; //$NON-NLS-1$

  private static final String BROWSE_BUTTON = "browse.button"; //$NON-NLS-1$

}
