/*
 * Stateless comparator that orders identifiables by ascending getId value, shared through
 * INSTANCE.
 */
package com.ellelia.xtest.flowanalysis.cfg.id.comparator;

import com.ellelia.xtest.flowanalysis.cfg.id.IIdentifiable;

import java.util.Comparator;

public final class IdentifiableComparator implements Comparator<IIdentifiable> {
  private IdentifiableComparator() {}

  @Override
  public int compare(IIdentifiable o1, IIdentifiable o2) {
    final int firstIdentifier = o1.getId();
    final int secondIdentifier = o2.getId();

    // Explicit comparison avoids the int overflow of subtracting ids, e.g. MAX_VALUE minus -1
    // would wrap to a negative result.
    if (firstIdentifier < secondIdentifier) {
      return -1;
    } else if (firstIdentifier > secondIdentifier) {
      return 1;
    }
    return 0;
  }

  public static final IdentifiableComparator INSTANCE = new IdentifiableComparator();
}
