/*
 * Describes a bounds-checking rule for C++ buffer writes whose error messages concern strings left
 * without a zero terminator, and builds the enforcer for it. The enforcer is an anonymous subclass
 * of CppBufferSizeWarningRuleEnforcer, loaded with the named buffer-usage model resource. It hands
 * its dumping context, descriptor and initial index interval back to this rule, so those settings
 * are kept in one place.
 */
package com.ellelia.xtest.cpp.flowanalyzer.analysis.rules;

import com.ellelia.xtest.configuration.api.rules.IRuleDescription;
import com.ellelia.xtest.flowanalysis.checker.rule.AbstractBoundsCheckingRule;
import com.ellelia.xtest.flowanalysis.rules.IRuleDescriptor;
import com.ellelia.xtest.flowanalysis.rules.IRuleEnforcer;
import com.ellelia.xtest.flowanalysis.rules.backward.array.presentation.BufferOverflowDumpingContext;
import com.ellelia.xtest.flowanalysis.rules.backward.array.presentation.MessageDumpingContext;
import com.ellelia.xtest.flowanalysis.rules.util.IntegerInterval;
import com.ellelia.xtest.flowanalysis.rules.util.UIntegerInterval;
import com.ellelia.xtest.language.api.models.ParameterizableMap;

public class CppBufferSizeWarningRule
  extends AbstractBoundsCheckingRule
{

  public CppBufferSizeWarningRule( String sAnalyzerId, IRuleDescription description )
  {
    // Passes the index and array message keys, an empty strategy, the buffer-overflow dumping
    // context and an unbounded starting interval of allowed indexes.
    super( sAnalyzerId, description,
           Messages.BUFFER_WRITING_OVERFLOW_RULE_INDEX_VALUE, Messages.BUFFER_OVERFLOW_RULE_ARRAY_VALUE,
           EMPTY_STRATEGY, BufferOverflowDumpingContext.INSTANCE, UIntegerInterval.INFINITE_INTERVAL );
  }

  @Override
  public IRuleEnforcer getEnforcer( ParameterizableMap extensionData )
  {
    return new CppBufferSizeWarningRuleEnforcer( CppCSFARuleStrategy.getModelStream( "bd-pbugs-nzts.xml" ),
                                                 getExtension( extensionData ), extensionData ) {

      @Override
      protected MessageDumpingContext getViolationCauseDumper()
      {
        return CppBufferSizeWarningRule.this.getDumpingContext();
      }

      @Override
      public IRuleDescriptor getDescriptor()
      {
        return CppBufferSizeWarningRule.this;
      }

      @Override
      protected IntegerInterval getInitialAllowedIndexesInterval()
      {
        return CppBufferSizeWarningRule.this.getInitialAllowedIndexesInterval();
      }
    };
  }

  @Override
  public String[] getErrorMessagePatterns()
  {
    return new String[]{ Messages.NON_ZERO_TERMINATED_STRING_MSG_1, Messages.NON_ZERO_TERMINATED_STRING_MSG_2 };
  }

  @Override
  public String getDefaultCauseMessage()
  {
    return Messages.BUFFER_WRITING_OVERFLOW_RULE_SOURCE_INDEX;
  }

  @Override
  public String getDefaultPointMessage()
  {
    return Messages.BUFFER_OVERFLOW_RULE_POINT;
  }
}
