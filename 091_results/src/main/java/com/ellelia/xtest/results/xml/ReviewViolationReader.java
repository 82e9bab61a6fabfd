/*
 * SAX reader for RevViol elements that turns stored attributes back into a ReviewViolation.
 * startElement gathers an activity from each Actv element before handing every element to the base
 * reader, and createViolation later reads the stored attributes through getString and combines
 * them with those activities. The attribute names match those written by ReviewViolationStorage.
 */
package com.ellelia.xtest.results.xml;

import com.ellelia.xtest.common.xml.XMLUtil;
import com.ellelia.xtest.results.api.BuildReviewInfo;
import com.ellelia.xtest.results.api.IResultLocation;
import com.ellelia.xtest.results.api.IViolation;
import com.ellelia.xtest.results.api.ReviewActivity;
import com.ellelia.xtest.results.violations.ReviewViolation;
import com.ellelia.xtest.results.xapi.xml.AbstractViolationReader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class ReviewViolationReader extends AbstractViolationReader {

   /**
    * Holds the activities from every Actv element this reader instance has seen, in document
    * order.
    */
   private final List<ReviewActivity> _activities;

   public ReviewViolationReader() {
      super( false );
      _activities = new ArrayList<ReviewActivity>();
   }

   @Override
   public String getElementTagQName() {
      return "RevViol";
   }

   @Override
   public void startElement( String sUri, String sLocalName, String sQName, Attributes attributes )
      throws SAXException {

      if( "Actv".equals( sQName ) ) {
         Map<String, String> attrsMap = new HashMap<String, String>();
         // Missing attributes come back from the map as null and are passed to ReviewActivity
         // unchanged.
         XMLUtil.processAttributesToMap( attributes, attrsMap );

         String author = attrsMap.get( "aut" );
         String date = attrsMap.get( "date" );
         String comment = attrsMap.get( "cmnt" );

         // The fourth argument is always null when an activity is read from XML.
         ReviewActivity activity = new ReviewActivity( author, date, comment, null );
         _activities.add( activity );
      }
      // Actv elements are forwarded too, so the base reader sees every element.
      super.startElement( sUri, sLocalName, sQName, attributes );
   }

   @Override
   protected IViolation createViolation( Map<String, String> map, String sAnalyzerId, String sLanguageId,
      IResultLocation location ) {

      // Any missing required attribute, or an id that is not an integer such as "7a", makes the
      // method return null instead of a violation; the values come from getString, not from the
      // map argument.
      final String sReviewId = getString( "revId" );
      if( sReviewId == null ) {
         return null;
      }
      final String sReviewName = getString( "revName" );
      if( sReviewName == null ) {
         return null;
      }
      final String sBaselineBuild = getString( "base" );
      if( sBaselineBuild == null ) {
         return null;
      }
      final String sTargetBuild = getString( "target" );
      if( sTargetBuild == null ) {
         return null;
      }

      final BuildReviewInfo reviewInfo = new BuildReviewInfo( sReviewId, sReviewName, sBaselineBuild, sTargetBuild );

      final String sId = getString( "id" );
      if( sId == null ) {
         return null;
      }
      int id = 0;
      try {
         id = Integer.parseInt( sId );
      }
      catch( NumberFormatException nfe ) {
         return null;
      }

      final String sAuthor = getString( "createdBy" );
      if( sAuthor == null ) {
         return null;
      }

      final String sStatus = getString( "status" );
      if( sStatus == null ) {
         return null;
      }

      final ReviewActivity[] activities = _activities.toArray( new ReviewActivity[_activities.size()] );

      return new ReviewViolation( id, sAuthor, reviewInfo, sStatus, activities, location );
   }
}
