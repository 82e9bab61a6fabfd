/*
 * Defines the base rule for out-of-bounds array indices whose reporting of tainted indices depends
 * on a subclass-supplied message. The constructor passes fixed index and array value messages to
 * AbstractBoundsCheckingRule, together with the extension strategy, dumping context and initial
 * allowed interval. For each context map, getEnforcer builds an anonymous
 * ArrayIndexOutOfBoundsRuleEnforcer that hands its descriptor, tainted-index message, cause dumper
 * and interval back to this rule. That enforcer reports array element accesses and never pointer
 * dereferences.
 */
package com.ellelia.xtest.flowanalysis.checker.rule;

import com.ellelia.xtest.configuration.api.rules.IRuleDescription;
import com.ellelia.xtest.flowanalysis.rules.IRuleDescriptor;
import com.ellelia.xtest.flowanalysis.rules.IRuleEnforcer;
import com.ellelia.xtest.flowanalysis.rules.Messages;
import com.ellelia.xtest.flowanalysis.rules.backward.array.ArrayIndexOutOfBoundsRuleEnforcer;
import com.ellelia.xtest.flowanalysis.rules.backward.array.presentation.MessageDumpingContext;
import com.ellelia.xtest.flowanalysis.rules.util.IntegerInterval;
import com.ellelia.xtest.language.api.models.ParameterizableMap;

/**
 * Base class for all rules checking out of bounds array indices, that bases on client-specific logic for determining
 * whether rule should be reported. 
 */
public abstract class ExtendableArrayIndexOutOfBoundsRule extends AbstractBoundsCheckingRule {

  /**
   * Only the two value message keys are fixed here; every other argument goes to the superclass
   * unchanged.
   */
  protected ExtendableArrayIndexOutOfBoundsRule(String ruleId, IRuleDescription ruleDescription, IExtensionStrategy reportedExtensionIndexes, 
                                                MessageDumpingContext dumpingContext, IntegerInterval initialAllowedIndexesInterval) {
    super(ruleId, ruleDescription, Messages.ARRAY_INDEX_OUT_OF_BOUNDS_RULE_INDEX_VALUE, Messages.ARRAY_INDEX_OUT_OF_BOUNDS_RULE_ARRAY_VALUE, 
          reportedExtensionIndexes, dumpingContext, initialAllowedIndexesInterval);
  }

  /**
   * @return a message reported as cause if index is defined by client's (unsanitized) input 
   */
  public abstract String getUnvalidatedInputIndexMessage();

  @Override
  public IRuleEnforcer getEnforcer(final ParameterizableMap contextMap) {
    // A new enforcer is built on each call, from the extension resolved for this context map and
    // from the same map.
    return new ArrayIndexOutOfBoundsRuleEnforcer(getExtension(contextMap), contextMap) {
      @Override
      public IRuleDescriptor getDescriptor() {
        return ExtendableArrayIndexOutOfBoundsRule.this;
      }

      @Override
      protected String getIndexDefinedMessage() {
        return Messages.ARRAY_INDEX_OUT_OF_BOUNDS_RULE_SOURCE_INDEX;
      }

      @Override
      protected String getArraySizeKnownMessage() {
        return Messages.ARRAY_INDEX_OUT_OF_BOUNDS_RULE_SOURCE_ARRAY_SIZE;
      }

      @Override
      protected String getIndexTaintedMessage() {
        // Only this message varies between subclasses; the other source messages are fixed
        // constants.
        return ExtendableArrayIndexOutOfBoundsRule.this.getUnvalidatedInputIndexMessage();
      }

      @Override
      protected MessageDumpingContext getViolationCauseDumper() {
        return ExtendableArrayIndexOutOfBoundsRule.this.getDumpingContext();
      }

      @Override
      protected IntegerInterval getInitialAllowedIndexesInterval() {
        return ExtendableArrayIndexOutOfBoundsRule.this.getInitialAllowedIndexesInterval();
      }

      // Together with the false below, this limits the matcher to ArrayElementAccess, so no
      // PtrDerefRuleStateTransition is ever created for this rule.
      @Override
      protected boolean shouldReportOnArrayAccess() {
        return true;
      }

      @Override
      protected boolean shouldReportOnPointerDeref() {
        return false;
      }
    };
  }

  @Override
  public String[] getErrorMessagePatterns() {
    // One pattern is returned, so every violation of this rule uses the same message template.
    return new String[] {Messages.ARRAY_INDEX_OUT_OF_BOUNDS_RULE_MESSAGE};
  }

  @Override
  public String getDefaultCauseMessage() {
    // This is the same key the enforcer returns from getIndexDefinedMessage.
    return Messages.ARRAY_INDEX_OUT_OF_BOUNDS_RULE_SOURCE_INDEX;
  }

  @Override
  public String getDefaultPointMessage() {
    return Messages.ARRAY_INDEX_OUT_OF_BOUNDS_RULE_POINT;
  }
}
