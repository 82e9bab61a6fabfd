/*
 * Holds a filter made of several checkboxes, stored as parallel arrays of ids, labels and boolean
 * defaults that share one index. Each checkbox is found by a linear search of the id array, and
 * its value is read or written at the same index in the defaults array. A checkbox key is the
 * property key, a dot, then the id. A checked pattern that exactly equals the non-filterable
 * pattern turns filtering off.
 */
package com.ellelia.xtest.common.filters;

public class MultiCheckboxFilterableProperty extends FilterableProperty {

   private final String[]   _asCheckboxIds;
   private final String[]   _asCheckboxLabels;

   /**
    * Not final because setValue writes entries in place. The constructor stores the caller's array
    * itself, so the caller also sees those changes.
    */
   private boolean[]        _aDefaultValues;

   private boolean[]        _aNonFilterableValues;

   public MultiCheckboxFilterableProperty(String sName, String sKey, String[] asCheckboxIds, String[] asCheckboxLabels, boolean[] aDefaultValues) {
      // With a null non-filterable pattern, checkIfValueEnableFiltering always returns true.
      this(sName, sKey, asCheckboxIds, asCheckboxLabels, aDefaultValues, null);
   }

   public MultiCheckboxFilterableProperty(String sName, String sKey, String[] asCheckboxIds, String[] asCheckboxLabels, boolean[] aDefaultValues,
      boolean[] aNonFilterableValues)
   {
      super(sName, sKey, null);
      _asCheckboxIds = asCheckboxIds;
      _asCheckboxLabels = asCheckboxLabels;
      _aDefaultValues = aDefaultValues;
      _aNonFilterableValues = aNonFilterableValues;
   }

   public String[] getCheckboxIds() {
      return _asCheckboxIds;
   }

   public String[] getCheckboxLabels() {
      return _asCheckboxLabels;
   }

   public String getCheckboxKey(String sCheckboxId) {
      // String.valueOf turns a null key into "null". For example, key "f" and id "a" give "f.a".
      return new StringBuilder(String.valueOf(getKey())).append('.').append(sCheckboxId).toString();
   }

   public void setValue(String sCheckboxId, boolean bValue) {
      // Writes are skipped when the defaults are null or their length differs from the ids, so a
      // mismatched array is never indexed. An unknown id changes nothing.
      if ((_aDefaultValues != null) && (_aDefaultValues.length == _asCheckboxIds.length)) {
         for (int i = 0; i < _asCheckboxIds.length; i++) {
            if (_asCheckboxIds[i].equals(sCheckboxId)) {
               _aDefaultValues[i] = bValue;
               break;
            }
         }
      }
   }

   public boolean getDefaultCheckboxValue(String sCheckboxId) {
      for (int i = 0; i < _asCheckboxIds.length; i++) {
         if (_asCheckboxIds[i].equals(sCheckboxId)) {
            return _aDefaultValues[i];
         }
      }

      // An id that is not in the list reads as unchecked.
      return false;
   }

   public boolean checkIfValueEnableFiltering(boolean[] aCheckedCheckboxes) {
      // Filtering stays enabled unless both arrays exist, have equal length and match at every
      // index. For example, pattern {false,false} with checked {false,true} differs at index 1, so
      // the result is true.
      if (_aNonFilterableValues == null || aCheckedCheckboxes == null) {
         return true;
      }
      else if (_aNonFilterableValues.length != aCheckedCheckboxes.length) {
         return true;
      }

      for (int i = 0; i < aCheckedCheckboxes.length; i++) {
         if (aCheckedCheckboxes[i] != _aNonFilterableValues[i]) {
            return true;
         }
      }

      return false;
   }

   public String validate(boolean[] aCheckedCheckboxes) {
      return null;
   }
}
