/*
 * Rebuilds statistics objects from an XML stream and adds them to the cache given at construction.
 * initialize parses the stream and walks the tree from the root. initChildren recurses depth-first
 * and extends a category path at each named category element. When an element carries both data
 * and class attributes, the cache creates an instance, which gets the path as its descriptor,
 * parses its data string and is added back to the cache.
 */
package com.ellelia.xtest.common.statistics.xml;

import com.ellelia.xtest.common.statistics.CategoryDescriptor;
import com.ellelia.xtest.common.statistics.IDescriptor;
import com.ellelia.xtest.common.statistics.IStatistics;
import com.ellelia.xtest.common.statistics.IStatisticsCache;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.common.xml.XMLException;
import com.ellelia.xtest.common.xml.XMLUtil;

import java.io.InputStream;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class implements deserialization of statistics information from an XML DOM node tree
 */

public class StatisticsXMLInitializer {

	/**
	 * This field supplies new statistics instances by class name and receives each rebuilt object.
	 */
	private IStatisticsCache _statCache = null;

	/**
	 * Constructor
	 * @param cache - the cache that will be passed to statistics objects during their deserialization
	 */
	public StatisticsXMLInitializer( IStatisticsCache cache ) {
		_statCache = cache;
	}

	/**
     * Initializes statistics data from the passed stream as a part of the passed cache object.
     * @param stream - a stream connected to an XML file or a resource
     */
	public void initialize( InputStream stream ) {
		// A parse failure gives null and is only logged, so nothing is added to the cache.
		Document xmlDocument = openXmlDoc( stream );
		if ( xmlDocument != null ) {
			Element rootElement = xmlDocument.getDocumentElement();
			initChildren( rootElement, UString.NO_LINES );
		}
	}

	private void initChildren( Element parentElement, String [] asParentCategories ) {
	    
		String [] asCategories = asParentCategories;
	    
	    // Only category elements extend the path; any other element, the root included, passes its
	    // parent's path unchanged to its children.
	    if ( IStatisticsXMLConstants.CATEGORY_TAG.equals( parentElement.getTagName() ) ) {
	    	
			// A nameless category returns before the child loop, so its whole subtree is skipped.
			if ( !parentElement.hasAttribute( IStatisticsXMLConstants.CATEGORY_NAME_ATTRIBUTE ) ) {
				Logger.getLogger().debug( "Category element found, but name not specified - skipped." ); //$NON-NLS-1$
				return;
			}

			String sCategoryName = parentElement.getAttribute( IStatisticsXMLConstants.CATEGORY_NAME_ATTRIBUTE );
				
			// Builds a new array instead of altering the parent's, so sibling elements keep
			// sharing the same parent path; parent [A] with name B gives [A, B].
			asCategories =  new String[ asParentCategories.length + 1 ];
			System.arraycopy( asParentCategories, 0, asCategories, 0, asParentCategories.length );
			asCategories [ asCategories.length - 1 ] = sCategoryName;
			
			// Only elements with both attributes, as StatisticsXMLDumper writes for leaves,
			// produce an object; other categories only add their name to the path.
			if ( parentElement.hasAttribute( IStatisticsXMLConstants.CATEGORY_DATA_ATTRIBUTE ) && 
			     parentElement.hasAttribute( IStatisticsXMLConstants.CATEGORY_STATCLASS_ATTRIBUTE ) ) {
				IDescriptor descriptor =  new CategoryDescriptor( asCategories );
				String sStatData = parentElement.getAttribute( IStatisticsXMLConstants.CATEGORY_DATA_ATTRIBUTE );
				String sStatClassName = parentElement.getAttribute( IStatisticsXMLConstants.CATEGORY_STATCLASS_ATTRIBUTE );
				IStatistics stats = null;
				
				try {
					// If the cache throws a reflection exception, it is logged and stats stays
					// null, so this element adds nothing, but its children are still visited.
					stats = _statCache.getClassForName( sStatClassName );
				} catch ( InstantiationException e ) {
					Logger.getLogger().error( e );
				} catch ( IllegalAccessException e ) {
					Logger.getLogger().error( e );
				}
				
				if ( stats != null ) {
					// The descriptor is set before resolveData and add, so the object carries its
					// full category path when it reaches the cache.
					stats.setDescriptor( descriptor );
					stats.resolveData( sStatData );
					_statCache.add( stats );
				}
			}
	    }
	    
	    if ( parentElement.hasChildNodes() ) {
	        NodeList nodeList = parentElement.getChildNodes();
	        int nodeListLength = nodeList.getLength();
	        
	        for ( int i=0; i<nodeListLength; i++ ) {
	            Node childNode = nodeList.item( i );
	      
	            // Only element children recurse; text and whitespace nodes between tags are
	            // ignored.
	            if ( childNode instanceof Element ) {
	                Element element = (Element) childNode;
	                initChildren( element, asCategories );
	            }
	        }
	    }
	}
	
	private static Document openXmlDoc( InputStream stream ) {
		Document xmlDocument = null;
		
		try {
			// A parse error is caught and logged at debug level only, and null is returned.
			xmlDocument = XMLUtil.getXmlDocument( stream );
		} catch ( XMLException xmle ) {
			Logger.getLogger().debug( "Error occured when opening XML document from file.", xmle ); //$NON-NLS-1$
		}
		
		return xmlDocument;
	}
}
