/*
 * Writes static coverage info as an XML element whose name the caller chooses. The element holds
 * the coverable item id, a show="false" attribute when the info does not affect metrics, and one
 * CvgElem child per coverable element. Each CvgElem carries subclass-supplied attributes plus "id"
 * and one Loc child per source range. These are the tag and attribute names
 * AbstractCvgStaticInfoReader reads.
 */
package com.ellelia.xtest.coverage.internal.xml;

import com.ellelia.xtest.common.api.ISourceRange;
import com.ellelia.xtest.common.xml.XMLUtil;
import com.ellelia.xtest.coverage.api.results.CoverableItem;
import com.ellelia.xtest.coverage.api.results.ICoverableElement;
import com.ellelia.xtest.coverage.api.results.IStaticCoverageInfo;
import com.ellelia.xtest.coverage.factories.ICoverageInfoXmlStorage;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Template for static coverage info objects.
 */
public abstract class AbstractStaticInfoStorage implements ICoverageInfoXmlStorage<IStaticCoverageInfo> {

   protected AbstractStaticInfoStorage() {}
   
   
   /**
    * Saves static coverage info as defined by parameters.
    * @param info coverage info to save
    * @param sElemName element name which sets info type
    * @param xmlw xml writer 
    * @throws XMLStreamException
    */
   protected void store( IStaticCoverageInfo info, String sElemName, XMLStreamWriter xmlw ) throws XMLStreamException {
   
      xmlw.writeStartElement( sElemName );
      final CoverableItem coverableItem = info.getCoverableItem();
      writeCovItemIdentifier( xmlw, coverableItem );
      // The show attribute is written only when false; when it is absent the reader treats the
      // info as visible.
      if( ! info.affectsMetrics()){ 
         xmlw.writeAttribute( "show", Boolean.FALSE.toString() );
      }
      // Attributes must all be written before writeCoverableElements opens the first child
      // element.
      writeCoverableElements( info, xmlw );
      xmlw.writeEndElement();
   }
   
   /**
    * Writes attributes for coverable item identifier (its id).
    */
   protected void writeCovItemIdentifier(XMLStreamWriter xmlw, CoverableItem item) throws XMLStreamException {
      xmlw.writeAttribute("id", item.getId());
   }

   /**
    * Writes coverable elements defined in coverage info
    * @throws XMLStreamException 
    */
   protected void writeCoverableElements( IStaticCoverageInfo info, XMLStreamWriter xmlw ) throws XMLStreamException {
      // Output order follows the info's id list; an id with no element list is skipped.
      List<String> elementIds = info.getCoverableElementIds();
      for( String sElementId : elementIds ) {
         List<ICoverableElement> elements = info.getCoverableElements( sElementId );
         if( elements == null ) {
            continue;
         }
         for( ICoverableElement element : elements ) {
            writeCoverableElement( element, xmlw );
         }
      }
   }
   
   protected void writeCoverableElement( ICoverableElement coverable, XMLStreamWriter xmlw ) throws XMLStreamException {
      xmlw.writeStartElement( "CvgElem" );
      Map<String, String> attributesMap = new HashMap<String, String>();
      appendAttributes( coverable, attributesMap );
      // Put after appendAttributes, so the element's own id replaces any "id" entry the subclass
      // added.
      attributesMap.put( "id", coverable.getId() );
      XMLUtil.writeElementAttributes(xmlw, attributesMap );
      List<ISourceRange> srcRanges = coverable.getSourceRanges();
      // Each range becomes an empty Loc element whose attributes come from the range's stored
      // properties.
      for( ISourceRange srcRange : srcRanges ) {
         xmlw.writeStartElement( "Loc" );
         Properties props = XMLUtil.storeSourceRange( srcRange );
         XMLUtil.writeElementAttributes(xmlw, props);
         xmlw.writeEndElement();
      }
      xmlw.writeEndElement();
   }

   /**
    * Appends element attributes defined in coverable element.
    */
   protected abstract void appendAttributes( ICoverableElement coverable, Map<String, String> attributesMap );
}
