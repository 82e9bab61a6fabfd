/*
 * Walks the flow tree of every suite in a JUnit run and hands each node to a list of visitors
 * built by the subclass. Per suite it visits the suite node, the before-class calls, each test,
 * then the after-class calls. Calls are visited depth first, each before its sub-calls. Around
 * every test the visitors get preVisitTest and postVisitTest, the latter also when the walk is
 * interrupted. Cancellation, through cancel() or the progress monitor, is checked before each
 * visitor call and ends the walk with an InterruptedException that run catches.
 */
package com.ellelia.xtest.common.ui.testassist.flow;

import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.common.api.progress.IRunnableWithProgress;
import com.ellelia.xtest.common.nls.NLS;
import com.ellelia.xtest.common.ui.testassist.JUnitRunInputData;
import com.ellelia.xtest.common.ui.testassist.analysis.IFlowTreeVisitor;

import java.util.List;

public abstract class AbstractFlowTreeTraverser implements IRunnableWithProgress {

  private final JUnitRunInputData _jUnitInput;
  private final List<IFlowTreeVisitor> _visitors;
  private boolean _bCanceled = false;

  public AbstractFlowTreeTraverser( JUnitRunInputData jUnitInput ) {
    _jUnitInput = jUnitInput;
    // createVisitors runs from this constructor, so a subclass override executes before that
    // subclass's own constructor body and must not rely on its instance fields.
    _visitors = createVisitors(); 
  }

  public void run( IProgressMonitor monitor ) {
    Suite[] suites = _jUnitInput.getSuites();
    
    monitor.startTask();
    try {
      Logger.getLogger().debug( "Traversing flow tree started." );
      for( Suite suite : suites ) {
        visitSuite( suite, monitor );
      }
      Logger.getLogger().debug( "Traversing flow tree finished." );
    }
    catch( InterruptedException e ) {
      Logger.getLogger().info( "Traversing flow tree canceled." );
    }
    finally {
      monitor.endTask();
    }
  }

  public void cancel() {
    Logger.getLogger().debug( "Canceling job: " + this );
    _bCanceled = true;
  }

  public boolean hasWorkToDo() {
    if( _visitors.isEmpty() ) {
      return false;
    }

    if( !_jUnitInput.hasData() ) {
      return false;
    }
    
    return true;
  }
  
  protected abstract List<IFlowTreeVisitor> createVisitors();

  private void visitSuite( Suite suite, IProgressMonitor monitor ) throws InterruptedException {
    visit( suite, monitor );
    
    visitCalls( suite.getBeforeClass(), monitor );

    // tests
    for( ExecutedTest test : suite.getTests() ) {
      monitor.currentDetail( NLS.getFormatted( "Processing test ''{0}''", test.getName() ) );

      preVisitTest( test );
      // postVisitTest sits in finally so visitors can finish per-test state even when a
      // cancellation interrupts the test.
      try {
        visit( test, monitor );

        // before methods
        List<MethodCall> beforeTestCalls = test.getBeforeTestCalls();
        visitCalls( beforeTestCalls.toArray( new MethodCall[]{  } ), monitor );

        // threads
        for( TestRunThread thread : test.getThreads() ) {
          visit( thread, monitor );
          visitCalls( thread.getMethodCalls(), monitor );
        }

        // after methods
        List<MethodCall> afterTestCalls = test.getAfterTestCalls();
        visitCalls( afterTestCalls.toArray( new MethodCall[]{  } ), monitor );
      }
      finally {
        postVisitTest( test );
      }
    }

    visitCalls( suite.getAfterClass(), monitor );
  }

  private void visitCalls( MethodCall[] methodCalls, IProgressMonitor monitor ) throws InterruptedException {
    if( methodCalls == null ) {
      return;
    }
    
    for( MethodCall methodCall : methodCalls ) {
      visit( methodCall, monitor );
      // Recursion depth follows call nesting; a null sub-call array ends a branch.
      visitCalls( methodCall.getSubCalls(), monitor );
    }
  }

  private void visit( FlowTreeNode node, IProgressMonitor monitor ) throws InterruptedException {
    for( IFlowTreeVisitor visitor : _visitors ) {
      // The labelled block breaks out while not canceled and otherwise throws, so a cancel stops
      // the walk before the next visitor sees the node.
      if_canceled_throw: {
        if( !_bCanceled && !monitor.isCanceled() ) {
          break if_canceled_throw;
        }
        throw new InterruptedException();
      }

      visitor.visit( node );
    }
  }
  
  private void preVisitTest(ExecutedTest test) throws InterruptedException {
    for( IFlowTreeVisitor visitor : _visitors ) {
      visitor.preVisitTest(test);
    }
  }
  
  private void postVisitTest(ExecutedTest test) throws InterruptedException {
    for( IFlowTreeVisitor visitor : _visitors ) {
      visitor.postVisitTest(test);
    }
  }
}
