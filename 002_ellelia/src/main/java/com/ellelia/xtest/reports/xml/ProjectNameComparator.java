/*
 * Orders objects by the natural String order of their toString values.
 */
package com.ellelia.xtest.reports.xml;

import java.util.Comparator;

/** This comparator is made for sorting projects name. */
public final class ProjectNameComparator implements Comparator<Object> {

  /*
   * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
   */
  public int compare(Object o1, Object o2) {    
    String sName1 = null;
    String sName2 = null;
    if (o1 != null) {
      sName1 = o1.toString();
    }
    if (o2 != null) {
      sName2 = o2.toString();
    }
    // If either object is null the pair counts as equal, so compare(null, "b") and compare("a",
    // null) both return 0.
    if ((sName1 == null) || (sName2 == null)){
      return 0;
    } else {
      return (sName1.compareTo(sName2));
    }
  }

}
