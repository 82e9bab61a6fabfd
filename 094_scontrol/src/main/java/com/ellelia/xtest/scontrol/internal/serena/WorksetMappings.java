package com.ellelia.xtest.scontrol.internal.serena;

import com.ellelia.xtest.common.api.variables.IVariablesResolver;
import com.ellelia.xtest.common.io.FileUtil;
import com.ellelia.xtest.common.preferences.IndexedKey;
import com.ellelia.xtest.common.variables.VariablesResolverUtil;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Holds and manages user-defined workset mappings.
 */
public class WorksetMappings implements Serializable {

  /** Serialization id */
  private static final long serialVersionUID = 1L;

  /**
   * List of workset mappings.
   */
  private final List<Mapping> _mappings = new ArrayList<Mapping>();

  // property keys

  private static final String MAPPING_OLD = "ws_mapping";
  /**
   * New key prefix. MAPPING_OLD is read only when no mappings were loaded under this prefix.
   */
  private static final String MAPPING = "mapping";

  /**
   * Create workset mappings object.
   */
  public WorksetMappings() {
  }

  /**
   * Returns list of mappings.
   */
  public List<Mapping> getMappings() {
    // This returns the live internal list, so callers' changes alter this object and its equality.
    return _mappings;
  }

  /**
   * Add workset mapping.
   */
  public void addMapping( String sLocation, SDWorkset wsInfo, String sWorksetRelativePath ) {
    Mapping mapping = new Mapping( sLocation, wsInfo, sWorksetRelativePath );
    _mappings.add( mapping );
  }

  public void addMappings( List<Mapping> mappings ) {
    _mappings.addAll( mappings );
  }

  /**
   * Returns mapping or null if not found.
   */
  public Mapping getMapping( String sLocalPath ) {
    Mapping result = null;
    File file = new File( sLocalPath );
    try {
      // Work area metadata on disk overrides user-defined mappings. Any failure while reading it
      // is only logged, and lookup falls through to the user list.
      Mapping waMapping = WorkAreaConfigParser.findMapping( file );
      if( waMapping != null ) {
        return waMapping;
      }
    }
    catch( Throwable thr ) {
      Logger.getLogger().warn( thr );
    }
    for( Mapping mapping : _mappings ) {
      String sResolvedLocation = mapping.getResolvedLocation();
      // A mapping matches its exact resolved location or any path it overlaps. The match is
      // computed on the resolved location, so variables are substituted on every lookup.
      if( file.equals( new File( sResolvedLocation ) ) || FileUtil.overlaps( sResolvedLocation, sLocalPath ) ) {
        if( result == null ) {
          result = mapping;
          continue;
        }
        // prefer mapping with deepest path
        if( sResolvedLocation.length() > result.getResolvedLocation().length() ) {
          result = mapping;
        }
      }
    }
    return result;
  }

  /**
   * Returns workset info or null if not found.
   */
  public SDWorkset getWorkset( String sLocalPath ) {
    Mapping mapping = getMapping( sLocalPath );
    if( mapping != null ) {
      return mapping.getWorkset();
    }
    return null;
  }

  /**
   * Load mappings from properties.
   */
  public void load( Properties properties ) {
    load( properties, MAPPING );
    if( _mappings.isEmpty() ) {
      load( properties, MAPPING_OLD );
    }
  }

  /**
   * Load mappings from properties with specified key prefix. 
   */
  public void load( Properties properties, String sKeyPrefix ) {
    // Slots are sized by the total number of properties, so indexes range from 1 to that count.
    // Entries with other indexes are dropped silently, and a duplicate index keeps the last key
    // iterated.
    Mapping[] aMappings = new Mapping[properties.keySet().size()];
    for( Object key : properties.keySet() ) {
      String sKey = (String)key;
      if( sKey.startsWith( sKeyPrefix ) ) {
        Mapping mapping = Mapping.fromString( properties.getProperty( sKey ) );
        if( mapping != null ) {
          int position = new IndexedKey( sKey ).getIndex();
          if( position > 0 && position <= aMappings.length ) {
            aMappings[position - 1] = mapping;
          }
        }
      }
    }
    // Gaps in the indexes are skipped, which keeps the stored order without empty entries.
    for( Mapping aMapping : aMappings ) {
      if( aMapping != null ) {
        _mappings.add( aMapping );
      }
    }
  }

  /**
   * Stores mappings to properties.
   */
  public void store( Properties properties ) {
    store( properties, MAPPING );
  }

  /**
   * Stores mappings to properties with specified key prefix.
   */
  public void store( Properties properties, String sKeyPrefix ) {
    // Indexes start at 1 to match load. Keys left over from a previously larger list are not
    // removed.
    int counter = 1;
    for( Mapping mapping : _mappings ) {
      String sKey = new IndexedKey( sKeyPrefix, counter++ ).toString();
      String sValue = mapping.toString();
      properties.setProperty( sKey, sValue );
    }
  }

  /**
   * Returns true if this mappings equals to given mappings.
   * @param obj mappings.
   * @return true if this mappings equals to given mappings.
   */
  @Override
  public boolean equals( Object obj ) {
    if( !(obj instanceof WorksetMappings) ) {
      return false;
    }
    WorksetMappings other = (WorksetMappings)obj;
    List<Mapping> otherMappings = other.getMappings();
    // Equality depends on order, since it compares lists. Mappings are compared by their string
    // form.
    return _mappings.equals( otherMappings );
  }

  /**
   * Returns hash code.
   * @return hash code.
   */
  @Override
  public int hashCode() {
    return _mappings.hashCode();
  }

  /**
   * The string form "location;spec[;relativePath]" is both the persisted format and the basis of
   * equality.
   */
  public static class Mapping {
    /**
     * File path.
     */
    private String _sLocation = null;
    /**
     * Holds workset information for corresponding workset spec.
     */
    private SDWorkset _wsInfo = null;

    /** Workset relative path. */
    private String _sWorksetRelativePath = null;

    /**
     * Separator character used for the toString method.
     */
    private static final char SEPARATOR = ';';

    /**
     * Create workset mapping.
     * @param sLocation file path
     * @param wsInfo workset information
     * @param sWorksetRelativePath workset relative path, may be null
     */
    public Mapping( String sLocation, SDWorkset wsInfo, String sWorksetRelativePath ) {
      _sLocation = sLocation;
      _wsInfo = wsInfo;
      _sWorksetRelativePath = sWorksetRelativePath;
    }

    /**
     * Returns the file path.
     * @return the file path
     */
    public String getLocation() {
      return _sLocation;
    }

    /**
     * Variables are resolved with the global resolver at each call, so the result can change when
     * variable values change.
     */
    public String getResolvedLocation() {
      IVariablesResolver resolver = VariablesResolverUtil.getGlobalVariablesResolver();
      return resolver.performSubstitution( getLocation() );
    }

    /**
     * Returns workset information with corresponding workset spec.
     * @return workset information
     */
    public SDWorkset getWorkset() {
      return _wsInfo;
    }

    /**
     * Returns workset relative path.
     * @return workset relative path.
     */
    public String getWorksetRelativePath() {
      return _sWorksetRelativePath;
    }

    @Override
    public String toString() {
      StringBuffer sb = new StringBuffer();
      sb.append( _sLocation );
      sb.append( SEPARATOR );
      // The workset must not be null, or serialization throws.
      sb.append( _wsInfo.getWorksetSpec() );
      if( _sWorksetRelativePath != null ) {
        sb.append( SEPARATOR );
        sb.append( _sWorksetRelativePath );
      }
      return sb.toString();
    }

    /**
     * Parses mapping from string value.
     * @return mapping parsed from string
     */
    public static Mapping fromString( String sValue ) {
      // The location is cut at the first ';', so a location containing ';' does not round-trip.
      int idx = sValue.indexOf( SEPARATOR );
      if( idx < 0 ) {
        Logger.getLogger().warn( "Invalid mapping value: " + sValue );
        return null;
      }
      String sLocation = sValue.substring( 0, idx );
      // A third field is present only if a second ';' follows. Everything after it, including
      // further ';', is the relative path.
      int specIdx = sValue.indexOf( SEPARATOR, idx + 1 );
      String sWorksetSpec = null;
      String sRelativePath = null;
      if( specIdx > 0 ) {
        sWorksetSpec = sValue.substring( idx + 1, specIdx );
        sRelativePath = sValue.substring( specIdx + 1 );
      }
      else {
        sWorksetSpec = sValue.substring( idx + 1 );
      }
      return new Mapping( sLocation, new SDWorkset( sWorksetSpec ), sRelativePath );
    }

    /**
     * Returns true if this mapping equals to given mapping.
     * @param obj mapping
     * @return true if this mapping equals to given mapping.
     */
    @Override
    public boolean equals( Object obj ) {
      if( !(obj instanceof Mapping) ) {
        return false;
      }
      Mapping other = (Mapping)obj;
      return toString().equals( other.toString() );
    }

    /**
     * Returns hash code.
     * @return hash code.
     */
    @Override
    public int hashCode() {
      return toString().hashCode();
    }

  }

}
