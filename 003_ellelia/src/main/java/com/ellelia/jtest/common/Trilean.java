/*
 * Three-valued logic in which Unknown reads as false through bool().
 */
package com.ellelia.jtest.common;

/**
 * Trilean is basic boolean, extended by third value "Unknown"
 */
public enum Trilean {
	True( true ),
	False( false ),
	Unknown( false );

  Trilean(boolean value) {
    this._value = value;
  }
  
  private final boolean _value;
  
  public boolean bool(){
  	return _value;
  }
  
  public Trilean negate(){
  	return this == True ?
  		False :
  		this == False ?
  			True :
  			Unknown;
  }
  
  public Trilean and( Trilean operand ){
  	if( operand == null ){
  		return null;
  	}
  	// False decides the result regardless of the other value; otherwise any Unknown gives Unknown,
  	// so True.and(Unknown) is Unknown while Unknown.and(False) is False.
  	return ( this == False || operand == False ) ?
  			False :
  			( this == Unknown || operand == Unknown ) ?
  				Unknown :
  				True;
  }
  
  public Trilean or( Trilean operand ){
  	if( operand == null ){
  		return null;
  	}
  	// True decides the result, so Unknown.or(True) is True; a null operand returns null.
  	return ( this == True || operand == True ) ?
  			True :
  			( this == Unknown || operand == Unknown ) ?
  				Unknown :
  				False;
  }
}
