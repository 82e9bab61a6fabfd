/*
 * Rule listener that narrows debug tracing to methods whose string form contains a given
 * substring. When a hot spot is reported inside such a method, it turns on the path listener trace
 * and the call graph trace. It then logs the rule id, the element and, if present, the suspicious
 * path. When analysis of any hot spot finishes, both traces are turned off again, so tracing
 * covers only the span from a matching hot spot to the end of its analysis.
 */
package com.ellelia.xtest.flowanalysis.dev;

import com.ellelia.xtest.flowanalysis.analyser.FlowPath;
import com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.common.IStringConstants;
import com.ellelia.xtest.flowanalysis.ruleengine.AbstractRuleListener;
import com.ellelia.xtest.flowanalysis.rules.IRuleEnforcer;
import com.ellelia.xtest.language.api.IModelMethod;

public class DebugRuleListener extends AbstractRuleListener {

  public DebugRuleListener( String method ) {
    _method = method;
  }

  /**
   * @see com.ellelia.xtest.flowanalysis.ruleengine.AbstractRuleListener#hotSpotFound(com.ellelia.xtest.flowanalysis.rules.IRuleEnforcer,
   *      com.ellelia.xtest.flowanalysis.api.cfg.IControlFlowElement,
   *      com.ellelia.xtest.flowanalysis.analyser.FlowPath)
   */
  @Override
  public void hotSpotFound( IRuleEnforcer rule,
                            IControlFlowElement element,
                            FlowPath suspiciousPath ) {
    // The method is reached through the element's CFG; a hot spot in a non-matching method leaves
    // both switches as they are.
    if( match( element.getCfg().getMethod() ) ) {
      DebugPathBuilderListener.INSTANCE.setEnabled( true );
      DebugMethodCallGraphDecorator.setEnabled( true );

      Logger.getLogger().debug(
        "Suspicious point found for rule " + rule.getDescriptor().getRuleDescription().getRuleId() + //$NON-NLS-1$
            ":" + IStringConstants.LINE_SEPARATOR + element ); //$NON-NLS-1$

      if( suspiciousPath != null ) {
        Logger.getLogger().debug(
          "Suspicious path:" + IStringConstants.LINE_SEPARATOR + suspiciousPath ); //$NON-NLS-1$
      }
    }
  }

  /**
   * @see com.ellelia.xtest.flowanalysis.ruleengine.AbstractRuleListener#hotSpotAnalysisFinished(com.ellelia.xtest.flowanalysis.rules.IRuleEnforcer,
   *      com.ellelia.xtest.flowanalysis.api.cfg.IControlFlowElement)
   */
  @Override
  public void hotSpotAnalysisFinished( IRuleEnforcer rule, IControlFlowElement element ) {
    // Runs for every finished hot spot, matching or not, so both traces are reset unconditionally.
    DebugPathBuilderListener.INSTANCE.setEnabled( false );
    DebugMethodCallGraphDecorator.setEnabled( false );
  }

  private boolean match( IModelMethod member ) {
    // Plain substring test on toString: a filter of "run" matches both "Task.run()" and
    // "Task.runAll()".
    return member.toString().indexOf( _method ) != -1;
  }

  private final String _method;
}
