package com.ellelia.xtest.dupcode.internal;

import com.ellelia.xtest.dupcode.api.util.TokenKeyUtil;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Map which stores information about token properties using property id and token key. 
 */
public class AttributesMap {
   

   /**
    * Creates new instance ready to use.
    */
   public AttributesMap() {
      // Only the outer per-file map is synchronized; the inner maps are plain HashMaps, so
      // concurrent writers to the same file are not guarded there.
      _attributesMap =
         Collections.synchronizedMap( new HashMap<Integer, Map<AttributeKey, Integer>>() );
   }


   /**
    * Checks if the map contains any element
    * @return true is the map is empty, otherwize false
    */
   public boolean isEmpty() {
      return _attributesMap.isEmpty();
   }

   
   /**
    * Adds specified property ID and bitmask to give node in map.
    * If the node already has some IDs, the new one will be added, but the old ones will not be removed.
    * @param nodeKey the key of given node
    * @param sPropertyId the property ID
    * @param attributeValue bitmask which represents value of attribute
    */
   public void addPropertyID( long nodeKey, String sPropertyId, int attributeValue ) {
      // check if there are already some tokens from the same file.
      final AttributeKey key = new AttributeKey( nodeKey, sPropertyId );
      // Entries are grouped by the file hash encoded in the node key, so a lookup only searches
      // the map of that file.
      int fileHashCode = TokenKeyUtil.getFileHashCode( nodeKey );
      Map<AttributeKey, Integer> map = _attributesMap.get( fileHashCode );
      // A new file gets its own inner map with the first entry and returns at once, since there is
      // nothing to merge yet.
      if( map == null ) {
         map = new HashMap<AttributeKey, Integer>();
         _attributesMap.put( fileHashCode, map );
         map.put( key, attributeValue );
         return;
      }
      Integer oldValue = map.get( key );
      if( oldValue == null ){
         map.put( key, attributeValue );
      } else {
         int prevFlag = oldValue;
         // Masks accumulate by bitwise OR, so adding 0b01 then 0b10 stores 0b11 and no earlier bit
         // is ever cleared.
         map.put( key, ( prevFlag | attributeValue ) );
      }
   }
   
   /**
    * Checks if given node has specified property.
    * @param nodeKey the node key
    * @param sPropertyId the property ID
    * @param attributeValue attribute value mask to check
    * @return true if node has specified ID and if {@code attributeValue} activates the right value otherwise false
    */
   public boolean hasPropertyId( long nodeKey, String sPropertyId, int attributeValue ) {
      final int fileHashcode = TokenKeyUtil.getFileHashCode( nodeKey );
      
      // check only tokens from same file
      final Map<AttributeKey, Integer> map = _attributesMap.get( fileHashcode );
      if( map == null ) {
         return false;
      }
      final Integer integer = map.get( new AttributeKey( nodeKey, sPropertyId ) );
      // Tests for any shared bit, not all of them: stored 0b11 with mask 0b10 gives true. A result
      // of 0 is false, and because the test is "> 0" a shared sign bit alone also gives false.
      if( integer != null && ( integer.intValue() & attributeValue ) > 0 ) {
         return true;
      }
      return false;
   }
   

   private final Map<Integer, Map<AttributeKey, Integer>> _attributesMap;

}
