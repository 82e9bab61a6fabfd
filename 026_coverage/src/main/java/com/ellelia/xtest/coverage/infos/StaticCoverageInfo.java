/*
 * Static coverage info for general elements grouped by id: construction sorts the given elements
 * into a map from element id to the list of elements with that id, and addElement extends those
 * groups later. Several elements may share an id, so counts and id lists differ: ids come from the
 * map's keys, while the element count and full element list span every element of every group. Id
 * order follows the HashMap and is not the order elements were added.
 */
package com.ellelia.xtest.coverage.infos;

import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.coverage.api.results.CoverableItem;
import com.ellelia.xtest.coverage.api.results.ICoverableElement;
import com.ellelia.xtest.coverage.api.results.IStaticCoverageInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class StaticCoverageInfo
  extends AbstractStaticCoverageInfo
  implements IStaticCoverageInfo {

  /**
   * Each key maps to a list created on that id's first element, so a present key never has an
   * empty list.
   */
  private Map<String, List<ICoverableElement>> _elements = null;

  public StaticCoverageInfo(
    ITestableInput testableInput,
    CoverableItem coverableItem,
    Collection<CoverableElement> elements,
    String sTypeId
  ) {
    this( testableInput, coverableItem, elements, sTypeId, true );
  }

  public StaticCoverageInfo(
    ITestableInput testableInput,
    CoverableItem coverableItem,
    Collection<CoverableElement> elements,
    String sTypeId,
    boolean bShouldDisplay
  ) {
    super( testableInput, coverableItem, sTypeId, bShouldDisplay );

    _elements = fillElements( elements );
  }

  @Override
  public List<String> getCoverableElementIds() {
    // Copied into a new list, so callers cannot change the map's keys through it.
    Set<String> idsSet = _elements.keySet();
    List<String> idsList = new ArrayList<String>();
    idsList.addAll( idsSet );
    return idsList;
  }

  @Override
  public int getElementCount() {
    // Counts elements, not ids: two elements with id "a" plus one with "b" give 3, while
    // getCoverableElementIds has 2 entries.
    return getCoverableElements().size();
  }

  @Override
  public List<ICoverableElement> getCoverableElements( String sId ) {
    // An unknown id yields null; a known id yields the stored group list itself, so changes to it
    // alter this info.
    return _elements.get( sId );
  }

  @Override
  public List<ICoverableElement> getCoverableElements() {
    List<ICoverableElement> result = new ArrayList<ICoverableElement>();
    for( Iterator<List<ICoverableElement>> it = _elements.values().iterator(); it.hasNext(); ) {
      result.addAll( it.next() );
    }
    return result;
  }

  public void addElement( ICoverableElement element ) {
    String sId = element.getId();
    List<ICoverableElement> sameIdElements = _elements.get( sId );
    if( sameIdElements == null ) {
      sameIdElements = new ArrayList<ICoverableElement>();
      _elements.put( sId, sameIdElements );
    }
    sameIdElements.add( element );
  }

  /**
   * Static so it can run inside the constructor before the field is set; it groups elements the
   * same way addElement does.
   */
  private static Map<String, List<ICoverableElement>> fillElements( Collection<CoverableElement> elementsCollection ) {
    Map<String, List<ICoverableElement>> result = new HashMap<String, List<ICoverableElement>>();
    List<ICoverableElement> sameIdElements;

    for( CoverableElement element : elementsCollection ) {
      String sId = element.getId();
      sameIdElements = result.get( sId );
      if( sameIdElements == null ) {
        sameIdElements = new ArrayList<ICoverableElement>();
        result.put( sId, sameIdElements );
      }
      sameIdElements.add( element );
    }

    return result;
  }
}
