/*
 * Reports writes to C++ bit-fields made while no lock is held, when the written bit-field shares a
 * byte with another named bit-field of the same structure. After each simulated definition with an
 * empty lock set, each defined field access is checked. Its parent must be reachable from outside
 * the method, through a parameter, a global, or a reference one of them holds, and the field must
 * be a bit-field. Byte ranges of a structure's bit-fields are computed once per parent expression
 * and cached in the detector. An overlap test against the other bit-fields decides the violation,
 * and the overlapping field is kept for the message.
 */
package com.ellelia.xtest.cpp.flowanalyzer.analysis.rules;

import com.ellelia.xtest.common.containers.Pair;
import com.ellelia.xtest.cpp.flowanalyzer.language.CppModelField;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.ISimpleLValueRegionVisitor;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.Region;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.USimulationStateReading;
import com.ellelia.xtest.flowanalysis.cfg.element.IDefinition;
import com.ellelia.xtest.flowanalysis.cfg.expression.scope.MethodParameterScope;
import com.ellelia.xtest.flowanalysis.cfg.expression.scope.VariableVisibilityScope;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.FieldAccess;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.named.GlobalVariable;
import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.IParameter;
import com.ellelia.xtest.flowanalysis.cfg.expression.IScopedVariable;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleLValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.PointerDeref;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.simple.ThisReference;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.cfg.element.utils.UPathElement;
import com.ellelia.xtest.flowanalysis.checker.rule.MultithreadingRuleParameters;
import com.ellelia.xtest.flowanalysis.common.nls.UFormat;
import com.ellelia.xtest.flowanalysis.rules.CommonLockRuleEnforcer;
import com.ellelia.xtest.flowanalysis.rules.IRuleDescriptor;
import com.ellelia.xtest.flowanalysis.rules.SimulationBasedRuleEnforcer;
import com.ellelia.xtest.flowanalysis.rules.ViolationDetector;
import com.ellelia.xtest.flowanalysis.rules.presentation.UExpressionDumper;
import com.ellelia.xtest.language.api.IModelField;
import com.ellelia.xtest.language.api.IModelMethod;
import com.ellelia.xtest.language.api.IModelType;
import com.ellelia.xtest.language.api.UFlags;
import com.ellelia.xtest.language.api.models.ParameterizableMap;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The rule enforcer checks if the update of the cluster field is atomic on the hardware.
 * Otherwise, when multiple bitfields are updated separately but they belong to the same cluster
 * (residing on the same memory location or being in part of a single register),
 * data corruption may occur.
 * The rule finds such updates of bitfields without protecting them from being updated by multiple
 * threads.
 */
public class CppBitFieldLockEnforcer extends CommonLockRuleEnforcer
{
  public CppBitFieldLockEnforcer( MultithreadingRuleParameters multiThreadingParams,
                                  ParameterizableMap extensionData,
                                  IRuleDescriptor descriptor )
  {
    super( multiThreadingParams, extensionData, descriptor );
  }

  @Override
  protected ViolationDetector createViolationDetector( RuleState ruleState )
  {
    // Each call builds a new detector, so its structure cache and recorded field start empty.
    return new CppBitFieldLockViolationDetector( ruleState );
  }

  /**
   * {@link ViolationDetector} for {@link CppBitFieldLockEnforcer}.
   */
  private class CppBitFieldLockViolationDetector
    extends CommonLockRuleViolationDetector
  {
    /**
     * Map of visited structures. The key is the object defined as {@link FieldAccess#getParent()}
     * and the value maps the index of each bitfield in the structure's fields to the range of
     * bytes it occupies.
     */
    private HashMap<ILValue, LinkedHashMap<Integer, Pair<Long, Long>>> _structs =
      new HashMap<ILValue, LinkedHashMap<Integer, Pair<Long, Long>>>();

    /**
     * If during simulation there was detected violation describe suspicious field.
     */
    private CppModelField _suspiciousField;

    protected CppBitFieldLockViolationDetector( SimulationBasedRuleEnforcer.RuleState ruleState )
    {
      super( ruleState );
    }

    @Override
    public void postSimulation( IPathElement pathElement )
    {
      super.postSimulation( pathElement );

      CommonLockRuleState ruleState = (CommonLockRuleState)getState();
      // Only definitions made with no lock held are examined; any held lock means the write is not
      // checked here.
      if( pathElement instanceof IDefinition
          && ruleState.getActualLocks().size() == 0 ) {
        // Whether the method is a constructor matters later: writes through this inside a
        // constructor are not treated as external.
        IModelMethod currentMethod = pathElement.getCfgElement().getCfg().getMethod();

        ILValue[] definedVariables = ((IDefinition)pathElement).getDefinedVariables();
        for( ILValue value : definedVariables ) {
          // Three conditions must hold: the defined value is a field access, its parent is visible
          // outside the method, and the field carries the bit-field flag.
          if( value instanceof FieldAccess &&
              isValueExternallyAccessible( ((FieldAccess)value).getParent(),
                                           UPathElement.getElementScope( pathElement ),
                                           currentMethod.isConstructor() ) &&
              UFlags.isBitField( ((FieldAccess)value).getField().getFlags() ) ) {
            // Cleared per value so that getMessage only names a field found for this write.
            _suspiciousField = null;

            // The dialect's byte size in bits drives the conversion of bit positions into byte
            // ranges.
            if( isSuspiciousBitField( (FieldAccess)value,
                                      getSimulationContext().getLanguageDialect().getSizeOfByte() ) ) {
              // Reports and keeps simulating, so later writes on the same path are still checked.
              violateAndContinueFlow( getMessage( value ) );
            }
          }
        } // for
      }
    }

    /**
     * Uses the two-argument pattern, naming the overlapping field, when one was recorded;
     * otherwise uses the single-argument pattern with only the written expression.
     */
    private String getMessage( ILValue value )
    {
      String dumpValue = UExpressionDumper.getPresentationForExpression( getPath(), value );
      if( _suspiciousField == null ) {
        return UFormat.format( getDescriptor().getErrorMessagePatterns()[1], dumpValue );
      }
      else {
        return UFormat.format( getDescriptor().getErrorMessagePatterns()[0], dumpValue,
                               _suspiciousField.getName() );
      }
    }

    /**
     * Decides whether the object holding a field can be reached outside the current method. Nested
     * field accesses recurse to the outermost parent. A dereference of a parameter pointer counts
     * as external, while a dereference of this in a constructor does not. For any other parent,
     * its memory region is compared with the regions of the variables in the current scope. A
     * region owned by no local is treated as global, and a local counts as external when a method
     * parameter or a global variable refers to the same target region.
     */
    private boolean isValueExternallyAccessible( ILValue parent, VariableVisibilityScope currentScope, boolean isConstructor )
    {
      if( parent instanceof FieldAccess ) {
        return isValueExternallyAccessible( ((FieldAccess)parent).getParent(), currentScope, isConstructor );
      }
      else if( parent instanceof PointerDeref ) {
        ILValue pointer = ((PointerDeref)parent).getPointer();
        if( pointer instanceof IParameter ) {
          return true;
        }
        else if( isConstructor && pointer instanceof ThisReference ) {
          return false;
        }

        // Other pointers, such as a local that holds an address, are resolved by recursing on the
        // pointer expression itself.
        return isValueExternallyAccessible( pointer, currentScope, isConstructor );
      }

      Region parentRegion = USimulationStateReading.getRegion( getPath().getSimulationState(), parent );
      // A parent whose region matches no variable in the current scope is taken as global.
      boolean isGlobal = !isLocalVariable( parentRegion, currentScope.getMembers() );
      if( !isGlobal ) {
        // The region the local refers to; a parameter or global pointing at the same region makes
        // it shared.
        Region referenceRegion = USimulationStateReading.getReferenceTarget( getPath().getSimulationState(), parentRegion );
        // Climbs from a nested block scope to the method's parameter scope, whose members are the
        // parameters.
        while( !(currentScope instanceof MethodParameterScope) ) {
          currentScope = currentScope.getEnclosingScope();
        }
        isGlobal = hasParameterReferences( referenceRegion, currentScope.getMembers() );
        if( !isGlobal ) {
          isGlobal = hasGlobalReferences( referenceRegion );
        }
      }

      return isGlobal;
    }

    /**
     * True when any scope member's region equals the parent's region; members with no region are
     * skipped, so an empty member array gives false.
     */
    private boolean isLocalVariable( Region parentRegion, IScopedVariable[] members )
    {
      for( IScopedVariable member : members ) {
        Region region = USimulationStateReading.getRegion( getPath().getSimulationState(), member );
        if( region != null && region.equals( parentRegion ) ) {
          return true;
        }
      }

      return false;
    }

    /**
     * True when any member refers to the same target region as the local; a null region or a null
     * target never matches.
     */
    private boolean hasParameterReferences( Region referenceRegion, IScopedVariable[] members )
    {
      for( IScopedVariable member : members ) {
        Region region = USimulationStateReading.getRegion( getPath().getSimulationState(), member );
        if( region != null ) {
          Region referenceMember = USimulationStateReading.getReferenceTarget( getPath().getSimulationState(), region );
          if( referenceMember != null && referenceMember.equals( referenceRegion ) ) {
            return true;
          }
        }
      }

      return false;
    }

    /**
     * Visits every variable binding in the environment's globals and records the first global
     * variable whose reference target equals the given region. The one-element array lets the
     * anonymous visitor write the result, and once it is set, later globals are ignored.
     */
    private boolean hasGlobalReferences( final Region referenceRegion )
    {
      final GlobalVariable[] result = new GlobalVariable[]{null};
      getPath().getSimulationState().getEnvironment().globals().
        visitSimpleLValueRegionPairs( new ISimpleLValueRegionVisitor() {

          @Override
          public void visit( ISimpleLValue variable, Region region )
          {
            if( result[0] == null && variable instanceof GlobalVariable ) {
              Region refGlobalRegion = USimulationStateReading.getReferenceTarget( getPath().getSimulationState(), region );
              if( refGlobalRegion != null && refGlobalRegion.equals( referenceRegion ) ) {
                result[0] = (GlobalVariable)variable;
              }
            }
          }
        } );

      return result[0] != null;
    }

    /**
     * Returns true when the written bit-field's byte range overlaps the range of another named
     * bit-field in the parent's type. Ranges are built on first use and cached by parent
     * expression. A field not found among the type's fields has key -1 and no range, and neither
     * does a field without the bit-field flag, so both give false. Unnamed bit-fields and the
     * field itself are left out of the comparison.
     */
    private boolean isSuspiciousBitField( FieldAccess value, int sizeOfByte )
    {
      LinkedHashMap<Integer, Pair<Long, Long>> currentStruct = null;
      IModelType modelType = value.getParent().getType().getSimpleType();
      // Without a simple type there are no fields to compare, so the write is not reported.
      if( modelType == null ) {
        return false;
      }

      currentStruct = _structs.get( value.getParent() );
      IModelField[] fields = modelType.getFields();
      if( currentStruct == null ) {
        currentStruct = getFieldRange( fields, sizeOfByte );
        _structs.put( value.getParent(), currentStruct );
      }

      IModelField modelField = value.getField();
      Pair<Long, Long> currentRange = currentStruct.get( getKey( fields, modelField ) );
      if( currentRange == null ) {
        return false;
      }

      for( Map.Entry<Integer, Pair<Long, Long>> entry : currentStruct.entrySet() ) {
        if( !(fields[entry.getKey()] instanceof CppModelField) ) {
          continue;
        }

        CppModelField cppModel = (CppModelField)fields[entry.getKey()];
        if( !cppModel.equals( modelField ) &&
            UFlags.isBitField( cppModel.getFlags() ) &&
            !cppModel.getName().equals( "" ) ) {
          // This is set for every other named bit-field before the overlap test, so after a true
          // result it holds the overlapping field.
          _suspiciousField = cppModel;
          // Any shared byte counts: this field's first byte is not after the other's last, and
          // the other's first is not after this field's last. Example: bytes 0..1 and 1..2 match,
          // as do 0..2 and 1..1, but 0..0 and 1..1 do not.
          if( currentRange.getFirst() <= entry.getValue().getSecond() &&
              entry.getValue().getFirst() <= currentRange.getSecond() ) {
            return true;
          }
        }
      }

      return false;
    }

    /**
     * Linear search by equals. It returns -1 when the field is absent, and -1 matches no key in
     * the range map.
     */
    private int getKey( IModelField[] fields, IModelField modelField )
    {
      for( int i = 0; i < fields.length; i++ ) {
        if( fields[i].equals( modelField ) ) {
          return i;
        }
      }

      return -1;
    }

    /**
     * Maps each C++ bit-field's index to its first and last byte, in field order. The first byte
     * is the field's byte offset. The last byte is the one holding its final bit, found from the
     * bit end offset*sizeOfByte + bitSize + bit remainder. Example with 8-bit bytes: offset 1, 5
     * bits and remainder 6 give end 19 and last byte (19-1)/8 = 2, so the range is 1..2.
     */
    private LinkedHashMap<Integer, Pair<Long, Long>> getFieldRange( IModelField[] fields, int sizeOfByte )
    {
      LinkedHashMap<Integer, Pair<Long, Long>> result = new LinkedHashMap<Integer, Pair<Long, Long>>();
      for( int i = 0; i < fields.length; i++ ) {
        if( fields[i] instanceof CppModelField ) {
          CppModelField cppField = (CppModelField)fields[i];
          if( UFlags.isBitField( cppField.getFlags() ) ) {
            long end = (cppField.getOffset() * sizeOfByte) + cppField.getBitSize() + cppField.getOffsetBitRemainder();
            result.put( i, new Pair( cppField.getOffset(), (end - 1) / sizeOfByte ) );
          }
        }
      }

      return result;
    }
  }
}
