package com.ellelia.xtest.cpp.coverageanalyzer.metrics;

/**
 * Class that can be used to exchange pair of integer values. It has suitable 'equals' and HashCode implemented
 * which can be used for instance in hashmaps or in collections.
 */
public final class TwoInt {
   private final int firstInt;
   private final int secondInt;
   
   public TwoInt(int firstInt, int secondInt) {
      this.firstInt = firstInt;
      this.secondInt = secondInt;
   }
      
   public int getFirstInt() {
      return firstInt;
   }
   
   public int getSecondInt() {
      return secondInt;
   }
   
   @Override
   public int hashCode() {
      // Equal pairs always give the same hash, as equals requires. Different pairs can collide,
      // for example (31, 0) and (0, 1) both give 31.
      return firstInt + 31*secondInt;
   }
   
   @Override
   public String toString() {
      // Formats the pair as "first:second", for example "3:7".
      StringBuffer sbResult = new StringBuffer();
      sbResult.append(firstInt).append( ':' ).append( secondInt );
      return sbResult.toString();
   }
   
   @Override
   public boolean equals( Object object ) {
      if (this == object) {
         return true;
      }
      if (!(object instanceof TwoInt)) {
         return false;
      }
      TwoInt pair = (TwoInt)object;
      return 
             firstInt == pair.firstInt &&
             secondInt == pair.secondInt;
   }
}
