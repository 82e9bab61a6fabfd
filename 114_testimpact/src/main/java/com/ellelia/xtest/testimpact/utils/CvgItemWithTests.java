/*
 * Coverage item that also collects a set of test reference strings, so repeated references
 * collapse.
 */
package com.ellelia.xtest.testimpact.utils;

import com.ellelia.xtest.coverage.api.results.CoverableItem;

import java.util.HashSet;
import java.util.Set;

public class CvgItemWithTests extends CvgItem {

  private final Set<String> _itemTestRefs = new HashSet<>();

  public CvgItemWithTests(String sItemRef, CoverableItem item, int hash) {
    super(sItemRef, item, hash);
  }

  /**
   * Returns the live internal set, which starts empty; callers add to it directly.
   */
  public Set<String> getItemTestRefs() {
    return _itemTestRefs;
  }

}
