/*
 * Orders IIdentifiable objects by ascending getId(), using one shared stateless instance.
 */
package com.ellelia.xtest.flowanalysis.api.internal;

import com.ellelia.xtest.flowanalysis.api.IIdentifiable;

import java.util.Comparator;

public final class IdentifiableComparator implements Comparator<IIdentifiable> {

   @Override
   public int compare( IIdentifiable o1, IIdentifiable o2 ) {
      int firstIdentifier = o1.getId();
      int secondIdentifier = o2.getId();

      // Explicit comparisons avoid the int overflow of subtracting ids, e.g. Integer.MIN_VALUE -
      // 1.
      if( firstIdentifier < secondIdentifier ) {
         return -1;
      }

      if( firstIdentifier > secondIdentifier ) {
         return 1;
      }

      return 0;
   }

   private IdentifiableComparator() {
      //prevents instantiation, use INSTANCE
   }

   public final static IdentifiableComparator INSTANCE = new IdentifiableComparator();
}
