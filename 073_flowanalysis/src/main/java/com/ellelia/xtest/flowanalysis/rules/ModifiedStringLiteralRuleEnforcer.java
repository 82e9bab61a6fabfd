/*
 * Flags writes into an array that received the address of a string literal. After each simulated
 * path element, postSimulation inspects simple assignments. Taking the address of a string
 * constant records the target array region, the literal text and the assigning element in the
 * first empty tracked set. Any other assignment that writes an element of a tracked array raises a
 * violation through a ModifiedStringLiteralViolationTransition. Applying that transition builds a
 * ModifiedStringLiteralViolation whose cause is the recording element, and getPresentationProvider
 * later passes that cause to the presentation.
 */
package com.ellelia.xtest.flowanalysis.rules;

import com.ellelia.xtest.flowanalysis.analyser.FinishedFlowPath;
import com.ellelia.xtest.flowanalysis.analyser.IFlowPathElementPointer;
import com.ellelia.xtest.flowanalysis.analyser.IPresentationProvider;
import com.ellelia.xtest.flowanalysis.analyser.PredefinedPresentationProvider;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.ArrayRegion;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.Region;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.SimulationState;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.USimulationState;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.ArrayElementBinding;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.SubRegionBinding;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.cfg.element.ISimpleAssignment;
import com.ellelia.xtest.flowanalysis.cfg.expression.IExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.StringConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.value.UnaryOperator;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.value.UnaryOperatorExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.Value;
import com.ellelia.xtest.flowanalysis.common.nls.UFormat;
import com.ellelia.xtest.flowanalysis.common.text.UString;
import com.ellelia.xtest.flowanalysis.ruleengine.IViolation;
import com.ellelia.xtest.flowanalysis.ruleengine.Violation;
import com.ellelia.xtest.flowanalysis.rules.presentation.UExpressionDumper;
import com.ellelia.xtest.language.api.models.ParameterizableMap;

public class ModifiedStringLiteralRuleEnforcer extends TraverseAllPathsBeginWithMethodLeaderRuleEnforcer
{
  /**
   * Keys for the literal text and its assigning element inside a tracked set. The address branch
   * of postSimulation writes them and the other branch reads them back, so both branches must use
   * the same keys.
   */
  private final static String REGION_LITERAL = "REGION_LITERAL";
  private final static String INIT_ELEMENT = "INIT_ELEMENT";
  
  public ModifiedStringLiteralRuleEnforcer( ParameterizableMap parameters, IRuleDescriptor descriptor ) {
    super( parameters, descriptor );
  }

  @Override
  protected ViolationDetector createViolationDetector( RuleState state ) {
    return new ModifiedStringLiteralViolationDetector( state );  
  }
  
  @Override
  public IPresentationProvider getPresentationProvider(IViolation violation) {
    // The cast assumes the violation came from this enforcer's transition; any other Violation
    // type would throw ClassCastException here.
    ModifiedStringLiteralViolation theViolation  = (ModifiedStringLiteralViolation)violation;
    return new PredefinedPresentationProvider( violation, null, theViolation._cause);
  }

  
  private class ModifiedStringLiteralViolationDetector extends TraverseAllPathsBeginWithMethodLeaderViolationDetector {
    
    protected ModifiedStringLiteralViolationDetector( RuleState ruleState ) 
    {
      super(ruleState);
    }

    @Override
    public void postSimulation( IPathElement element )
    {
      // The superclass hook runs first, so the simulation state read below already reflects this
      // element.
      super.postSimulation( element );
      if( !( element instanceof ISimpleAssignment ) ) {
        return;
      }
      ISimpleAssignment assignment = (ISimpleAssignment)element;
      ILValue definedVariable = assignment.getDefinedVariable();
      IExpression definingExpression = assignment.getDefiningExpression();
      Region definedRegion = USimulationState.getRegion( getSimulationContext(), definedVariable );
      
      // Only an address-of unary expression starts tracking. Its single operand must be a
      // StringConstant and the assigned variable must have a region, otherwise nothing is
      // recorded.
      if( definingExpression instanceof UnaryOperatorExpression && 
          ((UnaryOperatorExpression)definingExpression).getOperator().equals(UnaryOperator.ADDRESS) ) {

        definingExpression = ((UnaryOperatorExpression)definingExpression).getValues()[0];
        if( !(definingExpression instanceof StringConstant ) || definedRegion == null ) {
          return;
        }
        SimulationState simulationState = getState().getSimulationState();
        //push as TrackedSet(RegionLiteral, InitElement)
        Value v = simulationState.getValue( definedRegion );
        if( v == null ) {
          return;
        }
        // a char*
        Region ref = simulationState.getReferenceTarget( v );
        // When the stored value points somewhere, which is the char* case, tracking moves to the
        // pointed-to region. Later writes into that array are then matched, rather than writes to
        // the pointer variable.
        if( ref != null ) {
          definedRegion = ref;
        }
        
        // Only array regions are tracked. The literal is cut at its first terminator: "abc"
        // followed by a terminator and more characters is stored as "abc", and a literal with no
        // terminator is stored whole.
        if( definedRegion instanceof ArrayRegion ) {
          String sStringLiteral = ((StringConstant)definingExpression).getStringValue();
          int terminator = sStringLiteral.indexOf( StringConstant.TERMINATOR );
          if( terminator > -1 ) {
            sStringLiteral = sStringLiteral.substring( 0, terminator );
          }
          // Each literal assignment claims its own empty tracked set, so several literals can be
          // tracked at once, each under its own region.
          TrackedSet ts = getState().getFirstEmptyTrackedSet();
          ts.add( definedRegion );
          ts.addValue(REGION_LITERAL, sStringLiteral );
          ts.addValue( INIT_ELEMENT, element);
        }
      }
      //see if we modify defined region 
      else {
        // Every other simple assignment counts as a write. Each array-element binding of the
        // written region leads to its containing array, and if a tracked set holds that array, a
        // violation is reported. The message fills the first error pattern with the written
        // expression and the literal in source-code form, and the violation points back at the
        // recording element. Other kinds of binding, and arrays no tracked set contains, are
        // skipped.
        for( SubRegionBinding binding : getState().getSimulationState().getSubRegionBindings( definedRegion ) ) {
          if( binding instanceof ArrayElementBinding ) {
            ArrayElementBinding aeb = (ArrayElementBinding)binding;
            Region region = aeb.getContainingArrayRegion();
            TrackedSet ts = getState().getFirstContainsTrackedSet( region );
            if( ts == null ) {
              continue;
            }
            String sLiteral = (String)ts.getValue( REGION_LITERAL );
            IPathElement initElement = (IPathElement)ts.getValue( INIT_ELEMENT );
            String sStringLiteral = UString.toSourceCodeString( sLiteral, false );
            violateAndContinue( new ModifiedStringLiteralViolationTransition(getState(), 
                                                                             ModifiedStringLiteralRuleEnforcer.this,
                                                                             UFormat.format( ModifiedStringLiteralRuleEnforcer.this.getDescriptor().getErrorMessagePatterns()[ 0 ], 
                                                                                             new Object[]{UExpressionDumper.getPresentationForExpression(getPath(), definedVariable), 
                                                                                                          sStringLiteral}),
                                                                                             initElement));
          }
        }
      }
    }
  }
  
  private class ModifiedStringLiteralViolationTransition extends RuleListener.ViolationTransition 
  {
    private static final long serialVersionUID = 5612753337583192186L;
    private final String _sMessage;
    private final IPathElement _causeElement;
    
    protected ModifiedStringLiteralViolationTransition( RuleState ruleState, IRuleEnforcer ruleEnforcer, String sMessage, IPathElement causeElement ) {
      super( ruleState, ruleEnforcer );
      _sMessage = sMessage;
      _causeElement = causeElement;
    }

    @Override
    public void apply( RuleState ruleState ) {
      // Builds the violation on a clone of the given state's path, starting at that path's
      // violation-beginning pointer, and stores it in the check result of that state's listener.
      final FinishedFlowPath path = new FinishedFlowPath(ruleState.getPath().clone());
      Violation violation = new ModifiedStringLiteralViolation( path,
                                                                 path.getFlowPath().getViolationBeginningPointer(),
                                                                 ModifiedStringLiteralRuleEnforcer.this,
                                                                 _sMessage,
                                                                 'P',
                                                                 _causeElement );
      ruleState.getRuleListener().getViolationCheckResult().setViolation(violation);
      //propagate violation  
      RuleState state = getState();
      // The same violation is copied into the check result of the transition's own state when
      // there is one, so both states carry it.
      if( state != null ) {
        state.getRuleListener().getViolationCheckResult().setViolation( (Violation)ruleState.getRuleListener().getViolationCheckResult().getViolation() );
      }
    }

    @Override
    protected String getErrorMessage()
    {
      return _sMessage;
    }
  }
  
  private class ModifiedStringLiteralViolation  extends Violation {

    private static final long serialVersionUID = 1L;
    /**
     * The element that recorded the literal. getPresentationProvider reads it so the presentation
     * can show where the literal was assigned.
     */
    IPathElement _cause = null;
    
    public ModifiedStringLiteralViolation( FinishedFlowPath path,
                                           IFlowPathElementPointer beginningPointer,
                                           IRuleEnforcer ruleEnforcer,
                                           String sErrorMessagePattern,
                                           char cViolationHeaderLocationDescriptorType,
                                           IPathElement causeElement) 
    {
      super ( path, beginningPointer, ruleEnforcer, sErrorMessagePattern, cViolationHeaderLocationDescriptorType);
      _cause = causeElement;
    }
  }
}
