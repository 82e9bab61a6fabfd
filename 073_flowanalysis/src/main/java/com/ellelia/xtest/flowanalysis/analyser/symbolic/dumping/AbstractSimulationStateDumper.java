package com.ellelia.xtest.flowanalysis.analyser.symbolic.dumping;

import com.ellelia.xtest.common.IStringConstants;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.AbstractSimulationState;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.IEnvironment;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.ISimpleLValueRegionVisitor;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.ISimpleLValueTable;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.Region;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.facts.IFact;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.IMethodVariables;
import com.ellelia.xtest.flowanalysis.cfg.dumper.LValueDumper;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleLValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.Value;
import com.ellelia.xtest.flowanalysis.cfg.id.comparator.IdentifiableComparator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Writes a simulation state as text for debugging and logging: the regions with their values, the
 * references, the facts, the global variables and the variables of each method on the call stack.
 */
public abstract class AbstractSimulationStateDumper {

  private static final String _INDENT = "    "; //$NON-NLS-1$

  private final LValueDumper _lValueDumper;
  private AbstractSimulationState _simulationState = null;
  private List<Region> _regions = new ArrayList<Region>();

  /**
   * getDump keeps the state and its regions in fields, so one dumper must not produce two dumps at
   * the same time.
   */
  protected AbstractSimulationStateDumper( LValueDumper lValueDumper ) {
    _lValueDumper = lValueDumper;
  }

  /**
   * Returns the full dump of the state.
   */
  public String getDump( AbstractSimulationState simulationState ) {
    // This must run first, because every section reads the fields it sets.
    initialize( simulationState );
    // Sorting by id puts the region-value map and the region list in id order. This keeps dumps of
    // similar states comparable line by line.
    Collections.sort( _regions, IdentifiableComparator.INSTANCE );
    Collection<String> result = new ArrayList<String>();
    // The sections appear in this fixed order. Sections for value types and the inequalities graph
    // are empty unless a subclass overrides them.
    result.addAll( getRVMStrings() );
    result.addAll( getRegionsStrings() );
    result.addAll( getReferencesStrings() );
    result.addAll( getValueTypeMap() );
    result.addAll( getFactsStrings() );
    // An empty graph dump adds no section at all, not even an "{empty}" line.
    String sGraph = printInequalitiesGraph();
    if( sGraph.length() > 0 ) {
      result.add( sGraph );
    }
    result.addAll( getGlobalSimpleLValuesStrings() );
    result.addAll( getCallStackStrings() );
    return toString( result );
  }

  protected void initialize( AbstractSimulationState simulationState ) {
    _simulationState = simulationState;
    // The list is copied so that the sort in getDump leaves the state's own collection alone.
    _regions = new ArrayList<Region>( simulationState.getRegions() );
  }

  protected final AbstractSimulationState getSimulationState() {
    return _simulationState;
  }

  protected final List<Region> getRegions() {
    return _regions;
  }

  protected final LValueDumper getLValueDumper() {
    return _lValueDumper;
  }

  protected abstract IEnvironment getEnvironment();

  protected abstract Collection<String> getMethodVariablesStrings( IMethodVariables methodCallState );

  /**
   * The region to value map.
   */
  protected Collection<String> getRVMStrings() {
    Collection<String> lines = new ArrayList<String>();
    for( Region region : _regions ) {
      Value value = _simulationState.getValue( region );
      // "?" marks a region that has no value yet.
      lines.add( getRegionShortDump( region ) + " = " + ( value == null ? "?" : value.toString() ) ); //$NON-NLS-1$ //$NON-NLS-2$
    }
    return format( "Region-value map:", lines ); //$NON-NLS-1$
  }

  protected Collection<String> getRegionsStrings() {
    Collection<String> lines = new ArrayList<String>();
    for( Region region : _regions ) {
      lines.add( getRegionShortDump( region ) + ": " + region ); //$NON-NLS-1$
    }
    return format( "Regions:", lines ); //$NON-NLS-1$
  }

  protected Collection<String> getReferencesStrings() {
    Collection<String> lines = new ArrayList<String>();
    // References are copied and sorted by id, like the regions.
    List<Value> references = new ArrayList<Value>( _simulationState.getAllReferences() );
    Collections.sort( references, IdentifiableComparator.INSTANCE );
    for( Value reference : references ) {
      Region target = _simulationState.getReferenceTarget( reference );
      // "?" marks a reference whose target region is not known.
      lines.add( reference + " -> " + ( target == null ? "?" : getRegionShortDump( target ) ) ); //$NON-NLS-1$ //$NON-NLS-2$
    }
    return format( "References:", lines ); //$NON-NLS-1$
  }

  protected Collection<String> getFactsStrings() {
    Collection<String> lines = new ArrayList<String>();
    // Facts keep the order given by the state and are not sorted.
    for( IFact fact : _simulationState.getAllFacts() ) {
      lines.add( String.valueOf( fact ) );
    }
    return format( "Facts:", lines ); //$NON-NLS-1$
  }

  /**
   * The value to type map; empty by default.
   */
  protected Collection<String> getValueTypeMap() {
    return Collections.emptyList();
  }

  /**
   * The dump of the inequalities graph; empty by default.
   */
  protected String printInequalitiesGraph() {
    return ""; //$NON-NLS-1$
  }

  protected Collection<String> getGlobalSimpleLValuesStrings() {
    IEnvironment environment = getEnvironment();
    // Without an environment or globals, the whole section is left out rather than shown as
    // "{empty}".
    if( environment == null || environment.globals() == null ) {
      return Collections.emptyList();
    }
    return format( "Globals:", getSimpleLValueMappings( environment.globals() ) ); //$NON-NLS-1$
  }

  protected Collection<String> getCallStackStrings() {
    IEnvironment environment = getEnvironment();
    Collection<String> result = new ArrayList<String>();
    if( environment == null ) {
      return result;
    }
    // Each method's variables are formatted by the subclass, in call stack order.
    for( IMethodVariables variables : environment.getCallsStackVariables() ) {
      result.addAll( getMethodVariablesStrings( variables ) );
    }
    return result;
  }

  /**
   * Returns "variable -&gt; region" lines of the table, sorted.
   */
  protected Collection<String> getSimpleLValueMappings( ISimpleLValueTable table ) {
    final List<String> result = new ArrayList<String>();
    table.visitSimpleLValueRegionPairs( new ISimpleLValueRegionVisitor() {
      @Override
      public void visit( ISimpleLValue variable, Region region ) {
        result.add( _lValueDumper.dump( variable ) + " -> " + getRegionShortDump( region ) ); //$NON-NLS-1$
      }
    } );
    // Lines are sorted as strings because the table's visiting order is not fixed.
    Collections.sort( result );
    return result;
  }

  /**
   * Returns the caption (when not null) followed by the indented lines, or "{empty}".
   */
  protected static Collection<String> format( String sCaption, Collection<String> lines ) {
    Collection<String> result = new ArrayList<String>();
    String sIndent = ""; //$NON-NLS-1$
    if( sCaption != null ) {
      result.add( sCaption );
      sIndent = _INDENT;
    }
    // An empty section still gets one "{empty}" line under its caption. With a null caption, lines
    // are not indented.
    if( lines.isEmpty() ) {
      result.add( sIndent + "{empty}" ); //$NON-NLS-1$
    }
    for( String sLine : lines ) {
      result.add( sIndent + sLine );
    }
    return result;
  }

  protected static String toString( Collection<String> lines ) {
    StringBuilder sb = new StringBuilder();
    for( String sLine : lines ) {
      // Every line, including the last one, ends with a line separator.
      sb.append( sLine ).append( IStringConstants.LINE_SEPARATOR );
    }
    return sb.toString();
  }

  /**
   * Short name of a region: "R" and its id.
   */
  protected String getRegionShortDump( Region region ) {
    // Example: the region with id 12 is shown as "R12", and a null region as "null".
    return region == null ? "null" : "R" + region.getId(); //$NON-NLS-1$ //$NON-NLS-2$
  }
}
