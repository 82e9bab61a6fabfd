/*
 * Removes a region, value or fact from the symbolic simulation state and cascades to whatever
 * becomes unused. Region removal drops a compound region's sub-regions through
 * CompoundRegionRemover, reports the region and releases its value. Value removal drops the
 * value's reference, and for an UnknownValue also its inequality vertex, type entry and defining
 * fact. Each entry point first asks whether its element is still used and stops if so, which ends
 * the cascade at shared elements. Removing a fact queues one modification per mentioned value, and
 * each re-enters removeValue when applied.
 */
package com.ellelia.xtest.flowanalysis.analyser.symbolic;

import com.ellelia.xtest.common.collections.UCollection;
import com.ellelia.xtest.common.containers.Pair;
import com.ellelia.xtest.common.math.MutableBoolean;
import com.ellelia.xtest.flowanalysis.analyser.ISimulationContext;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.facts.IFact;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.ArrayElementBinding;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.SubRegionBinding;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleLValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.value.InequalityOperator;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.UnknownValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.Value;
import com.ellelia.xtest.flowanalysis.graph.IEdge;
import com.ellelia.xtest.flowanalysis.graph.InequalitiesGraph;
import com.ellelia.xtest.flowanalysis.graph.InequalitiesGraphVertexValue;
import com.ellelia.xtest.flowanalysis.graph.UnknownValueVertexValue;
import com.ellelia.xtest.flowanalysis.graph.Vertex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * GarbageCollector removes elements that are no longer used. Removal may be achieved
 * using single Variable or DataHolder element.
 */
public class GarbageCollectorJob {

  /**
   * The simulation state, listener and guide are all read from this context on every access.
   */
  private ISimulationContext _context = null;

  /**
   * Departing variable from the constructor's setUnvisited. When null, every lvalue link keeps its
   * region in use.
   */
  private ISimpleLValue _variableToRemove = null;

  /** Delegate for region removal. */
  private final IRegionVisitor _visitor;

  /**
   * Decides whether a value is still referenced, both in removeValue and when pruning dead facts.
   */
  private final ValueUsageDetector _usageDetector;

  /**
   * Creates object responsible to remove unused elements.
   * @param setUnvisited variable that is being removed, may be null
   */
  protected GarbageCollectorJob( ISimulationContext context,
                                 ISimpleLValue setUnvisited )
  {
    _context = context;
    _variableToRemove = setUnvisited;
    _visitor = new CompoundRegionRemover();
    _usageDetector = new ValueUsageDetector( context );
  }

  /**
   * Removes given region, it's subregions and everything what will be unused after removal.
   */
  protected final void removeRegion( Region region ) {
    // A region still bound inside a compound region, or reachable from a location or an lvalue, is
    // left untouched and nothing below runs.
    if( isUsed( region ) ) {
      return;
    }

    region.accept( _visitor ); //recursively removes location
    _context.getListener().regionRemoval( region );

    // remove value of plain region
    Value value = getSimulationState()._regionValueMap.remove( region );
    if( value != null ) {
      removeValue( value );
    }
  }

  /**
   * Returns <code>true</code> when given region is used, so it should not be removed.
   */
  protected boolean isUsed( Region region ) {
    // Any sub-region binding counts as a use, which is why compound removal drops a field's
    // binding before recursing into it.
    return UCollection.isNonEmpty( getSimulationState().getSubRegionBindings( region ))  // region contained by other compound region
          || isPlainRegionUsed( region );                                         // region pointed by Variable
  }

  protected boolean isPlainRegionUsed( Region region ) {
    if( getSimulationState()._regionLocationMap.containsKey( region ) ) {
      return true; // region pointed by pointer variable
    }
    // A region referenced by lvalues is still used unless the only reference is the departing
    // variable and the guide allows removal; if the guide forbids removal, it counts as used and
    // stays.
    return getSimulationState().getSimpleLValueTable().hasSimpleLValues( region ) &&        // region pointed by Variable
           ( _variableToRemove == null ||
             getSimulationState().getSimpleLValueTable().getRegion( _variableToRemove ) != region ||
             !_context.getGuide().canBeRemoved( region ) );
            // variable to which region e is assigned is leaving scope
  }

  /**
   * Adds the cross product. For lValues {x, y} and rValues {z} it adds (x, z) and (y, z), both
   * with the same operator.
   */
  private void addInequalities( Set<Value> lValues, Set<Value> rValues,
                                InequalityOperator inequalityOperator,
                                Set<Pair<Pair<Value, Value>, InequalityOperator>> resultList )
  {
    for( Value lValue : lValues ) {
      for( Value rValue : rValues ) {
        resultList.add( new Pair<Pair<Value,Value>, InequalityOperator>(
                          new Pair<Value, Value>( lValue, rValue ),
                          inequalityOperator ) );
      }
    }
  }


  private Set<Pair<Pair<Value, Value>, InequalityOperator>> getChangesToInequalitiesGraphBeforeValueRemoval(
                                                                                  UnknownValue value )
  {
    Set<Pair<Pair<Value, Value>, InequalityOperator>> changes =
        new LinkedHashSet<Pair<Pair<Value, Value>, InequalityOperator>>();

    InequalitiesGraph inequalities = getSimulationState().getInequalitiesGraph();
    Vertex<InequalitiesGraphVertexValue> vertex = inequalities.getDag().getVertex(
                                                              new UnknownValueVertexValue( value ) );
    // A value with no vertex has no inequalities, so nothing needs re-asserting after its removal.
    if( vertex == null ) {
      return changes;
    }

    // Incoming edge sources go to the lower sets and outgoing edge targets to the upper sets,
    // split by whether the edge's operator is strict.
    Set<Value> gtValues = new LinkedHashSet<Value>();
    Set<Value> ltValues = new LinkedHashSet<Value>();
    Set<Value> gteValues = new LinkedHashSet<Value>();
    Set<Value> lteValues = new LinkedHashSet<Value>();
    for( IEdge<InequalitiesGraphVertexValue> incomingEdge : vertex.incoming() ) {

      if( InequalitiesGraph.getInequalityOperator( incomingEdge ).isStrict() ) {
        ltValues.add( incomingEdge.source().value().getValue() );
      }
      else {
        lteValues.add( incomingEdge.source().value().getValue() );
      }
    }
    for( IEdge<InequalitiesGraphVertexValue> outgoingEdge : vertex.outgoing() ) {

      if( InequalitiesGraph.getInequalityOperator( outgoingEdge ).isStrict() ) {
        gtValues.add( outgoingEdge.target().value().getValue() );
      }
      else {
        gteValues.add( outgoingEdge.target().value().getValue() );
      }
    }

    // Each upper value is paired with each lower one, and a strict edge on either side gives a
    // strict result. Example: a strict edge a→v puts a in ltValues, and a non-strict edge v→b puts
    // b in gteValues, which yields (b, a, GREATER_THAN).
    addInequalities( gtValues, ltValues, InequalityOperator.GREATER_THAN, changes );
    addInequalities( gtValues, lteValues, InequalityOperator.GREATER_THAN, changes );
    addInequalities( gteValues, ltValues, InequalityOperator.GREATER_THAN, changes );
    addInequalities( gteValues, lteValues, InequalityOperator.GREATER_THAN_OR_EQUAL, changes );

    return changes;
  }

  /** Removes the given value and all related information. */
  void forceRemoveValue( UnknownValue value ) {
    IFact valueFact = null;
    Collection<IFact> facts = getSimulationState().getFacts( value );
    // Dead facts are pruned first, which can reduce several facts to one and let the removal go
    // ahead.
    facts = filterDeadFacts( value, facts );
    if( facts == null || facts.isEmpty() ) {
      // noop
    }
    else if( facts.size() > 1 ) {
      // do nothing, otherwise we may get overconstrained or opposite results
      return;
      // we may also get here when given value is a flat combination of UnknownValues when their
      // defining facts are disjunctions of pairs of NotEqualsFacts
      // then we cannot calculate in which sub-fact the removed value is included
    }
    else {
      valueFact = facts.iterator().next();
    }

    // When the value's type has facts of its own, removal goes ahead only if the value has no fact
    // and the type has exactly one, which is then removed with the value. Every other such
    // combination returns and keeps the value.
    RefineableGeneralType type = getSimulationState().getValueType( value );
    if( type == null ) {
      removeFactAndValue( value, valueFact );
    }
    else {
      Collection<IFact> typeFacts = getSimulationState().getTypeFacts( type );
      if( typeFacts.isEmpty() ) {
        removeFactAndValue( value, valueFact );
      }
      else {
        if( valueFact != null ) {
          // fact admits only one assignment, so we cannot remove it along with the value
          return;
        }
        if( typeFacts.size() > 1 ) {
          // cannot say which fact is included in value fact, so cannot remove any of them
          return;
        }

        IFact singleTypeFact = typeFacts.iterator().next();
        removeFactAndValue( value, singleTypeFact );
      }
    }
  }

  void removeRegionWithReference( Region region ) {
    // The reference goes first. If it was the last one pointing at its target region,
    // removeReference removes that region too, before the given region is handled.
    final Value reference = getSimulationState().getReference( region );
    if( reference != null ) {
      removeReference( reference );
    }

    removeRegion( region );
  }

  void removeValue( Value value ) {
    // A value still in use is kept. Only UnknownValues go on to fact, type and inequality cleanup.
    if( _usageDetector.isUsed( value ) ) {
      return;
    }

    removeReference( value );

    if( value instanceof UnknownValue ) {
      forceRemoveValue( (UnknownValue)value );
    }
  }

  private void removeFactAndValue( final UnknownValue value, IFact fact ) {
    // Implied inequalities must be collected before the graph drops the vertex and its edges.
    // Re-asserting them afterwards keeps orderings that ran through the removed value.
    if( fact != null ) {
      Set<Pair<Pair<Value, Value>, InequalityOperator>> changes =
          getChangesToInequalitiesGraphBeforeValueRemoval( value );

      InequalitiesGraph inequalities = getSimulationState().getInequalitiesGraph();
      inequalities.removeValue( value );

      for( Pair<Pair<Value, Value>, InequalityOperator> change : changes ) {
        inequalities.assertInequality( _context,
                                       change.getFirst().getFirst(),
                                       change.getFirst().getSecond(),
                                       change.getSecond() );
      }
    }
    else {
      getSimulationState().getInequalitiesGraph().removeValue( value );
    }

    // The type entry and its facts go with the value. The fact is removed last, which queues and
    // applies removal of the other values it mentions.
    RefineableGeneralType type = getSimulationState().getValueTypeMap().remove( value );
    getSimulationState().getTypeFactsMap().remove( type );

    if( fact != null ) {
      removeFact( fact );
    }
  }

  /**
   * Values are only detached from the fact and queued here. They are removed when the
   * modifications are applied, and each still passes the usage check in removeValue.
   */
  void removeFact( final IFact fact, final Modifications modifications ) {
    fact.visitValues( new IUnknownValueVisitor() {
      @Override
      public void visitUnknownValue( UnknownValue v ) {
        getSimulationState().getValueFactsMap().remove( v, fact );
        modifications.add( new ValueRemoveModification( v ) );
      }
    } );
  }

  private void removeFact( IFact fact ) {
    Modifications mods = new Modifications();
    removeFact( fact, mods );
    _context.apply( mods );
  }

  /**
   * Queued removal of one value. apply calls removeValue on the job that created it, so that job's
   * context and usage detector are used, not the context passed in.
   */
  private final class ValueRemoveModification implements IModification {
    private final UnknownValue _value;

    private ValueRemoveModification( UnknownValue value ) {
      _value = value;
    }

    @Override
    public void apply( ISimulationContext simulationContext, Modifications modifications ) {
      removeValue( _value );
    }
  }

  // Delete the reference and the location that are bound to this value.
  private void removeReference( final Value referenceValue ) {
    Location location = getSimulationState().removeReference( referenceValue );

    if( location != null ) {
      Region referenceTarget = location.getReferenceTarget();
      if( referenceTarget != null ) {
        Map<Region, ILocation> regionLocationMap = getSimulationState().getRegionLocationMap();
        ILocation loc = regionLocationMap.get( referenceTarget );
        // The target is kept while any remaining reference still maps to its location.
        // containsValue scans every entry.
        boolean regionUsedOnlyByReference = !getSimulationState().getReferenceLocationMap().containsValue( loc );
        if( regionUsedOnlyByReference ) {
          // The location entry must go first, because isPlainRegionUsed treats any region in the
          // region-location map as used and removeRegion would return at once.
          regionLocationMap.remove( referenceTarget );
          removeRegion( referenceTarget );
        }
      }
    }
  }

  /**
   * Tries to remove facts that are no longer needed.
   */
  private Collection<IFact> filterDeadFacts( final UnknownValue value,
                                             Collection<IFact> facts )
  {
    // Pruning runs only with two or more facts, and null or a single fact is returned unchanged.
    // Copying into an ArrayList keeps iter.remove from altering the state's own collection.
    if( facts != null && facts.size() > 1 ) {
      facts = new ArrayList<IFact>( facts );
      Iterator<IFact> iter = facts.iterator();
      while( iter.hasNext() ) {
        final IFact fact = iter.next();
        // A fact is dead when it mentions at least one value besides the removed one and none of
        // those is used or has facts. Example: a fact over value and a is dropped only if the
        // detector reports a unused and getFacts(a) is empty. A fact over value alone counts zero
        // and is kept.
        final MutableBoolean shouldBeRemoved = new MutableBoolean( true );
        final int[] valuesCount = new int[]{ 0 };
        fact.visitValues( new IUnknownValueVisitor() {
          @Override
          public void visitUnknownValue( UnknownValue v ) {
            if( v.equals( value ) ) {
              return;
            }
            // Counting stops after the first used value, since the check below only needs the
            // count to be non-zero.
            if( shouldBeRemoved.getValue() ) {
              valuesCount[ 0 ]++;
              boolean isValueUsed = _usageDetector.isUsed( v ) ? true: !getSimulationState().getFacts( v ).isEmpty();
              if( isValueUsed ) {
                shouldBeRemoved.setValue( false );
              }
            }
          }
        } );

        if( shouldBeRemoved.getValue() && valuesCount[ 0 ] > 0 ) {
          iter.remove();
          removeFact( fact );
        }
      }
    }
    return facts;
  }

  protected SimulationState getSimulationState() {
    return _context.getSimulationState();
  }

  /**
   * Delegate for Region removal. Handles compound regions.
   */
  private final class CompoundRegionRemover extends RegionVisitorAdapter {
    @Override
    public void visitStructureRegion( StructureRegion region ) {

      // Each binding is dropped before recursing, since isUsed treats a region with any sub-region
      // binding as used. The equality check skips a binding of the structure to itself, which
      // would recurse into the same region.
      final SubRegionBindingMap subregionBindings = getSimulationState()._subRegionBindingMap;
      subregionBindings.removeSubRegions( region, new SubRegionBindingMap.ISubRegionBindingRemovalVisitor() {
        @Override
        public void visit( SubRegionBinding binding ) {
          Region fieldRegion = binding.getRegion();
          subregionBindings.removeSubRegion( binding.getContainingRegion(), fieldRegion );
          if( !fieldRegion.equals( binding.getContainingRegion() ) ) {
            // to remove the location
            removeRegion( fieldRegion ); //recursively
          }
        }
      } );
    }

    @Override
    public void visitArrayRegion( ArrayRegion region ) {
      final SimulationState state = getSimulationState();
      final SubRegionBindingMap subRegionBindings = state._subRegionBindingMap;
      // First pass: the index of every element binding of each sub-region is dropped from the
      // index-to-arrays map before those bindings are removed below.
      for( Region subRegion : region.getSubRegions() ) {
        for( SubRegionBinding binding : subRegionBindings.getSubRegionBindings( subRegion ) ) {
          if( binding instanceof ArrayElementBinding ) {
            Value index = ((ArrayElementBinding)binding).getIndex();
            state._indexArraysMap.remove( index );
          }
        }
      }

      // For each element binding, the binding is removed, then its element region, then its index
      // value through the usual usage check. Bindings of other kinds are passed over.
      subRegionBindings.removeSubRegions( region, new SubRegionBindingMap.ISubRegionBindingRemovalVisitor() {
        @Override
        public void visit( SubRegionBinding binding ) {
          if( !( binding instanceof ArrayElementBinding ) ) {
            return;
          }
          Value index = ((ArrayElementBinding)binding).getIndex();
          Region elementRegion = binding.getRegion();
          state.getReference( elementRegion );
          subRegionBindings.removeSubRegion( binding.getContainingRegion(), elementRegion );
          // to remove the location
          removeRegion( elementRegion ); //recursively
          removeValue( index ); // remove the element index value as well
        }
      } );

      // Each dimension length is released too. An UnknownValue length first has this array
      // detached from its value-facts entry.
      final int dimensionsNumber = region.getLengthsCount();
      for( int i = 0; i < dimensionsNumber; i++ ) {
        Value length = region.getLength( i );
        if( length instanceof UnknownValue ) {
          state._valueFactsMap.remove( (UnknownValue)length, region );
        }
        removeValue( length );
      }
    }
  }
}
