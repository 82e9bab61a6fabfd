package com.ellelia.xtest.flowanalysis.checker.dev;

import com.ellelia.xtest.common.IStringConstants;
import com.ellelia.xtest.flowanalysis.analyser.FinishedFlowPath;
import com.ellelia.xtest.flowanalysis.analyser.PathBuilderListener;
import com.ellelia.xtest.flowanalysis.rules.State;
import com.ellelia.xtest.flowanalysis.rules.SimulationBasedRuleEnforcer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Counts the paths built for each rule of a run, for performance information. In "rule" mode the
 * log has a line per rule, in "summary" mode only the totals.
 */
public class PathsInfoCollector extends PathBuilderListener implements IPathInfoCollector {

  /**
   * "rule" mode writes a line per rule; any other mode, null included, writes only the totals.
   */
  private final boolean _bPerRule;
  /**
   * A TreeMap keeps the per-rule lines sorted by rule text, so the log order does not depend on
   * the order in which paths finish.
   */
  private final Map<String, Integer> _pathsPerRule = new TreeMap<String, Integer>();
  private List<String> _availableRules = new ArrayList<String>();
  private List<String> _compositeRules = new ArrayList<String>();

  public PathsInfoCollector( String sMode ) {
    _bPerRule = "rule".equals( sMode ); //$NON-NLS-1$
  }

  public void setAvailableRulesId( List<String> rules ) {
    _availableRules = rules;
  }

  public void setCompositeRulesId( List<String> rules ) {
    _compositeRules = rules;
  }

  @Override
  public void pathFinished( FinishedFlowPath path ) {
    State state = path.getFlowPath().getState();
    // Paths whose state is not a rule state are counted under "?". String.valueOf turns a null
    // descriptor into "null" rather than failing.
    String sRule = state instanceof SimulationBasedRuleEnforcer.RuleState
                   ? String.valueOf( ( (SimulationBasedRuleEnforcer.RuleState)state ).getEnforcer().getDescriptor() )
                   : "?"; //$NON-NLS-1$
    pathFinish( sRule );
  }

  @Override
  public synchronized void pathFinish( String sRule ) {
    Integer count = _pathsPerRule.get( sRule );
    // The first finished path of a rule stores 1.
    _pathsPerRule.put( sRule, Integer.valueOf( count == null ? 1 : count.intValue() + 1 ) );
  }

  public synchronized String getLog() {
    int total = 0;
    StringBuilder sb = new StringBuilder();
    for( Map.Entry<String, Integer> entry : _pathsPerRule.entrySet() ) {
      total += entry.getValue().intValue();
      if( _bPerRule ) {
        sb.append( entry.getKey() ).append( ": " ).append( entry.getValue() ).append( " path(s)" ) //$NON-NLS-1$ //$NON-NLS-2$
          .append( IStringConstants.LINE_SEPARATOR );
      }
    }
    // The rule counts come from the lists given to the setters, not from the counted paths, so a
    // rule that built no path is still counted.
    sb.append( "Rules: " ).append( _availableRules.size() ).append( " (composite: " ).append( _compositeRules.size() ) //$NON-NLS-1$ //$NON-NLS-2$
      .append( "), paths: " ).append( total ); //$NON-NLS-1$
    return sb.toString();
  }
}
