package com.ellelia.xtest.flowanalysis.precondition.condition.provider.npe;

import com.ellelia.xtest.flowanalysis.FAExtensions;
import com.ellelia.xtest.flowanalysis.analyser.IFlowPathElementPointer;
import com.ellelia.xtest.flowanalysis.cfg.element.IMethodCall;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.cfg.element.ISingleDefinition;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodExit;
import com.ellelia.xtest.flowanalysis.cfg.expression.IExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.configuration.preferences.FAGlobalProperties;
import com.ellelia.xtest.flowanalysis.precondition.argument.base.Argument;
import com.ellelia.xtest.flowanalysis.precondition.argument.utils.UArgumentCreator;
import com.ellelia.xtest.flowanalysis.precondition.condition.Condition;
import com.ellelia.xtest.flowanalysis.precondition.condition.kind.ConditionKind;
import com.ellelia.xtest.flowanalysis.precondition.condition.kind.ExternalUseNonNull;
import com.ellelia.xtest.flowanalysis.precondition.condition.operator.ConditionOperatorFactory;
import com.ellelia.xtest.flowanalysis.precondition.condition.provider.BaseConditionsCreator;
import com.ellelia.xtest.flowanalysis.precondition.engine.ConditionCreatorDataPack;
import com.ellelia.xtest.flowanalysis.precondition.engine.rule.settings.IPreconditionSettings;
import com.ellelia.xtest.flowanalysis.util.UFlowPathUtil;
import com.ellelia.xtest.language.api.ILanguageDialect;
import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.IModelMethod;

import java.util.ArrayList;
import java.util.List;

/**
 * Base class for generating conditions {нечто != null} with conformance to models of two languages.
 */
public abstract class BaseNullComparisonConditionCreator extends BaseConditionsCreator {

  /** False when the external use mode is "none" */
  private final boolean _bCollectNonnullConditionsForExternalUse;

  private Argument _nullReferenceArgument;
  private IPreconditionSettings _settings;

  /**
   * Constructor
   * @param nullReferenceArgument null argument
   */
  public BaseNullComparisonConditionCreator(Argument nullReferenceArgument, IPreconditionSettings settings) {
    _nullReferenceArgument = nullReferenceArgument;
    _settings = settings;
    // The mode is read once at construction, so later changes to the global property do not affect
    // an existing creator.
    String sMode = FAGlobalProperties.INSTANCE.getUtaExternalUseRequiresNonnullMode();
    _bCollectNonnullConditionsForExternalUse = !sMode.equals("none"); //$NON-NLS-1$
  }

  @Override
  public boolean shouldCreateConditions(IFlowPathElementPointer pointerToElement) {
    // Collects the same values that condition creation will use, so this check and the created
    // conditions always agree.
    List<NullConditionInfo> nonNullValues = getValuesCanCauseNullPointerException(pointerToElement);
    if (nonNullValues.size() > 0) {
      return true;
    } else {
      return false;
    }
  }

  /** Returns values which can cause NPE(Null Pointer Exception) if they are null<br> */
  public abstract List<ILValue> collectValuesCanCauseNullPointerException(IExpression expression);

  /** Checks whether value can be null */
  public abstract boolean isNullable(ILValue value);

  @Override
  public List<Condition> createConditionsForPointerToElement(IFlowPathElementPointer pointerToElement,
      ConditionCreatorDataPack creatorDataPack) {

    List<Condition> results = new ArrayList<>();

    // Each collected value yields one condition "value != null" located at the path element's
    // source location; an empty list yields no conditions.
    List<NullConditionInfo> nonNullValues = getValuesCanCauseNullPointerException(pointerToElement);

    for (NullConditionInfo value : nonNullValues) {

      Argument first = UArgumentCreator.createArgument(value._ilValue, creatorDataPack, _settings);

      Condition condition = new Condition(first, _nullReferenceArgument, ConditionOperatorFactory.NOT_EQUAL,
          pointerToElement.getPathElement().getCfgElement().getSourceLocation());

      // The kind separates dereferences inside the element from parameters passed to a method that
      // is not entered.
      condition.setKind(value._conditionKind);

      results.add(condition);
    }

    return results;
  }


  /**
   * @return list containing ILValue that can cause NPE when it will be used in a CFE element.
   */
  private List<NullConditionInfo> getValuesCanCauseNullPointerException(IFlowPathElementPointer pointerToElement) {

    List<NullConditionInfo> results = new ArrayList<>();

    IPathElement pathElement = pointerToElement.getPathElement();

    // Both sides of a definition are scanned: the left side can dereference too, as in a field
    // write through a nullable parent.
    if (pathElement.getCfgElement() instanceof ISingleDefinition) {
      ISingleDefinition singleDefinition = (ISingleDefinition)pathElement.getCfgElement();
      ILValue definedVariable = singleDefinition.getDefinedVariable(); // variable on left side
      IExpression defExpression = singleDefinition.getDefiningExpression(); // expression on right side
      // The defined variable may be null, but the defining expression is scanned without a null
      // check.
      if (definedVariable != null) {
        List<ILValue> collectedValues = collectValuesCanCauseNullPointerException(definedVariable);
        for (ILValue ilValue : collectedValues) {
          results.add(new NullConditionInfo(ilValue, ConditionKind.DEREFERENCE_NONNULL));
        }
      }
      List<ILValue> collectedValues = collectValuesCanCauseNullPointerException(defExpression);
      for (ILValue ilValue : collectedValues) {
        results.add(new NullConditionInfo(ilValue, ConditionKind.DEREFERENCE_NONNULL));
      }
    }

    // If we're not collecting external use info, or the exit doesn't come from a non-entered method, or
    // the entered method does not need an UTA for the params, skip the params.
    if (_bCollectNonnullConditionsForExternalUse &&
        pathElement instanceof MethodExit &&
        UFlowPathUtil.isMethodExitFromNonEnteredMethod(pointerToElement) &&
        isInterestingMethod((MethodExit)pathElement)) {
      IMethodCall methodCall = ((MethodExit)pathElement).getMethodCall();
      for (ISimpleExpression expr : methodCall.getParameters()) {
        // Only lvalue parameters can become condition arguments; literals and other simple
        // expressions are skipped.
        if (expr instanceof ILValue && isNullable((ILValue)expr)) {
          results.add(new NullConditionInfo((ILValue)expr, new ExternalUseNonNull(methodCall)));
        }
      }
    }
    return results;
  }

  /**
   * Predicate to decide whether we should ask the modeler for an external use requires nonnull
   * for the given method exit.
   * @param methodExit exit of the called method
   * @return True if this is 'interesting'
   */
  private boolean isInterestingMethod(MethodExit methodExit) {
    IMethodCall methodCall = methodExit.getMethodCall();
    IModelMethod targetMethod = methodCall.getTargetMethod();
    IModelGeneralType[] params = targetMethod.getParameterGeneralTypes();
    ILanguageDialect langDialect = FAExtensions.getLanguageDialect(methodExit);
    // Every non-Java method counts as interesting; the equals exclusion is Java-specific.
    if (!langDialect.getId().equals("java")) { //$NON-NLS-1$
      return true;
    }
    // For example, a Java method named equals with a single Object parameter returns false, while
    // equals taking any other type returns true.
    if (params.length == 1 &&
        params[0].getName().equals("java.lang.Object")) { //$NON-NLS-1$
      // equals(Object) is ignored
      return !targetMethod.getName().equals("equals"); //$NON-NLS-1$
    } else {
      return true;
    }
  }

  /**
   * Pairs a value with the kind of condition to create for it.
   */
  private static final class NullConditionInfo {
    private ILValue _ilValue;
    private ConditionKind _conditionKind;

    private NullConditionInfo(ILValue ilValue, ConditionKind conditionKind) {
      _ilValue = ilValue;
      _conditionKind = conditionKind;
    }
  }

}
