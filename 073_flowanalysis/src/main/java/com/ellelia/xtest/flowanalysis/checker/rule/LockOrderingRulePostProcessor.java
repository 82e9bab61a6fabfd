package com.ellelia.xtest.flowanalysis.checker.rule;

import com.ellelia.xtest.flowanalysis.analyser.FlowPath;
import com.ellelia.xtest.flowanalysis.analyser.IFlowPathElementPointer;
import com.ellelia.xtest.flowanalysis.checker.FAViolation;
import com.ellelia.xtest.flowanalysis.common.nls.UFormat;
import com.ellelia.xtest.flowanalysis.ruleengine.UViolation;
import com.ellelia.xtest.flowanalysis.ruleengine.Violation;
import com.ellelia.xtest.flowanalysis.rules.IRuleEnforcer;
import com.ellelia.xtest.flowanalysis.rules.IRulePostProcessor;
import com.ellelia.xtest.flowanalysis.rules.LockOrderingRuleEnforcer;
import com.ellelia.xtest.flowanalysis.rules.RuleEnforcerData;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Finds locks taken in opposite orders: for two locks A and B, an edge A to B (B taken while A is
 * held) in one place and an edge B to A in another. Each such place is reported once, with the path
 * from taking the first lock to taking the second.
 * <p>
 * The message pattern gets the lock held and the lock taken as arguments {0} and {1}.
 */
public class LockOrderingRulePostProcessor implements IRulePostProcessor {

  private static final long serialVersionUID = 1L;

  private final IRuleEnforcer _enforcer;

  public LockOrderingRulePostProcessor( IRuleEnforcer enforcer ) {
    _enforcer = enforcer;
  }

  @Override
  public List<FAViolation> postProcessRuleData( String sRuleId, RuleEnforcerData<?> ruleData ) {
    // The rule data must be the lock ordering data; any other type throws ClassCastException.
    LockOrderingRuleEnforcerData data = (LockOrderingRuleEnforcerData)ruleData;
    Map<Integer, LockOrderingRuleEnforcer.VertexILValueWrapper> vertices = data.getVerticesNumbers();
    // These are all the ordered lock pairs, used to look up the reverse of each edge.
    Set<Long> ordered = new LinkedHashSet<Long>();
    for( LockOrderingRuleEnforcerData.Edge edge : data.getEdges() ) {
      ordered.add( key( edge.getFrom(), edge.getTo() ) );
    }
    List<FAViolation> result = new ArrayList<FAViolation>();
    // Each ordered pair is reported at most once, even when several edges connect the same two
    // numbers.
    Set<Long> reported = new LinkedHashSet<Long>();
    for( LockOrderingRuleEnforcerData.Edge edge : data.getEdges() ) {
      // Skipped edges are: a lock taken while already held, a pair with no edge in the reverse
      // direction, a pair already reported, and an edge without path elements. A to B and B to A
      // are different pairs, so both places are reported.
      if( edge.getFrom() == edge.getTo() || !ordered.contains( key( edge.getTo(), edge.getFrom() ) )
          || !reported.add( key( edge.getFrom(), edge.getTo() ) ) || edge.getPathElements() == null ) {
        continue;
      }
      FlowPath path = edge.getPath();
      if( path == null || _enforcer == null ) {
        continue;
      }
      // The violation path starts where the first lock was taken, or at the path start when that
      // is unknown. An index past the end is clamped; for example, 12 on a path of 8 elements
      // gives 7.
      IFlowPathElementPointer beginning = path.getElementPointer( edge.getFirstLockPointerNumber() == null ? 0
                                                                    : Math.min( edge.getFirstLockPointerNumber().intValue(),
                                                                                path.getSize() - 1 ) );
      // Only the first message pattern is used. {0} gets the held lock and {1} the taken lock,
      // looked up by their numbers.
      String sPattern = _enforcer.getDescriptor().getErrorMessagePatterns()[0];
      String sMessage = UFormat.format( sPattern, vertices.get( Integer.valueOf( edge.getFrom() ) ),
                                        vertices.get( Integer.valueOf( edge.getTo() ) ) );
      Violation violation = new Violation( path, beginning, _enforcer, sMessage, 'P' );
      // A violation rejected by validation yields null and is not reported.
      FAViolation faViolation = UViolation.getFAViolationWithValidation( violation, _enforcer );
      if( faViolation != null ) {
        result.add( faViolation );
      }
    }
    return result;
  }

  private static Long key( int from, int to ) {
    // from goes in the high 32 bits and to in the low 32 bits. The mask keeps a negative to from
    // filling the high bits. For example, key(1, 2) is 4294967298 and key(2, 1) is 8589934593.
    return Long.valueOf( ((long)from << 32) | (to & 0xffffffffL) );
  }

  /**
   * Lock edges found in one method: the locks numbered from 0 and the edges between the numbers.
   */
  public static final class Data implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The insertion order follows the numbering, starting from 0.
     */
    private final Map<Integer, LockOrderingRuleEnforcer.VertexILValueWrapper> _verticesNumbers =
      new LinkedHashMap<Integer, LockOrderingRuleEnforcer.VertexILValueWrapper>();
    /**
     * This map turns a vertex back into its number, so equal vertex wrappers share one number.
     */
    private final Map<LockOrderingRuleEnforcer.VertexILValueWrapper, Integer> _numbers =
      new HashMap<LockOrderingRuleEnforcer.VertexILValueWrapper, Integer>();
    private final List<LockOrderingRuleEnforcerData.Edge> _edges = new ArrayList<LockOrderingRuleEnforcerData.Edge>();

    public Map<Integer, LockOrderingRuleEnforcer.VertexILValueWrapper> getVerticesNumbers() {
      return _verticesNumbers;
    }

    public List<LockOrderingRuleEnforcerData.Edge> getEdges() {
      return _edges;
    }

    /**
     * Adds the edge from the held lock to the lock taken, unless an equal edge is there already.
     */
    public void addEdge( LockOrderingRuleEnforcer.VertexILValueWrapper held, LockOrderingRuleEnforcer.VertexILValueWrapper taken,
                         FlowPath path, IFlowPathElementPointer heldPointer, LockOrderingRuleEnforcerData.Edge.Type type ) {
      LockOrderingRuleEnforcerData.Edge edge =
        new LockOrderingRuleEnforcerData.Edge( number( held ), number( taken ), path, heldPointer, type );
      // Duplicates are judged by the equals of the edge.
      if( !_edges.contains( edge ) ) {
        _edges.add( edge );
      }
    }

    /**
     * The maps and list are new, but the vertices and edges are shared with this instance.
     */
    public Data copy() {
      Data copy = new Data();
      copy._verticesNumbers.putAll( _verticesNumbers );
      copy._numbers.putAll( _numbers );
      copy._edges.addAll( _edges );
      return copy;
    }

    /**
     * After clearing, numbering restarts at 0.
     */
    public void clear() {
      _verticesNumbers.clear();
      _numbers.clear();
      _edges.clear();
    }

    private int number( LockOrderingRuleEnforcer.VertexILValueWrapper vertex ) {
      Integer number = _numbers.get( vertex );
      if( number == null ) {
        // The next number is the current count, so numbers stay 0, 1, 2 and so on without gaps.
        // This holds only while both maps are filled together.
        number = Integer.valueOf( _verticesNumbers.size() );
        _numbers.put( vertex, number );
        _verticesNumbers.put( number, vertex );
      }
      return number.intValue();
    }
  }
}
