/*
 * Recognizes uses of the C stdio FILE object while paths are simulated. getFileExpression picks
 * the FILE pointer out of a definition that reads a FILE's _flags field through a pointer
 * dereference. isThisStdinOrStdout then classifies an expression as STDIN, STDOUT or ANY in three
 * stages: its own field, the field bindings of the regions storing its value, and finally the
 * globals holding that same value. All name checks are substring checks on type and field names.
 */
package com.ellelia.xtest.flowanalysis.util;

import com.ellelia.xtest.flowanalysis.analyser.symbolic.ISimpleLValueRegionVisitor;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.PathSimulationState;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.Region;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.USimulationStateReading;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.FieldBinding;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.SubRegionBinding;
import com.ellelia.xtest.flowanalysis.cfg.element.IDefinition;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleLValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.FieldAccess;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.PointerDeref;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.named.GlobalVariable;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.Value;
import com.ellelia.xtest.language.api.IModelField;

import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

public class UMacroResolver {

  /**
   * ANY is the result whenever an expression cannot be tied to stdin or stdout.
   */
  public enum StdinOutEnum {
    ANY, STDIN, STDOUT;

  }

  @SuppressWarnings( "rawtypes" )
  public static ISimpleExpression getFileExpression( IPathElement element ) {
    if( !(element instanceof IDefinition) ) {
      return null;
    }
    IDefinition definition = (IDefinition)element;
    // The defining values are checked in array order, and the first qualifying one decides the
    // result.
    Iterator it = java.util.Arrays.asList( definition.getDefiningValues() ).iterator();

    // search for field access to _flags
    // return pointer to the FILE object
    while( it.hasNext() ) {
      ISimpleExpression expression = (ISimpleExpression)it.next();
      if( expression instanceof FieldAccess ) {
        IModelField field = ((FieldAccess)expression).getField();
        // Substring checks, so a type named e.g. "MY_FILE" or a field named "_flags2" also
        // qualify.
        if( field.getDeclaringType().getName().contains( "FILE" ) &&
            field.getName().contains( "_flags" ) ) {
          ILValue parent = ((FieldAccess)expression).getParent();
          // Only the form p->_flags yields p; a direct member access on a struct value is skipped
          // and the search goes on.
          if( parent instanceof PointerDeref ) {
            return ((PointerDeref)parent).getPointer();
          }
        }
      }
    }
    // Null when the element is not a definition or when no defining value reads a FILE _flags
    // field through a pointer.
    return null;
  }

  public static StdinOutEnum isThisStdinOrStdout( ISimpleExpression expression, PathSimulationState simulationState ) {
    // The field's name is checked first and needs no lookup in the state; ANY from it passes to
    // the value-based stages.
    if( expression instanceof FieldAccess ) {
      StdinOutEnum result = isThisFieldStdinOrStdout( ((FieldAccess)expression).getField() );
      if( result != StdinOutEnum.ANY ) {
        return result;
      }
    }
    // When the state holds no value for the expression, no further stage can apply, so the result
    // is ANY.
    Value value = USimulationStateReading.getValue( simulationState, expression );
    if( value == null ) {
      return StdinOutEnum.ANY;
    }
    // For each region holding the same value, its field bindings are checked with the same _reent
    // rule; the first STDIN or STDOUT returns at once.
    Set<Region> regions = simulationState.getRegionsStoringValue( value );
    for( Iterator<Region> iter = regions.iterator(); iter.hasNext(); ) {
      Region reg = iter.next();
      Collection<SubRegionBinding> bindings = simulationState.getSubRegionBindings( reg );
      for( SubRegionBinding binding : bindings ) {
        if( !(binding instanceof FieldBinding) ) {
          continue;
        }
        IModelField field = ((FieldBinding)binding).getSourceField();
        StdinOutEnum result = isThisFieldStdinOrStdout( field );
        if( result != StdinOutEnum.ANY ) {
          return result;
        }
      }
    }
    // Last stage: compare the value with the value of each FILE * global whose name mentions stdin
    // or stdout.
    StdinStdoutVisitor visitor = new StdinStdoutVisitor( value, simulationState );
    simulationState.getEnvironment().globals().visitSimpleLValueRegionPairs( visitor );
    // Stays ANY if no global matched; otherwise the last matching global visited decides.
    return visitor._result;
  }

  /**
   * Records STDIN or STDOUT when a global whose name and type fit holds the same value as the
   * expression.
   */
  private static final class StdinStdoutVisitor implements ISimpleLValueRegionVisitor {

    private StdinOutEnum _result = StdinOutEnum.ANY;

    private final Value _value;
    private final PathSimulationState _simulationState;

    private StdinStdoutVisitor( Value value, PathSimulationState simulationState ) {
      _value = value;
      _simulationState = simulationState;
    }

    @Override
    public void visit( ISimpleLValue variable, Region region ) {
      if( variable instanceof GlobalVariable ) {
        GlobalVariable glob = (GlobalVariable)variable;
        // A name containing "stdin" takes this branch even when its value differs, and then the
        // stdout check is not tried for that global.
        if( glob.getName().contains( "stdin" ) && glob.getType().getName().contains( "FILE *" ) ) {
          if( _value.equals( USimulationStateReading.getValue( _simulationState, glob ) ) ) {
            _result = StdinOutEnum.STDIN;
          }
        }
        else if( glob.getName().contains( "stdout" ) && glob.getType().getName().contains( "FILE *" ) &&
            _value.equals( USimulationStateReading.getValue( _simulationState, glob ) ) ) {
          _result = StdinOutEnum.STDOUT;
        }
      }
    }
  }

  /**
   * Accepts only FILE * fields declared in a type named exactly "_reent"; a name containing both
   * "stdin" and "stdout" gives STDIN, because stdin is checked first.
   */
  private static StdinOutEnum isThisFieldStdinOrStdout( IModelField field ) {
    if( "_reent".equals( field.getDeclaringType().getName() ) &&
        field.getGeneralType().getName().contains( "FILE *" ) ) {
      String sFieldName = field.getName();
      if( sFieldName.contains( "stdin" ) ) {
        return StdinOutEnum.STDIN;
      }
      else if( sFieldName.contains( "stdout" ) ) {
        return StdinOutEnum.STDOUT;
      }
    }

    return StdinOutEnum.ANY;
  }
}
