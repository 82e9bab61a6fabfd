package com.ellelia.xtest.common.xml;

/**
 * Interface containing tags and attribute names that are used in other modules
 */
public interface ICommonXmlTags {

  /**
   * Element name for a single property in the V2 format; its key and value are held in the key and
   * val attributes.
   */
  public static final String PROPERTY_V2_TAG = "Prop"; //$NON-NLS-1$
  public static final String PROPERTY_KEY_ATTR = "key"; //$NON-NLS-1$
  /**
   * Attribute for the property value in V2.
   */
  public static final String PROPERTY_VALUE_V2_ATTR = "val"; //$NON-NLS-1$

  /**
   * Common prefix for property value attribute.
   */
  public static final String VALUE_V2_PREFIX = "val"; //$NON-NLS-1$

  /**
   * Common postfix for list tags.
   */
  public static final String LIST_POSTFIX = "List"; //$NON-NLS-1$

  /**
   * Element name of the version information list.
   */
  public static final String VERSIONS_TAG = "VersionInfos"; //$NON-NLS-1$

}
