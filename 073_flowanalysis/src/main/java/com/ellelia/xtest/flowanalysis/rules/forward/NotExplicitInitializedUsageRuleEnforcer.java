/*
 * Detects reads of storage that was never explicitly given a value, as a rule enforcer driven by
 * path simulation. The suspicious point matcher marks newly allocated scalar, structure and array
 * regions as tracked when their initial value is unknown. The violation detector is chosen by the
 * inherited no-default-init flag and the const-parameter option. UsageTraverser decides which
 * lvalues of each path element count as read and hands them to a visitor, while writes only expose
 * the pointers and indices on their access path.
 */
package com.ellelia.xtest.flowanalysis.rules.forward;

import com.ellelia.xtest.flowanalysis.analyser.ISimulationContext;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.ArrayRegion;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.RefineableType;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.Region;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.ScalarRegion;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.SimulationState;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.StructureRegion;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.USimulationState;
import com.ellelia.xtest.flowanalysis.cfg.element.IDefinition;
import com.ellelia.xtest.flowanalysis.cfg.element.IMethodCall;
import com.ellelia.xtest.flowanalysis.cfg.element.ISimpleAssignment;
import com.ellelia.xtest.flowanalysis.cfg.utils.UControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.ArrayElementAccess;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.FieldAccess;
import com.ellelia.xtest.flowanalysis.cfg.factory.IDefaultValuesFactory;
import com.ellelia.xtest.flowanalysis.cfg.expression.IExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.ITyped;
import com.ellelia.xtest.flowanalysis.cfg.expression.IValueProvider;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.value.InequalityOperator;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.IntegerConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.named.scoped.LocalVariable;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.Operator;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.OperatorExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.PointerDeref;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.simple.ThisReference;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.UConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.value.UnaryOperator;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.Value;
import com.ellelia.xtest.flowanalysis.cfg.visitor.ILValueTraverser;
import com.ellelia.xtest.flowanalysis.cfg.visitor.ILValueVisitor;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodCallPathElement;
import com.ellelia.xtest.flowanalysis.repository.Configuration;
import com.ellelia.xtest.flowanalysis.rules.SimulationBasedRuleEnforcer;
import com.ellelia.xtest.flowanalysis.rules.SuspiciousPointMatcher;
import com.ellelia.xtest.flowanalysis.rules.ViolationDetector;
import com.ellelia.xtest.language.api.IModelField;
import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.IModelType;
import com.ellelia.xtest.language.api.UModelField;
import com.ellelia.xtest.language.api.models.ParameterizableMap;
import com.ellelia.xtest.language.api.models.UModels;

import java.io.InputStream;
import java.util.Collection;

public abstract class NotExplicitInitializedUsageRuleEnforcer
  extends NotInitializedUsageRuleEnforcer {

  /**
   * Holds only the const-parameter reporting option; the default-factory constructor always sets
   * it to false.
   */
  private final Parameters _parameters;
  /**
   * Stays null in the default-factory constructor, which makes getLValueTraverser fall back to the
   * superclass traverser.
   */
  private final ILValueTraverser _lValueTraverser;

  /**
   * Option keys read from the ParameterizableMap, and only by the ignored-fields constructor.
   */
  public final static String CONST_PARAM_CHECK_BOX_KEY = "reportIfConstParam";
  public final static String COPY_PARAM_CHECK_BOX_KEY = "reportIfNoninitializedCopied";

  /**
   * Constructor using default values factory; uses the inherited traverser.
   */
  protected NotExplicitInitializedUsageRuleEnforcer( IDefaultValuesFactory defaultValuesFactory, ParameterizableMap params )
  {
    super( defaultValuesFactory, params );
    _parameters = new Parameters( false );
    _lValueTraverser = null;
  }

  /**
   * Constructor using an ignored fields model; uses the usage traverser.
   */
  protected NotExplicitInitializedUsageRuleEnforcer( final InputStream ignoredFieldsModel, final ParameterizableMap params )
  {
    super( params, null, UModels.createFieldMatcher( ignoredFieldsModel ), true );
    // Both options are read from the same params map that is also handed to the superclass.
    _parameters = new Parameters( params.getBooleanValue( CONST_PARAM_CHECK_BOX_KEY ) );
    _lValueTraverser = new UsageTraverser( params.getBooleanValue( COPY_PARAM_CHECK_BOX_KEY ) );
  }

  @Override
  protected ILValueTraverser getLValueTraverser()
  {
    return _lValueTraverser != null ? _lValueTraverser : super.getLValueTraverser();
  }

  protected abstract boolean isFunctionPointerType( final IModelGeneralType type );

  @Override
  public boolean canBeSuspiciousPoint( IPathElement element )
  {
    // Only simple assignments can become suspicious points; every other path element returns
    // false.
    return element instanceof ISimpleAssignment;
  }

  /**
   * Creates suspicious point matcher with default definition matcher logic.
   */
  @Override
  protected final SuspiciousPointMatcher createSuspiciousPointMatcher(
    SimulationBasedRuleEnforcer.RuleState state )
  {
    return new DefaultDefinitionMatcher( state ) {
      @Override
      public void scalarAllocation( ScalarRegion scalarRegion, IValueProvider valueProvider )
      {
        // Goes through the two-argument helper, so a scalar is tracked only when its allocation
        // leaves its value unknown.
        addTracked( scalarRegion, valueProvider );
      }

      @Override
      public void structureAllocation( StructureRegion structureRegion, IValueProvider valueProvider )
      {
        // A structure is tracked only if its value is unknown and its type is not empty by
        // isEmptyStructureType, because an empty type has nothing to read uninitialized.
        if( USimulationState.isUnknown( valueProvider )
            && !isEmptyStructureRegion( structureRegion ) ) {
          addTracked( structureRegion );
        }  
      }

      @Override
      public void arrayAllocation( ArrayRegion arrayRegion, IValueProvider valueProvider )
      {
        final ISimulationContext context = getSimulationContext();
        final SimulationState simulationState = context.getSimulationState();
        final Value length = arrayRegion.getLength();
        final IntegerConstant zero = UConstant.getZero( getState().getLanguageDialect() );
        final InequalityOperator cmp =
          simulationState.getInequalitiesGraph().compare( length, zero );

        // If the inequality graph already orders the length below zero (strict form LESS_THAN),
        // the array is not tracked and no assertion is added.
        if( cmp != null && InequalityOperator.LESS_THAN.equals( cmp.getStrict() ) ) {
          return;
        }
        
        // Otherwise the path now assumes a positive length, so later reasoning treats the array as
        // having elements; e.g. an unrelated length n gets cmp null, then n > 0 is asserted and
        // the region tracked if its value is unknown.
        simulationState.assertInequality( context, length, zero, InequalityOperator.GREATER_THAN );
        addTracked( arrayRegion, valueProvider );
      }

      // Shared by scalar and array allocations; any region is tracked only when the value provider
      // is unknown, so allocations with a known initial value are ignored.
      private void addTracked( final Region scalarRegion, final IValueProvider valueProvider )
      {
        if( USimulationState.isUnknown( valueProvider ) ) {
          addTracked( scalarRegion );
        }
      }
      
      private boolean isEmptyStructureRegion( StructureRegion region )
      {
        RefineableType type = region.getType();
        IModelType defined = type.getDefined();
        return isEmptyStructureType( defined );
      }
      
      // Returns true only when every instance field has a simple general type whose own type is,
      // recursively, empty; a type with no instance fields is empty and any non-simple field makes
      // it non-empty.
      private boolean isEmptyStructureType( IModelType defined ) 
      {
        Collection<IModelField> fields = UModelField.getAllInstanceFields( defined );
        for( IModelField field : fields ) {
          IModelGeneralType type = field.getGeneralType();
          if( !type.isSimple() ) {
            return false;
          }

          if( !isEmptyStructureType( type.getSimpleType() ) ) {
            return false;
          }
        }
        return true;
      }
    };
  }

  /**
   * Creates appropriate violation detector depending on no-default initialization parameter.
   */
  @Override
  protected final ViolationDetector createViolationDetector(
    final SimulationBasedRuleEnforcer.RuleState state )
  {
    // Three outcomes: no-default-init with the const option gives the const-parameter detector,
    // no-default-init alone gives the no-default-init detector, and otherwise the generic
    // incorrect-usage detector is used.
    if( _bNoDefaultInit ) {
      if( getParameters().reportPtrToConstParamsViolations() ) {
        return new ConstParamIncorrectUsageDetector( state, this );
      }
      else {
        return new NoDefaultInitIncorrectUsageDetector( state, this );
      }
    }
    else {
      return new IncorrectUsageRuleEnforcer.IncorrectUsageDetector( state, this );
    }
  }

  private Parameters getParameters()
  {
    return _parameters;
  }

  /**
   * Immutable holder for options that are fixed when the enforcer is built.
   */
  static public class Parameters
  {
    private final boolean _reportPtrToConstParamsViolations;

    //
    //  Constructors
    //

    protected Parameters( final boolean bReportPtrToConstParamsViolations )
    {
      _reportPtrToConstParamsViolations = bReportPtrToConstParamsViolations;
    }

    public boolean reportPtrToConstParamsViolations()
    {
      return _reportPtrToConstParamsViolations;
    }
  }

  /**
   * Reports to the visitor each lvalue that a path element reads, keeping writes apart from the
   * pointers and indices needed to reach the written location.
   */
  private final class UsageTraverser implements ILValueTraverser {

    /**
     * When true, passing a local variable to a method or copying one in a definition counts as
     * reading it.
     */
    private final boolean _copyIsUsageParamValue;
    
    public UsageTraverser( boolean copyIsUsageParamValue )
    {
      _copyIsUsageParamValue = copyIsUsageParamValue;
    }

    @Override
    public void traverse( final IPathElement element, final ILValueVisitor visitor )
    {

      final IDefinition definition = UControlFlowElement.getDefinition( element );
      boolean skipAccessed = false;

      if( element instanceof MethodCallPathElement ) {
        final IMethodCall methodCall = ((MethodCallPathElement)element).getMethodCall();

        final boolean emptyTargetMethod =
          !Configuration.isCfgAvailable( methodCall.getSourceDescriptor().getTargetMethod() );

        visitDereferencedAndIndices( methodCall.getBinaryDescriptor().getTargetObject(), visitor );
        final ISimpleExpression[] parameters =
          methodCall.getBinaryDescriptor().getParameters();
        // If the callee has no CFG, or copies count as usage, every argument is read; otherwise
        // local-variable arguments are skipped here.
        if( emptyTargetMethod || _copyIsUsageParamValue) {
          for( final ISimpleExpression parameter : parameters ) {
            visitUsed( parameter, visitor );
          }
        }
        else {
          for( final ISimpleExpression parameter : parameters ) {
            if( !(parameter instanceof LocalVariable) ) {
              visitUsed( parameter, visitor );
            }
          }
        }

        final ITyped targetObject = methodCall.getBinaryDescriptor().getTargetObject();
        // A call through a function pointer reads the pointer itself, so the target object is also
        // visited as used on top of its access path.
        if( targetObject != null
          && isFunctionPointerType( targetObject.getType() ) ) {
          visitUsed( targetObject, visitor );
        }

        // The call's result variable is only written, so only pointers and indices on its access
        // path are read.
        visitDereferencedAndIndices(
          methodCall.getBinaryDescriptor().getDefinedVariable(), visitor );
        // Returning here keeps method calls out of the generic accessed-values pass below.
        return;
      }

      if( definition != null ) {
        final IExpression definingExpression = definition.getDefiningExpression();
        if( definingExpression instanceof OperatorExpression ) {
          final Operator operator = ((OperatorExpression)definingExpression).getOperator();
          // Taking an address does not read the operand's value; only its access path is read and
          // accessed values are skipped, so for &a[i] only i is reported.
          if( operator == UnaryOperator.ADDRESS ) {
            visitDereferencedAndIndices( definingExpression.getValues()[0], visitor );
            skipAccessed = true;
          }
        }
        else if (!_copyIsUsageParamValue && definingExpression instanceof LocalVariable) {
          // A plain copy from a local variable is not treated as a read of it when copies do not
          // count as usage.
          skipAccessed = true;
        }
      }

      if( !skipAccessed ) {
        // Every accessed value of the element is reported as read, including its access path.
        final ISimpleExpression[] accessedValues = element.getCfgElement().getAccessedValues();
        for( final ISimpleExpression accessedValue : accessedValues ) {
          visitUsed( accessedValue, visitor );
        }
      }

      // Elements without a definition write nothing, so there are no defined variables to walk.
      if( definition == null ) {
        return;
      }

      final ILValue[] definedVariables = definition.getDefinedVariables();
      for( final ILValue definedVariable : definedVariables ) {
        // Defined variables are written, not read, but their dereferenced pointers and indices
        // still count as reads.
        visitDereferencedAndIndices( definedVariable, visitor );
      }
    }

    /**
     * Walks an lvalue's access path without visiting the lvalue itself; the three checks are
     * independent. For p->f[i], with f an array field, the array base recurses through the field
     * access to the dereference, so p is reported, followed by i.
     */
    private void visitDereferencedAndIndices( final ISimpleExpression expression,
      final ILValueVisitor visitor )
    {
      if( !(expression instanceof ILValue) ) {
        return;
      }

      final ILValue lvalue = (ILValue)expression;

      // Dereferences
      if( lvalue instanceof PointerDeref ) {
        visitUsed( ((PointerDeref)lvalue).getPointer(), visitor );
      }
      if( lvalue instanceof FieldAccess ) {
        final ILValue parentVariable = ((FieldAccess)lvalue).getParent();
        visitDereferencedAndIndices( parentVariable, visitor );
      }
      if( lvalue instanceof ArrayElementAccess ) {
        final ILValue array = ((ArrayElementAccess)lvalue).getArray();
        // A real array base is storage reached through its path, so it is not read; a non-array
        // base such as an indexed pointer is read as a value.
        if( array.getType().isArray() ) {
          visitDereferencedAndIndices( array, visitor );
        }
        else {
          visitUsed( array, visitor );
        }
        final ITyped index = ((ArrayElementAccess)lvalue).getIndex();
        // The index is always read, whatever the base is.
        visitUsed( index, visitor );
      }
    }

    private void visitUsed( final ISimpleExpression expression, final ILValueVisitor visitor )
    {
      // Non-lvalues such as constants are skipped, as is the this reference.
      if( !(expression instanceof ILValue) ) {
        return;
      }
      if( expression instanceof ThisReference ) {
        return;
      }

      final ILValue lvalue = (ILValue)expression;
      // Inner reads on the access path are visited before the lvalue itself, so the visitor sees p
      // before *p.
      visitDereferencedAndIndices( expression, visitor );
      visitor.visit( lvalue );
    }
  }

}
