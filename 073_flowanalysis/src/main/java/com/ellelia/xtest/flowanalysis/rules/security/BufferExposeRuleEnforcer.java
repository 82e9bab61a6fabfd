/*
 * Flags public methods that return a tracked buffer. Tracking starts at method-exit points matched
 * by the buffer-copy model. It spreads when a method exit matched by the this-buffer-returned
 * model holds a tracked region: the variable that exit defines then becomes tracked too. The
 * violation detector checks each return statement in a public method and reports when the returned
 * lvalue holds a tracked region. Both models are read from the input streams given to the
 * constructor.
 */
package com.ellelia.xtest.flowanalysis.rules.security;

import com.ellelia.xtest.flowanalysis.analyser.symbolic.Region;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.USimulationStateReading;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IReturnStatement;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodExit;
import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.rules.IRuleDescriptor;
import com.ellelia.xtest.flowanalysis.rules.SimulationBasedRuleEnforcer.RuleState;
import com.ellelia.xtest.flowanalysis.rules.SuspiciousPointMatcher;
import com.ellelia.xtest.flowanalysis.rules.ViolationDetector;
import com.ellelia.xtest.flowanalysis.rules.forward.ForwardRuleEnforcer;
import com.ellelia.xtest.flowanalysis.rules.forward.ForwardSuspiciousPointMatcher;
import com.ellelia.xtest.flowanalysis.rules.forward.ForwardViolationDetector;
import com.ellelia.xtest.flowanalysis.rules.matchers.ExpressionValueRegionsCollector;
import com.ellelia.xtest.flowanalysis.rules.matchers.IMethodCallMatcher;
import com.ellelia.xtest.flowanalysis.rules.matchers.MethodCallMatcher;
import com.ellelia.xtest.flowanalysis.rules.util.UTracked;
import com.ellelia.xtest.language.api.UFlags;
import com.ellelia.xtest.language.api.models.IModelersBuilder;
import com.ellelia.xtest.language.api.models.ModelAspectId;
import com.ellelia.xtest.language.api.models.ModelMethodDescriptor;
import com.ellelia.xtest.language.api.models.ParameterizableMap;
import com.ellelia.xtest.language.api.models.UModels;
import com.ellelia.xtest.language.api.models.interpreters.IModelInterpreter;
import com.ellelia.xtest.language.api.models.interpreters.SimpleModelAspectInterpreter;

import java.io.InputStream;

public class BufferExposeRuleEnforcer extends ForwardRuleEnforcer {

  /**
   * Built from the buffer_copy model aspect; the first region it visits at a method exit becomes
   * tracked.
   */
  private IMethodCallMatcher<ModelMethodDescriptor> _bufferCopyMatcher = null;
  
  /**
   * Built from the this_buffer_returned model aspect; it links a tracked region to the variable
   * defined at a method exit.
   */
  private IMethodCallMatcher<ModelMethodDescriptor> _thisBufferReturnMatcher = null;

  public BufferExposeRuleEnforcer( ParameterizableMap parameters, 
      IRuleDescriptor descriptor, InputStream[] models ) 
  {
    super( parameters, descriptor );
    
    // Both aspects are interpreted in one UModels.buildModel call over the same streams, and each
    // matcher takes the modeler for its aspect id.
    final IModelInterpreter[] aModelInterpreters = new IModelInterpreter[] {
       new SimpleModelAspectInterpreter( ModelAspectId.BUFFER_COPY_MODEL, 
                                         "buffer_copy" ),
       new SimpleModelAspectInterpreter( ModelAspectId.THIS_BUFFER_RETURNED_MODEL, 
                                         "this_buffer_returned" )};
    final IModelersBuilder<ModelMethodDescriptor> builder = 
        UModels.buildModel( models, aModelInterpreters );
   
    _bufferCopyMatcher = new MethodCallMatcher<>(
        builder.getModeler( ModelAspectId.BUFFER_COPY_MODEL ) );
    
    _thisBufferReturnMatcher = new MethodCallMatcher<>(
        builder.getModeler( ModelAspectId.THIS_BUFFER_RETURNED_MODEL ) );
  }

  @Override
  public boolean canBeSuspiciousPointImpl( IPathElement element ) {
    // Only method exits can be suspicious points for this rule.
    return  element instanceof MethodExit;
  }

  @Override
  protected SuspiciousPointMatcher createSuspiciousPointMatcher( RuleState state ) {
    return new BufferExposeSPMatcher( state );
  }

  @Override
  protected ViolationDetector createViolationDetector( RuleState state ) {
    return new BufferExposeViolationDetector( state );
  }
  
  private final class BufferExposeSPMatcher extends ForwardSuspiciousPointMatcher {

    protected BufferExposeSPMatcher( RuleState ruleState ){
      super( ruleState );
    }
    
    /**
     * Seeds tracking before the inherited pre-simulation step, so the added region is already
     * tracked when the superclass handles the element.
     */
    @Override
    public boolean preSimulation( IPathElement element ) {
      
      if( element instanceof MethodExit ) {
        MethodExit methodExit = (MethodExit) element;
        
        final Region region = ExpressionValueRegionsCollector
          .getFirstVisitedRegion( _bufferCopyMatcher, methodExit, getSimulationContext() );
        
        if( region != null ) {
          addTracked( region );
        }
      }     
      return super.preSimulation( element );
    }
  }
  
  private final class BufferExposeViolationDetector extends ForwardViolationDetector {

    protected BufferExposeViolationDetector( RuleState ruleState ){
      super( ruleState );
    }
    
    private boolean isElementInPublicMethod( IPathElement element ) {
      return UFlags.isPublic(element.getCfgElement().getCfg().getMethod().getFlags());
    }
    
    @Override
    public boolean preSimulation( IPathElement element ) {
      
      // Non-public methods are skipped, and only returned values that are lvalues are inspected.
      if( element instanceof IReturnStatement && isElementInPublicMethod( element ) ) {
        final IReturnStatement returnStatement = (IReturnStatement) element;
        final ISimpleExpression returnedValue = returnStatement.getReturnedValue();
        
        if( returnedValue instanceof ILValue && 
            UTracked.containsTracked( (ILValue)returnedValue, getState() ) ) 
        {
          // Uses the first error-message pattern, so the descriptor must provide at least one;
          // otherwise the array access throws.
          violate( BufferExposeRuleEnforcer.this,
              BufferExposeRuleEnforcer.this.getDescriptor().getErrorMessagePatterns()[ 0 ] );
        }
      }
      
      return super.preSimulation( element );
    }
    
    /**
     * Runs after the element is simulated, so the simulation state read below is the state after
     * the method exit. All three conditions must hold: a matched region, a defined variable, and
     * that region in the default tracked set. A null region for the variable adds nothing.
     */
    @Override
    public void postSimulation( IPathElement element ) {
      
      if( element instanceof MethodExit ) {
        MethodExit methodExit = (MethodExit) element;

        final Region region = ExpressionValueRegionsCollector
          .getFirstVisitedRegion( _thisBufferReturnMatcher, methodExit, getSimulationContext() );
        
        if( ( region != null )  &&  methodExit.getDefinedVariable() != null && 
            getState().getDefaultTrackedSet().contains( region ) )
        {
          Region returnedRegion = USimulationStateReading.getRegion( getPath().getSimulationState(), 
                                                                     methodExit.getDefinedVariable() );
          if( returnedRegion != null ) {
            addTracked( returnedRegion );
          }
        }
      }
    }
  }
}
