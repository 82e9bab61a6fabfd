/*
 * Turns the references that point at a region in a simulation state into display text. A
 * ReferenceCollector finds the references for a region, and a ReferenceDumper formats them through
 * USimulationStateDumping. dump gives an empty string when a region has no references, and
 * dumpRegions joins the non-empty dumps of several regions. VisibleStateVisitor passes on only
 * localized references whose simple lvalue table identifier is zero or negative.
 */
package com.ellelia.xtest.flowanalysis.rules.presentation;

import com.ellelia.xtest.common.collections.UCollection;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.AbstractSimulationState;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.LocalizedReference;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.ReferenceCollector;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.Region;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.dumping.USimulationStateDumping;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.ReferenceDumper;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.References;
import com.ellelia.xtest.flowanalysis.common.text.UString;

import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashSet;

/**
 * Helps generate text that describes regions and their references. This is useful for path elements annotations.
 */
public final class RegionReferencesDumper {
  private final ReferenceDumper _dumper;
  private final ReferenceCollector _referenceCollector;

  /**
   * @param simulationState
   * @param dumper
   * @param regionsComparator used for sorting regions that initially are in unknown order
   */
  public RegionReferencesDumper(
      AbstractSimulationState simulationState, ReferenceDumper dumper, Comparator<? super Region> regionsComparator )
  {
    this( new ReferenceCollector( simulationState, regionsComparator ), dumper );
  }

  public RegionReferencesDumper( ReferenceCollector referenceCollector, ReferenceDumper dumper ) {
    _dumper = dumper;
    _referenceCollector = referenceCollector;
  }

  public final String dump( Region region ) {
    final References references = _referenceCollector.getReferencesForRegion( region );
    // For a region with no references the formatter is skipped, and callers get an empty string
    // they can test for.
    if( references.isEmpty() ) {
      return "";
    }
    return USimulationStateDumping.dumpReferences( _dumper, references, false, true );
  }

  protected String dumpRegions( Collection<Region> regions ) {
    // The LinkedHashSet keeps first-seen order and drops repeated text; for example, dumps "a",
    // "", "a", "b" leave only "a" and "b".
    Collection<String> result = new LinkedHashSet<>();
    for( Region region : regions ) {
      String referencesDump = dump( region );
      if( UString.isNonEmpty( referencesDump ) ) {
        result.add( referencesDump );
      }
    }
    return UCollection.dumpCollection( result );
  }

  public static class VisibleStateVisitor extends ReferenceCollector.StateVisitor {

    @Override
    public void localizedReferenceReached( LocalizedReference localizedReference, Region region ) {
      // References with a positive identifier are dropped here and never reach the base visitor.
      if( localizedReference.getSimpleLValueTableIdentifier() <= 0 ) {
        super.localizedReferenceReached( localizedReference, region );
      }
    }

  }
}
