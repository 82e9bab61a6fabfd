package com.ellelia.xtest.common.profiler;

import com.ellelia.xtest.common.text.UString;

/**
 * Immutable key of class name and sub id; both must be non-null, since equals and hashCode call
 * methods on them.
 */
public final class PerformanceMeterId {

  private final String _sSubId;
  private final String _sClass;

  private PerformanceMeterId( String sClass, String sSubId ) {
    _sClass = sClass;
    _sSubId = sSubId;
  }

  public String getClazz() {
    return _sClass;
  }

  public boolean appliesToClass( Class<?> clazz ) {
    return getClazz().equals( createClassKey( clazz ) );
  }

  private static String createClassKey( Class<?> clazz ) {
    return clazz.getName();
  }

  public String getSubId() {
    return _sSubId;
  }

  /**
   * Creates a class meter ID.
   * 
   * @param clazz
   *          The class associated with the meter.
   * @param sSubId
   *          Any subtag for the class/methodology.
   */
  public static PerformanceMeterId createId( Class<?> clazz, String sSubId ) {
    return createId( createClassKey( clazz ), sSubId );
  }

  /**
   * Creates a class meter ID.
   * 
   * @param className
   *          The class name associated with the meter.
   * @param sSubId
   *          Any subtag for the class/methodology.
   */
  public static PerformanceMeterId createId( String className, String sSubId ) {
    // Interns both strings weakly so many ids share equal string instances.
    return new PerformanceMeterId( UString.weakIntern( className ), UString.weakIntern( sSubId ) );
  }

  /**
   * Creates a meter ID associated with the {@link Profiler} class.
   * 
   * @param sSubId
   *          Any subtag for the category.
   */
  static PerformanceMeterId createId( String sSubId ) {
    return createId( Profiler.class, sSubId );
  }

  /**
   * {@inheritDoc}
   */
  public boolean equals( Object obj ) {
    if( this == obj )
      return true;
    if( obj == null )
      return false;
    // Exact class check, so any other type is never equal even if its fields match.
    if( PerformanceMeterId.class != obj.getClass() )
      return false;
    PerformanceMeterId other = (PerformanceMeterId)obj;
    if( !_sClass.equals( other._sClass ) || !_sSubId.equals( other._sSubId ) )
      return false;
    return true;
  }

  /**
   * {@inheritDoc}
   */
  public int hashCode() {
    // Sum of the two hashes, so swapping class and sub id values gives the same hash; equals still
    // tells them apart.
    return _sClass.hashCode() + _sSubId.hashCode();
  }

  public String toString() {
    // Used as the lookup key by the multithreaded calculator, so distinct ids with the same joined
    // text share one key.
    return _sClass + "." + _sSubId;
  }

}
