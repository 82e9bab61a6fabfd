package com.ellelia.xtest.flowanalysis.analyser.symbolic;

import com.ellelia.xtest.flowanalysis.analyser.ISimulationContext;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.facts.BinaryExpression;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.facts.BinaryExpressionFact;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.facts.IFact;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.ArrayElementBinding;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.FieldBinding;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.SubRegionBinding;
import com.ellelia.xtest.flowanalysis.cfg.expression.IExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleLValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.NumericConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.ArrayElementAccess;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.FieldAccess;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.PointerDeref;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.value.BinaryOperator;
import com.ellelia.xtest.flowanalysis.cfg.expression.simple.ArrayLengthAccess;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.NullReference;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.UnknownValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.Value;
import com.ellelia.xtest.flowanalysis.rules.SimulationBasedRuleEnforcer;
import com.ellelia.xtest.language.api.IModelGeneralType;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.Set;

/**
 * Read-only queries on a simulation state: unlike {@link USimulationState} nothing is created
 * (regions, values) and no listener is told.
 */
public final class USimulationStateReading {

  private USimulationStateReading() {}

  /**
   * @return the region of the lvalue or <code>null</code> when the state has none for it
   */
  public static Region getRegion( AbstractSimulationState state, IExpression expression ) {
    // Simple lvalues are looked up directly. Other forms are resolved recursively from their base,
    // and any step without a region makes the whole result null.
    if( expression instanceof ISimpleLValue ) {
      return state.getSimpleLValueTable().getRegion( (ISimpleLValue)expression );
    }
    if( expression instanceof FieldAccess ) {
      FieldAccess fieldAccess = (FieldAccess)expression;
      Region parentRegion = getRegion( state, fieldAccess.getParent() );
      // The parent may be the structure itself or a value referring to it; asStructure follows one
      // reference.
      StructureRegion structure = asStructure( state, parentRegion );
      return structure != null ? structure.getFieldRegion( fieldAccess.getField() ) : null;
    }
    if( expression instanceof PointerDeref ) {
      // Dereferencing takes the pointer's region first, then the region its value refers to.
      return getReferenceTarget( state, getRegion( state, ((PointerDeref)expression).getPointer() ) );
    }
    if( expression instanceof ArrayElementAccess ) {
      ArrayElementAccess access = (ArrayElementAccess)expression;
      ArrayRegion array = asArray( state, getRegion( state, access.getArray() ) );
      if( array == null ) {
        return null;
      }
      // The element is chosen by the index value, which may itself be unknown. An unresolved index
      // gives null.
      Value index = getValue( state, access.getIndex() );
      return index != null ? array.getElementRegion( index ) : null;
    }
    return null;
  }

  /**
   * @return the value of the expression in the state or <code>null</code> when it is not known
   */
  public static Value getValue( AbstractSimulationState state, ISimpleExpression expression ) {
    if( expression instanceof Value ) {
      return (Value)expression;
    }
    if( expression instanceof ArrayLengthAccess ) {
      ArrayRegion array = asArray( state, getRegion( state, ((ArrayLengthAccess)expression).getArray() ) );
      return array != null ? array.getLength() : null;
    }
    // An lvalue's value is the value held by its region. When there is no region, null is returned
    // and no unknown value is created.
    if( expression instanceof ILValue ) {
      Region region = getRegion( state, (ILValue)expression );
      return region != null ? state.getValue( region ) : null;
    }
    return null;
  }

  public static Value getRegionValue( AbstractSimulationState state, Region region ) {
    return region != null ? state.getValue( region ) : null;
  }

  /**
   * @return the region referenced by the value the region holds, or <code>null</code>
   */
  public static Region getReferenceTarget( AbstractSimulationState state, Region region ) {
    if( region == null ) {
      return null;
    }
    Value value = state.getValue( region );
    return value != null ? state.getReferenceTarget( value ) : null;
  }

  /**
   * @return the regions holding a reference to the region
   */
  public static Collection<Region> getReferringRegions( AbstractSimulationState state, Region region ) {
    // When nothing refers to the region, the result is an empty set, not null.
    Value reference = state.getReference( region );
    if( reference == null ) {
      return Collections.emptySet();
    }
    return state.getReferringRegions( reference );
  }

  public static boolean isNullValue( AbstractSimulationState state, Region region ) {
    return getRegionValue( state, region ) instanceof NullReference;
  }

  /**
   * @return <code>true</code> when the region holds a pointer or a reference to an array
   */
  public static boolean isOfArrayReferenceOrPointerType( Region region ) {
    // Array regions always count. Scalar regions count by their declared type, and all other
    // regions never do.
    if( region instanceof ArrayRegion ) {
      return true;
    }
    if( region instanceof ScalarRegion ) {
      IModelGeneralType type = ((ScalarRegion)region).getType();
      return type != null && (type.isArray() || type.isPointer());
    }
    return false;
  }

  /**
   * @return <code>true</code> when one region can be reached from the other through sub-regions or
   *         references
   */
  public static boolean isAnyConectionBetweenRegions( Region region1, Region region2, AbstractSimulationState state ) {
    if( region1 == null || region2 == null ) {
      return false;
    }
    // Reachability is directed, so both directions are tried.
    return isReachable( state, region1, region2 ) || isReachable( state, region2, region1 );
  }

  /**
   * @return the constant c with value1 = value2 + c when the facts tell it, or <code>null</code>
   */
  public static NumericConstant getDifferenceBetweenValues( ISimulationContext context, Value value1, Value value2 ) {
    // When both values are constants the result is value1 - value2, worked out directly.
    if( value1 instanceof NumericConstant && value2 instanceof NumericConstant ) {
      return ((NumericConstant)value1).subtract( (NumericConstant)value2 );
    }
    // Facts are only read for an unknown value1, so a constant value1 compared with an unknown
    // value2 gives null.
    if( !(value1 instanceof UnknownValue) ) {
      return null;
    }
    for( IFact fact : context.getSimulationState().getFacts( (UnknownValue)value1 ) ) {
      if( !(fact instanceof BinaryExpressionFact) ) {
        continue;
      }
      BinaryExpressionFact binaryFact = (BinaryExpressionFact)fact;
      if( !value1.equals( binaryFact.getLeftHandSide() ) ) {
        continue;
      }
      BinaryExpression expression = binaryFact.getExpression();
      BinaryOperator operator = expression.getOperator();
      // The accepted facts are value1 = value2 + c (gives c), value1 = value2 - c (gives -c) and
      // value1 = c + value2 (gives c). For example, value1 = value2 - 3 gives -3.
      if( value2.equals( expression.getFirstOperand() ) && expression.getSecondOperand() instanceof NumericConstant ) {
        NumericConstant constant = (NumericConstant)expression.getSecondOperand();
        if( operator == BinaryOperator.PLUS ) {
          return constant;
        }
        if( operator == BinaryOperator.MINUS ) {
          return (NumericConstant)constant.negate();
        }
      }
      if( operator == BinaryOperator.PLUS && value2.equals( expression.getSecondOperand() )
          && expression.getFirstOperand() instanceof NumericConstant ) {
        return (NumericConstant)expression.getFirstOperand();
      }
    }
    return null;
  }

  /**
   * @return a readable name of the region: the variable bound to it, or the field or element path
   *         from such a variable; <code>null</code> when the region has no name
   */
  public static String getRegionName( Region region, SimulationBasedRuleEnforcer.RuleState ruleState ) {
    return getRegionName( ruleState.getSimulationState(), region, new HashSet<Region>() );
  }

  /**
   * The visited set is shared across all branches and guards against cycles through references and
   * sub-regions. A region already seen gives null on any later path.
   */
  private static String getRegionName( final AbstractSimulationState state, Region region, Set<Region> visited ) {
    if( region == null || !visited.add( region ) ) {
      return null;
    }
    // A one-element array lets the anonymous visitor write the result. The first variable visited
    // wins.
    final String[] name = new String[1];
    state.getSimpleLValueTable().visitSimpleLValues( new ISimpleLValueVisitor() {
      @Override
      public void visitSimpleLValue( ISimpleLValue variable ) {
        if( name[0] == null ) {
          name[0] = variable.toString();
        }
      }
    }, region );
    if( name[0] != null ) {
      return name[0];
    }
    // Names are tried in a fixed order: a bound variable, then a path through the containing
    // region, then a referring region. Examples: field f of p gives "p.f", element 2 of a gives
    // "a[2]", and a region referred to by q gives "*q".
    for( SubRegionBinding binding : state.getSubRegionBindings( region ) ) {
      String sParentName = getRegionName( state, binding.getContainingRegion(), visited );
      if( sParentName == null ) {
        continue;
      }
      if( binding instanceof FieldBinding ) {
        return sParentName + '.' + ((FieldBinding)binding).getSourceField().getName();
      }
      if( binding instanceof ArrayElementBinding ) {
        return sParentName + '[' + ((ArrayElementBinding)binding).getIndex() + ']';
      }
    }
    for( Region referring : getReferringRegions( state, region ) ) {
      String sReferringName = getRegionName( state, referring, visited );
      if( sReferringName != null ) {
        return '*' + sReferringName;
      }
    }
    return null;
  }

  /**
   * This is a breadth-first walk over sub-regions and reference targets. The target test comes
   * before the visited test, so a region is always reachable from itself.
   */
  private static boolean isReachable( AbstractSimulationState state, Region from, Region to ) {
    Set<Region> visited = new HashSet<Region>();
    Deque<Region> queue = new ArrayDeque<Region>();
    queue.add( from );
    while( !queue.isEmpty() ) {
      Region region = queue.poll();
      if( region.equals( to ) ) {
        return true;
      }
      if( !visited.add( region ) ) {
        continue;
      }
      if( region instanceof CompoundRegion ) {
        queue.addAll( ((CompoundRegion<?>)region).getSubRegions() );
      }
      Region target = getReferenceTarget( state, region );
      if( target != null ) {
        queue.add( target );
      }
    }
    return false;
  }

  private static StructureRegion asStructure( AbstractSimulationState state, Region region ) {
    if( region instanceof StructureRegion ) {
      return (StructureRegion)region;
    }
    Region target = getReferenceTarget( state, region );
    return target instanceof StructureRegion ? (StructureRegion)target : null;
  }

  /**
   * The region itself or one level of reference is accepted, as in asStructure.
   */
  private static ArrayRegion asArray( AbstractSimulationState state, Region region ) {
    if( region instanceof ArrayRegion ) {
      return (ArrayRegion)region;
    }
    Region target = getReferenceTarget( state, region );
    return target instanceof ArrayRegion ? (ArrayRegion)target : null;
  }
}
