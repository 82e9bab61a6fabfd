/*
 * Keeps hot spot data for one method's CFG, grouped first by hot spot key and then by scope id. It
 * also holds the set of rule identifiers recorded for that method and the CFG version bytes the
 * map was built from. isValid compares those bytes with a CFG's current version, so data built for
 * another version can be recognised. On serialization the rule id set is written as a primitive
 * short array after the default fields, and it is rebuilt into a fresh set on reading.
 */
package com.ellelia.xtest.flowanalysis.incremental;

import com.ellelia.xtest.common.collections.SparseArray;
import com.ellelia.xtest.flowanalysis.cfg.IMethodCfg;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Stores hot spot data collected for single method.
 */
@SuppressWarnings("nls")
final class CfgHotSpotsMap implements Serializable {

  public CfgHotSpotsMap( IMethodCfg graph ) {
    // The version bytes are captured once at construction and never updated, so the map stays tied
    // to that version.
    _cfgVersion = graph.getCfgVersion().getBytes();
  }

  /**
   * Checks if given {@link IMethodCfg} object match versions with cfg
   * used for creation this map.
   * @param graph the cfg to compare with the stored version
   */
  public boolean isValid( IMethodCfg graph ) {
    // Compares the arrays element by element; equal contents count as valid even when they are
    // different array objects.
    return Arrays.equals( graph.getCfgVersion().getBytes(), _cfgVersion );
  }

  public void store( HotSpotKey key, HotSpotData hotSpotData, int scopeId ) {
    SparseArray<HotSpotData> hotSpotDataCollection = retrieve( key );
    // The first store for a key creates a sparse array with room for one entry and registers it in
    // the map before the data is put.
    if( hotSpotDataCollection == null ) {
      hotSpotDataCollection = new SparseArray<HotSpotData>( 1 );
      _hotSpotsMap.put( key, hotSpotDataCollection );
    }
    hotSpotDataCollection.put( scopeId, hotSpotData );
  }

  SparseArray<HotSpotData> retrieve( HotSpotKey key ) {
    return _hotSpotsMap.get( key );
  }

  void addRuleIdentifiers( Collection<Short> ruleIdentifiers ) {
    _ruleIds.addAll( ruleIdentifiers );
  }

  boolean hasRuleIdentifier( short ruleIdentifier ) {
    return _ruleIds.contains( ruleIdentifier );
  }

  Map<HotSpotKey, SparseArray<HotSpotData>> getRawMap() {
    return _hotSpotsMap;
  }

  private void writeObject( ObjectOutputStream out ) throws IOException {
    // Default fields go first, then the short array; readObject must read them back in this same
    // order.
    out.defaultWriteObject();
    short[] ruleIdentifiers = new short[ _ruleIds.size() ];
    int i = 0;
    for( Short identifier : _ruleIds ) {
      ruleIdentifiers[ i++ ] = identifier;
    }
    out.writeObject( ruleIdentifiers );
  }

  private void readObject( ObjectInputStream in ) throws IOException,
                                                 ClassNotFoundException {
    in.defaultReadObject();
    short[] identifiers = (short[])in.readObject();
    // Field initializers do not run when a Serializable object is deserialized, so the transient
    // set is recreated here; without this step _ruleIds would be null.
    _ruleIds = new HashSet<Short>( identifiers.length );
    for( int i = 0; i < identifiers.length; i++ ) {
      _ruleIds.add( Short.valueOf( identifiers[ i ] ) );
    }
  }

  private static final long serialVersionUID = 1L;

  private final Map<HotSpotKey, SparseArray<HotSpotData>> _hotSpotsMap =
    new HashMap<HotSpotKey, SparseArray<HotSpotData>>();

  private final byte[]        _cfgVersion;
  /**
   * Transient because it is written by hand as a short array in writeObject.
   */
  private transient Set<Short> _ruleIds   = new HashSet<Short>();
}
