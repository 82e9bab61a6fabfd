package com.ellelia.xtest.flowanalysis.rules;

import com.ellelia.xtest.flowanalysis.cfg.element.IMethodCall;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodEntering;
import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.IntegerConstant;
import com.ellelia.xtest.flowanalysis.common.nls.UFormat;
import com.ellelia.xtest.flowanalysis.rules.backward.array.BufferOverflowRuleEnforcer;
import com.ellelia.xtest.flowanalysis.rules.matchers.MethodCallMatcher;
import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.UModelGeneralType;
import com.ellelia.xtest.language.api.models.ParameterizableMap;

import java.io.InputStream;
import java.math.BigInteger;

/**
 * Reports calls writing more elements into a buffer than the buffer holds, found on all paths from
 * the method leader. The calls and which of their parameters are the buffer and the number of
 * elements come from the buffer usage model; a buffer with no size parameter (a path buffer) must
 * hold the maximal path length.
 */
public class NewBufferOverflowRuleEnforcer extends ArrayOverflowRuleEnforcer {

  private final MethodCallMatcher<BufferOverflowRuleEnforcer.BufferUsageDescriptor> _bufferUsageMatcher;

  /**
   * Number of elements a buffer given without a size must hold; {@link Integer#MAX_VALUE} for no
   * limit.
   */
  private final int _maxPathLength;

  public NewBufferOverflowRuleEnforcer( InputStream isPointerSizeModel, InputStream isStringSizeModel,
                                        ParameterizableMap parameters, IRuleDescriptor descriptor ) {
    // With no limit, buffers without a size parameter are not checked.
    this( isPointerSizeModel, isStringSizeModel, parameters, descriptor, Integer.MAX_VALUE );
  }

  public NewBufferOverflowRuleEnforcer( InputStream isPointerSizeModel, InputStream isStringSizeModel,
                                        ParameterizableMap parameters, IRuleDescriptor descriptor, int maxPathLength ) {
    super( isPointerSizeModel, parameters, descriptor, true );
    _bufferUsageMatcher = BufferOverflowRuleEnforcer.createBufferUsageMatcher( isStringSizeModel );
    _maxPathLength = maxPathLength;
  }

  @Override
  protected ViolationDetector createViolationDetector( RuleState state ) {
    return new NewBufferOverflowViolationDetector( state );
  }

  /**
   * Checks the buffers of the modeled calls.
   */
  protected class NewBufferOverflowViolationDetector extends ArrayOverflowViolationDetector {

    protected NewBufferOverflowViolationDetector( RuleState state ) {
      super( state );
    }

    @Override
    public boolean preSimulation( IPathElement element ) {
      // The buffers are checked on entering the called method, before the base class simulates
      // that element.
      if( element instanceof MethodEntering ) {
        checkBufferUsage( (MethodEntering)element );
      }
      return super.preSimulation( element );
    }

    private void checkBufferUsage( MethodEntering methodEntering ) {
      IMethodCall methodCall = methodEntering.getMethodCall();
      BufferOverflowRuleEnforcer.BufferUsageDescriptor descriptor =
        _bufferUsageMatcher.getAssociatedObject( methodCall, methodEntering.getTargetMethod(), getState().getSimulationState() );
      if( descriptor == null ) {
        return;
      }
      for( BufferOverflowRuleEnforcer.BufferUsageDescriptor.SingleBufferDescriptor bufferDescriptor : descriptor.getSingleBufferDescriptors( methodCall ) ) {
        ISimpleExpression buffer = bufferDescriptor.getBuffer( methodCall );
        // Only an lvalue has a region whose size can be read, so other buffer expressions are
        // skipped.
        if( !( buffer instanceof ILValue ) ) {
          continue;
        }
        ISimpleExpression numberOfElements = bufferDescriptor.getNumberOfElements( methodCall );
        if( numberOfElements == null ) {
          // Integer.MAX_VALUE stands for no limit, so a buffer with no size parameter is skipped.
          if( _maxPathLength == Integer.MAX_VALUE ) {
            continue;
          }
          // The constant takes the element type of the buffer, so it compares like a size
          // argument. With a maximal path length of 260, the buffer must hold 260 elements.
          numberOfElements = IntegerConstant.get( UModelGeneralType.getArrayElementType( ((ILValue)buffer).getType() ),
                                                  BigInteger.valueOf( _maxPathLength ) );
        }
        violateIfNeeded( bufferDescriptor, methodEntering, (ILValue)buffer, getValueInterval( numberOfElements ),
                         numberOfElements, methodCall );
      }
    }

    /**
     * Reports the call when the number of elements surely exceeds the buffer.
     * 
     * @param indexInterval the number of elements written
     * @param index the expression of the number of elements
     */
    protected void violateIfNeeded( BufferOverflowRuleEnforcer.BufferUsageDescriptor.SingleBufferDescriptor bufferDescriptor,
                                    MethodEntering funcEntering, ILValue arrayExpression, Interval indexInterval,
                                    ISimpleExpression index, IMethodCall methodCall ) {
      long pointerSize = getPointerSizeShallowForMultidimensionalArray( arrayExpression );
      Interval arrayInterval = getArrayInterval( arrayExpression, true ).getFirst();
      // Only buffers whose bounds are both known are checked. The casts of the bounds to
      // IntegerConstant below rely on this.
      if( !arrayInterval.isFullyDetermined() ) {
        return;
      }
      IModelGeneralType bufferElementType = bufferDescriptor.getBufferElementType( methodCall );
      // When the model gives no element type, the pointer size is used as the element size.
      long componentSize = bufferElementType != null ? UModelGeneralType.getArrayComponentSize( bufferElementType ) : pointerSize;
      Interval updatedArrayInterval = getUpdatedArrayInterval( arrayInterval, componentSize, pointerSize );
      // Both the interval test and the check on the path must call for a report.
      if( !shouldViolate( updatedArrayInterval, indexInterval, false, false )
          || !isViolationNeeded( funcEntering, arrayExpression, index, updatedArrayInterval, Interval.UNKNOWN, false ) ) {
        return;
      }
      // The length is high minus low plus one, so bounds 0 and 9 give 10 elements. With element
      // size 4, the message shows 40 bytes. Math.max below shows 0 when high is below low.
      int iLength = getInt( (IntegerConstant)updatedArrayInterval._highIndex ) - getInt( (IntegerConstant)updatedArrayInterval._lowIndex ) + 1;
      String sMessage = UFormat.format( getDescriptor().getErrorMessagePatterns()[0],
                                        _expressionDumper.getPresentationForExpression( getPath(), arrayExpression ),
                                        bufferElementType != null ? bufferElementType.getName() : "", //$NON-NLS-1$
                                        String.valueOf( Math.max( iLength, 0 ) ),
                                        getStringIndexInterval( updatedArrayInterval, indexInterval, index ),
                                        String.valueOf( Math.max( iLength, 0 ) * componentSize ),
                                        _expressionDumper.getPresentationForExpression( getPath(), index ),
                                        funcEntering.getTargetMethod().getName() );
      violateAndContinueFlow( sMessage, index, 1, null );
    }
  }
}
