/*
 * Null-pointer enforcer for .NET that detects null through the NullReference singleton. It uses
 * the as-operator setting to decide which null checks and assignments count as sources of null,
 * and skips dereferences of modelled parameters.
 */
package com.ellelia.xtest.flowanalysis.lang.dotnet;

import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.cfg.element.utils.UCfeFlags;
import com.ellelia.xtest.flowanalysis.cfg.expression.IExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.NullReference;
import com.ellelia.xtest.flowanalysis.rules.IRuleDescriptor;
import com.ellelia.xtest.flowanalysis.rules.npe.NullPointerRuleEnforcer;

/**
 * Null pointer rule enforcer adapted to .NET null references.
 */
public class DotNetNullReferenceRuleEnforcer extends NullPointerRuleEnforcer {

  private DotNetBaseParametersManager _dotNetParam;

  public DotNetNullReferenceRuleEnforcer( DotNetBaseParametersManager dotNetParam,
      IRuleDescriptor descriptor ) {
    super( dotNetParam, descriptor );
    _dotNetParam = dotNetParam;
  }

  @Override
  protected boolean isNull( IExpression expression ) {
    return NullReference.INSTANCE.equals( expression );
  }

  @Override
  protected boolean canNullCheckCanBeSourceOfNull( IPathElement element ) {
    // With the setting off, elements flagged as an as operator never count as a null source and
    // all others do; with it on, only elements with a source location count.
    if( !_dotNetParam.shouldAsOperatorIsSourceOfNull() ) {
      return !UCfeFlags.isAsOperator( element.getCfgElement().getFlags() );
    } else {
      if( element.getCfgElement().getSourceLocation() == null ) {
        return false;
      } else {
        return true;
      }
    }
  }

  /**
   * Assignments follow the same rule as null checks.
   */
  @Override
  protected boolean assignmentCanBeSourceOfNull( IPathElement element ) {
    return canNullCheckCanBeSourceOfNull( element );
  }

  @Override
  protected boolean shouldReportOnModelledParameterDerefence() {
    return false;
  }

}
