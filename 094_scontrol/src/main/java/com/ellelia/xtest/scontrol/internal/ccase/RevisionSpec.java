/*
 * Splits a revision string at its first semicolon into a trimmed version name, such as /main/30,
 * and an object id, and joins them back with the same separator in toString.
 */
package com.ellelia.xtest.scontrol.internal.ccase;

import com.ellelia.xtest.common.text.UString;

public class RevisionSpec {
   static RevisionSpec parse( String sRevisionSpec ) {
      String sName = null;
      String sObjectId = null;
      int index = sRevisionSpec.indexOf( SEP );
      // A semicolon at index 0 is not a separator, so then the whole input, untrimmed, becomes the
      // name and the object id stays null.
      if( index > 0 ) {
         sName = sRevisionSpec.substring( 0, index ).trim();
         sObjectId = sRevisionSpec.substring( index + 1 ).trim();
      } else {
         sName = sRevisionSpec;
      }
      return new RevisionSpec( sName, sObjectId );
   }


   public RevisionSpec( String sName, String sObjectID ) {
      super();
      _sName = sName;
      _sObjectID = sObjectID;
   }


   public String getName() {
      return _sName;
   }


   public String getObjectID() {
      return _sObjectID;
   }


   @Override
   public String toString() {
      if( UString.isEmpty( _sObjectID ) ) {
         return _sName;
      }
      return _sName + SEP + _sObjectID;
   }


   private final String _sName; // /main/30
   private final String _sObjectID; // rpq7970.43832388.26647.2

   private final static char SEP = ';';
}
