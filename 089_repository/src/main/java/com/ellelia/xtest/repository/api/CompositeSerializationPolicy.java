/*
 * Chains several serialization policies into one: each call passes the object through every held
 * policy in array order, feeding each result to the next, and close() closes them in that same
 * order.
 */
package com.ellelia.xtest.repository.api;

import java.io.IOException;
import java.util.ArrayList;

public class CompositeSerializationPolicy
  implements ISerializationPolicy
{
  public CompositeSerializationPolicy( ISerializationPolicy[] policies ) {
    _policies = policies;
  }

  /**
   * With policies [A, B] the stored form is B.replaceObject(A.replaceObject(obj)); an empty array
   * returns obj unchanged.
   */
  public Object replaceObject( Object obj ) throws IOException {
    for( ISerializationPolicy policy : _policies ) {
      obj = policy.replaceObject( obj );
    }
    return obj;
  }

  public Object resolveObject( Object obj ) throws IOException {
    for( ISerializationPolicy policy : _policies ) {
      obj = policy.resolveObject( obj );
    }
    return obj;
  }

  public void close() {
    for( ISerializationPolicy policy : _policies ) {
      policy.close();
    }
  }
  
  /**
   * Null entries are dropped before building, so create(a, null, b) yields a composite of two
   * policies.
   */
  public static CompositeSerializationPolicy create( ISerializationPolicy... policies ) {
    ArrayList<ISerializationPolicy> policiesList = new ArrayList<ISerializationPolicy>( policies.length );
    for( ISerializationPolicy policy : policies ) {
      if( policy != null ) {
        policiesList.add( policy );
      }
    }
    return new CompositeSerializationPolicy( policiesList.toArray( new ISerializationPolicy[policiesList.size()] ) );
  }

  private final ISerializationPolicy[] _policies;
}
