package com.ellelia.xtest.results.violations;

import com.ellelia.xtest.common.UObject;
import com.ellelia.xtest.results.api.IPathElement;
import com.ellelia.xtest.results.api.IResultLocation;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * The hash of a path element is fixed at construction, so a relocated copy keeps the original
 * value even when its location differs.
 */
public class ThrowablePathElement implements ILocationAdjustablePathElement {

  /**
   * Opis/nazwa elementu ścieżki.
   */
  private final String _sDescription;

  /**
   * Lokalizacja elementu ścieżki.
   */
  private final IResultLocation _location;

  /**
   * Atrybuty elementu ścieżki.
   */
  private final Map<String, String> _attrs = new HashMap<String, String>();

  /**
   * Hashcode elementu ścieżki, zachowywany przy relokacji.
   */
  private final int _hashCode;

  /**
   * Konstruktor klasy.
   *
   * @param sDescription Opis/nazwa elementu ścieżki.
   * @param location Lokalizacja elementu ścieżki.
   */
  public ThrowablePathElement( String sDescription, IResultLocation location ) {
    _sDescription = sDescription;
    _location = location;
    _hashCode = computeHashCode();
  }

  /**
   * Konstruktor klasy ThrowablePathElement
   * 
   * @param sDescription Opis/nazwa elementu ścieżki.
   * @param location Lokalizacja elementu ścieżki.
   * @param iHash Predefiniowana wartosc hashcode
   */
  private ThrowablePathElement( String sDescription, IResultLocation location, int iHash ) {
    _sDescription = sDescription;
    _location = location;
    _hashCode = iHash;
  }

  @Override
  public String getDescription() {
    return _sDescription;
  }

  @Override
  public IResultLocation getLocation() {
    return _location;
  }

  /**
   * Element ścieżki wyjątku nie ma dzieci.
   * 
   * @return pusta tablica
   */
  @Override
  public IPathElement[] getChildren() {
    return IPathElement.EMPTY;
  }

  @Override
  public void addAttribute( String sName, String sValue ) {
    _attrs.put( sName, sValue );
  }

  /**
   * Returns the live map, so changes made by callers alter this element.
   */
  public Map<String, String> getAttributes() {
    return _attrs;
  }

  @Override
  public Set<String> getAttributeNames() {
    return _attrs.keySet();
  }

  @Override
  public String getAttribute( String sName ) {
    return _attrs.get( sName );
  }

  /**
   * This returns the stored hash, while hashCode() recomputes it from the current description and
   * location. After a relocation the two may differ.
   */
  @Override
  public int getPathElementHashCode() {
    return _hashCode;
  }

  /**
   * Children are ignored, since this element never has any. Attributes are not copied, so the new
   * element starts with an empty map.
   */
  @Override
  public ThrowablePathElement relocate( IResultLocation location, IPathElement[] aChildren ) {
    return new ThrowablePathElement( getDescription(), location, getPathElementHashCode() );
  }

  /**
   * Only description and location are compared. Attributes and the stored hash play no part.
   */
  @Override
  public boolean equals( Object obj ) {
    if( obj == this ) {
      return true;
    }
    if( !(obj instanceof ThrowablePathElement) ) {
      return false;
    }
    ThrowablePathElement thrPathElem = (ThrowablePathElement)obj;
    if( !UObject.equals( thrPathElem.getDescription(), _sDescription ) ) {
      return false;
    }
    if( !UObject.equals( thrPathElem.getLocation(), _location ) ) {
      return false;
    }
    return true;
  }

  @Override
  public int hashCode() {
    return computeHashCode();
  }

  /**
   * Wylicza hashcode.
   * 
   * @return hashcode obiektu
   */
  private int computeHashCode() {
    // Example: description "a" (hash 97) with a null location gives 97 + 31*0 = 97.
    return (_sDescription != null ? _sDescription.hashCode() : 0) +
        31 * (_location != null ? _location.hashCode() : 0);
  }
}
