/*
 * Keeps the assist action bar in step with the current context. The constructor puts a loader
 * image first in the bar and collects a fixed list of actions: three built-in ones, then any the
 * IDE service supplies. On each updateActions call, every control after the loader is removed.
 * Then each action gets the new context and, if it applies, is added as a link made by
 * ActionLinksFactory.
 */
package com.ellelia.xtest.common.ui.testassist.page.status;

import com.ellelia.xtest.common.ui.UCommonImageProvider;
import com.ellelia.xtest.common.ui.images.IXTestImage;
import com.ellelia.xtest.common.ui.testassist.AssistantCore;
import com.ellelia.xtest.common.ui.testassist.IAssistantIDEService;
import com.ellelia.xtest.common.ui.testassist.page.status.actions.AddDocsAction;
import com.ellelia.xtest.common.ui.testassist.page.status.actions.ITestAssistAction;
import com.ellelia.xtest.common.ui.testassist.page.status.actions.RunTestsAction;
import com.ellelia.xtest.common.ui.testassist.page.status.actions.SwitchContextAction;
import com.ellelia.xtest.common.ui.xeditors.IXContainer;
import com.ellelia.xtest.common.ui.xeditors.IXControl;
import com.ellelia.xtest.common.ui.xeditors.IXEditorsFactory;
import com.ellelia.xtest.common.ui.xeditors.IXHyperlink;
import com.ellelia.xtest.common.ui.xeditors.IXLabel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Manages action bar of the test assistant.
 */
class AssistActionsManager {

  AssistActionsManager( IXContainer actionBar_, IXEditorsFactory editorsFactory_,
    IUIOperationsSynchronizer synchronizer_ ) {
    _actionBar = actionBar_;
    _linksFactory = new ActionLinksFactory( editorsFactory_, synchronizer_ );

    // The loader is added before any link, so it is always the first control, and
    // startUpdatingActions relies on that when it keeps the first control.
    IXLabel loader = editorsFactory_.createImage( "actionBarLoaderImage", IMAGE_LOADING );
    _actionBar.add( loader );

    collectActions();
  }

  /**
   * List order sets link order: the built-in actions come first, then the IDE's own. A null list
   * from the IDE adds nothing.
   */
  private void collectActions() {
    _actions.add( new SwitchContextAction() );
    _actions.add( new AddDocsAction() );
    _actions.add( new RunTestsAction() );

    IAssistantIDEService ide = AssistantCore.getInstance().getIDEService();
    List<ITestAssistAction> ideActions = ide.getTestAssistActions();
    if( ideActions != null ) {
      _actions.addAll( ideActions );
    }
  }

  /**
   * Every action receives the context, even one that then does not apply, so each action keeps the
   * latest context.
   */
  void updateActions( LiveAssistContext context_ ) {
    startUpdatingActions();
    for( ITestAssistAction action : _actions ) {
      action.setContext( context_ );
      if( action.applies() ) {
        addLink( action );
      }
    }
  }

  private void startUpdatingActions() {
    // Removal runs between beginUIOperations and endUIOperations, and the end call is in a finally
    // block so it still runs if a removal throws.
    _actionBar.beginUIOperations();
    try {
      // We always leave the first control - it is the loader
      ArrayList<IXControl> controls = new ArrayList<IXControl>( _actionBar.getControls() );
      Iterator<IXControl> iterator = controls.iterator();
      // Skips the loader; this needs at least one control in the bar, or next() throws
      // NoSuchElementException.
      iterator.next();
      while( iterator.hasNext() ) {
        IXControl c = iterator.next();
        _actionBar.remove( c );
      }
    } finally {
      _actionBar.endUIOperations();
    }
  }

  private void addLink( ITestAssistAction action_ ) {
    IXHyperlink link = _linksFactory.createActionItem( action_ );
    // The column count becomes the control count plus one before the add, so all controls stay on
    // one row; for example, the loader plus two links is 3 controls, so 4 columns are set for the
    // third link.
    _actionBar.setNumberOfColumns( _actionBar.getControls().size() + 1 );
    _actionBar.add( link );
  }

  private final List<ITestAssistAction> _actions = new ArrayList<ITestAssistAction>();
  private final IXContainer _actionBar;
  private final ActionLinksFactory _linksFactory;

  private static final IXTestImage IMAGE_LOADING = UCommonImageProvider.getInstance().getImage(
    "refresh_conn.gif" ); //$NON-NLS-1$
}
