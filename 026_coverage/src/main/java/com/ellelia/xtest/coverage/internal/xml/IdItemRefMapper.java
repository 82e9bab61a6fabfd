/*
 * Resolves item ids to item refs through a map that must be set beforehand.
 */
package com.ellelia.xtest.coverage.internal.xml;

import java.util.Map;

import javax.xml.stream.XMLStreamException;

public class IdItemRefMapper {

  private Map<String, String> _idItRefMap;

  /**
   * An unset map, an unknown id and an id mapped to null all end in the same XMLStreamException.
   */
  public String mapId(String itemId) throws XMLStreamException {
    //Map stores mapping between item ids and item refs
    if(_idItRefMap != null) {
        String itRef = _idItRefMap.get(itemId); 
        if(itRef != null) {
          return itRef;
        }
    }
    throw new XMLStreamException("Cvg info reader v2 does not contain proper mapping"); 
  }
  
  public void setIdItRefMap(Map<String, String> idItRefMap) {
    _idItRefMap = idItRefMap;
  }

}
