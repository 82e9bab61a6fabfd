/*
 * Reads static coverage info from XML through SAX callbacks. Opening the info tag records its
 * visibility, coverable item, line data and a fresh element list. Each nested CvgElem collects its
 * attributes and the source ranges of its Loc children, and closing it asks the subclass for an
 * element through createCoverableElement. Closing the info tag asks the subclass to build the info
 * from this protected state through createCvgInfo and appends it to the list returned by
 * getReadCoverage. Loc tags count only between a CvgElem start and end, because the range list
 * exists only then.
 */
package com.ellelia.xtest.coverage.internal.xml;

import com.ellelia.xtest.common.api.ISourceRange;
import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.common.xml.XMLUtil;
import com.ellelia.xtest.coverage.api.results.CoverableItem;
import com.ellelia.xtest.coverage.api.results.ICoverableElement;
import com.ellelia.xtest.coverage.api.results.IStaticCoverageInfo;
import com.ellelia.xtest.coverage.factories.ICoverageInfoSAXReader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Base class for static coverage info readers which need coverable elements. 
 */
public abstract class AbstractCvgStaticInfoReader<K extends ICoverableElement> extends DefaultHandler implements ICoverageInfoSAXReader<IStaticCoverageInfo> {

   protected final ITestableInput _testableInput; 
   private final String _sInfoTagName; // info tag name
   /**
    * Maps the "id" attribute of an info tag to its coverable item; an id missing from the map
    * yields a null item.
    */
   private final Map<String,CoverableItem> _items;
   
   /**
    * Elements of the info tag being read; created at its start and set back to null at its end.
    */
   private List<K> _coverableElems = null;
   /**
    * Taken from the "show" attribute; defaults to true when the attribute is absent.
    */
   protected boolean _bVisible = true;
   protected CoverableItem _coverableItem = null;
   /**
    * State of the CvgElem being read; both fields are non-null only between its start and end
    * tags.
    */
   private Map<String,String> _cvgElemMap = null;
   private List<ISourceRange> _ranges = null;
   protected String _sLines = null;
   protected String _sLineHashes = null;
  
   private final List<IStaticCoverageInfo> _readCvg;

   /**
    * Prefix for error messages; the missing attribute's name is appended to it.
    */
   static final String WRONGXML_MESSAGE = "Wrong XML format. Missing attribute: ";
   
   protected AbstractCvgStaticInfoReader( ITestableInput testableInput, String sInfoTagName, Map<String,CoverableItem> items ) {
      _testableInput = testableInput;
      _sInfoTagName = sInfoTagName;
      _items = items;
      _readCvg = new ArrayList<IStaticCoverageInfo>();
   }
   
   @Override
   public List<IStaticCoverageInfo> getReadCoverage() {
      return _readCvg;
   }
   
   
   @Override
   public void startElement( String sNamespaceURI, String sLocalName, String sQName, Attributes atts ) throws SAXException {

      // Tags are matched by qualified name, so a namespace prefix in the XML would stop a match.
      if( _sInfoTagName.equals( sQName ) ) {
         
         String sVisible = atts.getValue( "show" );
         // Boolean.valueOf ignores case, so "TRUE" gives true, while "false", "no" or "" all give
         // false.
         _bVisible = sVisible == null? true : Boolean.valueOf(sVisible);
         
         String sCoverableId = getCoverableItemId(atts);
         if( sCoverableId != null ) {
            _coverableItem = _items.get(sCoverableId );
         }
         _sLines = getLines( atts );
         _sLineHashes = getLineHashes(atts);
         // A new list per info tag keeps elements from leaking into the next info.
         _coverableElems = new ArrayList<K>();
         
      } else if( "CvgElem".equals( sQName ) ) {
         
         _ranges = new ArrayList<ISourceRange>();
         _cvgElemMap = getCvgElementAttributesToMap(atts);
         
      } else if( "Loc".equals( sQName ) && _ranges != null ) {
         Map<String,String> attrMap = new HashMap<String,String>();
         XMLUtil.processAttributesToMap( atts, attrMap );
         ISourceRange location = getSourceRange( attrMap );
         if( location != null ) {
            _ranges.add( location );
         }
      }
   }

   /**
    * Extracts coverable item id from static coverage info tag attributes.
    */
   protected String getCoverableItemId( Attributes staticCvgTagAttributes ) throws SAXException {
      return UString.weakIntern( staticCvgTagAttributes.getValue( "id" ));
   }
   
   /**
    * Extracts line ranges from static coverage info tag attributes.
    */
   protected String getLines( Attributes staticCvgTagAttributes ) throws SAXException {
      return staticCvgTagAttributes.getValue( "lns" );
   }

   /**
    * Extracts line hashes from static coverage info tag attributes.
    */
   protected String getLineHashes( Attributes staticCvgTagAttributes ) throws SAXException {
      return staticCvgTagAttributes.getValue( "lnHashes" );
   }
   
   /**
    * Copies coverage element XML attributes into a map.
    */
   protected Map<String,String> getCvgElementAttributesToMap( Attributes cvgElemAttributes ) {
      // A new map per CvgElem, so the element built at its end sees only its own attributes.
      Map<String,String> cvgElemMap = new HashMap<String,String>();
      XMLUtil.processAttributesToMap( cvgElemAttributes, cvgElemMap );
      return cvgElemMap;
   }
   
   @Override
   public void endElement( String sNamespaceURI, String sLocalName, String sQName ) throws SAXException {
      if( _sInfoTagName.equals( sQName ) ) {
         IStaticCoverageInfo info = createCvgInfo(); 
         // A null from the subclass aborts the whole parse rather than skipping this info.
         if( info == null ) {
            throw new SAXException( "Failed to create static coverage info" );
         }
         _readCvg.add( info );
         _coverableElems = null;
      } else if( "CvgElem".equals( sQName ) ) {
         // The element id comes from the CvgElem's "id" attribute; a null element from the
         // subclass is silently left out.
         if( _ranges != null && _cvgElemMap != null ) {
            String sId = _cvgElemMap.get( "id" );
            K cvgElem = createCoverableElement( _cvgElemMap, sId, _ranges );
            if( cvgElem != null ) {
               _coverableElems.add( cvgElem );
            }
         }
         // Clearing the range list makes any later Loc ignored until the next CvgElem opens.
         _ranges = null;
         _cvgElemMap = null;
      }
   }

   
   protected List<K> getCoverableElements() {
      // An info tag without elements yields null rather than an empty list.
      if( _coverableElems.size() <= 0 ) {
         return null;
      }
      return _coverableElems;
   }
   
   
   protected static ISourceRange getSourceRange( Map<String,String> attrMap ) {
      return XMLUtil.getSourceRange( attrMap );
   }

   /**
    * Creates coverable element basing on values stored in <code>elementMap</code>.
    * 
    * @param elementMap
    *           map containing coverable item--specific values(
    *           {@link #getCvgElementAttributesToMap(Attributes)}).
    * @param id
    *           coverable element id (unique inside coverable item).
    * @param lns
    *           list of all source ranges.
    * @return Coverable element.
    */
   protected abstract K createCoverableElement( Map<String,String> elementMap, String id, List<ISourceRange> lns );

   /**
    * Creates {@link IStaticCoverageInfo} from information stored in this Handler.
    */
   protected abstract IStaticCoverageInfo createCvgInfo();
   
}
