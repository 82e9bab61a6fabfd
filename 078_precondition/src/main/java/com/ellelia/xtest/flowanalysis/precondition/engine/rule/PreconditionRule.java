/*
 * Defines the flow-analysis rule behind precondition collection. It stores its settings and hands
 * them to every enforcer it creates. The rule reports no violations itself. Its rule data ignores
 * incoming data and merges. Its post-processor tells the shared results controller that the rule
 * has finished and returns an empty violation list.
 */
package com.ellelia.xtest.flowanalysis.precondition.engine.rule;

import com.ellelia.xtest.flowanalysis.checker.FAViolation;
import com.ellelia.xtest.flowanalysis.checker.rule.Rule;
import com.ellelia.xtest.flowanalysis.precondition.engine.rule.settings.IPreconditionSettings;
import com.ellelia.xtest.flowanalysis.precondition.io.output.controller.IPreconditionResultsController;
import com.ellelia.xtest.flowanalysis.precondition.io.output.controller.PreconditionResultsControllerFactory;
import com.ellelia.xtest.flowanalysis.rules.IRuleEnforcer;
import com.ellelia.xtest.flowanalysis.rules.IRulePostProcessor;
import com.ellelia.xtest.flowanalysis.rules.RuleEnforcerData;
import com.ellelia.xtest.flowanalysis.rules.parser.PreConditionDescription;
import com.ellelia.xtest.language.api.models.ParameterizableMap;

import java.util.Collections;
import java.util.List;

/**
 * Registered with the id "UTA" and a PreConditionDescription.
 */
public class PreconditionRule extends Rule {

  public PreconditionRule(IPreconditionSettings settings) {
    super("UTA", new PreConditionDescription());
    _preconditionSettings = settings;
  }

  @Override
  public String[] getErrorMessagePatterns() {
    // No error message patterns are defined for this rule, so null is returned.
    return null;
  }

  @Override
  public IRuleEnforcer getEnforcer(ParameterizableMap settings) {
    // The settings map argument is ignored; every enforcer gets the settings given to this rule's
    // constructor.
    return new PreconditionRuleEnforcer(_preconditionSettings, this);
  }

  @Override
  public boolean usesViolationValidation() {
    return false;
  }

  @Override
  public RuleEnforcerData<Object> createNewRuleData() {
    return new PreconditionRuleData();
  }

  /**
   * A non-static inner class, so each instance is bound to the rule that created it; it only
   * supplies the post-processor.
   */
  private class PreconditionRuleData extends RuleEnforcerData<Object> {
    private static final long serialVersionUID = 4293836445164779182L;

    public PreconditionRuleData() {
      super(new PreconditionRulePostProcessor());
    }

    @Override
    public void processData(Object data) {
      /* We will never have any data to process. */
      ;
    }

    @Override
    public void merge(RuleEnforcerData<Object> other) {
      /* We will never have any data to process so there is nothing to do in this case. */
      ;
    }
  }

  private static class PreconditionRulePostProcessor implements IRulePostProcessor {
    private static final long serialVersionUID = 5218387582540311768L;

    public PreconditionRulePostProcessor() {}

    /**
     * {@inheritDoc}
     */
    @Override
    public List<FAViolation> postProcessRuleData(String sRuleId, RuleEnforcerData<?> ruleData) {
      // Completion is signalled through the factory's shared controller, not through the returned
      // list, which is always empty.
      IPreconditionResultsController controller = PreconditionResultsControllerFactory.INSTANCE.getController();
      controller.onRuleFinished();
      return Collections.emptyList();
    }
  }

  private final IPreconditionSettings _preconditionSettings;
}
