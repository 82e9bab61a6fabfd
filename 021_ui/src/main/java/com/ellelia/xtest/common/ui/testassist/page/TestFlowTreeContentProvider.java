/*
 * Feeds the test flow tree. The roots are the suites of a JUnitRunInputData. A suite expands into
 * its before-class calls, tests and after-class calls; a test expands into its main-thread calls
 * and its other threads; threads and calls expand into their method calls. In ResultFocused state
 * the node's result painter from PageDataManager can add an ExtraInfoNode text as the first child.
 * getChildren and hasChildren both check for that text, so a node without other children still
 * shows as expandable.
 */
package com.ellelia.xtest.common.ui.testassist.page;

import com.ellelia.xtest.common.UArrays;
import com.ellelia.xtest.common.math.UInteger;
import com.ellelia.xtest.common.nls.NLS;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.common.ui.testassist.AssistantCore;
import com.ellelia.xtest.common.ui.testassist.AssistantState;
import com.ellelia.xtest.common.ui.testassist.JUnitRunInputData;
import com.ellelia.xtest.common.ui.testassist.flow.ExecutedTest;
import com.ellelia.xtest.common.ui.testassist.flow.ExtraInfoNode;
import com.ellelia.xtest.common.ui.testassist.flow.FlowTreeNode;
import com.ellelia.xtest.common.ui.testassist.flow.MethodCall;
import com.ellelia.xtest.common.ui.testassist.flow.Suite;
import com.ellelia.xtest.common.ui.testassist.flow.TestRunThread;
import com.ellelia.xtest.common.ui.tree.ITreeContentProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

class TestFlowTreeContentProvider implements ITreeContentProvider {
  
  /**
   * Source of the result painters that supply the extra text for nodes.
   */
  private final PageDataManager _dataManager;
  
  TestFlowTreeContentProvider( PageDataManager dataManager ) {
    _dataManager = dataManager;
  }
  
  //////////////////////////////////////////////////////////////////////
  // ITreeContentProvider implementation
  //////////////////////////////////////////////////////////////////////
  
  /**
   * @see ITreeContentProvider#getElements(Object)
   */
  public Object[] getElements( Object inputElement ) {
    if( ! (inputElement instanceof JUnitRunInputData) ) {
      // Any input other than run data yields the shared empty array, so the tree shows no roots.
      return NO_ELEMENTS;
    }
    
    JUnitRunInputData runInput = (JUnitRunInputData)inputElement;
    return runInput.getSuites();
  }
  
  
  /**
   * @see ITreeContentProvider#getChildren(Object)
   */
  public Object[] getChildren( Object parentElement ) {
    
    if( ! (parentElement instanceof FlowTreeNode) ) {
      // Elements that are not FlowTreeNodes get null, not an empty array.
      return null;
    }
    
    List<FlowTreeNode> children = new ArrayList<FlowTreeNode>();
    
    if( parentElement instanceof ExecutedTest ) { 
      ExecutedTest test = (ExecutedTest)parentElement;
      TestRunThread[] threads = test.getThreads();
      List<FlowTreeNode> nodes = new ArrayList<FlowTreeNode>();
      // Main-thread calls are inserted at index 0 as a block, so they come before all other
      // threads. For example, threads [T1, main(c1,c2), T2] give [c1, c2, T1, T2]. If there are
      // several main threads, a later one lands ahead of an earlier one.
      for( int i = 0; i < threads.length; i++ ) {
        if( threads[i].isMain() ) {
          MethodCall[] calls = threads[i].getMethodCalls();
          nodes.addAll( 0, Arrays.asList( calls ) );
        } else {
          nodes.add( threads[i] );
        }
      }
      children = new ArrayList<FlowTreeNode>( nodes );
    }
    else if( parentElement instanceof Suite ) {
      Suite suite = (Suite)parentElement;
      collectChildren( suite, children );
    } 
    else if( parentElement instanceof TestRunThread ) {
      TestRunThread thread = (TestRunThread)parentElement;
      MethodCall[] methodCalls = thread.getMethodCalls();
      children.addAll( Arrays.asList( methodCalls ) );
    } 
    else if( parentElement instanceof MethodCall ) { 
      MethodCall parentCall = (MethodCall)parentElement;
      MethodCall[] subCalls = parentCall.getSubCalls();
      children.addAll( Arrays.asList( subCalls ) );

      // Only a positive count adds a node. For example, "5" appends "suppressed further 5 calls
      // over the limit" after the real sub-calls.
      int suppressed = UInteger.parseInt( parentCall.getAttribute( "overlimit-sub-calls" ), -1 );
      if( suppressed > 0 ) {
        String sOverlimitMsg = NLS.getFormatted( "suppressed further {0} calls over the limit", new Object[] { suppressed } );
        children.add( new ExtraInfoNode( sOverlimitMsg, parentCall ) );
      }
    }

    FlowTreeNode parentNode = (FlowTreeNode)parentElement;
    // The extra text goes in at index 0, ahead of every other child, including the over-limit
    // node.
    String sExtraText = getExtraText( parentNode );
    if( UString.isNonEmpty( sExtraText ) ) {
      ExtraInfoNode infoNode = new ExtraInfoNode( sExtraText, parentNode );
      children.add( 0, infoNode );
    }
    
    return children.toArray( new FlowTreeNode[children.size()] );
  }
  
  
  private String getExtraText( FlowTreeNode node ) {
    // Extra text exists only in ResultFocused state; in any other state every node shows just its
    // structural children.
    if( AssistantCore.getInstance().getAssistantState() != AssistantState.ResultFocused ) {
      return null;
    }
    
    IResultUIPainter painter = _dataManager.getResultUIPainter( node );
    if( painter == null ) {
      return null;
    }
    
    return painter.getFlowExtraText( node );
  }
  

  /**
   * @see ITreeContentProvider#getParent(Object)
   */
  public Object getParent( Object element ) {
    if( element instanceof FlowTreeNode ) {
      FlowTreeNode node = (FlowTreeNode)element;
      return node.getParent();
    }
    return null;
  }

  /**
   * @see ITreeContentProvider#hasChildren(Object)
   */
  public boolean hasChildren( Object element ) {
    // The extra-text check comes first, so any node with painter text is expandable, which matches
    // getChildren. Suites, tests and threads report children even when their arrays are empty.
    if( element instanceof FlowTreeNode && UString.isNonEmpty( getExtraText( (FlowTreeNode)element ) ) ) {
      return true;
    }
    
    if( element instanceof Suite ) {
      return true;
    } 
    if( element instanceof ExecutedTest ) {
      return true;
    } 
    if( element instanceof TestRunThread ) {
      return true;
    } 
    if( element instanceof MethodCall ) {
      MethodCall parentCall = (MethodCall)element;
      return ! UArrays.isEmpty( parentCall.getSubCalls() );
    } 
    
    return false;
  }
  
  //////////////////////////////////////////////////////////////////////
  // Private Methods
  //////////////////////////////////////////////////////////////////////  
  
  private static void collectChildren( Suite suite, List<FlowTreeNode> result ) {
    // The fixed order places before-class calls first, then the tests, then after-class calls.
    MethodCall[] beforeClass = suite.getBeforeClass();
    result.addAll( Arrays.asList( beforeClass ) );
    
    ExecutedTest[] tests = suite.getTests();
    result.addAll( Arrays.asList( tests ) );
    
    MethodCall[] afterClass = suite.getAfterClass();
    result.addAll( Arrays.asList( afterClass ) );
  }
  
  //////////////////////////////////////////////////////////////////////
  
  private static final Object[] NO_ELEMENTS = new Object[]{};

}
