/*
 * Defines the precondition rule, registered with the id "UTA" and a PreConditionDescription. Each
 * getEnforcer call builds a fresh PreconditionRuleEnforcer that shares this rule's settings and
 * the rule itself, and the params are ignored. The rule's data object discards every processed or
 * merged item, so nothing is gathered here. Its post-processor calls PreConditionWriter.write on
 * each post-processing run and always reports an empty violation list.
 */
package com.ellelia.xtest.flowanalysis.precondition.rule;

import com.ellelia.xtest.flowanalysis.checker.FAViolation;
import com.ellelia.xtest.flowanalysis.checker.rule.Rule;
import com.ellelia.xtest.flowanalysis.precondition.json.PreConditionWriter;
import com.ellelia.xtest.flowanalysis.precondition.settings.IPreconditionSettings;
import com.ellelia.xtest.flowanalysis.rules.IRuleEnforcer;
import com.ellelia.xtest.flowanalysis.rules.IRulePostProcessor;
import com.ellelia.xtest.flowanalysis.rules.RuleEnforcerData;
import com.ellelia.xtest.flowanalysis.rules.parser.PreConditionDescription;
import com.ellelia.xtest.language.api.models.ParameterizableMap;

import java.util.Collections;
import java.util.List;

public class PreconditionRule extends Rule {

  private final IPreconditionSettings _preconditionSettings;

  public PreconditionRule( IPreconditionSettings preconditionSettings ) {
    super( "UTA", new PreConditionDescription() ); //$NON-NLS-1$
    _preconditionSettings = preconditionSettings;
  }

  @Override
  public String[] getErrorMessagePatterns() {
    // Returns null rather than an empty array because the rule defines no error message patterns.
    return null;
  }

  @Override
  public IRuleEnforcer getEnforcer( ParameterizableMap params ) {
    return new PreconditionRuleEnforcer( _preconditionSettings, this);
  }

  @Override
  public boolean usesViolationValidation() {
    return false;
  }

  @Override
  public RuleEnforcerData<Object> createNewRuleData() {
    return new PreconditionRuleData();
  }

  private class PreconditionRuleData extends RuleEnforcerData<Object> {

    private static final long serialVersionUID = 4293836445164779182L;

    public PreconditionRuleData() {
      // Attaches the post-processor whose run triggers the output write.
      super(new PreconditionRulePostProcessor());
    }

    @Override
    public void processData( Object data ) {
      // do nothing
    }

    @Override
    public void merge( RuleEnforcerData<Object> other ) {
      // do nothing
    }

  }

  private static class PreconditionRulePostProcessor implements IRulePostProcessor {

    private static final long serialVersionUID = 5218387582540311768L;

    public PreconditionRulePostProcessor() {
      // do nothing
    }

    @Override
    public List<FAViolation> postProcessRuleData( String sRuleId, RuleEnforcerData<?> ruleData ) {
      PreConditionWriter.write();
      return Collections.<FAViolation> emptyList();
    }
  }
}
