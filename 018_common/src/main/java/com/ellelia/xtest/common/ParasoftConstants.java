package com.ellelia.xtest.common;

import com.ellelia.xtest.common.collections.UMap;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Tool ids, identifiers and names; the two lookup maps below keep them in step.
 */
public final class ParasoftConstants{

  public static final int UNKNOWN_TOOL = 0;
  public static final int JTEST_TOOL = 1;
  public static final int DOTTEST_TOOL = 2;
  public static final int CPPTEST_TOOL = 3;
  public static final int WEBTEST_TOOL = 4;
  public static final int XTEST_TOOL = 5;
  public static final int INSURE_TOOL = 6;
  public static final int BPEL_TOOL = 7;
  public static final int VIRTUALIZE_TOOL = 8;
  public static final int SELENIC_TOOL = 9;

  public static final int LIC_MAJOR_VER = 10;

  public static final int LIC_MINOR_VER = 7;
  
  public static final String XTEST_TOOL_IDENTIFIER = "xtest"; //$NON-NLS-1$
  public static final String LIC_TOOL_ID =           "ParasoftTest"; //$NON-NLS-1$
  public static final String JTEST_TOOL_IDENTIFIER = "jtest"; //$NON-NLS-1$
  public static final String DOTTEST_TOOL_IDENTIFIER = ".test"; //$NON-NLS-1$
  public static final String CPPTEST_TOOL_IDENTIFIER = "c++test"; //$NON-NLS-1$
  public static final String WEBTEST_TOOL_IDENTIFIER = "soatest";//$NON-NLS-1$
  public static final String VIRTUALIZE_TOOL_IDENTIFIER = "virtualize";//$NON-NLS-1$
  public static final String DOTTEST_ANALYZER_IDENTIFIER = "dottest";//$NON-NLS-1$
  public static final String SELENIC_TOOL_IDENTIFIER = "selenic";//$NON-NLS-1$

  /**
   * These values come from Messages, so they are resolved from resources when this class loads.
   */
  public static final String COMPANY_NAME = Messages.ParasoftConstants_CompanyName;
  public static final String COMPANY_DIR_FILE_NAME = Messages.ParasoftConstants_CompanyDirFileName;

  private static final String DEFAULT_QUALIFIED_IDENTIFIER = "com.ellelia"; //$NON-NLS-1$
  private static final String DEFAULT_COMPANY_NAME_PREFIX = "parasoft"; //$NON-NLS-1$
  public static final String COMPANY_QUALIFIED_IDENTIFIER = Messages.ParasoftConstants_CompanyQualifiedIdentifier;

  public static final String XTEST_TOOL_NAME = Messages.ParasoftConstants_XtestToolName;
  public static final String UTA_TOOL_NAME = Messages.ParasoftConstants_UtaToolName;
  
  public static final String TOOL_PUBLIC_VERSION = "2025.2.0"; //$NON-NLS-1$
  public static final String TOOL_HELP_VERSION =   "2025.2"; //$NON-NLS-1$
  public static final String JTEST_TOOL_NAME = "Jtest"; //$NON-NLS-1$
  public static final String CPPTEST_TOOL_NAME = "C++test"; //$NON-NLS-1$
  public static final String DOTTEST_TOOL_NAME = "dotTEST"; //$NON-NLS-1$
  public static final String WEBTEST_TOOL_NAME = "SOAtest"; //$NON-NLS-1$
  public static final String INSURE_TOOL_NAME = "Insure++"; //$NON-NLS-1$
  public static final String VIRTUALIZE_TOOL_NAME = "Virtualize"; //$NON-NLS-1$
  public static final String SELENIC_TOOL_NAME = "Selenic"; //$NON-NLS-1$
  
  public static final String[] STATIC_ANALYIS = new String[] {"static"}; //$NON-NLS-1$
  public static final String[] EXECUTION_ANALYIS = new String[] {"execution"}; //$NON-NLS-1$
  public static final String[] TEST_CREATION_ANALYSIS = new String[] {"test-creation"}; //$NON-NLS-1$
  public static final String[] PRE_ANALYIS = new String[] {"pre-analysis"}; //$NON-NLS-1$

  private ParasoftConstants() {} // prevent user from instantiating class
  
  /**
   * Replaces the default qualified identifier prefix with the localized one.
   * Passes other package names unchanged.
   * 
   * @param sQualifiedId Qualified identifier
   * 
   * @return Localized key
   */
  public static String localizeQualifiedIdentifier(String sQualifiedId) {
    // Only a prefix match triggers the replacement; replaceFirst treats the identifier as a
    // regular expression, where the dot matches any character. Null input throws
    // NullPointerException.
    if (sQualifiedId.startsWith(DEFAULT_QUALIFIED_IDENTIFIER)) {
      return sQualifiedId.replaceFirst(DEFAULT_QUALIFIED_IDENTIFIER, COMPANY_QUALIFIED_IDENTIFIER);
    }
    
    return sQualifiedId;
  }
  
  /**
   * Replaces the default company name prefix with the localized company name.
   * 
   * @param sSetting Name
   * 
   * @return Localized name
   */
  public static String localizeCompanyName(String sSetting) {
    if (sSetting.startsWith(DEFAULT_COMPANY_NAME_PREFIX)) {
      // For example "parasoft.setting" becomes the localized company name in lower case followed
      // by ".setting".
      return sSetting.replaceFirst(DEFAULT_COMPANY_NAME_PREFIX, COMPANY_NAME.toLowerCase());
    }
    
    return sSetting;
  }

  public static String getToolIdentifier(String sControllerId){
    // Maps the analyzer identifier "dottest" to the tool identifier ".test"; all other values pass
    // through unchanged.
    if(DOTTEST_ANALYZER_IDENTIFIER.equals(sControllerId)){
      return DOTTEST_TOOL_IDENTIFIER;
    }
    return sControllerId;
  }

  
  /**
   * Returns tool name based on provided identifier.
   * 
   * @param sToolIdentifier The tool identifier
   *                        (see {@link #JTEST_TOOL_IDENTIFIER ParasoftConstants.*_TOOL_IDENTIFIER})
   * 
   * @return Tool name or <code>null<code> if such identifier has not been found
   */
  public static String getToolName(String sToolIdentifier) {
    return NAMES_MAP.get(sToolIdentifier);
  }

  /**
   * Returns tool identifier based on provided tool name.
   * 
   * @param sToolName The tool name
   *                  (see {@link #JTEST_TOOL_NAME ParasoftConstants.*_TOOL_NAME})
   * 
   * @return Tool identifier or <code>null<code> if such tool name has not been found
   */
  public static String getToolIdentifierForName(String sToolName) {
    // The reversed map is rebuilt on each call; if two identifiers shared a name, which one wins
    // would depend on UMap.reverse.
    return UMap.reverse(NAMES_MAP).get(sToolName);
  }

  /**
   * Returns tool id based on provided identifier.
   * 
   * @param sIdentifier The tool identifier
   *                    (see {@link #JTEST_TOOL_IDENTIFIER ParasoftConstants.*_TOOL_IDENTIFIER})
   * 
   * @return Tool id or {@link #UNKNOWN_TOOL ParasoftConstants.UNKNOWN_TOOL} 
   *         if such identifier has not been found
   */
  public static int getToolId(String sIdentifier) {
    Integer id = IDENTIFIERS_MAP.get(sIdentifier);
    // Unknown or null identifiers map to UNKNOWN_TOOL rather than failing.
    return id != null ? id.intValue() : UNKNOWN_TOOL;
  }

  /**
   * Returns tool identifier based on provided tool id.
   * 
   * @param nIdentifier The tool id
   *                    (see {@link #JTEST_TOOL ParasoftConstants.*_TOOL})
   * 
   * @return Tool identifier or <code>null<code> if such tool id has not been found
   */
  public static String getToolIdentifier(int nIdentifier) {
    return UMap.reverse(IDENTIFIERS_MAP).get(Integer.valueOf(nIdentifier));
  }

  
  
  //--------------------------------------------------------------------------//
  // Class members
  
  private static final Map<String, Integer> IDENTIFIERS_MAP = Collections.synchronizedMap(new HashMap<String, Integer>());
  private static final Map<String, String> NAMES_MAP = Collections.synchronizedMap(new HashMap<String, String>());

  static {
    NAMES_MAP.put(XTEST_TOOL_IDENTIFIER, XTEST_TOOL_NAME);

    NAMES_MAP.put(JTEST_TOOL_IDENTIFIER, JTEST_TOOL_NAME);
    NAMES_MAP.put(CPPTEST_TOOL_IDENTIFIER, CPPTEST_TOOL_NAME);
    NAMES_MAP.put(DOTTEST_TOOL_IDENTIFIER, DOTTEST_TOOL_NAME);
    NAMES_MAP.put(WEBTEST_TOOL_IDENTIFIER, WEBTEST_TOOL_NAME);
    NAMES_MAP.put(VIRTUALIZE_TOOL_IDENTIFIER, VIRTUALIZE_TOOL_NAME);
    NAMES_MAP.put(SELENIC_TOOL_IDENTIFIER, SELENIC_TOOL_NAME);

    IDENTIFIERS_MAP.put(XTEST_TOOL_IDENTIFIER, Integer.valueOf(XTEST_TOOL));

    IDENTIFIERS_MAP.put(JTEST_TOOL_IDENTIFIER, Integer.valueOf(JTEST_TOOL));
    IDENTIFIERS_MAP.put(CPPTEST_TOOL_IDENTIFIER, Integer.valueOf(CPPTEST_TOOL));
    IDENTIFIERS_MAP.put(DOTTEST_TOOL_IDENTIFIER, Integer.valueOf(DOTTEST_TOOL));
    IDENTIFIERS_MAP.put(WEBTEST_TOOL_IDENTIFIER, Integer.valueOf(WEBTEST_TOOL));
    IDENTIFIERS_MAP.put(VIRTUALIZE_TOOL_IDENTIFIER, Integer.valueOf(VIRTUALIZE_TOOL));
    IDENTIFIERS_MAP.put(SELENIC_TOOL_IDENTIFIER, Integer.valueOf(SELENIC_TOOL));
  }
}
