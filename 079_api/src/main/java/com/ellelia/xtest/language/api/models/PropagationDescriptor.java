package com.ellelia.xtest.language.api.models;

import com.ellelia.xtest.language.api.models.IMethodDescriptor.LValueDescriptor;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Descriptor of how a method passes data between its values (for example from a parameter to the
 * returned value): for each source value, the descriptor of the values the data flows to.
 * Forward goes from the sources to the targets, backward the other way.
 */
public class PropagationDescriptor extends AbstractModelDescriptor {

  private static final long serialVersionUID = 1L;

  /**
   * Key of the returned value in the maps of sources.
   */
  public static final int RETURN = -1;

  /**
   * Key of the target object in the maps of sources.
   */
  public static final int THIS = -2;

  private final ModelAspectId _aspect;
  private final OneDirectionPropagationDescriptor _forward;
  private final OneDirectionPropagationDescriptor _backward;

  /**
   * @param flows for each source value (parameter index, {@link #RETURN} or {@link #THIS}), the
   *          values the data flows to, with how they are affected
   */
  public PropagationDescriptor( ModelAspectId aspect, Map<Integer, Map<Integer, LValueDescriptor>> flows ) {
    _aspect = aspect;
    _forward = new OneDirectionPropagationDescriptor( toDescriptors( flows ) );
    // The backward flows come from the inverted map: each former target becomes a source whose
    // targets are its former sources.
    _backward = new OneDirectionPropagationDescriptor( toDescriptors( invert( flows ) ) );
  }

  /**
   * Each (source, target) pair of the input occurs once, because both map levels have unique keys.
   * So the merge below always starts from an absent entry.
   */
  private static Map<Integer, Map<Integer, LValueDescriptor>> invert( Map<Integer, Map<Integer, LValueDescriptor>> flows ) {
    Map<Integer, Map<Integer, LValueDescriptor>> inverted = new HashMap<Integer, Map<Integer, LValueDescriptor>>();
    for( Map.Entry<Integer, Map<Integer, LValueDescriptor>> flow : flows.entrySet() ) {
      for( Map.Entry<Integer, LValueDescriptor> target : flow.getValue().entrySet() ) {
        Map<Integer, LValueDescriptor> sources = inverted.get( target.getKey() );
        if( sources == null ) {
          sources = new HashMap<Integer, LValueDescriptor>();
          inverted.put( target.getKey(), sources );
        }
        sources.put( flow.getKey(), LValueDescriptor.merge( sources.get( flow.getKey() ), target.getValue() ) );
      }
    }
    return inverted;
  }

  private static Map<Integer, IMethodDescriptor> toDescriptors( Map<Integer, Map<Integer, LValueDescriptor>> flows ) {
    Map<Integer, IMethodDescriptor> result = new HashMap<Integer, IMethodDescriptor>();
    for( Map.Entry<Integer, Map<Integer, LValueDescriptor>> flow : flows.entrySet() ) {
      result.put( flow.getKey(), toDescriptor( flow.getValue() ) );
    }
    return result;
  }

  /**
   * Turns a map of values (parameter index, RETURN, THIS) to descriptors into a method descriptor.
   */
  static IMethodDescriptor toDescriptor( Map<Integer, LValueDescriptor> values ) {
    // Starting at -1 keeps RETURN (-1) and THIS (-2) out of the array. With only those two keys,
    // the array is empty. For keys {0, 2, RETURN} there are 3 entries, and index 1 is
    // NOT_AFFECTED.
    int max = -1;
    for( Integer key : values.keySet() ) {
      max = Math.max( max, key.intValue() );
    }
    LValueDescriptor[] aParameters = new LValueDescriptor[max + 1];
    for( int i = 0; i <= max; i++ ) {
      LValueDescriptor descriptor = values.get( Integer.valueOf( i ) );
      aParameters[i] = descriptor == null ? LValueDescriptor.NOT_AFFECTED : descriptor;
    }
    // Missing parameters become NOT_AFFECTED, but a missing returned value or target object is
    // passed on as null.
    return new MethodDescriptor( aParameters, values.get( Integer.valueOf( RETURN ) ), values.get( Integer.valueOf( THIS ) ) );
  }

  @Override
  public ModelAspectId getModelAspectId() {
    return _aspect;
  }

  public OneDirectionPropagationDescriptor getForwardDescriptor() {
    return _forward;
  }

  public OneDirectionPropagationDescriptor getBackwardDescriptor() {
    return _backward;
  }

  /**
   * The flows of data in one direction: for a source value holding data, where the data goes.
   */
  public static final class OneDirectionPropagationDescriptor implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Map<Integer, IMethodDescriptor> _flows;

    /**
     * The map is kept as given, so later changes to it show through.
     */
    OneDirectionPropagationDescriptor( Map<Integer, IMethodDescriptor> flows ) {
      _flows = flows;
    }

    private IMethodDescriptor getPropagation( int iSource, LValueDescriptor source ) {
      IMethodDescriptor targets = _flows.get( Integer.valueOf( iSource ) );
      // With no flow from this source, or a source described as holding no data, the result is the
      // empty descriptor and never null.
      if( targets == null || source == null || !source.areAnyAffected() ) {
        return UMethodDescriptor.EMPTY_DESCRIPTOR;
      }
      return targets;
    }

    /**
     * Returns where the data of the target object goes, when the target object (as described)
     * holds data.
     */
    public IMethodDescriptor getPropagationForThis( LValueDescriptor thisValue ) {
      return getPropagation( THIS, thisValue );
    }

    public IMethodDescriptor getPropagationForReturnValue( LValueDescriptor returnedValue ) {
      return getPropagation( RETURN, returnedValue );
    }

    public IMethodDescriptor getPropagationForParameter( int iParameter, LValueDescriptor parameter ) {
      return getPropagation( iParameter, parameter );
    }
  }
}
