package com.ellelia.xtest.common.statistics.xml;

/**
 * This class provides xml tags values used when serializing or deserializing statistics information
 * 
 *
 */
public interface IStatisticsXMLConstants {
	
	/**
	 * The dumper writes these names and the initializer reads them back, so renaming any value
	 * makes previously written files unreadable.
	 */
	static final String STATISTICS_ROOT_TAG =	"statistics"; //$NON-NLS-1$
	static final String CATEGORY_TAG =	"category"; //$NON-NLS-1$
	static final String CATEGORY_NAME_ATTRIBUTE = "name"; //$NON-NLS-1$
	static final String CATEGORY_DATA_ATTRIBUTE = "data"; //$NON-NLS-1$
	static final String CATEGORY_STATCLASS_ATTRIBUTE = "statisticsClass"; //$NON-NLS-1$

}
