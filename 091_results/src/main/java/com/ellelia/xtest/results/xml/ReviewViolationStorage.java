/*
 * Serializes review violations to a RevViol element and supplies the matching reader, tag name,
 * result id and format version for the results storage framework. store checks the type, builds a
 * flat attribute map from the build review info, the violation fields and the shared attributes
 * added by the base class, merges caller attributes, and writes the element with an optional Actvs
 * child holding one Actv per activity. ReviewViolationReader reads the same attribute names back.
 */
package com.ellelia.xtest.results.xml;

import com.ellelia.xtest.common.locations.ILocationsManager;
import com.ellelia.xtest.common.xml.XMLUtil;
import com.ellelia.xtest.results.api.BuildReviewInfo;
import com.ellelia.xtest.results.api.IResult;
import com.ellelia.xtest.results.api.IReviewViolation;
import com.ellelia.xtest.results.api.IViolation;
import com.ellelia.xtest.results.api.ReviewActivity;
import com.ellelia.xtest.results.xapi.ResultsException;
import com.ellelia.xtest.results.xapi.xml.IResultSAXReader;
import com.ellelia.xtest.results.xapi.xml.IViolationSAXReader;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.util.HashMap;
import java.util.Map;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ReviewViolationStorage extends AbstractViolationStorage {

   /**
    * Format version 1; isCompatible accepts this or any lower version.
    */
   public static final int REVIEW_STORAGE_VERSION = 1;

   @Override
   public String getFactoryId() {
      return "com.ellelia.xtest.checkers.api.review.factory";
   }

   @Override
   public Element store( IViolation result, Document document ) throws ResultsException {
      return null;
   }

   @Override
   public void store( IViolation result, XMLStreamWriter xmlWriter, IParasoftServiceContext context )
      throws ResultsException {
      // Writes without a locations manager, extra attributes or controller id.
      store( result, null, xmlWriter, null, null, context );
   }

   @Override
   public void store( IViolation result, ILocationsManager locationsManager, XMLStreamWriter xmlWriter, Map attributes,
      String sCotrollerId, IParasoftServiceContext context ) throws ResultsException {

      // Any other violation type is rejected with a ResultsException.
      if( !( result instanceof IReviewViolation ) ) {
         throw new ResultsException( "Result of illegal instance received." );
      }

      final IReviewViolation reviewViolation = (IReviewViolation)result;

      final Map<String, Object> map = createAttributesMap( reviewViolation, locationsManager, context );
      if( attributes != null ) {
         // Caller attributes are merged last, so they override generated ones with the same key.
         map.putAll( attributes );
      }

      try {
         xmlWriter.writeStartElement( getTagName() );
         XMLUtil.writeElementAttributes( xmlWriter, map );
         storeActivities( reviewViolation, xmlWriter );
         xmlWriter.writeEndElement();
      }
      catch( XMLStreamException xmlse ) {
         // Stream errors are rewrapped so callers handle only ResultsException.
         throw new ResultsException( xmlse );
      }
   }

   /**
    * The review info must be non-null, since its getters are called without a check.
    */
   private Map<String, Object> createAttributesMap( IReviewViolation violation, ILocationsManager locationsManager,
      IParasoftServiceContext context ) {
      final Map<String, Object> map = new HashMap<String, Object>();
      final BuildReviewInfo info = violation.getBuildReviewInfo();

      map.put( "revId", info.getId() );
      map.put( "revName", info.getName() );
      map.put( "base", info.getBaselineBuild() );
      map.put( "target", info.getTargetBuild() );

      map.put( "id", violation.getId() );
      map.put( "createdBy", violation.getAuthor() );
      map.put( "status", violation.getStatus() );

      // Added after the review fields, so a shared attribute with the same key overwrites them.
      storeSharedViolationAttributes( violation, locationsManager, map, context );

      return map;
   }

   @Override
   public IViolationSAXReader getViolationReader( int xmlVersion ) {
      // The version argument is ignored; every version gets a new ReviewViolationReader.
      return new ReviewViolationReader();
   }

   @Override
   public String getTagName() {
      return "RevViol";
   }

   @Override
   public String getTagName( int xmlVersion ) {
      return getTagName();
   }

   @Override
   public void storeAdditionalAttributes( IResult result, Map<String, ?> map, IParasoftServiceContext context ) {
   }

   @Override
   public IResultSAXReader getReader( int xmlVersion ) {
      return getViolationReader( xmlVersion );
   }

   @Override
   public String getResultId() {
      return "IReviewViolation";
   }

   @Override
   public int getVersion() {
      return REVIEW_STORAGE_VERSION;
   }

   @Override
   public boolean isCompatible( int version ) {
      // For example, versions 0 and 1 are compatible, 2 is not.
      if( version <= getVersion() ) {
         return true;
      }
      return false;
   }

   private void storeActivities( IReviewViolation violation, XMLStreamWriter xmlw ) throws XMLStreamException {

      final ReviewActivity[] activities = violation.getActivities();
      // A null or empty activity array writes no Actvs element at all, and the reader then yields
      // an empty activity array.
      if( activities == null || activities.length == 0 ) {
         return;
      }

      xmlw.writeStartElement( "Actvs" );
      for( ReviewActivity activity : activities ) {
         xmlw.writeStartElement( "Actv" );
         final Map<String, Object> map = new HashMap<String, Object>();
         // Names match the aut, date and cmnt keys read back by ReviewViolationReader.
         map.put( "aut", activity.getAuthor() );
         map.put( "date", activity.getDate() );
         map.put( "cmnt", activity.getComment() );
         XMLUtil.writeElementAttributes( xmlw, map );
         xmlw.writeEndElement();
      }

      xmlw.writeEndElement();
   }

}
