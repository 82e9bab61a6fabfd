/*
 * Counts distinct instances per service implementation while service diagnostics are enabled, and
 * reports the counts as a table to the diagnostic collector. countInstance records an object under
 * a key and returns how many distinct identities that key has seen so far. log drains and clears
 * all counts, so each report covers only instances recorded since the previous one.
 */
package com.ellelia.xtest.services.internal;

import com.ellelia.xtest.services.api.diagnostics.ServiceDiagnosticCollector;
import com.ellelia.xtest.services.api.diagnostics.TableFormatter;
import com.ellelia.xtest.services.api.diagnostics.TableFormatter.ITableRow;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Counts service instances.
 */
public final class ServicesCounter {

  /**
   * Maps an implementation class name, or a proxy handler's name prefix, to the identity hashes
   * seen for it.
   */
  private static final Map<String, ServiceInstances> SERVICES = Collections.synchronizedMap( new HashMap<String, ServiceInstances>() );

  /**
   * Any failure, including a handler string whose tail is not a number, is logged and reported as
   * -1 instead of being thrown to the caller.
   */
  public static int countInstance( Object serviceObj ) {
    try {
      return internalCountInstance( serviceObj );
    }
    catch( Throwable thr ) {
      Logger.getLogger().error( thr );
      return -1;
    }
  }

  public static void log() {
    try {
      internalLog();
    }
    catch( Throwable thr ) {
      Logger.getLogger().error( thr );
    }
  }

  private static int internalCountInstance( Object serviceObj ) {
    if( !ServiceDiagnosticCollector.isEnabled() ) {
      return -1;
    }

    String key;
    int hashCode;
    // A proxy's class says nothing about its implementation, so the handler's toString is split at
    // its last '$'. For example, "Handler$42" gives key "Handler" and hash 42; no '$', or one at
    // position 0, yields -1.
    if( Proxy.isProxyClass( serviceObj.getClass() ) ) {
      key = Proxy.getInvocationHandler( serviceObj ).toString();
      final int index = key.lastIndexOf( '$' );
      if( index <= 0 ) {
        return -1;
      }

      hashCode = Integer.parseInt( key.substring( index + 1 ) );
      key = key.substring( 0, index );
    }
    else {
      key = serviceObj.getClass().getName();
      hashCode = System.identityHashCode( serviceObj );
    }

    int i;
    // Get-or-create and add run under one lock, so two threads cannot each create a
    // ServiceInstances for the same key and lose an instance.
    synchronized( SERVICES ) {
      ServiceInstances info = SERVICES.get( key );
      if( info == null ) {
        info = new ServiceInstances();
        SERVICES.put( key, info );
      }

      info.addInstance( hashCode );
      i = info.instanceCount();
    }
    return i;
  }

  private static void internalLog() {
    if( !ServiceDiagnosticCollector.isEnabled() ) {
      return;
    }

    // Entries are copied and the map cleared under the same lock, so no count is recorded between
    // the copy and the clear.
    List<Map.Entry<String, ServiceInstances>> entries = new ArrayList<>( SERVICES.size() );
    synchronized( SERVICES ) {
      entries.addAll( SERVICES.entrySet() );
      SERVICES.clear();
    }

    final List<ITableRow> rows = new ArrayList<ITableRow>();
    for( Map.Entry<String, ServiceInstances> entry : entries ) {
      int instanceCount = entry.getValue().instanceCount();
      String[] data = { entry.getKey(), String.valueOf( instanceCount ) };
      rows.add( TableFormatter.getRow( data ) );
    }

    final TableFormatter formatter = new TableFormatter( TableFormatter.getRow( COUNTER_HEADER ), null,
        ROWS_COMPARATOR );

    final StringBuilder sb = new StringBuilder();
    sb.append( formatter.format( rows ) );
    sb.append( LS );
    ServiceDiagnosticCollector.appendMessage( "SERVICES INSTANCES COUNT", sb.toString() );
  }

  private static class ServiceInstances {

    /**
     * A set of hashes, so recording the same object twice leaves the count unchanged.
     */
    private final Set<Integer> _instances = new HashSet<>();

    ServiceInstances() {}

    private void addInstance( int hash ) {
      _instances.add( Integer.valueOf( hash ) );
    }

    private int instanceCount() {
      return _instances.size();
    }
  }

  private ServicesCounter() {}

  // Rows are sorted by INSTANCE count (decreasing order)
  private static final Comparator<ITableRow> ROWS_COMPARATOR = new Comparator<ITableRow>() {

    // Ties on count fall back to the class name, e.g. rows (B,3), (A,3), (C,5) come out as C, A,
    // B.
    @Override
    public int compare( ITableRow o1, ITableRow o2 ) {
      final String sValue1 = o1.getData( 1 );
      final String sValue2 = o2.getData( 1 );
      int result = Integer.valueOf( sValue2 ).compareTo( Integer.valueOf( sValue1 ) );
      if( result == 0 ) {
        final String sName1 = o1.getData( 0 );
        final String sName2 = o2.getData( 0 );
        result = sName1.compareTo( sName2 );
      }
      return result;
    }
  };

  private final static String LS = System.getProperty( "line.separator" );
  private final static String[] COUNTER_HEADER = new String[] { "Class", "Count" };
}
