/*
 * Reports when a call that the buffered-parameter model matches affects an unknown value that an
 * earlier matched call on the same path already affected. The constructor builds the matcher from
 * the model streams. On each simulated MethodExit, the detector asks the matcher for the call's
 * single affected expression. If that expression's value is an UnknownValue, it is compared with
 * the values remembered in the path's MultipleBufferRuleState. A match raises a violation at once,
 * or at the next element that has a source location when the exit itself has none; either way the
 * new value is then remembered.
 */
package com.ellelia.xtest.flowanalysis.rules;

import com.ellelia.xtest.common.clone.IDeepCloneable;
import com.ellelia.xtest.flowanalysis.analyser.FlowPath;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.ISimpleLValueRegionVisitor;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.PathSimulationState;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.Region;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.USimulationStateReading;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.IMethodVariables;
import com.ellelia.xtest.flowanalysis.cfg.element.IMethodCall;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodExit;
import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleLValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.named.GlobalVariable;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.simple.TemporaryVariable;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.UnknownValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.Value;
import com.ellelia.xtest.flowanalysis.common.nls.UFormat;
import com.ellelia.xtest.flowanalysis.rules.matchers.IMethodCallMatcher;
import com.ellelia.xtest.flowanalysis.rules.matchers.MethodCallMatcher;
import com.ellelia.xtest.flowanalysis.rules.presentation.PathValueDumper;
import com.ellelia.xtest.flowanalysis.rules.presentation.UExpressionDumper;
import com.ellelia.xtest.flowanalysis.rules.util.UAffectedElement;
import com.ellelia.xtest.language.api.IModelElement;
import com.ellelia.xtest.language.api.models.IModelersBuilder;
import com.ellelia.xtest.language.api.models.ModelAspectId;
import com.ellelia.xtest.language.api.models.ModelMethodDescriptor;
import com.ellelia.xtest.language.api.models.ParameterizableMap;
import com.ellelia.xtest.language.api.models.UModels;
import com.ellelia.xtest.language.api.models.interpreters.IModelInterpreter;
import com.ellelia.xtest.language.api.models.interpreters.SimpleModelAspectInterpreter;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MultipleBufferRuleEnforcer extends TraverseAllPathsBeginWithMethodLeaderRuleEnforcer 
{  
  private final IMethodCallMatcher<ModelMethodDescriptor> _bufferedParamMatcher;

  public MultipleBufferRuleEnforcer(ParameterizableMap parameters, 
                                    IRuleDescriptor descriptor,
                                    InputStream[] modelUrls) {
    
    super(parameters, descriptor );
    
    // The only interpreter reads the "buffered_param" aspect, so the matcher answers only for
    // methods that the model streams describe with that aspect.
    IModelInterpreter[] aModelInterpreters = new IModelInterpreter[]{
        new SimpleModelAspectInterpreter( ModelAspectId.BUFFERED_PARAM, "buffered_param" )};
    IModelersBuilder<ModelMethodDescriptor> builder = UModels.buildModel(modelUrls, 
                                                                         aModelInterpreters);
    _bufferedParamMatcher = new MethodCallMatcher<ModelMethodDescriptor>( builder.getModeler( ModelAspectId.BUFFERED_PARAM ) );
  }
  
  @Override
  protected ViolationDetector createViolationDetector( RuleState state ) { 
    return new MultipleBufferViolationDetector( state ); 
  }
  
  @Override
  protected RuleState createRuleState( FlowPath startingPath, ITrackedSetFactory trackedSetFactory ) { 
    return new MultipleBufferRuleState( startingPath, trackedSetFactory );  
  }
  
  private final class MultipleBufferViolationDetector extends TraverseAllPathsBeginWithMethodLeaderViolationDetector {

    private MultipleBufferViolationDetector( RuleState ruleState ){ 
      super( ruleState ); 
    }
    
    @Override
    public void postSimulation( IPathElement element ) {
      super.postSimulation(element);
      
      MultipleBufferRuleState state = (MultipleBufferRuleState)getState();
      
      // A violation delayed at an element without a source location is reported at the first later
      // element that has one, before that element's own checks run. For example, a MethodExit at
      // path index 7 with no location stores its match, and an element at index 8 that has a
      // location reports it.
      if( state._delayedViolationIndex != -1 && 
          element.getCfgElement().getSourceLocation() != null ) {
        violateAndContinueFlow( state._delayedViolationMessage, 
            state._noOfOmittedElements.get(state._delayedViolationIndex));
        state._delayedViolationMessage = null;
        state._delayedViolationIndex = -1;
      }
      
      PathSimulationState pathState = getPath().getSimulationState();
      
      if( !(element instanceof MethodExit) ) {
        return;
      }
      IMethodCall methodCall = ((MethodExit)element).getMethodCall();
      
      ModelMethodDescriptor descriptor = _bufferedParamMatcher.getAssociatedObject( methodCall, methodCall.getTargetMethod(), pathState );
      ISimpleExpression var = UAffectedElement.getSingleAffectedElement( descriptor, methodCall, state );
      // Calls with no single affected expression are ignored.
      if( var == null ) {
        return;
      }
      Value value = USimulationStateReading.getValue(pathState, var);
      // Only an UnknownValue is compared and remembered; a concrete value ends the check here.
      if( !(value instanceof UnknownValue) ) {
        return;
      }
      
      String sMessage = null;
      // _suspiciousValues and _noOfOmittedElements are parallel lists. A matched slot is set to
      // null instead of removed, so the indices stay aligned, and the message is built only once
      // for all matches. If several slots match at an exit without a source location, only the
      // last one is kept for the delayed report.
      for( int i = 0; i < state._suspiciousValues.size(); ++i ) {
        if( value.equals( state._suspiciousValues.get(i) ) ) {
          //Create message for this array
          if( sMessage == null ) {
            sMessage = getMessage( var, value );
          }
          if( element.getCfgElement().getSourceLocation() != null ) {
            violateAndContinueFlow( sMessage, state._noOfOmittedElements.get(i));
          } else {
            state._delayedViolationIndex = i;
            state._delayedViolationMessage = sMessage;
          }
          //clear old information about this array
          state._suspiciousValues.set(i, null);
        }
      }
      
      //Remember information about new buffered value
      state._noOfOmittedElements.add(getPath().getSize() - 1);
      // The value is appended even after a match, paired with path size minus one, the index of
      // this MethodExit. A third matched call on the same value is therefore reported against this
      // call's position.
      state._suspiciousValues.add((UnknownValue)value);
    }
    
    private String getMessage( ISimpleExpression expresion, 
                               Value value ) {
      PathSimulationState pathState = getPath().getSimulationState();
      // Collects the regions that refer to the value and looks for a named variable over one of
      // them, first among globals and then in each call-stack frame. The first variable found
      // names the buffer; if none is found, the affected expression itself is shown.
      LValueRegionVisitor visitor = new LValueRegionVisitor( pathState.getReferringRegions( value ) );
      pathState.getEnvironment().globals().visitSimpleLValueRegionPairs( visitor );
      for( IMethodVariables vars : pathState.getEnvironment().getCallsStackVariables()) {
        vars.visitSimpleLValueRegionPairs( visitor );
      }
      String sPresentation = UExpressionDumper.getPresentationForExpression(getPath(), 
                                                                            visitor._var != null ? visitor._var : expresion, 
                                                                            new MultipleBufferValueDumper());
      return UFormat.format( MultipleBufferRuleEnforcer.this.getDescriptor().getErrorMessagePatterns()[ 0 ], 
                             new Object[]{sPresentation});
    }
    
    private final class LValueRegionVisitor implements ISimpleLValueRegionVisitor 
    {
      private final Collection<Region> _regions;
      private ILValue _var = null;
      
      LValueRegionVisitor ( final Collection<Region> regions ) {
        _regions = regions;
      }
      
      public void visit( ISimpleLValue variable, Region region ) {
        // Once a variable is found, later visits do nothing, so a match among globals takes
        // precedence over locals.
        if( _var != null ) {
          return;
        }
        Map<Region, ILValue> regionMap = new HashMap<Region, ILValue>();
        RegionsUtil.getRegionWithSubRegions( getSimulationContext(), region, variable, regionMap );
        
        for( Iterator<Map.Entry<Region, ILValue>> iter = regionMap.entrySet().iterator(); iter.hasNext(); ) {
          Map.Entry<Region, ILValue> entry = iter.next();
          // Temporaries are skipped so the message names a source-level variable. If several
          // entries match within one visit, the last one iterated from the HashMap wins.
          if( entry.getValue() instanceof TemporaryVariable ) {
            continue;
          }
          if( _regions.contains( entry.getKey() ) ) {
            _var =  entry.getValue();
          }
        }
      }
    }
  }
  
  private static final class MultipleBufferValueDumper extends PathValueDumper {
    
    /**
     * Qualifies a global with its enclosing element: element "Config" and variable "buf" give
     * "Config.buf". Without an enclosing element only the name is shown.
     */
    protected String dumpGlobalVariable( GlobalVariable var) {
      IModelElement element = var.getEnclosingElement();
      
      if (element != null) {
        return element.getIdentifier() + "." + var.getName();
      }
      return var.getName();
    }
  }
  
  private class MultipleBufferRuleState extends RuleState {
    
    /**
     * Per-path bookkeeping: entry i here is the path position recorded alongside entry i of
     * _suspiciousValues.
     */
    private List<Integer> _noOfOmittedElements = new ArrayList<Integer>();
    private List<UnknownValue> _suspiciousValues = new ArrayList<UnknownValue>();
    /**
     * -1 means no violation is waiting. Otherwise it indexes the slot whose recorded position the
     * delayed report uses, with _delayedViolationMessage as its text.
     */
    private int _delayedViolationIndex = -1;
    private String _delayedViolationMessage = null;
    
    public MultipleBufferRuleState( FlowPath path, ITrackedSetFactory trackedSetFactory ) {
      super( path, trackedSetFactory );
    }
  
    public IDeepCloneable deepClone( IdentityHashMap clones ) throws CloneNotSupportedException  {
      MultipleBufferRuleState clone = (MultipleBufferRuleState)super.deepClone( clones );
      // Fresh lists keep appends and nulling on one forked path out of the other; the UnknownValue
      // objects themselves stay shared.
      clone._noOfOmittedElements = new ArrayList<Integer>(_noOfOmittedElements);
      clone._suspiciousValues = new ArrayList<UnknownValue>(_suspiciousValues);
      return clone;
    }
  }
}
