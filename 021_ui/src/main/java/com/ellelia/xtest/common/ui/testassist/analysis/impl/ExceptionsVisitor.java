package com.ellelia.xtest.common.ui.testassist.analysis.impl;

import com.ellelia.xtest.common.nls.NLS;
import com.ellelia.xtest.common.ui.UCommonImageProvider;
import com.ellelia.xtest.common.ui.images.IXTestImage;
import com.ellelia.xtest.common.ui.testassist.analysis.AbstractPostRunVisitor;
import com.ellelia.xtest.common.ui.testassist.analysis.AbstractPostRunVisitorResult;
import com.ellelia.xtest.common.ui.testassist.flow.ExceptionInfo;
import com.ellelia.xtest.common.ui.testassist.flow.FlowTreeNode;
import com.ellelia.xtest.common.ui.testassist.flow.MethodCall;
import com.ellelia.xtest.common.ui.testassist.page.DefaultUIPainter;
import com.ellelia.xtest.common.ui.testassist.page.IResultUIPainter;
import com.ellelia.xtest.common.ui.testassist.page.IResultUIPainterProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * Post-run visitor looking for exceptions and assertion failures left in test-run.
 */
public class ExceptionsVisitor extends AbstractPostRunVisitor {

  /** Is this visitor looking for assert-failures. */
  private final boolean _bAssertFail;

  /**
   * Create visitor for a specific kind of problem.
   * 
   * @param bAssertFail <code>true</code> if looking for failed asserts,
   *                    <code>false</code> if looking for exceptions
   */
  public ExceptionsVisitor( boolean bAssertFail ) {
    _bAssertFail = bAssertFail;
  }

  @Override
  public void visit( FlowTreeNode aNode ) {
    if( !(aNode instanceof MethodCall) ) {
      return;
    }

    MethodCall methodCall = (MethodCall)aNode;
    // Only top calls are checked, so an exception is reported once at the test level and not again
    // at each frame it passed through.
    if( !methodCall.isTopCall() ) {
      return;
    }

    ExceptionInfo exceptionInfo = methodCall.getExceptionInfo();
    if( exceptionInfo == null ) {
      return;
    }

    // testing and filtering type of exception
    boolean bAssertionFailed
      = "junit.framework.AssertionFailedError".equals( exceptionInfo.getClassName() )
      || "junit.framework.ComparisonFailure".equals( exceptionInfo.getClassName() )
      || "java.lang.AssertionError".equals( exceptionInfo.getClassName() )
      || "org.junit.ComparisonFailure".equals( exceptionInfo.getClassName() );

    // A result is reported only when the kind of exception matches this visitor's mode. This
    // splits failures from other exceptions between the two instances.
    if( _bAssertFail != bAssertionFailed ) {
      return;
    }

    // Both modes use the exceptions category; only the message and the icons differ.
    submit( new ExceptionsVisitorResult( AbstractPostRunVisitorResult.CATEGORY_EXCEPTIONS, exceptionInfo, methodCall ) );
  }

  /**
   * Create the stack trace of an exception.
   * List contains all top calls from which subcalls caused the exception.
   * 
   * @param aCall        function-call from which to create the stack
   * @param exceptionId  id of exception to trace
   * @param aStackOutput stack to output with trace
   */
  private void
          createStackTrace( MethodCall aCall, long exceptionId, List<MethodCall> aStackOutput ) {
    for( MethodCall call : aCall.getSubCalls() ) {
      // At each level only the first sub-call carrying the same exception ID is followed. This
      // gives one path from the top call down to where the exception began, with the outermost
      // call first.
      if( exceptionId == call.getExceptionId() ) {
        aStackOutput.add( call );
        createStackTrace( call, exceptionId, aStackOutput );
        break;
      }
    }
  }

  /**
   * Result class.
   */
  private class ExceptionsVisitorResult extends AbstractPostRunVisitorResult
                                                                            implements IResultUIPainterProvider {

    private final ExceptionInfo _exceptionInfo;
    private final MethodCall _methodCall;

    /**
     * Create new result.
     * 
     * @param sCategoryName  name of the result category
     * @param aExceptionInfo information about the exception
     * @param aMethodCall    the call that threw the exception
     */
    ExceptionsVisitorResult( String sCategoryName,
                             ExceptionInfo aExceptionInfo,
                             MethodCall aMethodCall ) {
      super( sCategoryName );
      _exceptionInfo = aExceptionInfo;
      _methodCall = aMethodCall;
    }

    @Override
    public int getSeverity() {
      // A severity of 2 overrides the default of 3.
      return 2;
    }

    @Override
    public String getMessage() {
      // The text is chosen from the outer visitor's mode, which matches the kind of exception
      // because visit filtered by it.
      if( _bAssertFail ) {
        return NLS.getFormatted( "Assertion failed during test run: {0}",
                                 _exceptionInfo.getMessage() );
      } else {
        return NLS.getFormatted( "Exception thrown during test run: {0} : {1}",
                                 _exceptionInfo.getClassName(),
                                 _exceptionInfo.getMessage() );
      }
    }

    @Override
    public MethodCall getNode() {
      return _methodCall;
    }

    @Override
    public FlowTreeNode[] getImportantNodes() {
      List<MethodCall> stackTrace = new ArrayList<MethodCall>();
      // The stack trace is built again on every call. It does not include the top call itself.
      createStackTrace( _methodCall, _methodCall.getExceptionId(), stackTrace );
      return stackTrace.toArray( new MethodCall[0] );
    }

    @Override
    public IResultUIPainter getPainter() {
      return new ExceptionsVisitorUIPainterImpl( this );
    }
  }

  /**
   * UI painter for the result class.
   */
  private class ExceptionsVisitorUIPainterImpl extends DefaultUIPainter<ExceptionsVisitorResult> {

    /**
     * Create new painter.
     * 
     * @param result the result to paint
     */
    public ExceptionsVisitorUIPainterImpl( ExceptionsVisitorResult result ) {
      super( result );
    }

    @Override
    public String[] getFlowDecorationImageIds( FlowTreeNode aNode ) {
      // Only the node that reported the problem gets the failure or error overlay; all other nodes
      // use the default decoration.
      if( aNode.equals( _result.getNode() ) ) {
        String sId = _bAssertFail ? "decorations/failed_ovr.gif" : "decorations/error_ovr.gif";
        return new String[] { sId };
      }
      return super.getFlowDecorationImageIds( aNode );
    }

    @Override
    public IXTestImage getMainImage() {
      String sId = _bAssertFail ? "uta/test_fail.gif" : "uta/test_err.gif";
      return UCommonImageProvider.getInstance().getImage( sId );
    }

  }
}
