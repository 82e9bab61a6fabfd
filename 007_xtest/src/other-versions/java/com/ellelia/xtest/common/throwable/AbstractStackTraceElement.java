package com.ellelia.xtest.common.throwable;

import com.ellelia.xtest.common.UObject;
import com.ellelia.xtest.common.api.ITestableInput;

import java.util.HashMap;
import java.util.Map;

/**
 * Abstract class that can be inherited in order to create trace element that identifies a place where error occurred.
 * This class is used in traces for StackTraceElements.
 */
public abstract class AbstractStackTraceElement implements IStackTraceElement {

   // FIELDS ///////////////////////////////////////////////////////////////////

   /** Attribute map that can be used to store custom attributes */
   private final Map<String,String> _attributes = new HashMap<String,String>(); 
 
   /** The line number where error occurred. */
   private final int _lineNumber;

   /** Textual description that identifies a problem. */
   private final String _sDescription;

   /** Reference to the testable input in which the error occurred */
   private final ITestableInput _input;

   // INITIALIZATION ///////////////////////////////////////////////////////////
   
   /** 
    * Creates new instance of AbstractStackTraceElement.
    * @param input reference to ITestableInput that was parsed while the error appeared. 
    * @param nLineNumber line number where error occured.
    * @param sDescription extended interpretation of the error.
    */
   protected AbstractStackTraceElement( 
      ITestableInput input, 
      int nLineNumber, 
      String sDescription )
   {
      _input = input;
      _lineNumber = nLineNumber;
      _sDescription = sDescription;
   }

   // ACCESS ///////////////////////////////////////////////////////////////////

   /** 
    * @inheritDoc 
    */
   public ITestableInput getTestableInput() {
      return _input; 
   } 
  
   /** 
    * @inheritDoc 
    */
   public String getDescription() {
      return _sDescription;
   }
   
   /**
    * @inheritDoc
    */
   public int getLineNumber() {
      return _lineNumber;
   }

   /** 
    * @inheritDoc 
    */
   public void addAttribute( String sName, String sValue ){
      // A later value for the same name replaces the earlier one; a null name or value is accepted
      // by HashMap.
      _attributes.put( sName, sValue );
   }

   /** 
    * @inheritDoc 
    */
   public Map<String,String> getAttributes() {
      // The live map is returned, not a copy, so callers that change it change this element's
      // attributes.
      return _attributes;
   }

   /** 
    * @inheritDoc 
    */
   public String getAttribute( String sName ) {
      return (String)_attributes.get( sName );
   }

   // PUBLIC METHODS ///////////////////////////////////////////////////////////
   
   // Object /////////////////////////////////////////////////////////////////// 
   
   /** 
    * {@inheritDoc}
    */
   public boolean equals( Object obj ) {
      // Any IStackTraceElement can be equal to this one, even of another class, if line,
      // description and input match.
      if( obj == this ) {
         return true;
      } else if( !(obj instanceof IStackTraceElement) ) {
         return false;
      }
      IStackTraceElement e = (IStackTraceElement)obj;
      // Attributes play no part in equality, so elements that differ only in attributes are equal.
      // A null description makes this throw.
      if(( e.getLineNumber() == _lineNumber ) 
            && _sDescription.equals( e.getDescription() )   
            && UObject.equals( _input, e.getTestableInput() )
         ) 
      {
         return true;
      }
      return false;
   }

   /** 
    * {@inheritDoc}
    */
   public int hashCode() {
      // Uses the same three fields as equals, so equal elements share a hash. A null description
      // throws here too.
      int result = 31 * _sDescription.hashCode();
      // A null input adds 0, matching UObject.equals, which accepts a null input.
      result = 31 * result + ( _input == null ? 0 : _input.hashCode() );
      result = 31 * result + _lineNumber;
      return result;
   }

   public String toString() {
      return getDescription();
   }
}
