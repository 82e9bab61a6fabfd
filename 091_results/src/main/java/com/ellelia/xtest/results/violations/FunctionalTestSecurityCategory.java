/*
 * Holds the eight text attributes of a security category, each set once in the constructor and
 * read back through the IFunctionalSecurityCategory getters. Equality and hashing use seven of
 * them and leave confidence out, so two categories that differ only in confidence are equal and
 * hash alike.
 */
package com.ellelia.xtest.results.violations;

import com.ellelia.xtest.results.api.IFunctionalSecurityCategory;

public class FunctionalTestSecurityCategory implements IFunctionalSecurityCategory {

  public FunctionalTestSecurityCategory( String name, String description, String solution, String reference,
      String risk,String owaspId, String cwe, String confidence ) {
    _name = name;
    _description = description;
    _solution = solution;
    _reference = reference;
    _risk = risk;
    _owaspId = owaspId;
    _cwe = cwe;
    _confidence = confidence;
  }
  
  public String getName(){
    return _name;
  }
  
  public String getDescription(){
    return _description;
  }
  
  public String getSolution(){
    return _solution;
  }
  
  public String getReference(){
    return _reference;
  }
  
  public String getRisk(){
    return _risk;
  }
  
  public String getOwaspId() {
    return _owaspId;
  }
  
  public String getCWE() {
    return _cwe;
  }
  
  public String getConfidence() {
    return _confidence;
  }
  
  @Override
  public int hashCode() {
    // Folds the same seven fields that equals compares, using a multiplier of 31, and a null field
    // adds 0. Int overflow simply wraps. With every field null the result is 31^7 = 27512614111,
    // which wraps to 1742810335.
    final int prime = 31;
    int result = 1;
    result = ( prime * result ) + ( ( _cwe == null ) ? 0 : _cwe.hashCode() );
    result = ( prime * result ) + ( ( _description == null ) ? 0 : _description.hashCode() );
    result = ( prime * result ) + ( ( _name == null ) ? 0 : _name.hashCode() );
    result = ( prime * result ) + ( ( _owaspId == null ) ? 0 : _owaspId.hashCode() );
    result = ( prime * result ) + ( ( _reference == null ) ? 0 : _reference.hashCode() );
    result = ( prime * result ) + ( ( _risk == null ) ? 0 : _risk.hashCode() );
    result = ( prime * result ) + ( ( _solution == null ) ? 0 : _solution.hashCode() );
    return result;
  }

  @Override
  public boolean equals( Object obj ) {
    if( this == obj )
      return true;
    if( obj == null )
      return false;
    // The classes must match exactly, so a subclass instance never equals a plain category, even
    // with the same field values.
    if( getClass() != obj.getClass() )
      return false;
    FunctionalTestSecurityCategory other = (FunctionalTestSecurityCategory)obj;
    // Every field follows one null-aware pattern. Two nulls match, null against non-null fails,
    // and otherwise String.equals decides. The first mismatch returns false.
    if( _cwe == null ) {
      if( other._cwe != null )
        return false;
    } else if( !_cwe.equals( other._cwe ) )
      return false;
    if( _description == null ) {
      if( other._description != null )
        return false;
    } else if( !_description.equals( other._description ) )
      return false;
    if( _name == null ) {
      if( other._name != null )
        return false;
    } else if( !_name.equals( other._name ) )
      return false;
    if( _owaspId == null ) {
      if( other._owaspId != null )
        return false;
    } else if( !_owaspId.equals( other._owaspId ) )
      return false;
    if( _reference == null ) {
      if( other._reference != null )
        return false;
    } else if( !_reference.equals( other._reference ) )
      return false;
    if( _risk == null ) {
      if( other._risk != null )
        return false;
    } else if( !_risk.equals( other._risk ) )
      return false;
    if( _solution == null ) {
      if( other._solution != null )
        return false;
    } else if( !_solution.equals( other._solution ) )
      return false;
    return true;
  }
  
  private String _name;
  private String _description;
  private String _solution;
  private String _reference;
  private String _risk;
  private String _owaspId;
  private String _cwe;
  /**
   * Returned by getConfidence but ignored by both equals and hashCode.
   */
  private String _confidence;
}
