/*
 * Base for pointer-access out-of-bounds rules that reuse the array-index bounds enforcer. It turns
 * off reporting on array access and keeps only pointer dereferences. Subclasses choose an
 * extension strategy, a dumping context and the initial allowed index interval through the
 * constructor, and supply the unvalidated-input message. The enforcer's other message and context
 * hooks are answered by this rule.
 */
package com.ellelia.xtest.flowanalysis.checker.rule;

import com.ellelia.xtest.configuration.api.rules.IRuleDescription;
import com.ellelia.xtest.flowanalysis.rules.IRuleDescriptor;
import com.ellelia.xtest.flowanalysis.rules.IRuleEnforcer;
import com.ellelia.xtest.flowanalysis.rules.Messages;
import com.ellelia.xtest.flowanalysis.rules.backward.array.ArrayIndexOutOfBoundsRuleEnforcer;
import com.ellelia.xtest.flowanalysis.rules.backward.array.IBoundsCheckingRuleExtension;
import com.ellelia.xtest.flowanalysis.rules.backward.array.presentation.MessageDumpingContext;
import com.ellelia.xtest.flowanalysis.rules.util.IntegerInterval;
import com.ellelia.xtest.language.api.models.ParameterizableMap;

public abstract class ExtendablePtrOutOfBoundsRule extends AbstractBoundsCheckingRule
{
  /**
   * Passes the array-rule index and array value messages and takes an IBoundsCheckingRuleExtension
   * instead of an IExtensionStrategy.
   */
  @Deprecated
  protected ExtendablePtrOutOfBoundsRule( final String sAnalyzerId, final IRuleDescription ruleDescription, final IBoundsCheckingRuleExtension extension, final MessageDumpingContext dumpingContext, final IntegerInterval initialAllowedIndexesInterval )
  {
    super( sAnalyzerId, ruleDescription, Messages.ARRAY_INDEX_OUT_OF_BOUNDS_RULE_INDEX_VALUE, Messages.ARRAY_INDEX_OUT_OF_BOUNDS_RULE_ARRAY_VALUE, extension, dumpingContext, initialAllowedIndexesInterval );
  }

  protected ExtendablePtrOutOfBoundsRule( String sAnalyzerId, IRuleDescription ruleDescription, IExtensionStrategy extensionStrategy, MessageDumpingContext dumpingContext, IntegerInterval initialAllowedIndexesInterval )
  {
    // The index-value message is an empty string and the tracked value is described as a pointer,
    // to match pointer dereferences.
    super( sAnalyzerId, ruleDescription, "", Messages.PTR_ACC_RULE_POINTER_VALUE, extensionStrategy, dumpingContext, initialAllowedIndexesInterval );
  }

  @Override
  public IRuleEnforcer getEnforcer( final ParameterizableMap params )
  {
    // The extension is resolved from the rule parameters through getExtension before the enforcer
    // is built.
    return new ArrayIndexOutOfBoundsRuleEnforcer( getExtension( params ), params )
    {
      @Override
      public IRuleDescriptor getDescriptor()
      { return ExtendablePtrOutOfBoundsRule.this; }

      // Returning null gives the enforcer no message for a defined index.
      @Override
      protected String getIndexDefinedMessage()
      { return null; }

      @Override
      protected String getArraySizeKnownMessage()
      { return Messages.PTR_ACC_RULE_SOURCE_ALLOC_SIZE; }

      // Delegates to the abstract method, so each subclass decides how tainted indexes are
      // described.
      @Override
      protected String getIndexTaintedMessage()
      { return ExtendablePtrOutOfBoundsRule.this.getUnvalidatedInputIndexMessage(); }

      @Override
      protected MessageDumpingContext getViolationCauseDumper()
      { return ExtendablePtrOutOfBoundsRule.this.getDumpingContext(); }

      @Override
      protected IntegerInterval getInitialAllowedIndexesInterval()
      { return ExtendablePtrOutOfBoundsRule.this.getInitialAllowedIndexesInterval(); }

      // Together with shouldReportOnPointerDeref returning true, this limits reports to pointer
      // dereferences and leaves plain array accesses silent.
      @Override
      protected boolean shouldReportOnArrayAccess()
      { return false; }

      @Override
      protected boolean shouldReportOnPointerDeref()
      { return true; }
    };
  }

  /**
   * Builds a new one-element array on each call.
   */
  @Override
  public String[] getErrorMessagePatterns()
  { return new String[]{ Messages.PTR_ACC_ARRAY_RULE_MESSAGE }; }

  @Override
  public String getDefaultCauseMessage()
  { return Messages.PTR_ACC_RULE_SOURCE_ALLOC_SIZE; }

  @Override
  public String getDefaultPointMessage()
  { return Messages.PTR_ACC_RULE_POINT; }

  /**
   * Implemented by subclasses; the enforcer calls it through getIndexTaintedMessage.
   */
  public abstract String getUnvalidatedInputIndexMessage();
}
