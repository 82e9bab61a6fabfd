package com.ellelia.xtest.flowanalysis.common.containers;

import com.ellelia.xtest.common.UObject;

import java.io.Serializable;

/**
 * Serializable, immutable pair of objects. Either element may be <code>null</code>.
 */
public final class SerializablePair<T1, T2> implements Serializable {

   /**
    * Changing this value makes previously serialized pairs unreadable.
    */
   private final static long serialVersionUID = 5770388550267443518L;

   private final T1 _first;
   private final T2 _second;

   /**
    * Constructs a pair consisting of the specified things.
    * 
    * @param first the first thing
    * @param second the second thing
    */
   public SerializablePair(T1 first, T2 second) {
      _first = first;
      _second = second;
   }

   /**
    * Returns the first thing of this pair.
    * 
    * @return the first thing
    */
   public T1 getFirst() {
      return _first;
   }

   /**
    * Returns the second thing of this pair.
    * 
    * @return the second thing
    */
   public T2 getSecond() {
      return _second;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public int hashCode() {
      // Null elements hash through UObject.hashCode, and the 31 multiplier makes the order matter,
      // so (a,b) and (b,a) usually differ.
      return UObject.hashCode(_first) * 31 + (UObject.hashCode(_second));
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public boolean equals(Object obj) {
      // The instanceof test also rejects null; element types are erased, so pairs with equal
      // contents match whatever their declared generic types.
      if (!(obj instanceof SerializablePair<?, ?>)) {
         return false;
      }
      SerializablePair<?, ?> thePair = (SerializablePair<?, ?>)obj;

      return UObject.equals(_first, thePair.getFirst()) && UObject.equals(_second, thePair.getSecond());
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public String toString() {
      StringBuffer sb = new StringBuffer();
      sb.append("First: ");
      sb.append(_first);
      sb.append(" Second: ");
      sb.append(_second);
      return sb.toString();
   }

}
