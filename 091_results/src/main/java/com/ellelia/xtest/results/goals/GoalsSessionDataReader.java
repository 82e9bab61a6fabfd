/*
 * Collects goal identifiers and their hash codes from goals XML as a SAX handler. The container
 * element starts fresh collections, and each goal element inside it adds its id to the list in
 * document order, plus an entry from that id to its hash. After parsing, callers read the list and
 * map through the getters; reset sets both to null before reuse.
 */
package com.ellelia.xtest.results.goals;

import com.ellelia.xtest.common.math.UInteger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class GoalsSessionDataReader
   extends
      DefaultHandler
{
   //////////////////////////////////////////////////////////////////////////////
   // Members

   private List _goalIds = null;
   private Map _goalHashcodes = null;

   //////////////////////////////////////////////////////////////////////////////
   // SAX reader methods

   @Override
   public void startElement( String sUri, String sLocalName, String sQName, Attributes attributes )
      throws SAXException
   {
      // A second container element discards the goals collected so far.
      if( IGoalConsts.GOALS_TAG.equals( sQName ) ) {
         _goalIds = new ArrayList();
         _goalHashcodes = new HashMap();
      }
      else if( IGoalConsts.GOAL_TAG.equals( sQName ) ) {
         // A goal element that appears before any container element is rejected as malformed.
         if( _goalIds == null || _goalHashcodes == null ) {
            throw new SAXException( "Wrong goals xml format." );
         }
         String sId = attributes.getValue( IGoalConsts.GOAL_ID_ATTR );
         String sHashCode = attributes.getValue( "hash" );
         if( sId == null || sHashCode == null ) {
            throw new SAXException( "Expected attribute not found." );
         }
         // A non-numeric hash throws NumberFormatException rather than SAXException.
         int hashCode = Integer.parseInt( sHashCode );

         _goalIds.add( sId );
         // A repeated id appears twice in the list, but the map keeps only its last hash.
         _goalHashcodes.put( sId, UInteger.get( hashCode ) );
      }
   }

   @Override
   public void endElement( String sUri, String sLocalName, String sQName )
      throws SAXException
   {
      // do nothing
   }

   //////////////////////////////////////////////////////////////////////////////
   // Methods

   public void reset() {
      _goalIds = null;
      _goalHashcodes = null;
   }

   public Map getGoalHashcodes() {
      return _goalHashcodes;
   }

   public List getGoalIds() {
      return _goalIds;
   }
}
