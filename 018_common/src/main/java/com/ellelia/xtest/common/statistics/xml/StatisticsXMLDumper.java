/*
 * Serializes an array of statistics objects into a DOM document whose nested category elements
 * follow each statistic's descriptor path. dump copies the input into a list and adds the root
 * element. dumpStats then consumes that list one path level at a time. getPartData pulls out the
 * entries that share the current prefix so they can be nested one level deeper, and the recursion
 * ends at leaves that carry the data and class attributes.
 */
package com.ellelia.xtest.common.statistics.xml;

import com.ellelia.xtest.common.statistics.CategoryDescriptor;
import com.ellelia.xtest.common.statistics.IDescriptor;
import com.ellelia.xtest.common.statistics.IStatistics;
import com.ellelia.xtest.common.xml.XMLException;
import com.ellelia.xtest.common.xml.XMLUtil;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * This class implements serialization of statistics information to an XML DOM node tree
 */

public class StatisticsXMLDumper {

	/**
	 * @param aStatistics - array of statistics data objects
	 * @return XML document containing all the stats from the passed array 
     * @throws XMLException
     */
	public Document dump( IStatistics [] aStatistics ) throws XMLException {
		// Copies the array into a list because dumpStats and getPartData remove entries as they
		// write them, which leaves the caller's array untouched.
		List<IStatistics> list = new ArrayList<IStatistics> ();		
		for ( IStatistics aStatistic : aStatistics ) {
			list.add( aStatistic );
		}
		
		Document document = XMLUtil.getCleanXmlDocument();
		
		Element rootElement = document.createElement( IStatisticsXMLConstants.STATISTICS_ROOT_TAG );
		document.appendChild( rootElement );
    
		// An empty array yields a document holding only the root element.
		if ( aStatistics.length < 1 ) return document;
    
		dumpStats( document, rootElement, list, 0 );
	    
		return document;
	}
  
	private void dumpStats( Document document, Element parentElement, List<IStatistics> aSubStatistics, int iLevel ) {
		// Each pass writes an element for the first remaining statistic's path element at iLevel,
		// then removes and nests every entry sharing that prefix, so the loop ends once all
		// entries are consumed.
		while ( !aSubStatistics.isEmpty() ) {
			IStatistics statData = aSubStatistics.get( 0 );
			String [] asCategories = statData.getDescriptor().getElements();
			
			String sCategory = asCategories [iLevel];
			Element element = document.createElement( IStatisticsXMLConstants.CATEGORY_TAG );
			element.setAttribute( IStatisticsXMLConstants.CATEGORY_NAME_ATTRIBUTE, sCategory );
			parentElement.appendChild( element );
			
			// if this is the last path element
			String [] asDescriptorElements = null;
			// In the leaf case the path ends at this level, so the element gets the statistic's
			// toString data and concrete class name, which StatisticsXMLInitializer reads back.
			if ( asCategories.length == iLevel + 1 ) {
				
				asDescriptorElements =  asCategories;
				
				element.setAttribute( IStatisticsXMLConstants.CATEGORY_DATA_ATTRIBUTE, statData.toString() );
				element.setAttribute( IStatisticsXMLConstants.CATEGORY_STATCLASS_ATTRIBUTE, statData.getClass().getName() );
				aSubStatistics.remove( 0 );
			} 
			else {
							
				// Otherwise the path, cut to iLevel + 1 elements, becomes the grouping prefix; for
				// path [A, B, C] at level 0 this is [A].
				asDescriptorElements =  new String[ iLevel + 1 ];
				System.arraycopy( asCategories, 0, asDescriptorElements, 0, iLevel + 1 );
			}
			
			IDescriptor descriptor =  new CategoryDescriptor( asDescriptorElements );
			// For example, remaining paths [A, B] and [A, C] at level 0 with prefix [A] both move
			// into partData, and the level 1 recursion writes B and C under the A element.
			List<IStatistics> partData = getPartData( descriptor, aSubStatistics );
			
			if ( !partData.isEmpty() ) dumpStats( document, element, partData, iLevel + 1 );
		}
	}

	/**
	 * Moves the matching statistics rather than copying them, so the caller's loop never writes
	 * them a second time.
	 */
	private static List<IStatistics> getPartData( IDescriptor descriptor, List<IStatistics> list ) {
		List<IStatistics> res = new ArrayList<IStatistics>();
		
		for ( int i = 0; i < list.size(); i++ ) {
			IStatistics stat = list.get( i );
			
			if ( stat.getDescriptor().isPartOf( descriptor ) ) {
				res.add( stat );
				list.remove( i );
				
				// Steps back after a removal because the next entry has shifted into index i.
				i--;
			}
		}
		
		return res;
	}  
}
