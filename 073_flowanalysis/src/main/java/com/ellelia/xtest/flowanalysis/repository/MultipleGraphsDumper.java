/*
 * Collects method infos that hold several graphs and, on dump, logs one debug line per method,
 * from the most graphs to the fewest. The collection map is static, so every instance shares it,
 * and clear empties it for all of them. When the BD_MULTIPLE_GRAPHS_DUMPING_ENABLED setting is on,
 * each reported method's graphs are also fetched and logged in full.
 */
package com.ellelia.xtest.flowanalysis.repository;

import com.ellelia.xtest.common.USystem;
import com.ellelia.xtest.common.collections.MultiMap;
import com.ellelia.xtest.common.math.UInteger;
import com.ellelia.xtest.flowanalysis.cfg.IMethodCfg;
import com.ellelia.xtest.flowanalysis.cfg.methodinfo.IMethodInfo;
import com.ellelia.xtest.flowanalysis.common.dev.UTLoggerWrapper;

import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

class MultipleGraphsDumper implements IMultipleGraphsDumper {

  /**
   * Evaluated once, at class load; a later change of the setting has no effect on this run.
   */
  private static final boolean _GRAPHS_DUMPING_ENABLED = USystem.isPropOrEnv( "BD_MULTIPLE_GRAPHS_DUMPING_ENABLED" ); //$NON-NLS-1$
  
  private static Map<String, MultipleGraphsInfo> _map = new ConcurrentHashMap<String, MultipleGraphsInfo>();

  public void add( String sMethodId, IMethodInfo info ) {
    // Other kinds of info are ignored, and a later add for the same method id replaces the earlier
    // entry.
    if( info instanceof MultipleGraphsInfo ) {
      _map.put( sMethodId, (MultipleGraphsInfo)info );
    }
  }
  
  public void dump() {
    if( _map.isEmpty() ) {
      UTLoggerWrapper.debug( Logger.INSTANCE, "MultipleGraphsDumper map is empty" ); //$NON-NLS-1$
    }
    // Groups method ids by graph count in a reversed TreeMap, so counts 2, 5 and 3 are visited as
    // 5, 3, 2.
    MultiMap<Integer, String> sortedMap = new MultiMap<Integer, String>( new TreeMap<Integer, Set<String>>( new IntBackwardComparator() ) );
    Iterator<Map.Entry<String, MultipleGraphsInfo>> iterator = _map.entrySet().iterator();
    while( iterator.hasNext() ) {
      Map.Entry<String, MultipleGraphsInfo> entry = iterator.next();
      sortedMap.add( UInteger.get( entry.getValue().getCfgIdentifiers().length ), entry.getKey() );
    }
    int i = 0;
    Iterator<Map.Entry<Integer, Set<String>>> sortedIterator = sortedMap.entrySet().iterator();
    while( sortedIterator.hasNext() ) {
      Map.Entry<Integer, Set<String>> entry = sortedIterator.next();
      Set<String> methodIds = entry.getValue();
      int graphsCount = entry.getKey().intValue();
      for( String sMethodId : methodIds ) {
        Logger.INSTANCE.debug( "Found " + graphsCount + " graphs for method " + '[' + sMethodId + ']' ); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        if( _GRAPHS_DUMPING_ENABLED ) {
          dumpGraphs( sMethodId );
        }
        // The counter is checked after logging, so at most 51 methods are reported: the 51st makes
        // it 51, which exceeds 50 and ends the dump.
        if( ++i > 50 ) {
          return; // limit of reported methods reached
        }
      }
    }
  }

  private void dumpGraphs( String sMethodIdentifier ) {
    MultipleGraphsInfo graphsInfo = _map.get( sMethodIdentifier );
    IMethodCfg[] graphs = graphsInfo.getCfgs();
    for( int i = 0; i < graphs.length; i++ ) {
      Logger.INSTANCE.debug( "Dumping graph: " + graphs[ i ].getIdentifier()  ); //$NON-NLS-1$
      Logger.INSTANCE.debug( graphs[ i ] );
    }
  }
  
  public void clear() {
    _map.clear();
  }
  
  private final static class IntBackwardComparator implements Comparator<Integer> {

    public int compare( Integer o1, Integer o2 ) {
      return o2.compareTo( o1 );
    }    
  }
  
}
