package com.ellelia.xtest.coverage.internal.xml;

import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Contains method to collect itemRef ids and use the to map between itemRef and item
 */

public class CoverageInfoItemRefIdMapper {
	
	/**
	 * Must be set before mapping; a null map makes every lookup fail with an exception.
	 */
	private Map< String, String > itRefIdMap ;
	
	public String mapItemRefId ( Attributes cvgTagAttributes )
	throws SAXException {
		final String refId = cvgTagAttributes.getValue( "itemRef" ); //$NON-NLS-1$
		
		if (itRefIdMap == null) {
			throw new SAXException( "Item ref id map not set !" ) ;
		}
		
		if (refId == null) {
			throw new SAXException (
					"Coverage info attributes doesn't contains item reference attribute !" + //$NON-NLS-1$
					cvgTagAttributes
			) ;
		}
		
		// Returns null when the itemRef was not recorded for any Item.
		return itRefIdMap.get( refId );
		
	}
	
	public void setItemRefIdMap ( final Map< String, String > itemRefIdMap ) {
		this.itRefIdMap = itemRefIdMap ;
	}

}
