package com.ellelia.xtest.common.ui.editors.text;

import com.ellelia.xtest.resource.api.IFile;

import java.net.URI;
import java.util.List;
import java.util.Optional;

/**
 * The text editors of the application: opens them and tells listeners when editors are opened,
 * saved or closed.
 */
public interface ITextEditorsManager {

  void addEditorsListener( ITextEditorListener listener );

  void removeEditorsListener( ITextEditorListener listener );

  /**
   * @return the opened editor, <code>null</code> if none could be opened
   */
  ITextEditor openEditor( IFile file );

  /**
   * Opens a file that is not in the workspace.
   */
  Optional<ITextEditor> openExternalEditor( URI fileUri );

  /**
   * @return the editors open now
   */
  List<ITextEditor> getOpenedEditors();
}
