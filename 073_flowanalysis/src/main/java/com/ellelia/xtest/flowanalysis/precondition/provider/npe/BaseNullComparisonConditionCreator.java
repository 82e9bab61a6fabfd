/*
 * Builds "value != null" preconditions for one path element. shouldCreateConditions and
 * createConditionsForPointerToElement both run the same private collection step, and the latter
 * turns each collected value into a NOT_EQUAL Condition against the supplied null argument, placed
 * at the element's source location and tagged with a kind. Subclasses decide which values an
 * expression dereferences (collectValuesCanCauseNullPointerException) and which of them may be
 * null (isNullable). Values come from two places: single definitions, where both the defined
 * variable and the defining expression are scanned, and exits of calls the path did not enter,
 * where nullable lvalue parameters get an ExternalUseNonNull kind if the global mode allows it.
 */
package com.ellelia.xtest.flowanalysis.precondition.provider.npe;

import com.ellelia.xtest.flowanalysis.analyser.IFlowPathElementPointer;
import com.ellelia.xtest.flowanalysis.cfg.element.IMethodCall;
import com.ellelia.xtest.flowanalysis.cfg.element.ISingleDefinition;
import com.ellelia.xtest.flowanalysis.cfg.expression.IExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodExit;
import com.ellelia.xtest.flowanalysis.configuration.preferences.FAGlobalProperties;
import com.ellelia.xtest.flowanalysis.precondition.ConditionCreatorDataPack;
import com.ellelia.xtest.flowanalysis.precondition.argument.base.Argument;
import com.ellelia.xtest.flowanalysis.precondition.argument.utils.UArgumentCreator;
import com.ellelia.xtest.flowanalysis.precondition.condition.Condition;
import com.ellelia.xtest.flowanalysis.precondition.condition.kind.ConditionKind;
import com.ellelia.xtest.flowanalysis.precondition.condition.kind.ExternalUseNonNull;
import com.ellelia.xtest.flowanalysis.precondition.operator.ConditionOperatorFactory;
import com.ellelia.xtest.flowanalysis.precondition.provider.BaseConditionsCreator;
import com.ellelia.xtest.flowanalysis.precondition.settings.IPreconditionSettings;
import com.ellelia.xtest.flowanalysis.util.UFlowPathUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Base class for condition creator which can create conditions in form
 * {@code expr1 != null, expr2 != null, ...} like when {@code expr1 + expr2}
 *
 */
public abstract class BaseNullComparisonConditionCreator extends BaseConditionsCreator {

  /**
   * Fixed once per instance from the global property: true for any mode string other than "none".
   * It gates only the external-use branch of getValuesCanCauseNullPointerException.
   */
  private final boolean _bCollectNonnullConditionsForExternalUse;

  /**
   * Right-hand operand shared by every condition this creator builds; the caller decides what
   * argument stands for null.
   */
  private Argument _nullReferenceArgument;
  private IPreconditionSettings _settings;

  //=========================================================
  // constructors
  //=========================================================
  public BaseNullComparisonConditionCreator( Argument nullReferenceArgument,
                                             IPreconditionSettings settings ) {
    _nullReferenceArgument = nullReferenceArgument;
    _settings = settings;
    // The property value must not be null here, since equals is called on it directly.
    String sMode = FAGlobalProperties.INSTANCE.getUtaExternalUseRequiresNonnullMode();
    _bCollectNonnullConditionsForExternalUse = ! sMode.equals( "none" );
  }

  //=========================================================
  // abstract
  //=========================================================

  /**
   * Returns values which should not be null for pointed expression.
   *
   * @param expression the expression to inspect
   */
  public abstract List<ILValue> collectValuesCanCauseNullPointerException( IExpression expression );

  /**
   * Decides whether a value may hold null and so needs a guard; called by the subclass collectors
   * and by the external-use branch for call parameters.
   */
  public abstract boolean isNullable( ILValue value );

  //=========================================================
  // Inherited BaseConditionsCreator
  //=========================================================

  @Override
  public boolean shouldCreateConditions( IFlowPathElementPointer pointerToElement ) {
    // Uses the same collection as createConditionsForPointerToElement, so this returns true
    // exactly when that method would return a non-empty list.
    List<NullConditionInfo> nonNullValues = getValuesCanCauseNullPointerException( pointerToElement );
    return nonNullValues.size() > 0;
  }

  @Override
  public List<Condition> createConditionsForPointerToElement( IFlowPathElementPointer pointerToElement,
                                                          ConditionCreatorDataPack creatorDataPack ) {
    List<Condition> results = new ArrayList<Condition>();
    List<NullConditionInfo> nonNullValues = getValuesCanCauseNullPointerException( pointerToElement );
    // One condition per collected value, in collection order. Nothing is deduplicated, so a value
    // found both in the defined variable and in the defining expression yields two conditions.
    for( NullConditionInfo value : nonNullValues ) {
      Argument first = UArgumentCreator.createArgument( value._ilValue,
                                                        creatorDataPack, _settings );
      Condition condition = new Condition( first, _nullReferenceArgument, ConditionOperatorFactory.NOT_EQUAL,
                                           pointerToElement.getPathElement().getCfgElement().getSourceLocation() );
      // DEREFERENCE_NONNULL for values from a definition, ExternalUseNonNull for parameters of an
      // unentered call.
      condition.setKind( value._conditionKind );

      results.add( condition );
    }
    return results;
  }

  //=========================================================
  // private
  //=========================================================
  /**
   * Returns all values which can cause null pointer exception be accessed.
   *
   * @param pointerToElement
   * @return values.
   */
  private List<NullConditionInfo> getValuesCanCauseNullPointerException( IFlowPathElementPointer pointerToElement ) {
    List<NullConditionInfo> results = new ArrayList<NullConditionInfo>();

    IPathElement pathElement = pointerToElement.getPathElement();
    // The definition test is made on the CFG element, while the MethodExit test below is made on
    // the path element itself.
    if( pathElement.getCfgElement() instanceof ISingleDefinition ) {
      ISingleDefinition singleDefinition = (ISingleDefinition)pathElement.getCfgElement();
      ILValue definedVariable = singleDefinition.getDefinedVariable();
      IExpression defExpression = singleDefinition.getDefiningExpression();

      // A null defined variable skips only the left-hand scan; the defining expression is still
      // scanned, so for a definition like x.f = y.g the bases of both sides are candidates.
      if( definedVariable != null ) {
        List<ILValue> collectedValues = collectValuesCanCauseNullPointerException( definedVariable );
        for( ILValue ilValue : collectedValues ) {
          results.add( new NullConditionInfo( ilValue, ConditionKind.DEREFERENCE_NONNULL ) );
        }
      }
      List<ILValue> collectedValues = collectValuesCanCauseNullPointerException( defExpression );
      for( ILValue ilValue : collectedValues ) {
        results.add( new NullConditionInfo( ilValue, ConditionKind.DEREFERENCE_NONNULL ) );
      }
    }
    // All three must hold: the mode is not "none", the path element is a MethodExit, and
    // UFlowPathUtil reports that the exit belongs to a call the path did not enter.
    if( _bCollectNonnullConditionsForExternalUse &&
        pathElement instanceof MethodExit &&
        UFlowPathUtil.isMethodExitFromNonEnteredMethod( pointerToElement ) ) {

      IMethodCall methodCall = ( (MethodExit)pathElement ).getMethodCall();
      // Parameters come from the binary descriptor; only lvalues that the subclass reports as
      // nullable are kept, so constants and other non-lvalue expressions never produce a
      // condition.
      IMethodCall.Descriptor binaryDescriptor = methodCall.getBinaryDescriptor();
      for( ISimpleExpression expr : binaryDescriptor.getParameters() ) {
        if( expr instanceof ILValue && isNullable( (ILValue)expr ) ) {
          results.add( new NullConditionInfo( (ILValue)expr, new ExternalUseNonNull( methodCall ) ) );
        }
      }
    }
    return results;
  }

  //=========================================================
  // Inner classes
  //=========================================================

  /**
   * Represents information for creation of condition.
   */
  private static final class NullConditionInfo {

    /**
     * Pairs a collected value with the kind to set on its condition; the outer class reads both
     * fields directly.
     */
    private ILValue _ilValue;
    private ConditionKind _conditionKind;

    private NullConditionInfo( ILValue ilValue, ConditionKind conditionKind ) {
      _ilValue = ilValue;
      _conditionKind = conditionKind;
    }
  }

}
