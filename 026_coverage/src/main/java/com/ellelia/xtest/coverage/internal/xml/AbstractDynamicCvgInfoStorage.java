/*
 * Writes dynamic coverage info to a StAX stream. store rejects infos that are not item dynamic
 * infos of this reader's type id, writes nothing for an empty results map, and otherwise opens a
 * DynCvg element. Inside it the subclass writes the item identifier and then the per-test data.
 * storeDynamicData joins element ids and counts into space-separated strings and passes them to a
 * handler callback, which either gets ids only or ids with counts.
 */
package com.ellelia.xtest.coverage.internal.xml;

import com.ellelia.xtest.coverage.api.results.CoverageDynamicData;
import com.ellelia.xtest.coverage.api.results.IDynamicCoverageInfo;
import com.ellelia.xtest.coverage.api.results.IItemDynamicCoverageInfo;
import com.ellelia.xtest.coverage.factories.ICoverageInfoXmlStorage;
import com.ellelia.xtest.coverage.infos.IntegerAsStringCache;
import com.ellelia.xtest.coverage.internal.CoverageException;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.util.Collection;
import java.util.Iterator;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Template for saving dynamic coverage info.
 */
public abstract class AbstractDynamicCvgInfoStorage implements ICoverageInfoXmlStorage<IDynamicCoverageInfo> {

   /**
    * Every stored info must report this same type id.
    */
   protected final String _sCvgTypeId;

   public AbstractDynamicCvgInfoStorage( String sCvgTypeId ) {
      _sCvgTypeId = sCvgTypeId;
   }

   @Override
   public void store( final IDynamicCoverageInfo toStore, final CoveredLocMetadata metadata, final XMLStreamWriter xmlw, IParasoftServiceContext context ) throws CoverageException, XMLStreamException {
      // The instanceof test also rejects a null info.
      if( !(toStore instanceof IItemDynamicCoverageInfo )){
         throw new CoverageException( "Result of illegal type received. A IItemDynamicCoverageInfo instance expected." );
      }
      IItemDynamicCoverageInfo info = (IItemDynamicCoverageInfo) toStore;
      if(!_sCvgTypeId.equals(info.getTypeId())) {
         throw new CoverageException( "Result of illegal coverage type received. Expected type: " + _sCvgTypeId  );
      }
      // With no results the DynCvg element is not written at all.
      if( info.getResultsMap().size() == 0 ) {
         //empty result: do not save
         return;
      }
      xmlw.writeStartElement( "DynCvg" );
      // Attributes must be written before any child content of DynCvg, so the identifier comes
      // before the coverage data.
      writeCovItemIdentifier(xmlw,info);
      storeDynamicCoverageInfo(xmlw, metadata, info);
      xmlw.writeEndElement();
   }
   
  
   /**
    * Writes attributes for coverable item identifier.
    */
   protected abstract void writeCovItemIdentifier(XMLStreamWriter xmlw, IItemDynamicCoverageInfo info) throws XMLStreamException ;

   /**
    * Writes dynamic coverage data into XML file
    * for each test execution involving item.
   */
   protected abstract void storeDynamicCoverageInfo( XMLStreamWriter xmlw, final CoveredLocMetadata metadata, IItemDynamicCoverageInfo info ) throws XMLStreamException;
   
   /**
    * For ids A, B with counts 1, 3 this builds "A B" and "1 3", and because 3 > 1 calls
    * handleCoverageAndCounts. With counts 1, 1 only handleCoverage("A B") is called and the counts
    * are dropped. An empty collection gives handleCoverage("").
    */
   protected final void storeDynamicData( final DynCvgInfoHandler handler, final Collection<CoverageDynamicData> data ) throws XMLStreamException {
      final Iterator<CoverageDynamicData> elemDataIter = data.iterator();
      int i = 0;
      boolean bStoreCounts = false;
      StringBuffer sbIds = new StringBuffer();
      StringBuffer sbCounts = new StringBuffer();
      while(elemDataIter.hasNext()){
         CoverageDynamicData singleData = elemDataIter.next();
         // The separator goes before each entry but the first, so there is no leading or trailing
         // space.
         if( i > 0 ) {
            sbIds.append( ' ' ); // space separated
            sbCounts.append( ' ' );
         }
         String sId = singleData.getCoverableElementId(); 
         // An id containing a space is still written unchanged; only a warning is logged.
         if( sId.indexOf(' ') != -1 ) {// space is the separator, warn if the id contains one
            Logger.getLogger().warnTrace( "Space character found in ID: "+sId );
         }
         sbIds.append( sId );
         sbCounts.append( getIntegerAsString(singleData.getCount()) );
         // Counts of 0 or 1 alone never cause the count list to be written.
         if( singleData.getCount() > 1 ) {
            bStoreCounts = true;
         }
         i++;
      }
      if(bStoreCounts) {
         handler.handleCoverageAndCounts( sbIds.toString(), sbCounts.toString() );
      } else {
         handler.handleCoverage( sbIds.toString() );
      }
      
   }

   protected String getIntegerAsString( Integer value ){
      return IntegerAsStringCache.getIntegerAsString( value );
   }
   
   /**
    * Each storeDynamicData call invokes one of these two methods, and only once.
    */
   protected static abstract  class DynCvgInfoHandler {
      abstract void handleCoverage( String sIds) throws XMLStreamException;
      
      abstract void handleCoverageAndCounts( String sIds, String sCounts) throws XMLStreamException;        
   };
}
