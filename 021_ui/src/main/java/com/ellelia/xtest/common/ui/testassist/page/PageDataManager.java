/*
 * Keeps the flow tree, results and variables panels in step with the test assistant by reacting to
 * its state and run callbacks. Incoming input data is routed by its runtime type: JUnit run data
 * rebuilds the flow tree, visitor results are batched and capped before being added, and result or
 * instance focus data repaints the panels and reveals the matching tree nodes. The Results map of
 * tree node to results is shared with the panels, which read it through getCurrentResults and the
 * painter lookups. All three install methods must run, each once, before events, selection changes
 * or dispose reach this object.
 */
package com.ellelia.xtest.common.ui.testassist.page;

import com.ellelia.xtest.common.SafeRunnable;
import com.ellelia.xtest.common.UArrays;
import com.ellelia.xtest.common.api.progress.EmptyProgressMonitor;
import com.ellelia.xtest.common.collections.MultiMap;
import com.ellelia.xtest.common.ui.actions.IAction;
import com.ellelia.xtest.common.ui.actions.IActionProvider;
import com.ellelia.xtest.common.ui.actions.IMenuItem;
import com.ellelia.xtest.common.ui.selection.ISelectionChangedListener;
import com.ellelia.xtest.common.ui.selection.SelectionChangedEvent;
import com.ellelia.xtest.common.ui.testassist.AssistantCore;
import com.ellelia.xtest.common.ui.testassist.AssistantInputData;
import com.ellelia.xtest.common.ui.testassist.AssistantState;
import com.ellelia.xtest.common.ui.testassist.IAssistantListener;
import com.ellelia.xtest.common.ui.testassist.JUnitRunInputData;
import com.ellelia.xtest.common.ui.testassist.UTRunType;
import com.ellelia.xtest.common.ui.testassist.analysis.IFlowTreeVisitor;
import com.ellelia.xtest.common.ui.testassist.analysis.IPostRunVisitorResult;
import com.ellelia.xtest.common.ui.testassist.analysis.VisitorInputData;
import com.ellelia.xtest.common.ui.testassist.flow.AbstractFlowTreeTraverser;
import com.ellelia.xtest.common.ui.testassist.flow.FlowTreeNode;
import com.ellelia.xtest.common.ui.tree.ITreeViewer;
import com.ellelia.xtest.common.ui.xeditors.IXContainer;
import com.ellelia.xtest.common.ui.xeditors.IXEditorsFactory;
import com.ellelia.xtest.common.ui.xeditors.IXTree;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Handles most of data and event logic that is common for results panel, variables panel
 * and flow view panel.
 */
class PageDataManager implements IAssistantListener {

  /**
   * Filled only by flushPendingResults and emptied only by clearResults.
   */
  private final Results _results = new Results();
  private FlowPanel _flowPanel = null;
  private ResultsPanel _resultsPanel = null;
  private VariablesPanel _variablesPanel = null;
  /** Pending, not added results - used to "batch" results additions to save UI refresh calls. */
  private final LinkedList<IPostRunVisitorResult> _pendingResults = new LinkedList<IPostRunVisitorResult>();
  /**
   * Set once a flush finds the results panel already full; later flushes then return at once until
   * a post-run analysis finishes.
   */
  private boolean _bResultsHardLimitReached = false;
  /**
   * Result that was focused when a run began from the ResultFocused state; handed to the results
   * panel when the next post-run analysis starts so its focus can be restored, and dropped when
   * that analysis finishes.
   */
  private IPostRunVisitorResult _previousFocus = null;
  /**
   * Null while instance focus is off; read only when the assistant state is InstanceFocused.
   */
  private InstanceFocus _instanceFocus = null;


  /**
   * The selection listener registered here uses the results and variables panels, so both must be
   * installed before the tree selection changes.
   */
  void installOn( final IXTree<ITreeViewer> tree, final IActionProvider viewActionProvider ) {
    if( _flowPanel != null ) {
      throw new IllegalStateException( "Flow already installed on panel " + _flowPanel );
    }
    _flowPanel = new FlowPanel( tree, this, viewActionProvider );
    _flowPanel.setTreeSelectionListener( new ISelectionChangedListener() {

      public void selectionChanged( SelectionChangedEvent event ) {
        FlowTreeNode[] context = ((FlowPanel.FlowPanelSelectionChangedEvent)event).getContext();
        // While a result is focused, the results filter is left as it is and only the variables
        // panel follows the selected tree context.
        if( AssistantCore.getInstance().getAssistantState() != AssistantState.ResultFocused ) {
          _resultsPanel.filter( new IResultUIFilter.SameTestContextFilter( context ) );
        }
        _variablesPanel.refresh( context );
      }
    } );

    // Forwards selection, open, global and context menu actions to the view's provider, but
    // supplies no toolbar or plain menu actions.
    tree.setActionProvider( new IActionProvider() {

      public void selectionChanged( Object[] aSelectedElements ) {
        viewActionProvider.selectionChanged( aSelectedElements );
      }

      public IMenuItem[] getToolbarMenuActions() {
        return null;
      }

      public IAction getOpenAction() {
        return viewActionProvider.getOpenAction();
      }

      public IMenuItem[] getMenuActions() {
        return null;
      }

      public IAction getGlobalAction( String sActionId ) {
        return viewActionProvider.getGlobalAction( sActionId );
      }

      public IMenuItem[] getContextMenuActions() {
        return viewActionProvider.getContextMenuActions();
      }
    } );

  }


  void installResultsOn( IXContainer resultsContainer, IXEditorsFactory xEditorsFactory ) {
    if( _resultsPanel != null ) {
      throw new IllegalStateException( "Results already installed on panel " + _resultsPanel );
    }
    _resultsPanel = new ResultsPanel( resultsContainer, xEditorsFactory );
  }


  void installVariablesOn( IXContainer variablesContainer, IXEditorsFactory xEditorsFactory ) {
    if( _variablesPanel != null ) {
      throw new IllegalStateException( "Variables already installed on panel " + _variablesPanel );
    }
    _variablesPanel = new VariablesPanel( variablesContainer, xEditorsFactory, this );
  }


  Results getCurrentResults() {
    return _results;
  }


  /**
   * Return focused instance id if focus is on and in instance focus state, -1 otherwise.
   */
  long getFocusedInstanceId() {
    if( _instanceFocus != null && AssistantCore.getInstance().getAssistantState() == AssistantState.InstanceFocused ) {
      return _instanceFocus.getInstanceId();
    }
    return -1;
  }

  
  FlowTreeNode[] getFocusedInstanceNodes() {
    if( _instanceFocus != null && AssistantCore.getInstance().getAssistantState() == AssistantState.InstanceFocused ) {
      return _instanceFocus.getNodes();
    }
    return null;
  }

  
  /**
   * In the ResultFocused state the focused result's painter is returned whatever result is asked
   * for.
   */
  IResultUIPainter getResultUIPainter( IPostRunVisitorResult result ) {
    if( AssistantCore.getInstance().getAssistantState() == AssistantState.ResultFocused ) {
      ResultUI focusedUI = _resultsPanel.getFocusedUI();
      return focusedUI != null ? focusedUI.getPainter() : null;
    } else {
      ResultUI ui = _resultsPanel.getUI( result );
      return ui != null ? ui.getPainter() : null;
    }
  }


  IResultUIPainter getResultUIPainter( FlowTreeNode node ) {
    if( AssistantCore.getInstance().getAssistantState() == AssistantState.ResultFocused ) {
      ResultUI focusedUI = _resultsPanel.getFocusedUI();
      return focusedUI != null ? focusedUI.getPainter() : null;
    } else {
      // Picks the result with the lowest severity value among the node's results that have a UI;
      // with equal severities the first one seen wins. For severities 3, 1, 2 the result with 1 is
      // chosen.
      ResultUI chosen = null;
      IPostRunVisitorResult[] nodeResults = _results.getForNode( node );
      // A node with no results, whether null or empty, has no painter.
      if( UArrays.isEmpty( nodeResults ) ) {
        return null;
      }
      for( IPostRunVisitorResult result : nodeResults ) {
        ResultUI ui = _resultsPanel.getUI( result );
        // Results that are in the map but have no UI in the results panel are ignored.
        if( ui == null ) {
          continue;
        }
        if( chosen == null ) {
          chosen = ui;
        } else if( ui.getResult().getSeverity() < chosen.getResult().getSeverity() ) {
          chosen = ui;
        }
      }
      if( chosen == null ) {
        return null;
      } else {
        return chosen.getPainter();
      }
    }
  }


  boolean hasFlowData() {
    return _flowPanel.hasData();
  }


  public void stateEvent( AssistantState oldState, AssistantState state, AssistantInputData data ) {
    // Remember the focused result when a run begins while a result is focused, so runStarted can
    // ask the results panel to restore it.
    if( state == AssistantState.RunInProgress && oldState == AssistantState.ResultFocused ) {
      ResultUI tmp = _resultsPanel.getFocusedUI();
      if( tmp != null ) {
        _previousFocus = tmp.getResult();
      }
    }
    // Input data is applied only on transitions into or out of result or instance focus; other
    // state changes leave the panels untouched.
    if( state == AssistantState.ResultFocused ||
        oldState == AssistantState.ResultFocused ||
        state == AssistantState.InstanceFocused ||
        oldState == AssistantState.InstanceFocused ) {
      setData( data );
    }
  }


  public void runStarted( UTRunType runType ) {
    // Only a post-run analysis clears earlier results; a JUnit run keeps them until its data
    // arrives.
    if( runType == UTRunType.PostRunAnalysis ) {
      clearResults();
      if( _previousFocus != null ) {
        _resultsPanel.startRestoringFocus( _previousFocus );
      }
    }
  }


  public void runEvent( UTRunType runType, AssistantInputData data ) {
    if( runType == UTRunType.PostRunAnalysis ) {
      setData( data );
    }
  }


  public void runFinished( UTRunType runType, AssistantInputData data ) {
    // A finished JUnit run rebuilds the tree; a finished analysis pushes out the last batch of
    // fewer than ten results, re-enables adding for the next run and ends focus restoring.
    if( runType == UTRunType.JUnitRun ) {
      setData( data );
    } else if( runType == UTRunType.PostRunAnalysis ) {
      flushPendingResults();
      _bResultsHardLimitReached = false;
      if( _previousFocus != null ) {
        _previousFocus = null;
        _resultsPanel.stopRestoringFocus();
      }
    }
  }


  /**
   * Data of any other type, and null, is ignored because every instanceof test fails.
   */
  private void setData( AssistantInputData data ) {
    if( data instanceof JUnitRunInputData ) {
      setJunitRunData( (JUnitRunInputData)data );
    } else if( data instanceof VisitorInputData ) {
      addVisitorData( (VisitorInputData)data );
    } else if( data instanceof FocusInputData ) {
      updateFocus( (FocusInputData)data );
    } else if( data instanceof InstanceFocusInputData ) {
      updateFocus( (InstanceFocusInputData)data );
    }
  }


  private void addVisitorData( VisitorInputData data ) {
    // avoid concurrent adds of results
    synchronized( _pendingResults ) {
      // Results are flushed once ten or more are pending: 4 waiting plus 7 new gives 11 and
      // triggers a flush, while smaller batches wait for the next event or runFinished.
      _pendingResults.addAll( Arrays.asList( data.getResults() ) );
      if( _pendingResults.size() >= 10 ) {
        flushPendingResults();
      }
    }
  }


  /**
   * Adds pending results to the results and flow panels in one batch, showing
   * at most a fixed number of results in total.
   */
  private void flushPendingResults() {
    // avoid concurrent adds of results
    synchronized( _pendingResults ) {
      if( _bResultsHardLimitReached || _pendingResults.isEmpty() ) {
        return;
      }
      final int limit = 100;
      int sizeNow = _resultsPanel.getResultsCount();
      int pendingSize = _pendingResults.size();
      // Trims the pending list so the panel ends at exactly 100 results. With 95 shown and 12
      // pending, pendingToAdd is 5, the last 7 pending results are dropped and 5 are added; with
      // exactly 100 shown, pendingToAdd is 0 and every pending result is dropped.
      if( sizeNow + pendingSize > limit ) {
        int pendingToAdd = limit - sizeNow;
        //-- Clear not used results
        _pendingResults.subList( pendingToAdd, pendingSize ).clear();
      }

      IPostRunVisitorResult[] bucket = _pendingResults.toArray( new IPostRunVisitorResult[ _pendingResults.size() ] );
      _pendingResults.clear();
      // The pending list is emptied before this check, so results are discarded either way. A
      // flush that exactly fills the panel does not set the flag; the next flush sets it and shows
      // the message.
      if( sizeNow >= limit ) {
        _bResultsHardLimitReached = true;
        _resultsPanel.showMessage( "Results limit has been reached, not showing further results." );
        return;
      }

      // The shared map is filled before the results panel and tree are updated, so
      // getResultUIPainter for a node finds both the new result and its UI when the tree is
      // refreshed.
      _results.addResults( bucket );
      _resultsPanel.add( bucket );
      _flowPanel.refreshTree();
    }
  }


  private void setJunitRunData( JUnitRunInputData data ) {
    _flowPanel.rebuildTree( data );
  }


  /**
   * Turning focus off with no explicit target unfocuses whatever result is currently focused.
   */
  private void updateFocus( FocusInputData data ) {
    ResultUI target = data.getResultUI();
    boolean bFocusOn = data.isNewFocusOn();
    if( target == null && !bFocusOn ) {
      // turning off focus without a target: use the currently focused result
      target = _resultsPanel.getFocusedUI();
    }
    _resultsPanel.focus( target, bFocusOn );
    _variablesPanel.refresh();

    // The runnable reads the focused UI when it runs, so after focus is turned off it reveals
    // nothing; otherwise the important nodes are revealed first and the result's own node last.
    _flowPanel.refreshTree( new SafeRunnable() {
      @Override
      protected void runImpl() throws Throwable {
        ResultUI focusedUI = _resultsPanel.getFocusedUI();
        if( focusedUI == null ) {
          return;
        }
        IPostRunVisitorResult result = focusedUI.getResult();
        FlowTreeNode[] aNodes = result.getImportantNodes();
        if( aNodes != null ) {
          for( FlowTreeNode importantNode : aNodes ) {
            _flowPanel.revealForFocus( importantNode, true );
          }
        }

        FlowTreeNode node = result.getNode();
        _flowPanel.revealForFocus( node, true );
      }
    } );
  }


  /**
   * Turning instance focus on walks the flow panel's current input with a single InstanceFinder
   * visitor and keeps the calls it finds; turning it off just drops the stored focus.
   */
  private void updateFocus( InstanceFocusInputData data ) {
    JUnitRunInputData flowPanelInput = _flowPanel.getInput();
    if( !data.isFocusOn() ) {
      _instanceFocus = null;
    } else {
      long instanceId = data.getInstanceId();
      final InstanceFinder instanceFinder = new InstanceFinder( instanceId );
      AbstractFlowTreeTraverser traverser = new AbstractFlowTreeTraverser( flowPanelInput ) {

        @Override
        protected List<IFlowTreeVisitor> createVisitors() {
          List<IFlowTreeVisitor> visitors = new ArrayList<IFlowTreeVisitor>();
          visitors.add( instanceFinder );
          return visitors;
        }
      };
      // The traversal is given EmptyProgressMonitor, so no progress is reported; the finder's
      // calls are read only after run returns.
      traverser.run( EmptyProgressMonitor.getInstance() );
      _instanceFocus = new InstanceFocus( instanceId, instanceFinder.getFoundCalls() );
    }
    _variablesPanel.refresh();

    // The variables panel is refreshed first so it reflects the new instance focus before the
    // results and tree repaint.
    ResultUI focusedResult = _resultsPanel.getFocusedUI();
    if( focusedResult != null ) {
      /*
       * In case focus is in results, then repaint its UI in case it contained in node that
       * should be marked as focus node.
       */
     _resultsPanel.focus( focusedResult, false );
    }
    // Instance nodes are revealed with false as the second argument, where result focus passes
    // true.
    _flowPanel.refreshTree( new SafeRunnable() {

      @Override
      protected void runImpl() throws Throwable {
        if( _instanceFocus == null ) {
          return;
        }
        FlowTreeNode[] aNodes = _instanceFocus.getNodes();
        if( aNodes != null ) {
          for( FlowTreeNode importantNode : aNodes ) {
            _flowPanel.revealForFocus( importantNode, false );
          }
        }
      }
    } );
  }


  /**
   * Pending results that have not yet been flushed are not discarded here, and the variables panel
   * is refreshed with a null context.
   */
  void clearResults() {
    _results.clearResults();
    _resultsPanel.clear();
    _variablesPanel.refresh( null );
    _flowPanel.refreshTree();
  }


  /**
   * Requires all three panels to have been installed.
   */
  void dispose() {
    _resultsPanel.dispose();
    _variablesPanel.dispose();
    _flowPanel.dispose();
  }


  /**
   * Result store keyed by flow tree node, each key holding a set of results; every method is
   * synchronized on the instance so flushes and panel reads do not interleave.
   */
  static final class Results {

    private final MultiMap<FlowTreeNode, IPostRunVisitorResult> _resultsMap = new MultiMap<FlowTreeNode, IPostRunVisitorResult>();


    /**
     * Scans every key, so cost grows with the number of nodes that have results.
     */
    synchronized boolean hasForChild( FlowTreeNode node ) {
      for( FlowTreeNode resultNode : _resultsMap.keySet() ) {
        if( resultNode.isChildOf( node ) ) {
          return true;
        }
      }
      return false;
    }


    synchronized boolean hasForNode( FlowTreeNode node ) {
      return _resultsMap.containsKey( node );
    }


    /**
     * Returns a new array copied from the node's set, or null when the node has no results.
     */
    synchronized IPostRunVisitorResult[] getForNode( FlowTreeNode node ) {
      Set<IPostRunVisitorResult> set = _resultsMap.get( node );
      if( set == null ) {
        return null;
      } else {
        return set.toArray( new IPostRunVisitorResult[ set.size() ] );
      }
    }


    /**
     * Gathers the results of every node that is a child of the given node, in ascending severity
     * when bSorted is set; returns an empty array, not null, when none match.
     */
    synchronized IPostRunVisitorResult[] getForChild( FlowTreeNode node, boolean bSorted ) {
      List<IPostRunVisitorResult> results = new ArrayList<IPostRunVisitorResult>();
      for( Map.Entry<FlowTreeNode, Set<IPostRunVisitorResult>> entry : _resultsMap.entrySet() ) {
        FlowTreeNode resultNode = entry.getKey();
        if( resultNode.isChildOf( node ) ) {
          results.addAll( entry.getValue() );
        }
      }
      if( bSorted ) {
        Collections.sort( results, RESULTS_COMPARATOR );
      }
      return results.toArray( new IPostRunVisitorResult[ 0 ] );
    }


    /**
     * Private, yet called from the enclosing manager, which Java allows for members of a nested
     * class.
     */
    private synchronized void addResults( IPostRunVisitorResult[] results ) {
      for( IPostRunVisitorResult result : results ) {
        FlowTreeNode node = result.getNode();
        _resultsMap.add( node, result );
      }
    }


    private synchronized void clearResults() {
      _resultsMap.clear();
    }
  }


  /**
   * Keeps focus information related to instance focus.
   */
  private static final class InstanceFocus {

    private final long _instanceId;
    private final FlowTreeNode[] _aFocusedNodes;


    public InstanceFocus( long instanceId, FlowTreeNode[] aInstanceFocus ) {
      _instanceId = instanceId;
      _aFocusedNodes = aInstanceFocus;
    }


    long getInstanceId() {
      return _instanceId;
    }


    FlowTreeNode[] getNodes() {
      return _aFocusedNodes;
    }
  }

  /**
   * Orders results by ascending severity value: severities 2 and 5 compare as -1, equal severities
   * as 0.
   */
  private final static Comparator<IPostRunVisitorResult> RESULTS_COMPARATOR = new Comparator<IPostRunVisitorResult>() {

    public int compare( IPostRunVisitorResult r1, IPostRunVisitorResult r2 ) {
      return r1.getSeverity() < r2.getSeverity() ? -1 : r1.getSeverity() == r2.getSeverity() ? 0 : 1;
    }
  };
}
