/*
 * Holds, in serializable form, the analysis results around one suspicious path. These are the path
 * itself as element ids plus its graph id, the search and completion coverage, the incomplete
 * violations as bytes, the violation beginnings per check point list, and the markers of
 * infeasible violations. The serializer and enforcer are transient, so after Java deserialization
 * setSerializerAndEnforcer must run before any getter that rebuilds paths or beginnings. Rebuilt
 * values are cached in transient fields and recomputed on first use after loading.
 */
package com.ellelia.xtest.flowanalysis.incremental;

import com.ellelia.xtest.common.collections.MultiMap;
import com.ellelia.xtest.common.collections.UCollection;
import com.ellelia.xtest.flowanalysis.cfg.id.ICfgIdentifier;
import com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.utils.UControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.ruleengine.IViolation;
import com.ellelia.xtest.flowanalysis.rules.IRuleEnforcer;
import com.ellelia.xtest.repository.impl.SerializationException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Container for data describing vicinity of the current path.
 */
public class HotSpotData implements Serializable {

  private static final long serialVersionUID = 1L;

  /**
   * Null when the path given to the constructor was empty, because the memento needs a first
   * element to read the graph id.
   */
  private final SuspiciousPathMemento _suspiciousPathMemento;
  private CoverageInformation _violationsSearchCoverage = null;
  private CoverageInformation _violationsCompletionCoverage = null;
  private BytesAndObjects _incompleteViolations = null;
  private BytesAndObjects _violationsBeginnings = null;
  private boolean[] _infeasibleViolationsMarkers = null;

  /**
   * Lazily decoded form of _violationsBeginnings, keyed by check point list, with each value still
   * serialized.
   */
  private transient Map<List<IPathElement>, BytesAndObjects> _violationsBeginningsMap = null;
  private transient IControlFlowElement[] _suspiciousPath = null;
  private transient PathElementsSerializer _pathElementsSerializer = null;
  private transient IRuleEnforcer _enforcer = null;

  HotSpotData( IControlFlowElement[] suspiciousPath, PathElementsSerializer pathElementsSerializer, IRuleEnforcer enforcer ) {
    setSerializerAndEnforcer( pathElementsSerializer, enforcer );
    _suspiciousPathMemento = suspiciousPath.length > 0 ? new SuspiciousPathMemento( suspiciousPath, _pathElementsSerializer ) : null;
  }

  void setSerializerAndEnforcer( PathElementsSerializer pathElementsSerializer, IRuleEnforcer enforcer ) {
    _pathElementsSerializer = pathElementsSerializer;
    _enforcer = enforcer;
  }

  /**
   * Sets incomplete results of analysis together with the coverage of the violations search.
   */
  public void setIncompleteViolations( IViolation[] incompleteViolations,
    ViolationsSerializer violationsSerializer,
    CoverageInformation violationsSearchCoverage ) {
    // Only the serialized form is kept, so the violations must be deserialized with a
    // ViolationsSerializer when read.
    _incompleteViolations = violationsSerializer.serialize( incompleteViolations );
    _violationsSearchCoverage = violationsSearchCoverage;
  }

  /**
   * Keyed on the coverage, not on the violations, so it is true after any setIncompleteViolations
   * call with a non-null coverage.
   */
  public boolean hasIncompleteViolationsInformation() {
    return _violationsSearchCoverage != null;
  }

  /**
   * Sets the coverage of incomplete violations completion algorithm, i.e. which paths were dropped during completion.
   */
  public void setViolationsCompletionCoverage( CoverageInformation coverage ) {
    _violationsCompletionCoverage = coverage;
  }

  /**
   * Sets violations beginnings, serialized per check points list.
   */
  public void setViolationsBeginningsMap( MultiMap<List<IPathElement>, List<IPathElement>> violationsBeginningsMultiMap ) {
    // Serializes in two levels. Each set of beginnings is serialized on its own, then the whole
    // map is serialized. Reading one check point list therefore only decodes that list's
    // beginnings.
    HashMap<List<IPathElement>, BytesAndObjects> violationsBeginningsMap = UCollection
      .<List<IPathElement>, BytesAndObjects> createHashMap( violationsBeginningsMultiMap.size() );
    for(
      Map.Entry<List<IPathElement>, Set<List<IPathElement>>> entry : violationsBeginningsMultiMap.entrySet()
    ) {
      // Requires the multimap to hold its values as HashSet; any other set type fails this cast
      // with ClassCastException.
      HashSet<List<IPathElement>> beginnings = (HashSet<List<IPathElement>>)entry.getValue();
      BytesAndObjects serializedBeginnings = _pathElementsSerializer.serialize( beginnings, _enforcer );
      violationsBeginningsMap.put( entry.getKey(), serializedBeginnings );
    }
    _violationsBeginnings = _pathElementsSerializer.serialize( violationsBeginningsMap, _enforcer );
  }

  public void setInfeasibleViolationsMarkers( boolean[] infeasibleViolationsMarkers ) {
    // With no stored markers, or markers of the same length, the new array replaces them.
    // Otherwise the new values fill, in order, only the slots still false. For example, stored
    // [true,false,false,true] merged with [true,false] gives [true,true,false,true].
    if( _infeasibleViolationsMarkers != null && _infeasibleViolationsMarkers.length != infeasibleViolationsMarkers.length ) {
      // An empty array on a length mismatch leaves the stored markers unchanged.
      if( infeasibleViolationsMarkers.length == 0 ) {
        return;
      }
      // add non-deterministic results
      int j = 0;
      for( int i = 0; i < _infeasibleViolationsMarkers.length; i++ ) {
        if( !_infeasibleViolationsMarkers[i] ) {
          _infeasibleViolationsMarkers[i] = infeasibleViolationsMarkers[j++];
          if( j >= infeasibleViolationsMarkers.length ) {
            break;
          }
        }
      }
    }
    else {
      // The given array itself is kept, so later merges update it in place.
      _infeasibleViolationsMarkers = infeasibleViolationsMarkers;
    }
  }

  public CoverageInformation getViolationSearchCoverage() {
    return _violationsSearchCoverage;
  }

  public CoverageInformation getViolationsCompletionCoverage() {
    return _violationsCompletionCoverage;
  }

  Collection<List<IPathElement>> getViolationsBeginnings( List<IPathElement> checkPointsList ) {
    if( _violationsBeginningsMap == null ) {
      try {
        // Any failure, including a missing serializer, falls back to an empty map, so every lookup
        // then returns null.
        _violationsBeginningsMap = (Map<List<IPathElement>, BytesAndObjects>)_pathElementsSerializer.deserialize( _violationsBeginnings, _enforcer );
      }
      catch( Throwable th ) {}
      if( _violationsBeginningsMap == null ) {
        _violationsBeginningsMap = new HashMap<List<IPathElement>, BytesAndObjects>();
      }
    }
    // The lookup relies on the equals of the list and its path elements matching the stored keys.
    BytesAndObjects serializedViolationsBeginnings = _violationsBeginningsMap.get( checkPointsList );
    if( serializedViolationsBeginnings == null ) {
      return null;
    }
    try {
      return (Collection<List<IPathElement>>)_pathElementsSerializer.deserialize( serializedViolationsBeginnings, _enforcer );
    }
    catch( Throwable t ) {
      return null;
    }
  }

  /**
   * Returns cfes of the suspicious path. Empty in case restoring the cfes was not possible.
   */
  public IControlFlowElement[] getSuspiciousPath() {
    // Empty when there was no memento or its ids could not be resolved; the result is cached
    // either way.
    if( _suspiciousPath == null ) {
      _suspiciousPath = _suspiciousPathMemento == null ? UControlFlowElement.EMPTY
                                                      : _suspiciousPathMemento.getSuspiciousPath( _enforcer,
                                                                                                  _pathElementsSerializer );
    }
    return _suspiciousPath;
  }

  public IViolation[] getIncompleteViolations( ViolationsSerializer violationsSerializer, boolean skipInfeasible ) {
    IViolation[] violations = violationsSerializer.deserialize( _incompleteViolations );

    if( skipInfeasible && violations != null ) {
      // When the violation and marker counts differ, the markers cannot be matched to violations,
      // so nothing is filtered.
      if( violations.length != _infeasibleViolationsMarkers.length ) {
        Logger.INSTANCE.debug( "Incorrect infeasible violations indices detected, returning all violations" ); //$NON-NLS-1$
        return violations;
      }
      List<IViolation> result = new ArrayList<IViolation>( violations.length );
      // For example, three violations with markers [false,true,false] return the first and third.
      for( int i = 0; i < violations.length; i++ ) {
        if( !_infeasibleViolationsMarkers[i] ) {
          result.add( violations[i] );
        }
      }
      return result.toArray( new IViolation[result.size()] );
    }

    return violations;
  }


  /**
   * Stores a path as per-element ids plus the identifier of the first element's graph, so the path
   * can be resolved again inside that graph.
   */
  private static final class SuspiciousPathMemento implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int[] _ids;
    private final ICfgIdentifier _graphId;

    SuspiciousPathMemento( IControlFlowElement[] suspiciousPath, PathElementsSerializer serializer ) {
      _ids = getIds( suspiciousPath, serializer );
      // Needs a non-empty path; the HotSpotData constructor only creates a memento when the length
      // is above zero.
      _graphId = suspiciousPath[0].getCfg().getIdentifier();
    }

    private static int[] getIds( IControlFlowElement[] suspiciousPath, PathElementsSerializer serializer ) {
      int[] result = new int[suspiciousPath.length];
      try {
        // One id that cannot be serialized drops the whole path, and an empty id array is stored
        // instead.
        for( int i = 0; i < result.length; i++ ) {
          result[i] = serializer.getCfeId( suspiciousPath[i] );
        }
        return result;
      }
      catch( SerializationException e ) {
        Logger.INSTANCE.warn( e );
        return new int[0]; // nothing should fail on empty path
      }
    }

    /**
     * All elements are resolved in the stored graph. One failure yields an empty array rather than
     * a partial path.
     */
    IControlFlowElement[] getSuspiciousPath( IRuleEnforcer enforcer, PathElementsSerializer serializer ) {
      IControlFlowElement[] result = new IControlFlowElement[_ids.length];
      try {
        for( int i = 0; i < result.length; i++ ) {
          result[i] = serializer.getCfe( _ids[i], _graphId, enforcer );
        }
        return result;
      }
      catch( SerializationException e ) {
        Logger.INSTANCE.warn( e );
        return new IControlFlowElement[0]; // nothing should fail on suspicious path set to empty
      }
    }
  }
}
