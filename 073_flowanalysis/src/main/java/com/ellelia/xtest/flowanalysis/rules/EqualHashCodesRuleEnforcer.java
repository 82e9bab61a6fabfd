package com.ellelia.xtest.flowanalysis.rules;

import com.ellelia.xtest.flowanalysis.analyser.IPresentationProvider;
import com.ellelia.xtest.flowanalysis.analyser.PredefinedPresentationProvider;
import com.ellelia.xtest.flowanalysis.cfg.IMethodCfg;
import com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.FieldAccess;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.PointerDeref;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.simple.ThisReference;
import com.ellelia.xtest.flowanalysis.cfg.methodinfo.IMethodInfo;
import com.ellelia.xtest.flowanalysis.checker.FAViolation;
import com.ellelia.xtest.flowanalysis.checker.rule.AbstractEqualHashCodesRule;
import com.ellelia.xtest.flowanalysis.common.nls.UFormat;
import com.ellelia.xtest.flowanalysis.ruleengine.IRuleListener;
import com.ellelia.xtest.flowanalysis.ruleengine.IViolation;
import com.ellelia.xtest.flowanalysis.ruleengine.UViolation;
import com.ellelia.xtest.flowanalysis.ruleengine.Violation;
import com.ellelia.xtest.language.api.IModelField;
import com.ellelia.xtest.language.api.IModelMethod;
import com.ellelia.xtest.language.api.IModelType;
import com.ellelia.xtest.language.api.models.ParameterizableMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Checks that the equals and hashCode methods of a class use the same fields of the object.
 * <p>
 * Objects equal by equals must have equal hash codes: a field read by hashCode and not compared by
 * equals makes the hash codes of equal objects differ. When hash codes should also be different
 * for objects not equal, a field compared by equals and not read by hashCode is reported. Each read
 * of a field in the checked method is handed over as rule data, under <code>false</code> when the
 * other method does not use the field and under <code>true</code> when it does; the post processor
 * reports the reads no analysis found used by the other method.
 */
public abstract class EqualHashCodesRuleEnforcer extends TraverseAllPathsBeginWithMethodLeaderRuleEnforcer {

  /**
   * When true, equals is the checked method and hashCode the other one. When false, it is the
   * reverse.
   */
  private final boolean _bShouldHashCodesBeDifferent;

  /**
   * Fields read by the checked method, on the paths of the current suspicious point, with the
   * violation of their first read.
   */
  private final Map<IModelField, Violation> _fieldReads = new HashMap<IModelField, Violation>();

  protected EqualHashCodesRuleEnforcer( ParameterizableMap parameters, boolean bShouldHashCodesBeDifferent ) {
    super( parameters, null );
    _bShouldHashCodesBeDifferent = bShouldHashCodesBeDifferent;
  }

  private AbstractEqualHashCodesRule getRule() {
    return (AbstractEqualHashCodesRule)getDescriptor();
  }

  /**
   * @return name of the method whose field reads are checked: hashCode, or equals when hash codes
   *         should be different
   */
  private String getCheckedMethodName() {
    return _bShouldHashCodesBeDifferent ? getRule().getEqualsMethodName() : getRule().getHashCodeMethodName();
  }

  /**
   * @return name of the method that must use the fields read by the checked one
   */
  private String getOtherMethodName() {
    return _bShouldHashCodesBeDifferent ? getRule().getHashCodeMethodName() : getRule().getEqualsMethodName();
  }

  @Override
  public boolean canContainSuspiciousPoint( IModelMethod method ) {
    // A method whose type lacks the other method is never checked, since there is nothing to
    // compare its field reads with.
    return method != null && getCheckedMethodName().equals( method.getName() ) && findOtherMethod( method ) != null;
  }

  /**
   * The first method with the other name is taken, whatever its parameters.
   */
  private IModelMethod findOtherMethod( IModelMethod method ) {
    IModelType type = method.getDeclaringType();
    if( type == null ) {
      return null;
    }
    for( IModelMethod candidate : type.getMethods() ) {
      if( getOtherMethodName().equals( candidate.getName() ) ) {
        return candidate;
      }
    }
    return null;
  }

  @Override
  protected ViolationDetector createViolationDetector( RuleState state ) {
    return new FieldReadsDetector( state );
  }

  @Override
  public IPresentationProvider getPresentationProvider( IViolation violation ) {
    return new PredefinedPresentationProvider( violation, null, null );
  }

  /**
   * Hands over each field read, with whether the other method uses the field.
   */
  @Override
  protected void postBuildPaths() {
    super.postBuildPaths();
    IRuleListener listener = getListener();
    // Nothing is handed over without a listener, or when the checked method read no field of the
    // object.
    if( listener == null || _fieldReads.isEmpty() ) {
      return;
    }
    // All recorded reads come from paths of the current suspicious point. The method of the first
    // path element of any of them is therefore the checked method.
    IModelMethod checked = _fieldReads.values().iterator().next().getPath().getFlowPath().getFirstPathElement().getCfgElement()
                                      .getCfg().getMethod();
    // Fields of the other method are collected from every element of all its graphs, not per path.
    // A field counts as used if any element reads it.
    Set<IModelField> usedByOther = getReadFields( findOtherMethod( checked ) );
    Map<Boolean, List<FAViolation>> data = new HashMap<Boolean, List<FAViolation>>();
    // Both keys are always present, so the listener gets both lists even when one is empty.
    data.put( Boolean.TRUE, new ArrayList<FAViolation>() );
    data.put( Boolean.FALSE, new ArrayList<FAViolation>() );
    for( Map.Entry<IModelField, Violation> entry : _fieldReads.entrySet() ) {
      // A read whose violation fails validation is left out of both lists.
      FAViolation violation = UViolation.getFAViolationWithValidation( entry.getValue(), this );
      if( violation != null ) {
        data.get( Boolean.valueOf( usedByOther.contains( entry.getKey() ) ) ).add( violation );
      }
    }
    listener.ruleEnforcerDataFound( getDescriptor().getRuleDescription().getRuleId(), data );
  }

  @Override
  public void notifySuspiciousPointAnalysisFinished( IControlFlowElement suspiciousPoint ) {
    super.notifySuspiciousPointAnalysisFinished( suspiciousPoint );
    // Cleared so that reads of one suspicious point are not reported again with the next one.
    _fieldReads.clear();
  }

  /**
   * @return the fields of the object the method reads
   */
  private Set<IModelField> getReadFields( IModelMethod method ) {
    Set<IModelField> result = new HashSet<IModelField>();
    // Without a method or its info the set is empty, so every read of the checked method lands
    // under false.
    IMethodInfo info = method != null ? getMethodInfoProvider().getMethodInfo( method ) : null;
    if( info == null ) {
      return result;
    }
    for( IMethodCfg cfg : info.getCfgs() ) {
      for( IControlFlowElement element : cfg.getElements() ) {
        for( ISimpleExpression accessed : element.getAccessedValues() ) {
          IModelField field = getObjectField( accessed );
          if( field != null ) {
            result.add( field );
          }
        }
      }
    }
    return result;
  }

  /**
   * @return the field, when the expression reads a field of the object itself
   */
  private static IModelField getObjectField( ISimpleExpression expression ) {
    if( !( expression instanceof FieldAccess ) ) {
      return null;
    }
    FieldAccess access = (FieldAccess)expression;
    // Both a direct read of this and a read through a dereferenced this count. Fields of any other
    // object, such as the argument compared in equals, are ignored.
    boolean bThis = access.getParent() instanceof ThisReference
                    || ( access.getParent() instanceof PointerDeref && ((PointerDeref)access.getParent()).getPointer() instanceof ThisReference );
    return bThis ? access.getField() : null;
  }

  /**
   * Notes the fields of the object read by the checked method itself.
   */
  private final class FieldReadsDetector extends TraverseAllPathsBeginWithMethodLeaderViolationDetector {

    FieldReadsDetector( RuleState state ) {
      super( state );
    }

    @Override
    public boolean preSimulation( IPathElement element ) {
      // Only elements of the checked method itself, with at most one call stack frame, are
      // recorded. Reads inside called methods are not.
      if( getPath().getSimulationState().getEnvironment().getCallsStackVariables().size() <= 1 ) {
        for( ISimpleExpression accessed : element.getCfgElement().getAccessedValues() ) {
          IModelField field = getObjectField( accessed );
          // Only the first read of each field gets a violation. Later reads of the same field keep
          // that one.
          if( field != null && !_fieldReads.containsKey( field ) ) {
            String sMessage = UFormat.format( getDescriptor().getErrorMessagePatterns()[0], field.getName() );
            // The path is cloned so that the violation keeps the path as it is at this read, while
            // simulation goes on extending the original.
            _fieldReads.put( field, new Violation( getPath().clone(), getPath().getViolationBeginningPointer(),
                                                   EqualHashCodesRuleEnforcer.this, sMessage, 'P' ) );
          }
        }
      }
      return super.preSimulation( element );
    }
  }
}
