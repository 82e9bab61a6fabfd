/*
 * Counts, per rule id, how often a rule hit its processing time limit, and logs each hit to the
 * profiler log through one shared instance. Callers first call setCurrent with the rule and
 * control-flow element being processed, then call report, which increments that rule's count and
 * logs the id, the new count and the element.
 */
package com.ellelia.xtest.flowanalysis.dev;

import com.ellelia.xtest.common.math.UInteger;
import com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.rules.IRuleDescriptor;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

final public class RulesProfilingInformationProvider {

   private RulesProfilingInformationProvider() {
   }

   private IRuleDescriptor _currentRuleDescriptor = null;
   private IControlFlowElement _currentElement = null;
   final private Map<String, Integer> _counts = new HashMap<String, Integer>();

   public void setCurrent( IRuleDescriptor ruleDescriptor, IControlFlowElement element ) {
      _currentRuleDescriptor = ruleDescriptor;
      _currentElement = element;
   }

   public void report() {
      // Nothing is logged or counted until setCurrent has supplied a rule descriptor.
      if( _currentRuleDescriptor == null ) {
         return;
      }
      final String sRuleCompleteId = _currentRuleDescriptor.getRuleDescription().getRuleId();
      ProfilerLogger.INSTANCE.debug( MessageFormat.format( _MESSAGE_PATTERN, sRuleCompleteId,
            incrementCount( sRuleCompleteId ), _currentElement ) );
   }

   private Integer incrementCount( final String sRuleCompleteId ) {
      Integer count = _counts.get( sRuleCompleteId );
      if( count == null ) {
         count = UInteger.get( 0 );
      }
      // A missing entry starts from zero, so the first report for a rule logs count 1 and the
      // second logs 2.
      Integer newCount = UInteger.get( count.intValue() + 1 );
      _counts.put( sRuleCompleteId, newCount );
      return newCount;
   }

   public static final RulesProfilingInformationProvider INSTANCE = new RulesProfilingInformationProvider();
   private static final String _MESSAGE_PATTERN = "{0} ({1}): processing time limit reached for suspicious point: {2}"; // NON-NLS-1
}
