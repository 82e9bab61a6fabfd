/*
 * Carries the required and optional property keys found missing, with a message naming only the
 * required ones. The list constructor merges several such exceptions into one by concatenating
 * their key arrays in list order, so a single failure can report every gap at once.
 */
package com.ellelia.xtest.scontrol.api;

import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Indicates that particular properties are missing for instantiation or creating repository description. 
 */
public class IllegalKeysException extends IllegalArgumentException
{
  private static final long serialVersionUID = 1762241684746143735L;

  private final String[] _missingKeys;
  private final String[] _missingOptKeys;
  
  public IllegalKeysException( String... sMissingKeys )
  {
    // Optional keys default to an empty array.
    this( sMissingKeys, new String[0] );
  }
  
  public IllegalKeysException( String[] missingKeys, String[] missingOptKeys )
  {
    // The message uses required keys only; for example {"url","user"} gives "Missing required
    // keys: url, user".
    super( getMessage( missingKeys ) );
    _missingKeys = missingKeys;
    _missingOptKeys = missingOptKeys;
  }
  
  /**
   * Joins all the keys from given {@code List} collection.
   */
  public IllegalKeysException( List<IllegalKeysException> exceptions )
  {
    this( getKeys( exceptions ), getOptKeys( exceptions ) );
  }
  
  /**
   * Provides required properties.
   */
  public String[] getMissingKeys()
  {
    return _missingKeys;
  }
  
  /**
   * Provides optional properties (e.g. custom local execution path).
   */
  public String[] getMissingOptKeys()
  {
    // An explicit null passed as optional keys is read back as an empty array, so callers can
    // iterate without a check.
    return _missingOptKeys != null ? _missingOptKeys : new String[0];
  }
  
  private static String[] getKeys( List<IllegalKeysException> exceptions )
  {
    List<String> keysList = new ArrayList<String>();

    @SuppressWarnings( "synthetic-access" )
    Iterator<IllegalKeysException> it = exceptions.iterator(); 
    while(  it.hasNext() ) {
      // Duplicate keys across exceptions are kept; order follows the list, then each exception's
      // own array.
      keysList.addAll( Arrays.asList( it.next().getMissingKeys() ) );
    }
    
    return keysList.toArray( new String[keysList.size()] );
  }
  
  private static String[] getOptKeys( List<IllegalKeysException> exceptions )
  {
    List<String> keysList = new ArrayList<String>();

    @SuppressWarnings( "synthetic-access" )
    Iterator<IllegalKeysException> it = exceptions.iterator(); 
    while(  it.hasNext() ) {
      keysList.addAll( Arrays.asList( it.next().getMissingOptKeys() ) );
    }
    
    return keysList.toArray( new String[keysList.size()] );
  }
  
  private static String getMessage( String[] missingKeys )
  {
    StringBuilder sb = new StringBuilder(); 
    sb.append( "Missing required keys: " ); //$NON-NLS-1$
    for( int i=0 ; i<missingKeys.length ; ++i ) {
      sb.append( missingKeys[i] );
      // The separator goes only between items, so the message has no trailing comma.
      if( i < missingKeys.length - 1 ) {
        sb.append( ", " ); //$NON-NLS-1$
      }
    }
      
    return sb.toString();
  }
  
  /**
   * Serialization not supported so java build-in serialization mechanism will not work properly.
   */
  private void readObject( ObjectInputStream in ) throws IOException
  {
    // Any attempt to deserialize fails with the class name as the message.
    throw new NotSerializableException( this.getClass().getName() );
  }
}
