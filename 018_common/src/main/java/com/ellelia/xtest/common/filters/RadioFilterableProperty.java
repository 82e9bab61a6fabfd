/*
 * Describes a single-choice filter whose options are a two-dimensional string array, with a string
 * default handed to the superclass. Values given as non-filterable are copied into a set, and
 * choosing one of them turns filtering off.
 */
package com.ellelia.xtest.common.filters;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class RadioFilterableProperty extends FilterableProperty {

   private final String[][]   _asOptions;
   private final Set<String>  _nonFilterableValues;

   public RadioFilterableProperty(String sName, String sKey, String sDefaultValue, String[][] asOptions) {
      this(sName, sKey, sDefaultValue, asOptions, null);
   }

   public RadioFilterableProperty(String sName, String sKey, String sDefaultValue, String[][] asOptions, String[] aNonFilterableValues) {
      super(sName, sKey, sDefaultValue);
      _asOptions = asOptions;
      // A null array gives an empty set, so every value, null included, enables filtering.
      _nonFilterableValues = new HashSet<>();
      if (aNonFilterableValues != null) {
         _nonFilterableValues.addAll(Arrays.asList(aNonFilterableValues));
      }
   }

   public String[][] getOptions() {
      return _asOptions;
   }

   public boolean checkIfValueEnableFiltering(String sValue) {
      return !_nonFilterableValues.contains(sValue);
   }
}
