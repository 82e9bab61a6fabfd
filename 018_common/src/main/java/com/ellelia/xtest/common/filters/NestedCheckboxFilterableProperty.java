/*
 * Describes a two-level checkbox filter. Top-level ids, labels and keep-enabled flags are parallel
 * arrays, and the nested ids, labels and keep-enabled flags are two-dimensional arrays. Checked
 * states live in a map keyed by checkbox id rather than by position, so setValue and
 * getDefaultCheckboxValue accept any id at either level. runLoaders runs the supplied loaders on a
 * new background thread and then notifies the listener registered through setLoadListener.
 */
package com.ellelia.xtest.common.filters;

import java.util.Collection;
import java.util.Map;

/**
 * Nested checkbox {@code IPropertyFilter} definition.
 */
public class NestedCheckboxFilterableProperty extends FilterableProperty {

   private final String[]               _asCheckboxIds;
   private final String[]               _asCheckboxLabels;
   private final boolean[]              _asKeepNestedEnabled;

   private final String[][]             _asNestedCheckboxIds;
   private final String[][]             _asNestedCheckboxLabels;
   private final boolean[][]            _aNestedOptionsKeepEnabled;

   /**
    * The constructor stores the caller's map, and setValue writes into it. The map must therefore
    * accept put, and getDefaultValueMap returns this same instance.
    */
   private final Map<String, Boolean>   _mDefaultValuesMap;

   private IPropertyFilterListener      _loadListener = null;

   public NestedCheckboxFilterableProperty( String sName, String sKey, String[] asCheckboxIds, String[] asCheckboxLabels,
      boolean[] asKeepNestedEnabled, String[][] asNestedCheckboxIds, String[][] asNestedCheckboxLabels,
      boolean[][] aNestedOptionsKeepEnabled, Map<String, Boolean> mDefaultValuesMap )
   {
      super( sName, sKey, null );
      _asCheckboxIds = asCheckboxIds;
      _asCheckboxLabels = asCheckboxLabels;

      _asNestedCheckboxIds = asNestedCheckboxIds;
      _asNestedCheckboxLabels = asNestedCheckboxLabels;
      _aNestedOptionsKeepEnabled = aNestedOptionsKeepEnabled;

      _mDefaultValuesMap = mDefaultValuesMap;
      _asKeepNestedEnabled = asKeepNestedEnabled;
   }

   public String[] getCheckboxIds() {
      return _asCheckboxIds;
   }

   public boolean[] getNestedGroupKeepEnabled() {
      return _asKeepNestedEnabled;
   }

   public String[] getCheckboxLabels() {
      return _asCheckboxLabels;
   }

   public String[][] getNestedCheckboxIds() {
      return _asNestedCheckboxIds;
   }

   public String[][] getNestedCheckboxLabels() {
      return _asNestedCheckboxLabels;
   }

   public boolean[][] getNestedOptionsKeepEnabled() {
      return _aNestedOptionsKeepEnabled;
   }

   public String getCheckboxKey(String sCheckboxId) {
      // Same key format as the multi-checkbox property: the key, a dot, then the checkbox id.
      return new StringBuilder(String.valueOf(getKey())).append('.').append(sCheckboxId).toString();
   }

   public void setValue(String sCheckboxId, boolean bValue) {
      // Setting an id a second time overwrites its earlier value.
      _mDefaultValuesMap.put( sCheckboxId, bValue );
   }

   public boolean getDefaultCheckboxValue(String sCheckboxId) {
      // An id that was never set reads as false, so an empty map leaves every checkbox unchecked.
      Boolean bVal = _mDefaultValuesMap.get( sCheckboxId );
      if( bVal != null ) {
         return bVal;
      }
      return false;
   }

   public String validate(boolean[] aCheckedCheckboxes) {
      return null;
   }

   public Map<String, Boolean> getDefaultValueMap() {
      return _mDefaultValuesMap;
   }

   /**
    * Returns at once. The loaders run one after another on a fresh thread, in the collection's
    * iteration order.
    */
   public void runLoaders(final Collection<Runnable> loaders){
      new Thread(){
         public void run(){
            try{
               for(Runnable loader:loaders){
                  loader.run();
               }
               // The listener is read only after every loader has finished without throwing. It is
               // not notified when no listener is set or when a loader fails.
               if(_loadListener!=null){
                  _loadListener.filterChanged();
               }
            }
            catch(Throwable thr){
               // Any throwable, from a loader or from the listener, stops the remaining loaders
               // and is logged rather than propagated.
               Logger.getLogger().error(thr);
            }
         }
      }.start();
   }

   public void setLoadListener(IPropertyFilterListener loadListener){
      _loadListener = loadListener;
   }
}
