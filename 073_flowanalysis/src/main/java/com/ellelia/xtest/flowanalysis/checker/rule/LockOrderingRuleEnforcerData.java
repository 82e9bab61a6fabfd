/*
 * Holds a lock-ordering graph for LockOrderingRuleEnforcer: numbered vertices wrap lock values,
 * and edges join vertex numbers while carrying a path and the first lock's position. processData
 * appends one post-processor result as it is. merge folds another instance in by renumbering its
 * vertices onto this one's, reusing a number when an equal value already exists. Both mutators
 * synchronize on this instance.
 */
package com.ellelia.xtest.flowanalysis.checker.rule;

import com.ellelia.xtest.flowanalysis.analyser.FlowPath;
import com.ellelia.xtest.flowanalysis.analyser.IFlowPathElementPointer;
import com.ellelia.xtest.flowanalysis.analyser.PathDirection;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.rules.IRulePostProcessor;
import com.ellelia.xtest.flowanalysis.rules.LockOrderingRuleEnforcer;
import com.ellelia.xtest.flowanalysis.rules.RuleEnforcerData;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class LockOrderingRuleEnforcerData extends RuleEnforcerData<LockOrderingRulePostProcessor.Data>
{

  private static final long serialVersionUID = 3348562840124844036L;

  /**
   * Maps vertex number to lock value. merge takes the current size as the next free number, so the
   * numbers must fill the range 0 to size-1.
   */
  private final Map<Integer, LockOrderingRuleEnforcer.VertexILValueWrapper> _verticesNumbers = new LinkedHashMap<>();

  private final List<Edge> _edges = new ArrayList<>();

  public LockOrderingRuleEnforcerData( final IRulePostProcessor rulePostProcessor ) {
    super( rulePostProcessor );
  }

  public Map<Integer, LockOrderingRuleEnforcer.VertexILValueWrapper> getVerticesNumbers() {
    return _verticesNumbers;
  }

  public List<Edge> getEdges() {
    return _edges;
  }

  @Override
  public synchronized void processData( final LockOrderingRulePostProcessor.Data data ) {
    // Keys are taken as given, so a number that is already present is overwritten rather than
    // renumbered.
    _verticesNumbers.putAll( data.getVerticesNumbers() );
    _edges.addAll( data.getEdges() );
  }

  @Override
  public synchronized void merge( final RuleEnforcerData<LockOrderingRulePostProcessor.Data> otherData ) {
    LockOrderingRuleEnforcerData data = (LockOrderingRuleEnforcerData)otherData;

    Map<Integer, Integer> verticesMapping = new HashMap<>(); //<otherDataVertexLM, thisDataVertexLM>

    // Lets each value from the other instance find its number here by equality. If two numbers
    // here share a value, the later one in iteration order wins.
    Map<LockOrderingRuleEnforcer.VertexILValueWrapper, Integer> thisDataVerticesNumbersReversed =
      new HashMap<>();
    for( Map.Entry<Integer, LockOrderingRuleEnforcer.VertexILValueWrapper> entry : _verticesNumbers.entrySet() ) {
      thisDataVerticesNumbersReversed.put( entry.getValue(), entry.getKey() );
    }

    // For example, if this instance holds {0:A, 1:B} and the other holds {0:B, 1:C}, B maps other
    // 0 to 1, and C is new and gets 2, giving {0→1, 1→2}.
    for( Map.Entry<Integer, LockOrderingRuleEnforcer.VertexILValueWrapper> entry : data._verticesNumbers.entrySet() ) {
      if( thisDataVerticesNumbersReversed.containsKey( entry.getValue() ) ) {
        verticesMapping
          .put( entry.getKey(), thisDataVerticesNumbersReversed.get( entry.getValue() ) );
      } else {
        int index = _verticesNumbers.size();
        _verticesNumbers.put( index, entry.getValue() );
        verticesMapping.put( entry.getKey(), index );
      }
    }

    for( Edge otherDataEdge : data._edges ) {
      // Edge ends are renumbered, while the path list and lock number are shared with the other
      // instance's edge. In the example, an edge from 0 to 1 becomes an edge from 1 to 2, and
      // duplicates are not removed.
      _edges.add( new Edge( verticesMapping.get( otherDataEdge._edgeFrom ),
        verticesMapping.get( otherDataEdge._edgeTo ), otherDataEdge._path,
        otherDataEdge._firstLockPointerNumber, otherDataEdge._type ) );
    }
  }

  public static final class Edge implements Serializable
  {

    private static final long serialVersionUID = -4230229519405962822L;

    private int _edgeFrom;

    private int _edgeTo;

    private final List<IPathElement> _path;

    private final Integer _firstLockPointerNumber;

    private final Type _type;

    public enum Type
    {
      CLASSIC, SIMULTANEOUS;
    }

    public Edge( final int edgeFrom,
                 final int edgeTo,
                 final FlowPath path,
                 final IFlowPathElementPointer lock1Pointer,
                 final Type type ) {
      _edgeFrom = edgeFrom;
      _edgeTo = edgeTo;

      if( path == null ) {
        _path = null;
      } else {
        _path = new ArrayList<>();
        for( Object pathElement : path ) {
          _path.add( (IPathElement)pathElement );
        }
      }

      // lock1Pointer is read only when path is non-null, so the lock number is null whenever the
      // path is.
      _firstLockPointerNumber = path == null ? null : lock1Pointer.getElementNumber();
      _type = type;
    }

    private Edge( final int edgeFrom,
                  final int edgeTo,
                  final List<IPathElement> path,
                  final Integer lock1PointerNumber,
                  final Type type ) {
      _edgeFrom = edgeFrom;
      _edgeTo = edgeTo;
      _path = path;

      _firstLockPointerNumber = lock1PointerNumber;
      _type = type;
    }

    public int getFrom() {
      return _edgeFrom;
    }

    public int getTo() {
      return _edgeTo;
    }

    /**
     * Rebuilds a forward FlowPath in which the first element starts the path and each later
     * element is appended; an empty list yields null.
     */
    public FlowPath getPath() {
      FlowPath path = null;
      for( IPathElement pathElement : _path ) {
        if( path == null ) {
          path = new FlowPath( pathElement, PathDirection.FORWARD );
        } else {
          path.appendLast( pathElement );
        }
      }
      return path;
    }

    public List<IPathElement> getPathElements() {
      return _path;
    }

    public Integer getFirstLockPointerNumber() {
      return _firstLockPointerNumber;
    }

    public Type getType() {
      return _type;
    }

    @Override
    public boolean equals( final Object obj ) {
      // Equality covers only the two ends and the type, so edges with different paths are still
      // equal, and hashCode uses the same fields.
      if( !(obj instanceof Edge) )
        return false;
      Edge e = (Edge)obj;
      return _edgeFrom == e._edgeFrom && _edgeTo == e._edgeTo && _type == e._type;
    }

    @Override
    public int hashCode() {
      return Objects.hash( _edgeFrom, _edgeTo, _type );
    }
  }
}
