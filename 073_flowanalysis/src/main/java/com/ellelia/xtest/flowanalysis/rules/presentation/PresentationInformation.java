package com.ellelia.xtest.flowanalysis.rules.presentation;

import com.ellelia.xtest.flowanalysis.rules.TrackedSet;
import com.ellelia.xtest.results.api.IPathElementAnnotation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Objects of this class contains all presentation information for rule violation
 * level of tracked set. This class is useful for prepare graph presentation.
 */
public class PresentationInformation  {
  private final ArrayList<TrackedSet> _trackedSets;
  private final String _sPointDescription;
  /**
   * Provides an additional list of annotations for core violations.
   */
  private List<IPathElementAnnotation> _annotations = null;

  public PresentationInformation(
    String sPointDescription,
    List<TrackedSet> trackedSets,
    IPathElementAnnotation ... annotations){
    _sPointDescription = sPointDescription;
    // The list is copied, so later changes to the caller's list do not reach this object.
    _trackedSets = new ArrayList<>(trackedSets);
    // The annotation list is created only when at least one annotation is given, so with none it
    // stays null.
    for( IPathElementAnnotation annotation: annotations) {
      if( _annotations == null ) {
        _annotations = new ArrayList<>();
      }
      _annotations.add( annotation);
    }
  }

  public PresentationInformation(
    String sPointDescription,
    TrackedSet defaultTrackedSet,
    IPathElementAnnotation ... annotations)
  {
    this( sPointDescription, Arrays.asList( defaultTrackedSet), annotations);
  }

  /**
   * May return null when the object was built without annotations; callers must check before
   * iterating.
   */
  List<IPathElementAnnotation> getAnnotations() {
    return _annotations;
  }

  /**
   * Gets point value used during dump
   * @return dump parameter.
   */
  public String getPointDescription(){
    return _sPointDescription;
  }

  /**
   * Returns {@link List} of {@link TrackedSet} from violation level.
   *
   * @return List of tracked sets
   */
  public ArrayList<TrackedSet> trackedSets() {
    return _trackedSets;
  }

  /**
   * Returns first element of {@link List} of {@link TrackedSet} from violation level.
   *
   * @return first element of tracked sets
   */
  public TrackedSet defaultTrackedSet(){
    // Throws IndexOutOfBoundsException on an object with no tracked sets, such as EMPTY.
    return _trackedSets.get( 0 );
  }

  /**
   * Returns key of {@link PresentationListener} from Tracked Set.
   *
   * @return key of {@link PresentationListener} from TrackedSet
   */
  public String getKey(int trackedSetNumber){
    // Assumes the tracked set's listener is a PresentationListener; any other listener type throws
    // ClassCastException.
    return ( (PresentationListener) _trackedSets.get( trackedSetNumber ).getListener() ).getPropertyKey();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String toString() {
    return _sPointDescription+" : "+_trackedSets;
  }


  /**
   * Shared instance with no tracked sets and null annotations, so defaultTrackedSet and getKey
   * fail on it.
   */
  public static final PresentationInformation EMPTY = new PresentationInformation( "N",
                                                                                   new ArrayList<TrackedSet>(0));
}
