/*
 * NullReference enforcer variant for the StrNull rule that takes its null-not-acceptors from
 * DotNetStrNullParametersManager and reports no plain dereferences.
 */
package com.ellelia.xtest.flowanalysis.lang.dotnet;

import com.ellelia.xtest.flowanalysis.rules.IRuleDescriptor;

public class DotNetStrNullReferenceRuleEnforcer extends DotNetNullReferenceRuleEnforcer {

  public DotNetStrNullReferenceRuleEnforcer( DotNetStrNullParametersManager paramManager,
      IRuleDescriptor descriptor ) {
    super( paramManager, descriptor );
  }

  @Override
  protected boolean shouldReportOnDereference() {
    return false;
  }

}
