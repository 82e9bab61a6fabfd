/*
 * Holds one goal's import settings: an identifier, a hash code, and two flags for coding standards
 * and execution, both true unless set otherwise. Either build it empty and fill it through the
 * setters, or pass all four values to the full constructor.
 */
package com.ellelia.xtest.results.goals;

public class GoalImportData
{
   //////////////////////////////////////////////////////////////////////////////
   // Members

   private String _sId = null;
   /**
    * Stays -1 when the empty constructor is used and setHashCode is never called. getHashCode only
    * reads this field and does not override Object.hashCode.
    */
   private int _hashCode = -1;
   private boolean _bCodingStandards = true;
   private boolean _bExecution = true;

   //////////////////////////////////////////////////////////////////////////////
   // Methods

   public GoalImportData() {
      // do nothing
   }

   public GoalImportData(
      String sId,
      int hashCode,
      boolean bCodingStandards,
      boolean bExecution )
   {
      _sId = sId;
      _hashCode = hashCode;
      _bCodingStandards = bCodingStandards;
      _bExecution = bExecution;
   }

   //////

   public String getId() {
      return _sId;
   }

   public void setId( String id ) {
      _sId = id;
   }

   public int getHashCode() {
      return _hashCode;
   }

   public void setHashCode( int code ) {
      _hashCode = code;
   }

   public boolean isCodingStandards() {
      return _bCodingStandards;
   }

   public void setCodingStandards( boolean codingStandards ) {
      _bCodingStandards = codingStandards;
   }

   public boolean isExecution() {
      return _bExecution;
   }

   public void setExecution( boolean execution ) {
      _bExecution = execution;
   }
}
