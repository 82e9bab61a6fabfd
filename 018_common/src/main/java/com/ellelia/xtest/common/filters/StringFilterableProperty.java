/*
 * Describes a filter carrying two keyed strings: the superclass key with its own default, and a
 * second value key whose default comes from getDefaultStringValue.
 */
package com.ellelia.xtest.common.filters;

public class StringFilterableProperty extends FilterableProperty {

   private final String   _sStringValueKey;
   private final String   _defaultValue;

   public StringFilterableProperty(String sName, String sKey, String sKeyDefaultValue, String stringValueKey, String defaultValue) {
      super(sName, sKey, sKeyDefaultValue);
      _sStringValueKey = stringValueKey;
      _defaultValue = defaultValue;
   }

   public String getStringValueKey() {
      return _sStringValueKey;
   }

   public String getDefaultStringValue() {
      return _defaultValue;
   }
}
