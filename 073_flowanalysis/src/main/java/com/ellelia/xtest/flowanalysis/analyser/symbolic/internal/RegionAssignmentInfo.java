package com.ellelia.xtest.flowanalysis.analyser.symbolic.internal;

import java.util.HashMap;
import java.util.Map;

/**
 * Immutable-by-convention flag holder; instances are interned per flag combination, so equal flags
 * always yield the same object and identity comparison is valid.
 */
public final class RegionAssignmentInfo {
   private long _flags = 0;

   private static Map<Long, RegionAssignmentInfo> _cache = new HashMap<>();

   /**
    * Address of a value is assigned to the region.
    */
   public static final char ADDRESS_OF = 1;

   /**
    * Assigned array region has just been allocated.
    */
   public static final char ARRAY_ALLOCATION = ADDRESS_OF << 1;

   /**
    * Such relation can be found in a model data base.
    */
   public static final char MODEL = ADDRESS_OF << 2;

   /**
    * In the given context a compile time value will be assigned to a region
    */
   public static final char COMPILE_TIME_VALUE = ADDRESS_OF << 3;

   /**
   * In the given context the hint "param_empty" has to be fulfilled.
    */
   public static final char ASSIGNMENT_UNKNOWN_VALUE_TO_PARAM_EMPTY_METHOD = ADDRESS_OF << 4;

   /**
    * Synchronized because the shared HashMap is not thread-safe; for example
    * getOrCreate(ADDRESS_OF | MODEL), which is flags 5, returns one instance on every call.
    */
   public static synchronized RegionAssignmentInfo getOrCreate(long flags) {
      if (_cache.containsKey(flags)) {
         return _cache.get(flags);
      }
      RegionAssignmentInfo info = new RegionAssignmentInfo();
      info._flags = flags;
      _cache.put(flags, info);
      return info;
   }

   private RegionAssignmentInfo() {
   }

   public boolean isArrayAllocation() {
      // Each test requires all bits of the mask to be set; with single-bit masks this is a plain
      // bit test, and bits outside the known constants are ignored.
      return (_flags & ARRAY_ALLOCATION) == ARRAY_ALLOCATION;
   }

   public boolean isAddressOfValue() {
      return (_flags & ADDRESS_OF) == ADDRESS_OF;
   }

   public boolean isModel() {
      return (_flags & MODEL) == MODEL;
   }

   public boolean isCompileTimeValue() {
      return (_flags & COMPILE_TIME_VALUE) == COMPILE_TIME_VALUE;
   }

   public boolean isAssignmentUnknownValueToParamEmptyMethod() {
      return (_flags & ASSIGNMENT_UNKNOWN_VALUE_TO_PARAM_EMPTY_METHOD) == ASSIGNMENT_UNKNOWN_VALUE_TO_PARAM_EMPTY_METHOD;
   }
}
