/*
 * Builds a view page with a live status panel on top and, below it, a page book that switches
 * between a test-flow tree (with Findings and Variables tabs beside it) and an info message page.
 * In initialize the page registers itself and its PageDataManager as listeners on the
 * AssistantCore singleton. Run start and finish events call updateViewedPage, which reads the
 * JUnit run state and chooses the page to show. updateViewedPage dereferences the page book and
 * info label that createFlowTree assigns, so those controls must already be built when it runs.
 */
package com.ellelia.xtest.common.ui.testassist.page;

import com.ellelia.xtest.common.SafeRunnable;
import com.ellelia.xtest.common.XColor;
import com.ellelia.xtest.common.preferences.PPreferenceStore;
import com.ellelia.xtest.common.ui.actions.ActionProviderSelectionAdapter;
import com.ellelia.xtest.common.ui.actions.IActionProvider;
import com.ellelia.xtest.common.ui.application.UUIApplication;
import com.ellelia.xtest.common.ui.testassist.AssistantCore;
import com.ellelia.xtest.common.ui.testassist.AssistantInputData;
import com.ellelia.xtest.common.ui.testassist.AssistantState;
import com.ellelia.xtest.common.ui.testassist.IAssistantListener;
import com.ellelia.xtest.common.ui.testassist.UTRunType;
import com.ellelia.xtest.common.ui.testassist.page.status.LiveAssistManager;
import com.ellelia.xtest.common.ui.tree.ITreeViewer;
import com.ellelia.xtest.common.ui.xeditors.IXContainer;
import com.ellelia.xtest.common.ui.xeditors.IXEditorsFactory;
import com.ellelia.xtest.common.ui.xeditors.IXLabel;
import com.ellelia.xtest.common.ui.xeditors.IXPageBookContainer;
import com.ellelia.xtest.common.ui.xeditors.IXScrollable;
import com.ellelia.xtest.common.ui.xeditors.IXTabbedContainer;
import com.ellelia.xtest.common.ui.xeditors.IXTree;
import com.ellelia.xtest.common.ui.xeditors.page.IXControlsPageUI;
import com.ellelia.xtest.common.ui.application.UIServiceContext;
import com.ellelia.xtest.common.ui.xeditors.page.XViewPage;

public class UnitTestAssistantPage extends XViewPage implements IAssistantListener {

   /**
    * Owns the status panel installed into the main container; it is disposed together with the
    * page.
    */
   private final LiveAssistManager _assistManager;
   /**
    * Feeds the flow tree and the findings and variables panels, and reports whether any flow data
    * exists; it is also registered as an assistant listener in initialize.
    */
   private final PageDataManager _dataManager;

   private IXLabel _infoLabel = null;
   private IXPageBookContainer _pageBookContainer = null;
   /**
    * Remains null until createFlowTree runs, so getActionProvider returns null before the controls
    * are built.
    */
   private IActionProvider _actionProvider = null;

   /**
    * These ids serve as both container names and page-book keys: setSelected chooses a page by the
    * name its container was created with.
    */
   private static final String INFO_PAGE_ID = "uta.info.page.id";
   private static final String TREE_PAGE_ID = "uta.tree.page.id";

   public UnitTestAssistantPage( IXControlsPageUI preferencePageUI, IXEditorsFactory fieldEditorsFactory ) {
      // The page works against a temporary preference store obtained for the current UI service
      // context.
      super( preferencePageUI, PPreferenceStore.getTempInstance( UIServiceContext.get() ), fieldEditorsFactory );
      _assistManager = new LiveAssistManager();
      _dataManager = new PageDataManager();
   }

   @Override
   public IActionProvider getActionProvider() {
      return _actionProvider;
   }

   @Override
   public void addAllControls() {
      IXContainer mainContainer = _xEditorsFactory.createContainer( "mainContainer", null );
      mainContainer.setGrabHorizontalSpace( true );
      mainContainer.setGrabVerticalSpace( true );

      // The status panel is installed before the page book is added to the same main container.
      createStatusPanel( mainContainer );

      createFlowTree( mainContainer );

      addControl( mainContainer );
   }

   private void createStatusPanel( IXContainer mainContainer ) {
      _assistManager.installOn( mainContainer, _xEditorsFactory );
   }

   private void createFlowTree( IXContainer mainContainer ) {
      // Holds two pages, the tree page and the info page; the tree page is selected first, and
      // updateViewedPage may replace it with the info page.
      _pageBookContainer = _xEditorsFactory.createPageBookContainer( "dtpFindingDetailsPageBook" );
      _pageBookContainer.setGrabHorizontalSpace( true );
      _pageBookContainer.setGrabVerticalSpace( true );

      IXContainer container = _xEditorsFactory.createContainer( TREE_PAGE_ID, null );
      container.setColumnsEqualWidth( true );
      // Two equal-width columns: the flow tree is added first and the tabbed findings/variables
      // panel second.
      container.setNumberOfColumns( 2 );
      container.setGrabHorizontalSpace( true );
      container.setGrabVerticalSpace( true );
      container.setVerticalAlignment( 0 );
      _pageBookContainer.addPage( container );
      _pageBookContainer.setSelected( TREE_PAGE_ID );

      IXTree<ITreeViewer> testFlowTree = _xEditorsFactory.createTree( "testFlowTree" );
      // The selection adapter forwards tree selections to the action provider so its actions
      // follow the current selection; the data manager receives the same provider.
      _actionProvider = new TestFlowTreeActionProvider( testFlowTree.getTreeViewer() );
      testFlowTree.getTreeViewer().addSelectionListener( new ActionProviderSelectionAdapter( _actionProvider ) );
      _dataManager.installOn( testFlowTree, _actionProvider );
      container.add( testFlowTree );

      IXTabbedContainer flowAspects = _xEditorsFactory.createTabbedContainer( "flowAspectsPanel" );
      IXScrollable resultsScrollable = _xEditorsFactory.createScrollable();
      IXContainer resultsContainer = _xEditorsFactory.createContainer( "resultsPanel", null );
      resultsScrollable.setScrollableContent( resultsContainer );
      // Results scroll only vertically.
      resultsScrollable.setHorizontalScrollbarEnabled( false );
      resultsContainer.setBackground( XColor.WHITE );
      _dataManager.installResultsOn( resultsContainer, _xEditorsFactory );
      flowAspects.addTab( resultsScrollable, "Findings", null );

      IXContainer variablesContainer = _xEditorsFactory.createContainer( "variablesPanel", null );
      _dataManager.installVariablesOn( variablesContainer, _xEditorsFactory );
      flowAspects.addTab( variablesContainer, "Variables", null );

      container.add( flowAspects );

      IXContainer infoContainer = _xEditorsFactory.createContainer( INFO_PAGE_ID, null );
      // Starts empty; updateViewedPage fills in the message that matches the current run state.
      _infoLabel = _xEditorsFactory.createLabel( "dataInfoLabel", "" );
      _infoLabel.setVerticalAlignment( 0 );
      _infoLabel.setGrabHorizontalSpace( true );
      _infoLabel.setGrabVerticalSpace( false );
      _infoLabel.setWrap( true );
      infoContainer.add( _infoLabel );
      infoContainer.setGrabVerticalSpace( false );
      _pageBookContainer.addPage( infoContainer );

      mainContainer.add( _pageBookContainer );
   }

   @Override
   public void initialize() {
      super.initialize();
      AssistantCore.getInstance().addListener( this );
      AssistantCore.getInstance().addListener( _dataManager );
      // Called once here so the page matches the run state when it opens, not only after the next
      // run event.
      updateViewedPage();
   }

   @Override
   protected void customLoad() {
   }

   @Override
   public void dispose() {
      super.dispose();
      _dataManager.dispose();
      _assistManager.dispose();
      AssistantCore.getInstance().removeListener( this );
   }

   /**
    * State events do not affect this page; only run start and run finish change the visible page.
    */
   public void stateEvent( AssistantState oldState, AssistantState state, AssistantInputData data ) {
      // ignore
   }

   public void runStarted( UTRunType runType ) {
      updateViewedPage();
   }

   public void runEvent( UTRunType runType, AssistantInputData result ) {
      // ignore
   }

   public void runFinished( UTRunType runType, AssistantInputData result ) {
      updateViewedPage();
   }

   /**
    * The visible page depends only on the JUnit run state. Idle shows the tree if flow data exists
    * and the launch instructions otherwise. RunInProgress discards old results and shows a waiting
    * message. Any other state leaves the page and label as they are.
    */
   public void updateViewedPage() {
      Runnable uiRunnable = new SafeRunnable() {

         public void runImpl() {
            // The runnable is handed to the UI thread, so it may run after the page has been
            // disposed; in that case it does nothing.
            if( UnitTestAssistantPage.this.isDisposed() ) {
               return;
            }

            AssistantState junitRunState = AssistantCore.getInstance().getRunState( UTRunType.JUnitRun );

            if( junitRunState == AssistantState.Idle ) {
               if( !_dataManager.hasFlowData() ) {
                  _pageBookContainer.setSelected( INFO_PAGE_ID );
                  _infoLabel
                        .setLabelText( "To obtain data for the flow tree launch junit tests using Unit Test Assistant launcher or " +
                                       "add -javaagent:<path-to-agent-jar> VM argument to JUnit launch configuration." );
               }
               else {
                  _pageBookContainer.setSelected( TREE_PAGE_ID );
               }
            }
            else if( junitRunState == AssistantState.RunInProgress ) {
               if( _dataManager.hasFlowData() ) {
                  // Data from the earlier run is cleared as soon as a new JUnit run is seen in
                  // progress.
                  _dataManager.clearResults();
               }

               _pageBookContainer.setSelected( INFO_PAGE_ID );
               _infoLabel.setLabelText( "Junit session in progress, waiting for data." );
            }
         }
      };

      // Widget changes go through the UI thread because this method is also called from run
      // events.
      UUIApplication.get().runInUIThread( true, uiRunnable );
   }

}
