/*
 * Counts distinct instances per service key, but only while ServiceDiagnosticCollector is enabled.
 * log turns the counts into a table sorted by count, hands it to the diagnostic collector and
 * empties the counters, so each report covers the interval since the previous one.
 */
package com.ellelia.xtest.services.internal;

import com.ellelia.xtest.services.api.diagnostics.ServiceDiagnosticCollector;
import com.ellelia.xtest.services.api.diagnostics.TableFormatter;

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
 * Counts created instances of services.
 */
public final class ServicesCounter {

  /**
   * Any Throwable is logged and turned into -1, so counting never breaks the service lookup that
   * calls it.
   */
  public static int countInstance(Object serviceObj) {
    try {
      return internalCountInstance(serviceObj);
    } catch (Throwable thr) {
      Logger.getLogger().error(thr);
      return  -1;
    }
  }

  public static void log() {
    try {
      internalLog();
    } catch (Throwable thr) {
      Logger.getLogger().error(thr);
    }
  }

  private static int internalCountInstance(Object serviceObj) {
    // Returning -1 when disabled tells callers such as verify that no count exists.
    if (!ServiceDiagnosticCollector.isEnabled()) {
      return -1; // only in logging mode
    }
    int hashCode;
    String key;

    // A dynamic proxy's class is a generated one, so the key comes from the invocation handler's
    // toString instead. Text before the last '$' is the key and the number after it is the
    // identity. For example "Handler$123" gives key "Handler" and id 123. With no '$', or one at
    // index 0, the result is -1, and a non-numeric tail throws and is caught by countInstance.
    if (Proxy.isProxyClass(serviceObj.getClass())) {
      key = Proxy.getInvocationHandler(serviceObj).toString();
      int index = key.lastIndexOf('$');
      if (index <= 0) {
        return -1; // counter failed
      }
      hashCode = Integer.parseInt(key.substring(index + 1));
      key = key.substring(0, index);
    } else {
      // Plain objects are keyed by class name and identified by identity hash. Two instances whose
      // identity hashes collide count as one.
      key = serviceObj.getClass().getName();
      hashCode = System.identityHashCode(serviceObj);
    }

    // The explicit lock makes the get-then-put and the count atomic, which a synchronizedMap does
    // not guarantee for a compound step.
    synchronized (SERVICES) {
      ServiceInstances info = SERVICES.get(key);
      if (info == null) {
        info = new ServiceInstances();
        SERVICES.put(key, info);
      }
      info.addInstance(hashCode);
      return info.instanceCount();
    }
  }

  private static void internalLog() {
    if (!ServiceDiagnosticCollector.isEnabled()) {
      return; // only in logging mode
    }
    List<Map.Entry<String,ServiceInstances>> entries;
    // Copying and clearing happen under one lock, so no increment lands between the snapshot and
    // the reset.
    entries = new ArrayList<Map.Entry<String, ServiceInstances>>(SERVICES.size());
    synchronized (SERVICES) {
      entries.addAll(SERVICES.entrySet());
      SERVICES.clear();  // cleaning
    }
    List<TableFormatter.ITableRow> rows = new ArrayList<TableFormatter.ITableRow>();
    for (Map.Entry<String,ServiceInstances> entry : entries) {
      final int instanceCount = entry.getValue().instanceCount();
      String[] data = new String[] { entry.getKey(), String.valueOf(instanceCount) };
      rows.add(TableFormatter.getRow(data));
    }
    TableFormatter formatter = new TableFormatter(TableFormatter.getRow(COUNTER_HEADER), null, ROWS_COMPARATOR);
    StringBuilder sb = new StringBuilder();
    sb.append(formatter.format(rows)).append(LS);
    ServiceDiagnosticCollector.appendMessage("SERVICES INSTANCES COUNT", sb.toString());
  }


  /**
   * The set of ids makes repeated sightings of the same instance count once.
   */
  private static class ServiceInstances {
    ServiceInstances() {
    }

    private void addInstance(int hashCode) {
      _instances.add(hashCode);
    }

    private int instanceCount() {
      return _instances.size();
    }

    private final Set<Integer> _instances = new HashSet<Integer>();
  }

  private ServicesCounter() {
  }

  /**
   * Sorts by the count column, highest first, and breaks ties by name ascending. Counts 3 and 5
   * put the row with 5 first.
   */
  private static final Comparator<TableFormatter.ITableRow> ROWS_COMPARATOR =  new Comparator<TableFormatter.ITableRow>() {
    public int compare(TableFormatter.ITableRow o1, TableFormatter.ITableRow o2) {
      String sValue1 = o1.getData(1);
      String sValue2 = o2.getData(1);
      // reverse order
      int result = Integer.valueOf(sValue2).compareTo(Integer.valueOf(sValue1));
      if (result == 0) { // for the same count sort by name
        String sName1 =  o1.getData(0);
        String sName2 =  o2.getData(0);
        result = sName1.compareTo(sName2);
      }
      return result;
    }
  };

  /**
   * Keyed by the class name or proxy-handler text produced by internalCountInstance.
   */
  private static final Map<String,ServiceInstances> SERVICES = Collections.synchronizedMap(new HashMap<String,ServiceInstances>());
  private final static String LS = System.getProperty("line.separator"); //$NON-NLS-1$
  private static final String[] COUNTER_HEADER = new String[] { "Class", "Count"};
}
