/*
 * Keeps one ResultUI per analysis result and shows their controls in a results container, below a
 * heading row made of an icon and a message. Methods that change the results update the map on the
 * calling thread and pass the widget work to a runnable through runInUIThread; each runnable does
 * nothing once dispose has set the disposed flag. Focus restoration after a run follows a fixed
 * order. startRestoringFocus records the old focused result. add then hides each new control,
 * marking matching ones Focused and the rest Disabled. stopRestoringFocus shows them again and
 * either requests the ResultFocused state or reports that the old focus was not found.
 */
package com.ellelia.xtest.common.ui.testassist.page;

import com.ellelia.xtest.common.SafeRunnable;
import com.ellelia.xtest.common.SafeThread;
import com.ellelia.xtest.common.UArrays;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.common.ui.UCommonImageProvider;
import com.ellelia.xtest.common.ui.application.UUIApplication;
import com.ellelia.xtest.common.ui.testassist.AssistantCore;
import com.ellelia.xtest.common.ui.testassist.AssistantState;
import com.ellelia.xtest.common.ui.testassist.analysis.IPostRunVisitorResult;
import com.ellelia.xtest.common.ui.testassist.flow.FlowTreeNode;
import com.ellelia.xtest.common.ui.xeditors.IXContainer;
import com.ellelia.xtest.common.ui.xeditors.IXControl;
import com.ellelia.xtest.common.ui.xeditors.IXEditorsFactory;
import com.ellelia.xtest.common.ui.xeditors.IXLabel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The panel which is used to present list of all results.
 * 
 */
class ResultsPanel
{
  /**
   * Map of all {@link ResultUI} for results contained in panel.
   */
  private final Map<IPostRunVisitorResult, ResultUI> _resultUIs         = new ConcurrentHashMap<IPostRunVisitorResult, ResultUI>();
  private final IXEditorsFactory                     _xEditorsFactory;
  /**
   * Non-null only between startRestoringFocus and stopRestoringFocus; while it is set, add hides
   * new controls and matches them against it.
   */
  private IPostRunVisitorResult                      _previouslyFocused = null;

  /**
   * Set by dispose; each deferred runnable checks it first and returns, so no widget is touched
   * after disposal.
   */
  private boolean                                    _bDisposed         = false;

  private final IXContainer                          _resultsContainer;
  private final IXLabel                              _headImg;
  private final IXLabel                              _headLabel;

  /**
   * Id of the heading row; clear removes every other child of the results container but keeps this
   * one.
   */
  private static final String                        HEADING_CONTAINER_ID     = "resultsContainerHead";                  //$NON-NLS-1$
  /**
   * An empty message also hides the heading icon, see updateMessage.
   */
  private static final String                        NO_MESSAGE               = "";                                      //$NON-NLS-1$
  private static final String                        NOTHING_IN_SCOPE_MESSAGE = "No suggestions for flow elements in current scope...";                                       //$NON-NLS-1$
  private static final String                        RESTORING_FOCUS_MESSAGE  = "Waiting for suggestions to restore focus...";                                            //$NON-NLS-1$
  private static final String                        PREVIOUS_FOCUS_NOT_FOUND_MESSAGE = "The suggestion you were previously focused on was not reported."; //$NON-NLS-1$

  ResultsPanel( IXContainer resultsContainer, IXEditorsFactory xEditorsFactory )
  {
    _xEditorsFactory = xEditorsFactory;

    _resultsContainer = resultsContainer;
    IXContainer head = _xEditorsFactory.createContainer( HEADING_CONTAINER_ID, null );
    head.setNumberOfColumns( 2 );
    head.setColumnsEqualWidth( false );
    head.setGrabHorizontalSpace( true );

    _headImg = _xEditorsFactory.createImage( "headImg", //$NON-NLS-1$
      UCommonImageProvider.getInstance().getImage( "info_vs.gif" ) );
    _headImg.setVisible( false );
    head.add( _headImg );

    _headLabel = _xEditorsFactory.createLabel( "headLabel", NO_MESSAGE ); //$NON-NLS-1$
    _headLabel.setGrabHorizontalSpace( true );
    _headLabel.setWrap( false );
    head.add( _headLabel );

    _resultsContainer.add( head );
  }

  int getResultsCount()
  {
    return _resultUIs.size();
  }

  Collection<ResultUI> getUIs()
  {
    // Returns a snapshot copy, so callers can iterate it while results are added or cleared.
    return new ArrayList<ResultUI>( _resultUIs.values() );
  }

  ResultUI getUI( IPostRunVisitorResult result )
  {
    return _resultUIs.get( result );
  }

  ResultUI getFocusedUI()
  {
    // Returns the first Focused UI in map iteration order, or null when none is focused.
    for( ResultUI ui : _resultUIs.values() ) {
      if( ui.getState() == ResultUIState.Focused ) {
        return ui;
      }
    }
    return null;
  }

  void dispose()
  {
    // Only sets the flag; runnables already queued still run but return at once.
    _bDisposed = true;
  }

  void showMessage( String sMsg )
  {
    // Shown in the heading and cleared after 6000 ms unless another message has replaced it in the
    // meantime.
    TemporaryMessage message = new TemporaryMessage( sMsg, 6000 );
    message.show();
  }

  /**
   * Add results to panel
   * 
   * @param results results to be shown in panel
   */
  void add( IPostRunVisitorResult[] results )
  {
    // A null or empty array schedules no UI work.
    if( UArrays.isEmpty( results ) ) {
      return;
    }
    final List<ResultUI> newResultUIs = new ArrayList<ResultUI>();
    for( IPostRunVisitorResult result : results ) {
      ResultUI resultUI = new ResultUI( result, _xEditorsFactory );
      // The map entry is made now, on the caller's thread; a result equal to one already present
      // replaces that result's UI in the map.
      _resultUIs.put( result, resultUI );
      newResultUIs.add( resultUI );
    }

    UUIApplication.get().runInUIThread( true, new SafeRunnable()
    {
      @Override
      protected void runImpl()
      {
        if( _bDisposed ) {
          return;
        }

        _resultsContainer.beginUIOperations();
        for( ResultUI ui : newResultUIs ) {
          // getControl must come before setFocus, because setState uses the widgets that control
          // creation assigns.
          IXControl control = ui.getControl();
          _resultsContainer.add( control );
          // While restoring, each new result becomes Focused if it matches the old focus and
          // Disabled otherwise, and stays hidden until stopRestoringFocus shows it.
          if( _previouslyFocused != null ) {
            boolean bIsFocusTarget = isRestoredFocusTarget( ui );
            setFocus( ui, true, bIsFocusTarget );
            control.setVisible( false ); // hidden until focus restoring is finished
          }
        }

        if( _resultUIs.isEmpty() ) {
          updateMessage( NOTHING_IN_SCOPE_MESSAGE );
        }
        _resultsContainer.endUIOperations();
      }
    } );
  }

  /**
   * Removes all results from panel.
   */
  void clear()
  {
    // The map is emptied at once; the widgets are removed later on the UI thread.
    _resultUIs.clear();

    UUIApplication.get().runInUIThread( true, new SafeRunnable()
    {
      @Override
      protected void runImpl()
      {
        if( _bDisposed ) {
          return;
        }

        _resultsContainer.beginUIOperations();
        updateMessage( NO_MESSAGE );
        // Iterates a copy because controls are removed from the container inside the loop.
        Collection<IXControl> controls = new ArrayList<IXControl>( _resultsContainer.getControls() );
        for( IXControl control : controls ) {
          if( !HEADING_CONTAINER_ID.equals( control.getId() ) ) {
            _resultsContainer.remove( control );
          }
        }
        _resultsContainer.endUIOperations();
      }
    } );
  }

  void filter( final IResultUIFilter filter )
  {
    UUIApplication.get().runInUIThread( false, new SafeRunnable()
    {
      @Override
      protected void runImpl()
      {
        if( _bDisposed ) {
          return;
        }

        _resultsContainer.beginUIOperations();
        boolean bAnyVisible = false;
        for( ResultUI resultUI : _resultUIs.values() ) {
          IXControl control = resultUI.getControl();
          boolean bIsCurrentlyVisible = control.isVisible();
          boolean bShouldBeVisible = filter.accepts( resultUI );
          bAnyVisible |= bShouldBeVisible;
          // XOR changes visibility only where it differs from the filter's verdict; e.g. a visible
          // control that the filter rejects gives true ^ false, so it is hidden.
          if( bIsCurrentlyVisible ^ bShouldBeVisible ) {
            control.setVisible( bShouldBeVisible );
          }
        }

        // When the filter rejects every result, or there are none, the heading says that nothing
        // is in scope.
        updateMessage( bAnyVisible ? NO_MESSAGE : NOTHING_IN_SCOPE_MESSAGE );
        _resultsContainer.endUIOperations();
      }
    } );
  }

  /**
   * Makes result focused or unfocused in panel.
   * 
   * @param target {@link ResultUI} for result to be focused/unfocused
   * @param bFocusOn <code>true</code> to focus or <code>false</code> to unfocus
   */
  void focus( final ResultUI target, final boolean bFocusOn )
  {
    UUIApplication.get().runInUIThread( false, new SafeRunnable()
    {
      @Override
      protected void runImpl()
      {
        if( _bDisposed ) {
          return;
        }

        // With bFocusOn true the target becomes Focused and every other result Disabled; with
        // false all of them, the target included, return to Normal.
        for( ResultUI resultUI : _resultUIs.values() ) {
          boolean bIsFocusTarget = resultUI.equals( target );
          setFocus( resultUI, bFocusOn, bIsFocusTarget );
        }
      }
    } );
  }

  void startRestoringFocus( IPostRunVisitorResult previouslyFocused )
  {
    // add treats new results as restore candidates only if this is set before they are added.
    _previouslyFocused = previouslyFocused;

    safelyUpdateHeading( RESTORING_FOCUS_MESSAGE );
  }

  void stopRestoringFocus()
  {
    // Cleared first, so results added after this point are shown normally.
    _previouslyFocused = null;
    // Focus counts as restored if add marked some result Focused while _previouslyFocused was set.
    final ResultUI restored = getFocusedUI();
    final boolean bFocusRestored = restored != null;

    UUIApplication.get().runInUIThread( true, new SafeRunnable()
    {
      @Override
      protected void runImpl()
      {
        if( _bDisposed ) {
          return;
        }

        _resultsContainer.beginUIOperations();
        // When nothing was restored, a temporary message is shown and every result is reset to
        // Normal.
        if( bFocusRestored ) {
          ResultsPanel.this.updateMessage( NO_MESSAGE );
        } else {
          showMessage( PREVIOUS_FOCUS_NOT_FOUND_MESSAGE );
        }

        for( ResultUI ui : _resultUIs.values() ) {
          if( !bFocusRestored ) {
            ResultsPanel.setFocus( ui, false, false );
          }
          // Unhides the controls that add kept hidden during restoration.
          ui.getControl().setVisible( true );
        }
        _resultsContainer.endUIOperations();
      }
    } );

    // The assistant is asked to enter ResultFocused for the restored result, with the same input
    // the focus link sends.
    if( bFocusRestored ) {
      Logger.getLogger().info( "Restoring focus after run on " + restored.getResult().getMessage() ); //$NON-NLS-1$
      AssistantCore.getInstance().requestState( AssistantState.ResultFocused, new FocusInputData( restored, true ) );
    }
  }

  private static void setFocus( ResultUI resultUI, boolean bFocusOn, boolean bIsFocusTarget )
  {
    // The focus target becomes Focused or Normal, and any other result Disabled or Normal,
    // according to bFocusOn.
    if( bIsFocusTarget ) {
      resultUI.setState( bFocusOn ? ResultUIState.Focused : ResultUIState.Normal );
    } else {
      resultUI.setState( bFocusOn ? ResultUIState.Disabled : ResultUIState.Normal );
    }
  }

  /**
   * Matches a new result to the previous focus by the same class, an equal message and the same
   * chain of node names up to the root; requires _previouslyFocused to be non-null.
   */
  private boolean isRestoredFocusTarget( ResultUI ui )
  {
    IPostRunVisitorResult result = ui.getResult();
    if( !result.getClass().equals( _previouslyFocused.getClass() ) ) {
      return false;
    }
    if( !result.getMessage().equals( _previouslyFocused.getMessage() ) ) {
      return false;
    }
    FlowTreeNode focusedNode = _previouslyFocused.getNode();
    FlowTreeNode node = result.getNode();
    if( !matchingFocusedPath( focusedNode, node ) ) {
      return false;
    }
    return true;
  }

  private static boolean matchingFocusedPath( FlowTreeNode node1, FlowTreeNode node2 )
  {
    // Walks both parent chains in step, comparing names, and is true only if they also end
    // together; e.g. B/C against A/B/C matches C and B, but then one side is null while the other
    // is A, so the result is false.
    while( node1 != null && node2 != null ) {
      if( !node1.getName().equals( node2.getName() ) ) {
        return false;
      }
      node1 = node1.getParent();
      node2 = node2.getParent();
    }
    if( node1 != null || node2 != null ) {
      return false;
    }
    return true;
  }

  private void safelyUpdateHeading( final String sMessage )
  {
    // Heading changes go through the UI thread and are skipped after dispose.
    UUIApplication.get().runInUIThread( false, new SafeRunnable()
    {
      @Override
      protected void runImpl()
      {
        if( _bDisposed ) {
          return;
        }

        updateMessage( sMessage );
      }
    } );
  }

  private void updateMessage( String sMsg )
  {
    // The icon shows only for a non-empty message, so NO_MESSAGE hides it.
    _headImg.setVisible( !UString.isEmpty( sMsg ) );
    _headLabel.setLabelText( sMsg );
  }

  /**
   * Background thread that shows a message, waits for the timeout and then clears the heading.
   */
  private final class TemporaryMessage extends SafeThread
  {

    private final String _sMessage;
    private final long   _timeout;

    public TemporaryMessage( String sMessage, long timeout )
    {
      super( "UTA temporary message handler" ); //$NON-NLS-1$
      _sMessage = sMessage;
      _timeout = timeout;
    }

    public void show()
    {
      safelyUpdateHeading( _sMessage );
      start();
    }

    @Override
    protected void runImpl()
    {
      try {
        // An interrupt is logged, and the clearing check still runs afterwards.
        sleep( _timeout );
      } catch( InterruptedException e ) {
        Logger.getLogger().error( e );
      }
      // Clears only if the heading still shows this message, so a newer message is not erased
      // early.
      if( _sMessage.equals( _headLabel.getLabelText() ) ) {
        safelyUpdateHeading( NO_MESSAGE );
      }
    }
  }
}
