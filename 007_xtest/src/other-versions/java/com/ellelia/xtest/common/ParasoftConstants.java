package com.ellelia.xtest.common;

import com.ellelia.xtest.common.collections.UMap;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/******************************************************************************
 * Defines constants used between tools.
 *
 *****************************************************************************/
@SuppressWarnings("deprecation")
public final class ParasoftConstants {

  private ParasoftConstants() {}

  /**
   * Unknown number for the tool.
   */
  public static final int UNKNOWN_TOOL = 0;

  /**
   * Number used to identify Jtest.
   */
  public static final int JTEST_TOOL = 1;

  /**
   * Number used to identify .TEST.
   */
  public static final int DOTTEST_TOOL = 2;

  /**
   * Number used to identify C++test.
   */
  public static final int CPPTEST_TOOL = 3;

  /**
   * Number used to identify WebTest
   */
  public static final int WEBTEST_TOOL = 4;

  /**
   * Number used to identify XTest
   */
  public static final int XTEST_TOOL = 5;

  /**
   * Number used to identify Insure++.
   */
  public static final int INSURE_TOOL = 6;

  /**
   * Number used to identify BPEL
   */
  public static final int BPEL_TOOL = 7;
  
  /**
   * Number used to identify Virtualize
   */
  public static final int VIRTUALIZE_TOOL = 8;

  /**
   * Number used to identify Selenic
   */
  public static final int SELENIC_TOOL = 9;
  
  /**
   * The major license version.
   * @see #LIC_MINOR_VER
   */
  public static final int LIC_MAJOR_VER = 10;
  
  /**
   * The minor license version.
   * @see #LIC_MAJOR_VER
   */
  public static final int LIC_MINOR_VER = 6;
  
  /**
   * The identifier variable used by Xtest.
   * This value must match the controllerID provided by Xtest in the configuration
   * Key: controllerID
   * 
   */
  public static final String XTEST_TOOL_IDENTIFIER = "xtest";

  /**
   * The identifier used for identifying this product at licensing.
   */
  public static final String LIC_TOOL_ID = "ParasoftTest";
  /**
   * The identifier variable used by Jtest.
   * This value must match the controllerID provided by Jtest in the configuration
   * Key: controllerID
   */
  public static final String JTEST_TOOL_IDENTIFIER = "jtest";
  /**
   * The identifier variable used by .test.
   * This value must match the controllerID provided by .test in the configuration
   * Key: controllerID
   */
  public static final String DOTTEST_TOOL_IDENTIFIER = ".test";
  /**
   * The identifier variable used by C++test.
   * This value must match the controllerID provided by C++test in the configuration
   * Key: controllerID
   */
  public static final String CPPTEST_TOOL_IDENTIFIER = "c++test";
  /**
   * The identifier variable used by SOAtest.
   * This value must match the controllerID provided by SOAtest in the configuration
   * Key: controllerID
   */
  public static final String WEBTEST_TOOL_IDENTIFIER = "soatest";
  /**
   * The identifier variable used by Virtualize.
   * This value must match the controllerID provided by virtualize in the configuration
   * Key: controllerID
   */
  public static final String VIRTUALIZE_TOOL_IDENTIFIER = "virtualize";
  /**
   * The analyzer identifier used by .test.
   * This value must match the analyzerID provided by .test in the configuration
   * Key: analyzerID
   */
  public static final String DOTTEST_ANALYZER_IDENTIFIER = "dottest";
  /**
   * The identifier variable used by Selenic.
   * This value must match the controllerID provided by Selenic in the configuration
   * Key: controllerID
   */
  public static final String SELENIC_TOOL_IDENTIFIER = "selenic";
  /**
   * Returns a localized qualified identifier. This should be used in message
   * keys and generally whenever saying the DNS-based qualified identifier.
   * @param sQualifiedId The unlocalized qualified identifier.
   * @return the {@link #COMPANY_QUALIFIED_IDENTIFIER localized qualified id}.
   */
  public static String localizeQualifiedIdentifier ( String sQualifiedId ) {
    // Only a leading prefix is replaced. replaceFirst treats the prefix as a regex, so its dots
    // match any character.
    if( sQualifiedId.startsWith( DEFAULT_QUALIFIED_IDENTIFIER ) ) {
      return sQualifiedId.replaceFirst( DEFAULT_QUALIFIED_IDENTIFIER, COMPANY_QUALIFIED_IDENTIFIER );
    }
    return sQualifiedId;
  }

  /**
   * Returns a localized company name. This should be used whenever printing
   * the company name (in messages, etc).
   * @param sSetting The unlocalized setting.
   * @return the localized setting.
   */
  public static String localizeCompanyName( String sSetting ) {
    // The prefix is the last part of the qualified identifier, replaced by the lower-cased company
    // name.
    if( sSetting.startsWith( DEFAULT_COMPANY_NAME_PREFIX ) ) {
      return sSetting.replaceFirst( DEFAULT_COMPANY_NAME_PREFIX, COMPANY_NAME.toLowerCase() );
    }
    return sSetting;
  }

  /**
   * Gets the tool identifier mapped from given controllerId. The .test analyzer
   * identifier is mapped to the .test tool identifier.
   * @param sControllerId controllerId
   * @return tool identifier
   */
  public static String getToolIdentifier( String sControllerId ) {
    // The .test analyzer identifier maps to the .test tool identifier; any other value is returned
    // unchanged.
    return DOTTEST_ANALYZER_IDENTIFIER.equals( sControllerId ) ? ParasoftConstants.DOTTEST_TOOL_IDENTIFIER : sControllerId;
  }

  /**
   * Gets XTest tool name mapped from given controllerId.
   * @param sToolIdentifier controllerId
   * @return tool name
   */
  public static String getToolName( String sToolIdentifier ) {
    // Returns null for identifiers not in the map.
    return NAMES_MAP.get( sToolIdentifier );
  }

  /**
   * Gets XTest controllerId mapped from given tool name. It is reverse case to {@link #getToolName(String)}
   * @param sToolName tool name
   * @return controllerId
   */
  public static String getToolIdentifierForName( String sToolName ) {
    // The map is reversed on every call, so this costs as much as copying the map.
    return (String) UMap.reverse( NAMES_MAP ).get( sToolName );
  }

  /**
   * Get the tool ID based on the tool identifier. Returns {@link #UNKNOWN_TOOL} if tool id is undefined.
   * @param sToolIdentifier tool name identifier
   * @return tool id
   */
  public static int getToolId( String sToolIdentifier ) {
    Integer id = IDENTIFIERS_MAP.get( sToolIdentifier );
    // Identifiers not in the map give UNKNOWN_TOOL (0).
    return (id != null) ? id.intValue() : ParasoftConstants.UNKNOWN_TOOL;
  }

  /**
   * Get the tool identifier for the given tool id.
   * @param nToolId tool id
   * @return tool name identifier
   */
  public static String getToolIdentifier( int nToolId ) {
    // Returns null for ids without an identifier; INSURE, BPEL and UNKNOWN are not in the map.
    return (String) UMap.reverse( IDENTIFIERS_MAP ).get( Integer.valueOf( nToolId ) );
  }

  /****************************************************************
   * The company name. This should only be localized when it needs
   * to be displayed in the UI.
   ***************************************************************/
  public static final String COMPANY_NAME = Messages.ParasoftConstants_CompanyName;

  /** The company directory file name. */
  public static final String COMPANY_DIR_FILE_NAME = Messages.ParasoftConstants_CompanyDirFileName;

  /****************************************************************
   * Used for prefixing identifiers meant to be unique across the world.
   */
  private static final String DEFAULT_QUALIFIED_IDENTIFIER = "com.ellelia"; //$NON-NLS-1$

  /**
   * Used to prefix identifiers as above, but after final localization.
   */
  public static final String COMPANY_QUALIFIED_IDENTIFIER = Messages.ParasoftConstants_CompanyQualifiedIdentifier;

  /**
   * Default company name prefix, replaced by the localized company name.
   */
  private static final String DEFAULT_COMPANY_NAME_PREFIX = DEFAULT_QUALIFIED_IDENTIFIER.substring( DEFAULT_QUALIFIED_IDENTIFIER.lastIndexOf( '.' ) + 1 ); // INTENDED: do not translate

  public static final String XTEST_TOOL_NAME = Messages.ParasoftConstants_XtestToolName;

  public static final String UTA_TOOL_NAME = Messages.ParasoftConstants_UtaToolName;

  /**
   * Latest published version of the tools.
   */
  public static final String TOOL_PUBLIC_VERSION = "2023.2.0";

  /**
   * Version of the tools used for help.
   */
  public static final String TOOL_HELP_VERSION = "2023.2";

  public static final String JTEST_TOOL_NAME = "Jtest";
  public static final String CPPTEST_TOOL_NAME = "C++test";
  public static final String DOTTEST_TOOL_NAME = "dotTEST";
  public static final String WEBTEST_TOOL_NAME = "SOAtest";
  public static final String INSURE_TOOL_NAME = "Insure++";
  public static final String VIRTUALIZE_TOOL_NAME = "Virtualize";
  public static final String SELENIC_TOOL_NAME = "Selenic";

  /**
   * These are single-element arrays and the public final fields do not stop callers changing the
   * element.
   */
  public static final String[] STATIC_ANALYIS = new String[] { "static" };
  public static final String[] EXECUTION_ANALYIS = new String[] { "execution" };
  public static final String[] PRE_ANALYIS = new String[] { "pre-analysis" };

  /**
   * Synchronized map of tool names
   */
  private static final Map<String, String> NAMES_MAP;
  private static final Map<String, Integer> IDENTIFIERS_MAP;

  // initialized after the tool name constants so that they are already set
  static {
    // The maps must be filled after the name constants above are set; XTEST_TOOL_NAME is not a
    // compile-time constant, so the order in the file matters.
    NAMES_MAP = Collections.synchronizedMap( new HashMap<String,String>() );
    IDENTIFIERS_MAP = Collections.synchronizedMap( new HashMap<String,Integer>() );

    // Every identifier key must be unique and every name value must be unique, or the reverse
    // lookups lose entries.
    NAMES_MAP.put( ParasoftConstants.XTEST_TOOL_IDENTIFIER, ParasoftConstants.XTEST_TOOL_NAME );
    NAMES_MAP.put( ParasoftConstants.JTEST_TOOL_IDENTIFIER, ParasoftConstants.JTEST_TOOL_NAME );
    NAMES_MAP.put( ParasoftConstants.CPPTEST_TOOL_IDENTIFIER, ParasoftConstants.CPPTEST_TOOL_NAME );
    NAMES_MAP.put( ParasoftConstants.DOTTEST_TOOL_IDENTIFIER, ParasoftConstants.DOTTEST_TOOL_NAME );
    NAMES_MAP.put( ParasoftConstants.WEBTEST_TOOL_IDENTIFIER, ParasoftConstants.WEBTEST_TOOL_NAME );
    NAMES_MAP.put( ParasoftConstants.VIRTUALIZE_TOOL_IDENTIFIER, ParasoftConstants.VIRTUALIZE_TOOL_NAME );
    NAMES_MAP.put( ParasoftConstants.SELENIC_TOOL_IDENTIFIER, ParasoftConstants.SELENIC_TOOL_NAME );

    IDENTIFIERS_MAP.put( ParasoftConstants.XTEST_TOOL_IDENTIFIER, ParasoftConstants.XTEST_TOOL );
    IDENTIFIERS_MAP.put( ParasoftConstants.JTEST_TOOL_IDENTIFIER, ParasoftConstants.JTEST_TOOL );
    IDENTIFIERS_MAP.put( ParasoftConstants.CPPTEST_TOOL_IDENTIFIER, ParasoftConstants.CPPTEST_TOOL );
    IDENTIFIERS_MAP.put( ParasoftConstants.DOTTEST_TOOL_IDENTIFIER, ParasoftConstants.DOTTEST_TOOL );
    IDENTIFIERS_MAP.put( ParasoftConstants.WEBTEST_TOOL_IDENTIFIER, ParasoftConstants.WEBTEST_TOOL );
    IDENTIFIERS_MAP.put( ParasoftConstants.VIRTUALIZE_TOOL_IDENTIFIER, ParasoftConstants.VIRTUALIZE_TOOL );
    IDENTIFIERS_MAP.put( ParasoftConstants.SELENIC_TOOL_IDENTIFIER, ParasoftConstants.SELENIC_TOOL );
  }
}
