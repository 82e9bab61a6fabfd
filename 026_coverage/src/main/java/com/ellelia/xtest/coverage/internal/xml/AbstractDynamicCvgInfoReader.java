package com.ellelia.xtest.coverage.internal.xml;

import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.coverage.CoverageDynamicDataCache;
import com.ellelia.xtest.coverage.api.results.CoverageDynamicData;
import com.ellelia.xtest.coverage.api.results.IDynamicCoverageInfo;
import com.ellelia.xtest.coverage.factories.ICoverageInfoSAXReader;
import com.ellelia.xtest.coverage.infos.DynamicCoverageInfo;
import com.ellelia.xtest.testcases.api.TestCaseIdentifier;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads dynamic coverage info for each item and corresponding coverable elements.
 * <p>
 * Template must implement abstract method {@link #getTestCaseIdentifier(Attributes)}
 * which extracts test case identifier from XML attributes.
 */
public abstract class AbstractDynamicCvgInfoReader extends DefaultHandler implements ICoverageInfoSAXReader<IDynamicCoverageInfo> {

   private final String _sCvgType;
   private final ITestableInput _testableInput; 
   private final List<IDynamicCoverageInfo> _readCvg;

   // values read from xml:
   private String _sCoverableItemId = null;
   // map result per test case:
   private Map<TestCaseIdentifier, Collection<CoverageDynamicData>> _resultsMap = null;
   
   public AbstractDynamicCvgInfoReader( String sCvgTypeId, ITestableInput testableInput ) {
      _sCvgType = sCvgTypeId;
      _testableInput = testableInput;
      _readCvg = new ArrayList<IDynamicCoverageInfo>();
   }

   @Override
   public List<IDynamicCoverageInfo> getReadCoverage() {
      return _readCvg;
   }

   @Override
   public void startElement( String sNamespaceURI, String sLocalName, String sQName, Attributes atts ) throws SAXException {
      if( "DynCvg".equals( sQName ) ) {
         // A new map per DynCvg tag; CtxCvg tags outside one would fail on a null map.
         _resultsMap = new HashMap<TestCaseIdentifier, Collection<CoverageDynamicData>>();
         _sCoverableItemId = getCoverableItemId( atts );
      } else if( "CtxCvg".equals( sQName ) ) {
         readDynamicData(atts);
      }
   }

   /**
    * Extracts coverable item id from XML attributes of coverable item context.
    */
   protected String getCoverableItemId( Attributes dynCvgTagAttributes ) throws SAXException {
      return UString.weakIntern( dynCvgTagAttributes.getValue( "item" ));
   }
   
   @Override
   public void endElement( String sNamespaceURI, String sLocalName, String sQName ) throws SAXException {
      if( "DynCvg".equals( sQName ) ) {
         final IDynamicCoverageInfo info = createCvgInfo();
         // Unlike the static reader, an info that cannot be built is logged and skipped, not
         // fatal.
         if( info != null ) {
            _readCvg.add(info);
         }
         // Reset so that values of one DynCvg tag never leak into the next.
         _resultsMap = null;
         _sCoverableItemId = null;
      }
   }
   
   /**
    * Extracts test case identifier from coverage info XML attributes.
    */
   protected abstract TestCaseIdentifier getTestCaseIdentifier(Attributes attributes) throws SAXException;
   
   /**
    * Subclasses may override this to map one CtxCvg tag to several test cases via the list
    * overload.
    */
   protected void readDynamicData( final Attributes attributes ) throws SAXException {
      // read test case identifier
      final TestCaseIdentifier tcIdentifier = getTestCaseIdentifier(attributes);
      
      // read covered elements ids and execution counters
      final String sCoverablesList = UString.weakIntern( attributes.getValue( "ids" ) );   
      readDynamicDataForTestcase(attributes, tcIdentifier, sCoverablesList );
   }

   /**
    * Puts dynamic data read from attributes into <code>_resultsMap</code> for the test case.
    */
   protected void readDynamicDataForTestcase( final Attributes attributes, final TestCaseIdentifier tcIdentifier, final String sCoverablesList ) throws SAXException {
      final Collection<CoverageDynamicData> data = getDynamicData( attributes, sCoverablesList );
      // A repeated test case identifier inside one DynCvg replaces the earlier data.
      _resultsMap.put(tcIdentifier, data);
   }
   
   /**
    * Puts dynamic data read from attributes into <code>_resultsMap</code> for each test case.
    */
   protected void readDynamicDataForTestcase( final Attributes attributes, final List<TestCaseIdentifier> tcIdentifiers, final String sCoverablesList ) throws SAXException {
      // One shared collection is stored for every test case, so changing it affects them all.
      final Collection<CoverageDynamicData> data = getDynamicData( attributes, sCoverablesList );
      for (TestCaseIdentifier tcIdentifier: tcIdentifiers) {
         _resultsMap.put(tcIdentifier, data);
      }
   }
   
   /**
    * Returns dynamic data loaded for current coverable item.
    */
   private Collection<CoverageDynamicData> getDynamicData( final Attributes attributes, final String sCoverablesList ) throws SAXException {
      // read covered elements ids
      if (sCoverablesList == null) {
         // The message names both attribute names, since subclasses may read the list from either.
         throw new SAXException(new StringBuilder(String.valueOf(Messages.WRONG_XML_MESSAGE)).append("ids")
               .append(" / ").append("elemRefs").toString());
      }
      
      // read execution counters
      final String sCountsList  = attributes.getValue( "cnts" );         
      
      // fetch cached data or create a new one
      final Collection<CoverageDynamicData> data = CoverageDynamicDataCache.getDynamicDataCollection(sCoverablesList, sCountsList);
      // A null result means the ids and counts lists could not be paired up, for example by
      // differing lengths.
      if(data == null) {
         throw new SAXException( "Inconsistent coverage dynamic data for coverable: " + _sCoverableItemId );
      }
      return data ;
   }

   /**
    * Returns the main coverage info object built from information read between <DynCvg></DynCvg> tags
    * or null if failed to build.
    */
   private IDynamicCoverageInfo createCvgInfo() {
      // Items without an id or without any CtxCvg data yield no info.
      if( _sCoverableItemId == null ) {
         Logger.getLogger().warn("Failed to read dynamic coverage info. No coverable item id.");
         return null;
      }
      if( _resultsMap.isEmpty() ) {
         Logger.getLogger().warn("Failed to read dynamic coverage info. Results map is empty.");
         return null;
      }
      return new DynamicCoverageInfo( _sCvgType, _testableInput, _sCoverableItemId, _resultsMap );
   }
}
