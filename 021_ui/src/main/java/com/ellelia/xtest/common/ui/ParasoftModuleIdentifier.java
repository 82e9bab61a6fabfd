package com.ellelia.xtest.common.ui;

/**
 * Identify Parasoft module.
 */
public class ParasoftModuleIdentifier extends ParasoftIdentifier implements Comparable {

  private static final String IDEN_NAME = "Module: ";

  /**
   * Create instance and set name and version number.
   * @param sName name of object.
   * @param majorVer major version number.
   * @param minorVer minor version number.
   */
  public ParasoftModuleIdentifier( String sName, int majorVer, int minorVer ) {
    // Takes no part in the parent's equality; only ordering is defined here.
    super( sName, majorVer, minorVer );
  }

  /**
   * Perform as comparison as standard compare method, but only ParasoftModuleIndetifer
   * object can be compared.
   */
  public int compareTo( Object object ) {
    // Null is rejected explicitly with IllegalArgumentException rather than failing later with a
    // NullPointerException.
    if ( object == null ) {
      throw new IllegalArgumentException( "Null object deteced to compare." );
    }
    // A plain ParasoftIdentifier is rejected even though the parent comparison would accept it.
    if ( !(object instanceof ParasoftModuleIdentifier)) {
      throw new ClassCastException(
          new StringBuilder("ParasoftModuleIdentifier excpected but get")
                 .append(object.getClass().getName()).append(" to compare.").toString() );
    }
    return super.compareTo( object );
  }

  /**
   * Return module name exposed in module identifier.
   * @return module name.
   */
  public String getModuleName() {
    return super.getName();
  }

  /**
   * return string representation of module identifier.
   */
  public String toString() {
    // For example, "X" 1.2 renders as "Module: X 1.2".
    return new StringBuilder( IDEN_NAME ).append( super.toString() ).toString();
  }

}
