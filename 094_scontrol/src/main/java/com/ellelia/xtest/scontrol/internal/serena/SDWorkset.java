/*
 * Value object for a workset spec string of the form product:workset id, compared and hashed by
 * that string. It splits the spec into product and workset id, and it can list the streams to
 * check whether the workset id names one.
 */
package com.ellelia.xtest.scontrol.internal.serena;

import com.ellelia.xtest.scontrol.api.SourceControlException;
import com.ellelia.xtest.scontrol.internal.serena.cmd.dm.DMListStreams;

import java.util.Iterator;
import java.util.List;

public class SDWorkset {
  private final String _sWorksetSpec;

  private static final char SEPARATOR = ':';

  public SDWorkset(String sWorksetSpec) {
    _sWorksetSpec = sWorksetSpec;
  }

  public SDWorkset(String sProduct, String sWorksetId) {
    this(sProduct + SEPARATOR + sWorksetId);
  }

  /**
   * Combines the item spec's product id with the path's workset id.
   */
  public static SDWorkset fromPath(SDPath path) {
    SDItemSpec spec = path.getItemSpec();
    return new SDWorkset(spec.getProductId(), path.getWorksetId());
  }

  /**
   * Stream names are compared ignoring case; a SourceControlException from listing the streams is
   * logged and reported as false.
   */
  @SuppressWarnings("rawtypes")
  public boolean isStream(SDSourceControl scontrol) {
    try {
      DMListStreams lss = new DMListStreams(scontrol);
      List<String> streams = lss.getStreams();
      for (Iterator iterator = streams.iterator(); iterator.hasNext();) {
        String name = (String) iterator.next();
        if (name.equalsIgnoreCase(getWorksetId())) {
          return true;
        }
      }
    } catch (SourceControlException e) {
      Logger.getLogger().warn(e);
    }

    return false;
  }

  public String getWorksetSpec() {
    return _sWorksetSpec;
  }

  public String getWorksetId() {
    // Everything after the first colon; with no colon, indexOf gives -1 and the whole spec is
    // returned.
    return _sWorksetSpec.substring(_sWorksetSpec.indexOf(SEPARATOR) + 1);
  }

  public String getProductId() {
    // A missing colon, or one at index 0, is logged and the whole spec is returned: ':WS' yields
    // ':WS' here while getWorksetId yields 'WS'.
    int index = _sWorksetSpec.indexOf(SEPARATOR);
    if (index <= 0) {
      Logger
        .getLogger()
        .warn("Invalid workset spec format: " + _sWorksetSpec);
      return _sWorksetSpec;
    } else {
      return _sWorksetSpec.substring(0, index);
    }
  }

  @Override
  public String toString() {
    return "Workset: " + _sWorksetSpec;
  }

  @Override
  public boolean equals(Object o) {
    if (o instanceof SDWorkset) {
      return ((SDWorkset) o).getWorksetSpec().equals(getWorksetSpec());
    } else {
      return false;
    }
  }

  @Override
  public int hashCode() {
    return getWorksetSpec().hashCode();
  }

}
