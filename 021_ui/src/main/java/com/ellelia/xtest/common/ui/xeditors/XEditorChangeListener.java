package com.ellelia.xtest.common.ui.xeditors;

import com.ellelia.xtest.common.ui.xeditors.page.XControlsPage;
import com.ellelia.xtest.preference.api.IParasoftPropertyChangeListener;
import com.ellelia.xtest.preference.api.ParasoftPropertyChangeEvent;

/**
 * Hands the change events of an editor on to the page that holds it.
 */
public class XEditorChangeListener implements IParasoftPropertyChangeListener {

  private final XControlsPage _page;

  private final IXEditor _editor;

  public XEditorChangeListener( XControlsPage page, IXEditor editor ) {
    _page = page;
    _editor = editor;
  }

  @Override
  public void propertyChange( ParasoftPropertyChangeEvent event ) {
    // Passes the editor along so the page knows which of its editors changed.
    _page.propertyChange( _editor, event );
  }
}
