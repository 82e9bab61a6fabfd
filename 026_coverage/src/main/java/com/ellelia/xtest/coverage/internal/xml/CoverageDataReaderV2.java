/*
 * Reads version 2 reports, where coverage entries refer to items through an itemRef attribute
 * rather than directly. For each Item, the itemRef value is recorded against the item id before
 * the base reader builds the item. Every section reader is created by the base class and then
 * given that map. Decision readers also receive an element map.
 */
package com.ellelia.xtest.coverage.internal.xml;

import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.coverage.api.ICoverageSessionManager;
import com.ellelia.xtest.coverage.api.results.CoverableItem;
import com.ellelia.xtest.coverage.api.results.ICoverageInfo;
import com.ellelia.xtest.coverage.api.results.IDynamicCoverageInfo;
import com.ellelia.xtest.coverage.api.results.IStaticCoverageInfo;
import com.ellelia.xtest.coverage.factories.ICoverageInfoSAXReader;
import com.ellelia.xtest.coverage.factories.ICoverageInfoSAXReaderV2;
import com.ellelia.xtest.coverage.factories.ICoverageInfoXmlStorage;
import com.ellelia.xtest.testcases.api.ITestIdentifierService;
import com.ellelia.xtest.testcases.api.TestCaseIdentifier;

import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * A handler for SAX parser that parses the read part of the coverage
 * database.
 */

public class CoverageDataReaderV2
	extends CoverageDataReader {
	
	/**
	 * Maps itemRef values to item ids. It is replaced at each Stats start and filled from Item
	 * elements.
	 */
	private Map< String, String > itRefIdMap ;
	/**
	 * Created fresh for each Static section and passed to decision readers. Nothing in this class
	 * fills it.
	 */
	private Map< String, String > elemRefIdMap ;
	
	/**
	 * Creates a new instance of the reader.
	 */
	public CoverageDataReaderV2 (
			final String sCvgTypeVersion,
			final ReadLocation locationData,
			final ICoverageInfoXmlStorage< IStaticCoverageInfo > staticInfoStorage,
			final ICoverageInfoXmlStorage< IDynamicCoverageInfo > dynamicInfoStorage,
			final Map< String, TestCaseIdentifier > testReferences,
			final ITestIdentifierService.ITestIdentifierAdapter testIdentifierAdapter ) {
		super (
				sCvgTypeVersion,
				locationData,
				staticInfoStorage, 
				dynamicInfoStorage, 
				testReferences, 
				testIdentifierAdapter
		) ;
		this.itRefIdMap = new HashMap< String, String >  () ;
		this.elemRefIdMap = new HashMap< String, String > () ;
	}
	
	@Override
	public void startElement ( String sUri, String sLocalName, String sQName, Attributes attributes )
	throws SAXException {
		// The maps are replaced before calling super, because super creates the Static reader
		// there and this class's hook reads the field at that moment.
		if ("Stats".equals(sQName)) { //$NON-NLS-1$
			itRefIdMap = new HashMap< String, String > () ;
		} else if ("Static".equals(sQName)) { //$NON-NLS-1$
			elemRefIdMap = new HashMap< String, String > () ;
		}
		
		super.startElement(sUri, sLocalName, sQName, attributes);		
	}
	
	@SuppressWarnings( "unchecked" )
	@Override
	protected ICoverageInfoSAXReader< ? extends ICoverageInfo > getCoverageInfoReader (
			final ICoverageInfoXmlStorage< ? extends ICoverageInfo > storage,
			final String cvgTypeVersion,
			final ITestableInput testableInput,
			final Map< String, TestCaseIdentifier > tests,
			final Map< String, CoverableItem > items ) {

		ICoverageInfoSAXReader< ? extends ICoverageInfo > coverageInfoReader = super.getCoverageInfoReader (
				storage,
				cvgTypeVersion,
				testableInput,
				tests,
				items
		);

		// The cast assumes every storage returns a version 2 reader. Any other type fails with a
		// ClassCastException, while null passes through.
		ICoverageInfoSAXReaderV2 <? extends ICoverageInfo> readerV2 =
				(ICoverageInfoSAXReaderV2<? extends ICoverageInfo>) coverageInfoReader;
				
		if( readerV2 != null ) {
			readerV2.setItemRefIdMap( itRefIdMap ) ;
		}
		
		// Only decision readers take the element map. Every non-null reader gets the item map.
		if (readerV2 instanceof IDecisionCoverageInfoReaderV2) {
			IDecisionCoverageInfoReaderV2 decisionReader = (IDecisionCoverageInfoReaderV2) readerV2;
			
			decisionReader.setElementRefIdMap( elemRefIdMap );
		}
		
		return readerV2;
		
	}
	
	@Override
	protected void processCoverableAttributes ( Attributes attributes )
	throws SAXException {
		// The entry is added before the base checks run, so it stays even when the base rejects
		// the item. A missing itemRef puts a null key. For example, itemRef r1 with id 5 maps r1
		// to 5.
		itRefIdMap.put (
				UString.weakIntern (attributes.getValue ("itemRef")), //$NON-NLS-1$
				UString.weakIntern (attributes.getValue ("id")) //$NON-NLS-1$
		) ;
		super.processCoverableAttributes (attributes);
	}
	
	@Override
	protected String getReportVersion () {
		// Names the version 2 report format this reader stands for.
		return ICoverageSessionManager.COVERAGE_REPORT_VER2;
	}

}
