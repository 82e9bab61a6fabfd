/*
 * Reports writes to the members of the object a const member function runs on, checked along each
 * simulated path while no lock is held. After each defining path element, the defined lvalue is
 * resolved to a simulation region and matched against the regions of the target object's members,
 * walking nested structure fields and elements of referenced arrays. A matched chain of fields is
 * reported using the outermost field name plus the dumped expression's suffix. When a call returns
 * without being entered, passing a member or the object itself through a pointer-to-non-const
 * parameter is reported, and so is calling a non-const method on a non-pointer target object.
 */
package com.ellelia.xtest.flowanalysis.rules.forward;

import com.ellelia.xtest.flowanalysis.analyser.symbolic.ArrayRegion;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.PathSimulationState;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.Region;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.StructureRegion;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.USimulationStateReading;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.IMethodVariables;
import com.ellelia.xtest.flowanalysis.cfg.element.IMethodCall;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.cfg.element.ISingleDefinition;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodEntering;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodExit;
import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.ITyped;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.Value;
import com.ellelia.xtest.flowanalysis.checker.rule.MultithreadingRuleParameters;
import com.ellelia.xtest.flowanalysis.common.nls.UFormat;
import com.ellelia.xtest.flowanalysis.rules.CommonLockRuleEnforcer;
import com.ellelia.xtest.flowanalysis.rules.IRuleDescriptor;
import com.ellelia.xtest.flowanalysis.rules.SimulationBasedRuleEnforcer;
import com.ellelia.xtest.flowanalysis.rules.ViolationDetector;
import com.ellelia.xtest.flowanalysis.rules.presentation.UExpressionDumper;
import com.ellelia.xtest.language.api.IModelField;
import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.IModelMethod;
import com.ellelia.xtest.language.api.UFlags;
import com.ellelia.xtest.language.api.UModelType;
import com.ellelia.xtest.language.api.models.ParameterizableMap;

import java.util.ArrayList;
import java.util.List;

/**
 * Lock handling and the lock state come from the base enforcer; this class only supplies the
 * const-member detector.
 */
public class ConstMemberFunctionRuleEnforcer extends CommonLockRuleEnforcer {

  public ConstMemberFunctionRuleEnforcer( MultithreadingRuleParameters multiThreadingParams,
                                          ParameterizableMap parameters,
                                          IRuleDescriptor descriptor ) {
    super( multiThreadingParams, parameters, descriptor );
  }

  /**
   * Called with each rule state, so each detector works on the path held by that state.
   */
  protected ViolationDetector createViolationDetector( SimulationBasedRuleEnforcer.RuleState state ) {
    return new ConstMemberFunctionViolationDetector( state );
  }

  private class ConstMemberFunctionViolationDetector extends CommonLockRuleEnforcer.CommonLockRuleViolationDetector {

    protected ConstMemberFunctionViolationDetector( SimulationBasedRuleEnforcer.RuleState ruleState ) {
      super( ruleState );
    }

    /**
     * Appends one entry to fields when a member region equals expressionRegion. The parent chain
     * leads back to the top-level member, so a match on m.s.x yields the entry x, whose parent is
     * s, whose parent is m. Members whose type is std::atomic, including nested ones, are never
     * collected.
     */
    private void analyzeRegion( Region expressionRegion, Region region, List<FieldEntry> fields, IModelField field, FieldEntry parent ) {
      // atomic members may be modified in const member functions
      if( "std::atomic".equals( UModelType.getFullyQualifiedName( field.getGeneralType().getSimpleType() ) ) ) {
        return;
      }
      if( region.equals( expressionRegion ) ) {
        fields.add( new FieldEntry( field, parent ) );
        return;
      } else if( region instanceof StructureRegion ) {
        StructureRegion structRegion = (StructureRegion)region;
        for( IModelField subField : structRegion.getSubRegionKeys() ) {
          FieldEntry newParent = new FieldEntry( field, parent );
          analyzeRegion( expressionRegion, structRegion.getFieldRegion( subField ), fields, subField, newParent );
        }
      }
      // When the region refers to an array, every element is searched under the same field and
      // parent, so a write to m[2] is reported as m.
      Region referenceFieldRegion = USimulationStateReading.getReferenceTarget( getPath().getSimulationState(), region );
      if( referenceFieldRegion instanceof ArrayRegion ) {
        ArrayRegion arrayRegion = (ArrayRegion)referenceFieldRegion;
        for( Value arrayIndexField : arrayRegion.getSubRegionKeys() ) {
          Region arrayIndexRegion = arrayRegion.getSubRegion( arrayIndexField );
          analyzeRegion( expressionRegion, arrayIndexRegion, fields, field, parent );
        }
      }
    }

    /**
     * Returns true only when the expression's region is the object itself. Any member regions that
     * match are added to fields. With bGetReference the region the expression points at is used
     * instead, so a pointer argument is checked by its target.
     */
    private boolean getField( ISimpleExpression expression, List<FieldEntry> fields, boolean bGetReference ) {
      if( !(expression instanceof ILValue) ) {
        return false;
      }
      PathSimulationState state = getPath().getSimulationState();
      Region expressionRegion = USimulationStateReading.getRegion( state, (ILValue)expression );
      if( expressionRegion == null ) {
        return false;
      }
      if( bGetReference ) {
        expressionRegion = USimulationStateReading.getReferenceTarget( state, expressionRegion );
        if( expressionRegion == null ) {
          return false;
        }
      }

      // The first entry of the call-stack variables supplies the target object region, which is
      // followed as a reference to reach the object's storage.
      IMethodVariables locals = state.getEnvironment().
        getCallsStackVariables().get( 0 );
      Region thisRegion = locals.getTargetObjectRegion();
      Region referenceThisRegion = USimulationStateReading.getReferenceTarget( state, thisRegion );
      boolean bRet = expressionRegion.equals( referenceThisRegion );
      if( !(referenceThisRegion instanceof StructureRegion) ) {
        return bRet;
      }
      StructureRegion structRegion = (StructureRegion)referenceThisRegion;
      for( IModelField field : structRegion.getSubRegionKeys() ) {
        // Members of reference type are not searched.
        if( !field.getGeneralType().isByRef() ) {
          analyzeRegion( expressionRegion, structRegion.getFieldRegion( field ), fields, field, null );
        }
      }
      return bRet;
    }

    /**
     * True only when the method owning the first element of the path carries the const flag.
     */
    private boolean shouldLookForViolations() {
      return UFlags.isConst( getPath().getFirstPathElement().getCfgElement().getCfg().getMethod().getFlags() );
    }

    public boolean preSimulation( IPathElement element ) {
      boolean bResult = super.preSimulation( element );
      // Checks run only while the lock state holds no locks.
      if( shouldLookForViolations() &&
          ((CommonLockRuleState)getState()).getActualLocks().size()<=0 ) {
        // A MethodExit with a MethodEntering one element from the end of the path means the call's
        // body was not simulated, so its pointer arguments are inspected here.
        if( element instanceof MethodExit &&
            getPath().getElementPointerFromEnd( 1 ).getPathElement() instanceof MethodEntering ) {
          IMethodCall call = ((MethodExit)element).getMethodCall();
          IModelMethod targetMethod = call.getTargetMethod();
          for( int index = 0; index<targetMethod.getParameterGeneralTypes().length; index++ ) {
            IModelGeneralType type = targetMethod.getParameterGeneralTypes()[index];
            // Non-pointer parameters are skipped. A pointer whose element type equals its own
            // const type points to const and is skipped too.
            if( !type.isPointer() || type.getElementType().equals( type.getElementType().getConstType() ) ) {
              continue;
            }
            List<FieldEntry> fields = new ArrayList<FieldEntry>();
            ISimpleExpression expression = call.getParameters()[index];
            // Array-typed arguments are not followed as references, because their region already
            // holds the elements.
            boolean bReference = true;
            if( expression instanceof ITyped ) {
              bReference = !((ITyped)expression).getType().isArray();
            }
            // Pattern 2 reports passing the object itself. Pattern 1 reports passing a member and
            // names only the first collected field.
            if( getField( expression, fields, bReference ) ) {
              violateAndContinueFlow( ConstMemberFunctionRuleEnforcer.this.getDescriptor().getErrorMessagePatterns()[2] );
            }
            if( fields.size()>0 ) {
              String sMessage = UFormat.format( ConstMemberFunctionRuleEnforcer.this.getDescriptor().getErrorMessagePatterns()[1],
                                                new Object[]{ getPresentationForExpression( expression, fields.get( 0 ) ) } );
              violateAndContinueFlow( sMessage );
            }
          }
        }
        return bResult;
      }
      return bResult;
    }

    /**
     * Joins the outermost field name with the dumped expression from its first '[' or '.'. For
     * example, the dump "x.a[2]" with root field m gives index1 3 and index2 1, so the result is
     * "m.a[2]". When the dump has neither character, only the field name is used.
     */
    private String getPresentationForExpression( ISimpleExpression expression, FieldEntry entry ) {
      String sDump = UExpressionDumper.getPresentationForExpression( getPath(), expression );
      while( entry._parent!=null ) {
        entry = entry._parent;
      }
      String sMessage = entry._field.getName();

      int index1 = sDump.indexOf( "[" );
      int index2 = sDump.indexOf( "." );

      if( index1!=-1 || index2!=-1 ) {
        int index = index1==-1 ? index2 : (index2==-1 ? index1 : Math.min( index1, index2 ));
        sMessage += sDump.substring( index );
      }
      return sMessage;
    }

    /**
     * Null definitions are ignored. Pattern 0 reports a direct write to a member, naming the first
     * collected field.
     */
    private void analyzeDefinition( ISimpleExpression expression ) {
      if( expression==null ) {
        return;
      }
      List<FieldEntry> fields = new ArrayList<FieldEntry>();
      getField( expression, fields, false );
      if( fields.size()>0 ) {
        String sMessage = UFormat.format( ConstMemberFunctionRuleEnforcer.this.getDescriptor().getErrorMessagePatterns()[0],
                                          new Object[]{ getPresentationForExpression( expression, fields.get( 0 ) ) } );
        violateAndContinueFlow( sMessage );
      }
    }

    public void postSimulation( IPathElement element ) {
      // MethodEntering elements are excluded even though they are definitions. In both branches
      // the base postSimulation runs before any analysis.
      if( shouldLookForViolations() &&
          ((CommonLockRuleState)getState()).getActualLocks().size()<=0 &&
          element.getCfgElement() instanceof ISingleDefinition &&
          !(element instanceof MethodEntering) ) {
        super.postSimulation( element );
        analyzeDefinition( ((ISingleDefinition)element.getCfgElement()).getDefinedVariable() );
        if( element instanceof MethodExit &&
            getPath().getElementPointerFromEnd( 1 ).getPathElement() instanceof MethodEntering ) {
          IMethodCall methodCall = ((MethodExit)element).getMethodCall();
          // A call to a const method cannot modify its target, so the check stops.
          if( UFlags.isConst( methodCall.getTargetMethod().getFlags() ) ) {
            return;
          }
          ITyped targetObject = methodCall.getTargetObject();
          // A non-const call on a non-pointer target object is treated as a definition of that
          // object.
          if( targetObject!=null && !targetObject.getType().isPointer() ) {
            analyzeDefinition( targetObject );
          }
        }
      } else {
        super.postSimulation( element );
      }
    }
  }

  /**
   * A single link in a chain of fields, from an inner member to its enclosing member. The
   * top-level member has a null parent.
   */
  private static class FieldEntry {

    private final IModelField _field;
    private final FieldEntry _parent;

    private FieldEntry( IModelField field, FieldEntry parent ) {
      _field = field;
      _parent = parent;
    }
  }
}
