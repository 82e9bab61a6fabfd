package com.ellelia.xtest.lic.client.internal.validator;

/**
 * Collection of id's of codes that specify individual product features.
 *
 */
public interface IFeatureIds {

  /**
   * None of the product features were activated.
   */
  public static final int F_NONE = 0;

  // Base Jtest product specific features /////////////////////////////////////

  /**
   * The final Jtest product itself. Without this flag, other product specific flags are useless.
   */
  public static final int F_CW = (1 << 0);

  /**
   * Run command line version of Jtest.
   */
  public static final int F_CW_CMD_LINE = (1 << 1);

  /**
   * Edit rules Wizard feature.
   */
  public static final int F_CW_RULE_WIZARD = (1 << 2);

  // Base Ctest product specific features /////////////////////////////////////

  /**
   * The final Ctest product itself. Without this flag, other product specific flags are useless.
   */
  public static final int F_CTEST = (1 << 0);

  /**
   * Run command line version of Ctest.
   */
  public static final int F_CTEST_CMD_LINE = (1 << 1);

  /**
   * Commit to Ctest Team Server.
   */
  public static final int F_CTEST_TEAM_SERVER = (1 << 2);

  /**
   * Static analysis.
   */
  public static final int F_CTEST_STATIC = (1 << 3);

  /**
   * Dynamic analysis.
   */
  public static final int F_CTEST_DYNAMIC = (1 << 4);

  /**
   * Uses GRS reports in NAnt/MSBuild.
   */
  public static final int F_CTEST_GRS = (1 << 5);

  /**
   * Extended Command line.
   * The user can specify instructions to Ctest, such as coding standard, in the command line.
   */
  public static final int F_CTEST_EXTENDED_CMD = (1 << 6);

  /**
   * Source Unit Testing Capabilities.
   * These include:
   *  1. The ability to generate individual unit test harnesses, a corresponding makefile
   *  and a shell file to run the tests on a target of the Test
   *  Harness Shell. This implies that dynamic analysis is activated.
   *  2. The ability to only generate the unit test harnesses, a corresponding makefile for
   *  use in an automated build system. This implies that static analysis is activated.
   */
  public static final int F_CTEST_SOURCE_UNIT_TESTING = (1 << 7);

  /**
   * Export Source Unit tests to a GRDX file.
   */
  public static final int F_CTEST_EXPORT_SOURCE_TEST = (1 << 8);

  /**
   * LCS version of Ctest supports Fake Static Mode.
   */
  public static final int F_CTEST_LCS = (1 << 9);

  /**
   * Desktop Command line Edition of Ctest.
   */
  public static final int F_CTEST_DESKTOP_CMD = (1 << 10);
  
  /**
   * Bug Detective (Advanced Check Explain) Edition of Ctest.
   */
  public static final int F_CTEST_BUG_DETECTIVE = (1 << 11);

  /**
   * Allows to detect errors using Ctest Embedded Support products.
   */
  public static final int F_CTEST_EMBEDDED_SUPPORT = (1 << 12);
  
  /**
   * Imports native Tests.
   */
  public static final int F_CTEST_NATIVE_TESTS_IMPORT = (1 << 13);
  
  /**
   * Code Review
   */
  public static final int F_CTEST_CODE_REVIEW = (1 << 14);
  
  /**
   * Application Monitoring
   */
  public static final int F_CTEST_APPLICATION_MONITORING = (1 << 15);
  
  /**
   * Runtime Error Detection
   */
  public static final int F_CTEST_RUNTIME_ERROR_DETECTION = (1 << 16);
  
  /**
   * Distributed Test Mode
   */
  public static final int F_CTEST_DTP = (1 << 17);
  
  /**
   * Unit Test Support
   */
  public static final int F_CTEST_UNIT_TEST = (1 << 18);
  
  /**
   * Code coverage
   */
  public static final int F_CTEST_COVERAGE = (1 << 19);
  
  /**
   * Assembly code coverage
   */
  public static final int F_CTEST_ASSEMBLY_COVERAGE = (1 << 20);
  
  /**
   * DTP publish
   */
  public static final int F_CTEST_DTP_PUBLISH = (1 << 21);
  
  /**
   * MISRA Rules
   */
  public static final int F_CTEST_MISRA_RULES = (1 << 22);
  
  /**
   * Security Rules
   */
  public static final int F_CTEST_SECURITY_RULES = (1 << 23);
  
  /**
   * MISRA 2012 Rules
   */
  public static final int F_CTEST_MISRA_2012_RULES = (1 << 24);
  
  /**
   * AUTOSAR Rules
   */
  public static final int F_CTEST_AUTOSAR_RULES = (1 << 25);
  
 /**
   * SEI-CERT C Rules
   */
  public static final int F_CTEST_SEI_CERT_C_RULES = (1 << 26);
  
 /**
  * HIC++ Rules
  */
  public static final int F_CTEST_HIC_RULES = (1 << 27);
  
 /**
   * JSF Rules
   */
  public static final int F_CTEST_JSF_RULES = (1 << 28);
  
 /**
   * SEI-CERT C++ Rules
   */
  public static final int F_CTEST_SEI_CERT_CPP_RULES = (1 << 29);
  
  /**
   * OWASP Rules
   */
  public static final int F_CTEST_OWASP_RULES = (1 << 30);

  /**
   * CWE Rules
   */
  public static final int F_CTEST_CWE_RULES = (1 << 31);

  // Base Test(NET) product specific features /////////////////////////////////

  /**
   * The final Test(NET) product itself. Without this flag, other product specific flags are useless.
   */
  public static final int F_TEST_NET = (1 << 0);

  /**
   * Static Analysis feature.
   */
  public static final int F_TEST_NET_STATIC = (1 << 1);

  /**
   * Dynamic Analysis feature.
   */
  public static final int F_TEST_NET_DYNAMIC = (1 << 2);

  /**
   * Command line feature.
   */
  public static final int F_TEST_NET_CMD_LINE = (1 << 3);

  /**
   * Server feature.
   * When running with Server feature, all local run results are published to
   * the server. In addition to, user can request server to buld his local
   * source tree and perform static analysis of the code that should result with
   * the same warnings as executed locally. Edition of the server will limit
   * lisnces for additional users that can connect to the server.
   */
  public static final int F_TEST_NET_TEAM_SERVER = (1 << 4);
  /**
   * Bit masks for this product group continue in sequence from bit 5. Bit 9 is skipped here, and
   * the next mask is bit 10.
   */
  public static final int F_TEST_NET_GRS = (1 << 5);
  public static final int F_TEST_NET_NUNIT = (1 << 6);
  public static final int F_TEST_NET_SECURITY = (1 << 7);
  public static final int F_TEST_NET_BUG_DETECTIVE = (1 << 8);
  /**
   * Bit 9 is not assigned in this group.
   */
  public static final int F_TEST_NET_TRACER = (1 << 10);
  public static final int F_TEST_NET_CODE_REVIEW = (1 << 11);
  public static final int F_TEST_NET_COMPACT_FRAMEWORK_TESTING = (1 << 12);
  public static final int F_TEST_NET_DTP = (1 << 13);
  public static final int F_TEST_NET_UNIT_TEST = (1 << 14);
  public static final int F_TEST_NET_COVERAGE = (1 << 15);
  public static final int F_TEST_NET_DESKTOP_CMD = (1 << 16);
  public static final int F_TEST_NET_DTP_PUBLISH = (1 << 17);
  public static final int F_TEST_NET_OWASP_RULES = (1 << 18);
  public static final int F_TEST_NET_CWE_RULES = (1 << 19);
  public static final int F_TEST_NET_SECURITY_RULES = (1 << 20);
  public static final int F_TEST_NET_PCI_DSS_RULES = (1 << 21);

  // Server product specific features /////////////////////////////////////////

  /**
   * Product Features, indicates that this this a Lite instance
   */
  public static final int F_LITE = (1 << 0);

  /**
    * The license of server is permitted to run in Insure environment.
    */
  public static final int F_INSURE = (1 << 1);

  /**
    * The license of server with TCA feature is issued.
    */
  public static final int F_TCA = (1 << 2);

  /**
    * Inuse control is enabled on the server.
    */
  public static final int F_INUSE = (1 << 3);

  /**
    * The license of server is permitted to run on the 64 bits platform.
    */
  public static final int F_64BIT = (1 << 4);

  /**
    * The checking of client thread quota is enabled on the server.
    */
  public static final int F_THREADS = (1 << 5);

  /**
    * The licensing of run-time license files is enabled
    * (see RTLIC).
    */
  public static final int F_RT_LICENSE = (1 << 6);

  /**
    * Run-time license files can be issued setting the number of
    * threads allowed.
    */
  public static final int F_RTLIC_THREAD = (1 << 7);

  /**
    * The run-time license is supported by the license server.
    */
  public static final int F_RTLIC_REQ = (1 << 8);

  /**
    * The Server does not serve any product:
    * It will only issue run time licenses (for embedded products)
    */
  public static final int F_LSERVER_ONLY = (1 << 9);

  // Base JTEST product specific features /////////////////////////////////////

  /**
    * The final jtest product itself. Without this flag, other product
    * specific flags are useless.
    */
  public static final int F_JT = (1 << 0);

  /**
   * The Dynamic Analysis feature of Parasoft Jtest.
   */
  public static final int F_JT_DYNAMIC = (1 << 1);

  /**
   * The Unit Testing feature of Parasoft Jtest. This used to be called "Generate Junit Files".
   * Note that this feature was renamed F_JT_UNIT_TESTING
   * when unit testing was expanded to include test templates and test case generation.
   *
   * This feature flag indicates that support for JUnit generation was sniffed
   * from another products configuration. It is no longer active by default.
   */
  public static final int F_JT_JUNIT = (1 << 2);

  /**
   * The Test Agent feature enables functional Jtest tests to run locally
   * or get executed on another (potentially even remote) machine.
   */
  public static final int F_JT_AGENT = (1 << 3);

  /**
   * This feature includes the ability to use both test case param and JCU param generation,
   * if either of them are used in the desktop and/or by using command line configuration.
   */
  public static final int F_JT_TEST_CASE_PARAMETERIZATION = (1 << 4);

  /**
   * Leaves this gap in case if we have some GRT-specific not-binary features,
   * such as "supports x number of remote machines"
   */
  public static final int F_JT_GRT = (1 << 5);

  // Sniffable SPECIFIC FEATURES ///////////////////////////////////////////////

  /**
   * Test Case Sniffer.
   * This is actually the feature of sniffing sniffer, a specific sniffer option.
   * Aside from allowing extracting the product specific features, this sniffer
   * feature is sniffable as well, meaning that it can be used to activate
   * features and functionality that can be later activated by sniffing
   * knowledge from another products configuration.
   * The point is that no matter what product you run the Tools->TestCaseSniffer
   * option from, then the sniffed product will be activated from the
   * contents of the sniffer configuration, and other testcase sniffer
   * settings such as generating unit tests will also be presented.
   */
  public static final int F_JT_TEST_CASE_SNIFFER = (1 << 6);

  // standard flags to tell what modes should be activated

  /**
    * This flag indicates that a coding standards sniffer option is enabled
    * for views etc, if this option is sniffed from another product configuration.
    */
  public static final int F_JT_CODING_STANDARDS = (1 << 7);

  /**
    * This flag indicates that a Unit Testing sniffer option is enabled
    * in views etc, if this option is sniffed from another product configuration.
    */
  public static final int F_JT_UNIT_TESTING = (1 << 8);
  /** @see #F_CTEST_LCS */
  public static final int F_JT_LCS = (1 << 9);
  /** @see #F_CW_RULE_WIZARD */
  public static final int F_JT_RULE_WIZARD = (1 << 10);
  /** @see #F_CW_CMD_LINE */
  public static final int F_JT_COMMAND_LINE_MODE = (1 << 11);

  // Flags indicates what modes actually exist in the product //////////////////
  //
  // For modes that we want to sniff from other product configuration,
  // we have corresponding sniffer based flags presented below ( F_JT_***_MODE flags ):

  /** @see #F_TEST_NET_STATIC */
  public static final int F_JT_STATIC = (1 << 12);
  /**
   * In this group each flag takes a single bit. Flags can be combined with OR and tested with AND
   * against a product's feature word.
   */
  public static final int F_JT_SECURITY = (1 << 13);

  // This flag is used only in server licensing, indicating that
  // jtest should be able to produce WebTestGUI test skeletons etc:

  /** @see #F_CTEST_EXPORT_SOURCE_TEST */
  public static final int F_JT_BLACK_BOX = (1 << 14);
  public static final int F_JT_DEMO = (1 << 15);

 /** @see #F_CTEST_BUG_DETECTIVE */
  public static final int F_JT_BUG_DETECTIVE = (1 << 16);

 /** @see #F_TEST_NET_TRACER */
  public static final int F_JT_TRACER = (1 << 17);
  
  /** @see #F_CTEST_RUNTIME_ERROR_DETECTION */
  public static final int F_JT_RUNTIME_ERROR_DETECTION = (1 << 18);

  /** @see #F_CTEST_CODE_REVIEW*/
  public static final int F_JT_CODE_REVIEW = (1 << 19);
  
  /** @see #F_CTEST_DTP */
  public static final int F_JT_DTP = (1 << 20);
  
  /** @see #F_CTEST_COVERAGE */
  public static final int F_JT_COVERAGE = (1 << 21);
  
  /** @see #F_CTEST_DESKTOP_CMD */
  public static final int F_JT_DESKTOP_CMD = (1 << 22);
  
  /** @see #F_CTEST_DTP_PUBLISH */
  public static final int F_JT_DTP_PUBLISH = (1 << 23);
  
  /** @see #F_CTEST_UNIT_TEST */
  public static final int F_JT_UT_BULK_CREATION = (1 << 24);
  /**
   * The value continues the Jtest sequence at bit 25.
   */
  public static final int F_JT_UT_SPRING = (1 << 25);
  
  /**
   * Bit 26 of the Jtest group.
   */
  public static final int F_JT_CHANGE_BASED_TESTING = (1 << 26);
 
 /** @see #F_CTEST_OWASP_RULES */
  public static final int F_JT_OWASP_RULES = (1 << 27);

 /** @see #F_CTEST_CWE_RULES */
  public static final int F_JT_CWE_RULES = (1 << 28);
  
  /** @see #F_CTEST_UNIT_TEST */
  public static final int F_JT_UT_TIER_1 = (1 << 29);
  /** @see #F_CTEST_UNIT_TEST */
  public static final int F_JT_UT_TIER_2 = (1 << 30);
  /** @see #F_CTEST_UNIT_TEST */
  public static final int F_JT_UT_TIER_3 = (1 << 31);
  /** @see #F_CTEST_UNIT_TEST */
  public static final int F_JT_UT_TIER_4 = (1 << 1);

  /**
   * Bit 2 of the Jtest group is also used by F_JT_JUNIT, so the two masks are equal.
   */
  public static final int F_JT_PCI_DSS_RULES = (1 << 2);

  // Other GLMConstants tag specific flags /////////////////////////////////////

  public static final int F_INSLOG = (1 << 0);
  /**
   * Values restart at bit 0 for each product group. The same number means different features
   * depending on which product's feature word it is tested against.
   */
  public static final int F_WK = (1 << 0);
  public static final int F_WK_DATARECON = (1 << 1);
  public static final int F_WK_SERVER = (1 << 2);
  public static final int F_WK_100 = (1 << 3);
  public static final int F_WK_500 = (1 << 4);
  public static final int F_WK_1000 = (1 << 5);
  public static final int F_WK_5000 = (1 << 6);
  public static final int F_WK_10000 = (1 << 7);
  public static final int F_WK_25000 = (1 << 8);
  /**
   * Bit 9 sits between the count tiers. It marks the LCS variant, as bit 9 does in several other
   * groups.
   */
  public static final int F_WK_LCS = (1 << 9);
  public static final int F_WK_UNLIMITED = (1 << 10);
  public static final int F_WK_SOAP = (1 << 11);
  public static final int F_WK_SERVICE = (1 << 12);
  public static final int F_WK_GRT = (1 << 13);
  public static final int F_WK_WEBBOX = (1 << 14);
  public static final int F_WK_RULE_CREATION = (1 << 15);
  public static final int F_WK_SOAPBOX = (1 << 16);
  public static final int F_WK_GROUPWARE = (1 << 17);
  public static final int F_WK_200 = (1 << 18);
  public static final int F_WK_300 = (1 << 19);
  public static final int F_WK_400 = (1 << 20);
  public static final int F_WK_600 = (1 << 21);
  public static final int F_WK_700 = (1 << 22);
  public static final int F_WK_800 = (1 << 23);
  public static final int F_WK_900 = (1 << 24);
  public static final int F_WK_1500 = (1 << 25);
  public static final int F_WK_2000 = (1 << 26);
  public static final int F_WK_2500 = (1 << 27);
  public static final int F_WK_3000 = (1 << 28);
  public static final int F_WK_4000 = (1 << 29);
  public static final int F_WK_TCM = (1 << 30);
  /**
   * Bit 31 is the int sign bit, so this mask is negative as an int value. Compare it with a
   * bitwise AND, not by magnitude.
   */
  public static final int F_WK_SECURITY = (1 << 31);

  // STP product specific features ///////////////////////////////////////////

  /**
    * The final webtest product itself. Without this flag, other product
    * specific flags are useless.
    */
  public static final int F_WEBTEST = (1 << 0);
  /** @see #F_CW_RULE_WIZARD */
  public static final int F_WEBTEST_RULE_WIZARD = (1 << 1);
  /** @see #F_CW_CMD_LINE */
  public static final int F_WEBTEST_CMD_LINE = (1 << 2);
  /**
   * These WebTest masks take bits 3 through 8. Bit 9 is not assigned, and the next mask is bit 10.
   */
  public static final int F_WEBTEST_SOA = (1 << 3);
  public static final int F_WEBTEST_WEB = (1 << 4);
  public static final int F_WEBTEST_WEB_SERVICE = (1 << 5);
  public static final int F_WEBTEST_SOA_JTEST = (1 << 6);
  public static final int F_WEBTEST_STUB = (1 << 7);
  public static final int F_WEBTEST_STUB_SERVER = (1 << 8);

  /** Controls Message packs for VT engine */
  public static final int F_WEBTEST_MESSAGE_PACKS = (1 << 10); //1024

  /** Controls number of performed actions for Advanced Test Generation */
  public static final int F_WEBTEST_ADV_TEST_GEN_DESKTOP = (1 << 11); //2048
  /** Controls number of performed actions for Advanced Test Generation */
  public static final int F_WEBTEST_ADV_TEST_GEN_5 = (1 << 12); //4096
  /** Controls number of performed actions for Advanced Test Generation */
  public static final int F_WEBTEST_ADV_TEST_GEN_25 = (1 << 13); //8192
  /** Controls number of performed actions for Advanced Test Generation */
  public static final int F_WEBTEST_ADV_TEST_GEN_100 = (1 << 14); //16384

  // Insure product specific features ////////////////////////////////////////

  // Value can not exceed 'int' max value
  public static final int F_ELT = (1 << 0);
  /**
   * The numeric suffixes are count tiers, each on its own bit. The bit order does not follow
   * numeric order, because bit 9 is LCS.
   */
  public static final int F_ELT_100 = (1 << 1);
  public static final int F_ELT_200 = (1 << 2);
  public static final int F_ELT_300 = (1 << 3);
  public static final int F_ELT_400 = (1 << 4);
  public static final int F_ELT_500 = (1 << 5);
  public static final int F_ELT_600 = (1 << 6);
  public static final int F_ELT_700 = (1 << 7);
  public static final int F_ELT_800 = (1 << 8);
  public static final int F_ELT_LCS = (1 << 9);
  public static final int F_ELT_900 = (1 << 10);
  public static final int F_ELT_1000 = (1 << 11);
  public static final int F_ELT_1500 = (1 << 12);
  public static final int F_ELT_2000 = (1 << 13);
  public static final int F_ELT_2500 = (1 << 14);
  public static final int F_ELT_3000 = (1 << 15);
  public static final int F_ELT_4000 = (1 << 16);
  public static final int F_ELT_5000 = (1 << 17);
  public static final int F_ELT_10000 = (1 << 18);
  public static final int F_ELT_25000 = (1 << 19);
  public static final int F_ELT_50000 = (1 << 20);
  public static final int F_ELT_100000 = (1 << 21);
  /**
   * Bit 31 is the int sign bit, so this constant is negative.
   */
  public static final int F_ELT_UNLIMITED = (1 << 31);

  // DotTest product specific features ///////////////////////////////////////

  /**
    * Daily Refactorin main license. Must be set to activate Daily Refactorin
    * and suboptions.
    */
  public static final int F_DR = (1 << 0);
  /**
   * Bits 1 and 2 of the DR group. F_DR at bit 0 is the base flag for these suboptions.
   */
  public static final int F_DR_JDBC = (1 << 1);
  public static final int F_DR_CLIENT = (1 << 2);

  /**
    * 1 CheckIn result publishing or Edit session or Command line execution is
    * allowed. Value is checked in aditional GLM tags in GLM Service, see
    * "glmconstants.txt" for details. Note: value could be adjusted using
    * additional GLM constance. These flags should never be used simultaneously.
    */
  public static final int F_DR_1 = (1 << 3);

  /** 2 CheckIn result publishing or Edit session allowed. */
  public static final int F_DR_2 = (1 << 4);

  /** 3 CheckIn result publishing or Edit session allowed. */
  public static final int F_DR_3 = (1 << 5);

  /** 4 CheckIn result publishing or Edit session allowed. */
  public static final int F_DR_4 = (1 << 6);

  /** 5 CheckIn result publishing or Edit session allowed. */
  public static final int F_DR_5 = (1 << 7);

  /**
    * Un-restricted number of CheckIn result publishing or Edit session.
    */
  public static final int F_DR_UNLIMITED = (1 << 8);

  /**
    * Daily Refactorin is LCS version.
    */
  public static final int F_DR_LCS = (1 << 9);

  /**
    * Running rules related operation from GRS Server.
    */
  public static final int F_DR_GRS = (1 << 10);

  /**
    * Run command line version of Daily Refactoring.
    */
  public static final int F_DR_CMD_LINE = (1 << 11);
  
  /**
    * Run command line version of Daily Refactoring with Reports Management feature
    */
  public static final int F_DR_RM_PUBLISH = (1 << 12);
  
  /**
   * Run desktop version of Daily Refactoring with SQL Query licensed
   */
  public static final int F_DR_QUERY = (1 << 13);
  
  /**
   * Run desktop version of Daily Refactoring with SQL Query panel licensed
   */
  public static final int F_DR_SQL_PANEL = (1 << 14);
  
  /**
   * Run desktop version of Daily Refactoring with Analyser panel licensed
   */
  public static final int F_DR_ANALYSER = (1 << 15);
  
  /**
   * Run desktop version of Daily Refactoring with SQL Analysis panel licensed
   */
  public static final int F_DR_SQL_ANALYSER = (1 << 16);
  
  /**
   * Run desktop version of Daily Refactoring with Reporting feature licensed
   */
  public static final int F_DR_REP_EDITOR = (1 << 17);
  
  /**
   * Run desktop version of Daily Refactoring with Rule Creating feature licensed
   */
  public static final int F_DR_RULE = (1 << 18);


  // GuiTest product specific features ///////////////////////////////////////

  public static final int F_GUI_TEST = (1 << 0);
  /** @see #F_CW_CMD_LINE */
  public static final int F_GUI_TEST_CMD_MODE = (1 << 1);
  /** @see #F_TEST_NET_GRS */
  public static final int F_GUI_TEST_GRS = (1 << 2);

  // BPEL product specific features ///////////////////////////////////////////

    /**
      * The license of application is "full" version.
      */
  public static final int F_BPEL = (1 << 0);

    /**
      * The license of application is "server" version.
      */
  public static final int F_BPEL_SERVER = (1 << 1);

  // JEDI product specific features ///////////////////////////////////////////

  /**
   * The license is for Team Server.
   */
  public static final int F_TEAM_SERVER = (1 << 0);
  
  // GRS product specific features ///////////////////////////////////////////

  /**
   * The license is for Global Report Server.
   */
  public static final int F_GRS = (1 << 0);
  
  /**
   * Allow access to GRS Editor.
   */
  public static final int F_GRS_EDITOR = (1 << 1);
  
  /**
   * The license permits using 5 concurrent editors.
   */
  public static final int F_GRS_5 = (1 << 2);
  
  /**
   * The license permits using 10 concurrent editors.
   */
  public static final int F_GRS_10 = (1 << 3);
  
  /**
   * The license permits using 15 concurrent editors.
   */
  public static final int F_GRS_15 = (1 << 4);
  
  /**
   * The license permits using 20 concurrent editors.
   */
  public static final int F_GRS_20 = (1 << 5);
  
  /**
   * The license permits using 30 concurrent editors.
   */
  public static final int F_GRS_30 = (1 << 6);
  
  /**
   * The license permits using 50 concurrent editors.
   */
  public static final int F_GRS_50 = (1 << 7);
  
  /**
   * The license permits using 100 concurrent editors.
   */
  public static final int F_GRS_100 = (1 << 8);
  
  /**
   * The license permits using 200 concurrent editors.
   */
  public static final int F_GRS_200 = (1 << 9);
  
  /**
   * The license permits using un-restricted number of concurrent editors.
   */
  public static final int F_GRS_UNLIMITED = (1 << 10);
  
  /**
   * The license permits using 5 concurrent views.
   */
  public static final int F_GRS_5_VIEWS = (1 << 11);
  
  /**
   * The license permits using 10 concurrent views.
   */
  public static final int F_GRS_10_VIEWS = (1 << 12);
  
  /**
   * The license permits using 15 concurrent views.
   */
  public static final int F_GRS_15_VIEWS = (1 << 13);
  
  /**
   * The license permits using 20 concurrent views.
   */
  public static final int F_GRS_20_VIEWS = (1 << 14);
  
  /**
   * The license permits using 30 concurrent views.
   */
  public static final int F_GRS_30_VIEWS = (1 << 15);
  
  /**
   * The license permits using 50 concurrent views.
   */
  public static final int F_GRS_50_VIEWS = (1 << 16);
  
  /**
   * The license permits using unlimited number of concurrent views.
   */
  public static final int F_GRS_UNLIMITED_VIEWS = (1 << 17);
  
  // Pst product specific features ///////////////////////////////////////////

  public static final int F_PST = (1 << 0);
  /**
   * The license permits using Global Report Server.
   */
  public static final int F_PST_GRS = (1 << 1);
  /**
   * The license permits using Team Connect.
   */
  public static final int F_PST_TCM = (1 << 2);
  /**
   * The license permits using Local Server.
   */
  public static final int F_PST_LS = (1 << 3);
  /**
   * The license permits using +1 Local Server.
   */
  public static final int F_PST_LS_ADD_1 = (1 << 4);
  /**
   * The license permits using +2 Local Servers.
   */
  public static final int F_PST_LS_ADD_2 = (1 << 5);
  /**
   * The license permits using +4 Local Servers.
   */
  public static final int F_PST_LS_ADD_4 = (1 << 6);
  /**
   * The license permits using +8 Local Servers.
   */
  public static final int F_PST_LS_ADD_8 = (1 << 7);
  /**
   * The license permits unlimited Local Servers.
   */
  public static final int F_PST_LS_UNLIMITED = (1 << 8);
  /** 
   * The license permits using Local Server in borrowing mode. 
   */
  public static final int F_PST_LS_BORROW = (1 << 10);
  

  // Concerto product specific features //////////////////////////////////////

  public static final int F_CONCERTO = (1 << 0);
  /**
   * The license permits using Results Collector
   */
  public static final int F_CONCERTO_RC = (1 << 1);
  /**
   * The license permits using Policy Center
   */
  public static final int F_CONCERTO_PC = (1 << 2);
  /**
   * The license permits using Team Server
   */
  public static final int F_CONCERTO_TS = (1 << 3);
  
  /**
   * The license permits using Local Server.
   */
  public static final int F_CONCERTO_LS = (1 << 4);
  /**
   * The license permits using +1 Local Server.
   */
  public static final int F_CONCERTO_LS_ADD_1 = (1 << 5);
  /**
   * The license permits using +2 Local Servers.
   */
  public static final int F_CONCERTO_LS_ADD_2 = (1 << 6);
  /**
   * The license permits using +4 Local Servers.
   */
  public static final int F_CONCERTO_LS_ADD_4 = (1 << 7);
  /**
   * The license permits using +8 Local Servers.
   */
  public static final int F_CONCERTO_LS_ADD_8 = (1 << 8);
  /**
   * The license permits unlimited Local Servers.
   */
  public static final int F_CONCERTO_LS_UNLIMITED = (1 << 10);
  /** 
   * The license permits using Local Server in borrowing mode. 
   */
  public static final int F_CONCERTO_LS_BORROW = (1 << 11);
  /**
   * The license permits using Policy Center.
   */
  public static final int F_CONCERTO_POLICY = (1 << 12);
  /**
   * The license permits using Process Center.
   */
  public static final int F_CONCERTO_PROCESS = (1 << 13);
  /**
   * The license permits using Code Review.
   */
  public static final int F_CONCERTO_CODEREVIEW = (1 << 14);
  /**
   * The license permits using Environment Manager Local Server
   */
  public static final int F_CONCERTO_ENVIRONMENT_MANAGER = (1 << 15);

  // Ent product specific features ///////////////////////////////////////////

  public static final int F_ENT_USER = (1 << 0);
  /**
   * Values restart at bit 0 for the Ent user group.
   */
  public static final int F_ENT_USER_JTEST = (1 << 1);
  public static final int F_ENT_USER_CTEST = (1 << 2);
  public static final int F_ENT_USER_DOTTEST = (1 << 3);
  public static final int F_ENT_USER_SOATEST = (1 << 4);
  public static final int F_ENT_USER_INSURE = (1 << 5);
  public static final int F_ENT_USER_LOADTEST_100 = (1 << 6);
  public static final int F_ENT_USER_LOADTEST_200 = (1 << 7);
  public static final int F_ENT_USER_LOADTEST_300 = (1 << 8);
  /**
   * Bit 9 is skipped, so the LoadTest tiers jump from bit 8 to bit 10.
   */
  public static final int F_ENT_USER_LOADTEST_500 = (1 << 10);
  public static final int F_ENT_USER_LOADTEST_1000 = (1 << 11);
  public static final int F_ENT_USER_LOADTEST_2000 = (1 << 12);
  public static final int F_ENT_USER_LOADTEST_UNLIMITED = (1 << 13);
  public static final int F_ENT_USER_SOATEST_EDI = (1 << 14);
  public static final int F_ENT_USER_UNIT_TESTING = (1 << 15);
  public static final int F_ENT_USER_CONCERTO = (1 << 16);

  // Entfloat product specific features ///////////////////////////////////////////

  public static final int F_ENT_FLOAT = (1 << 0);
  /**
   * The Entfloat group uses the same bit layout as the Ent user group.
   */
  public static final int F_ENT_FLOAT_JTEST = (1 << 1);
  public static final int F_ENT_FLOAT_CTEST = (1 << 2);
  public static final int F_ENT_FLOAT_DOTTEST = (1 << 3);
  public static final int F_ENT_FLOAT_SOATEST = (1 << 4);
  public static final int F_ENT_FLOAT_INSURE = (1 << 5);
  public static final int F_ENT_FLOAT_LOADTEST_100 = (1 << 6);
  public static final int F_ENT_FLOAT_LOADTEST_200 = (1 << 7);
  public static final int F_ENT_FLOAT_LOADTEST_300 = (1 << 8);
  /**
   * Bit 9 is skipped here as well, matching the Ent user layout.
   */
  public static final int F_ENT_FLOAT_LOADTEST_500 = (1 << 10);
  public static final int F_ENT_FLOAT_LOADTEST_1000 = (1 << 11);
  public static final int F_ENT_FLOAT_LOADTEST_2000 = (1 << 12);
  public static final int F_ENT_FLOAT_LOADTEST_UNLIMITED = (1 << 13);
  public static final int F_ENT_FLOAT_SOATEST_EDI = (1 << 14);
  public static final int F_ENT_FLOAT_UNIT_TESTING = (1 << 15);
  public static final int F_ENT_FLOAT_CONCERTO = (1 << 16);

  // Ptest product specific features ///////////////////////////////////////////

  // Value can not exceed 'int' max value
  public static final int F_PTEST = (1 << 0);
  /**
   * Bits 1 to 3 of the Ptest group.
   */
  public static final int F_PTEST_CR = (1 << 1);
  public static final int F_PTEST_TA = (1 << 2);
  public static final int F_PTEST_CLM = (1 << 3);

  // Virtualize product specific features ////////////////////////////////////////////

  // Value can not exceed 'int' max value
  public static final int F_VIRTUALIZE = (1 << 0);
  /**
   * Bits 2 to 8 below are asset-count tiers.
   */
  public static final int F_VIRTUALIZE_SERVER = (1 << 1);

  //#of Virtual Assets in VA Server
  public static final int F_VIRTUALIZE_10K = (1 << 2);
  public static final int F_VIRTUALIZE_25K = (1 << 3);
  public static final int F_VIRTUALIZE_50K = (1 << 4);
  public static final int F_VIRTUALIZE_100K = (1 << 5);
  public static final int F_VIRTUALIZE_500K = (1 << 6);
  public static final int F_VIRTUALIZE_1M = (1 << 7);
  public static final int F_VIRTUALIZE_UNLIMITED = (1 << 8);
  
  /**
   * Bit 9 is skipped, and numbering resumes at bit 10.
   */
  public static final int F_VIRTUALIZE_VALIDATE = (1 << 10);
  public static final int F_VIRTUALIZE_1K = (1 << 11);
  
  /** Controls Message packs for VT engine */
  public static final int F_VIRTUALIZE_MESSAGE_PACKS = (1 << 12); //4096
  /**
   * The trailing number is the decimal value of the mask: 1 << 13 = 8192.
   */
  public static final int F_VIRTUALIZE_PERFORMANCE = (1 << 13); //8192
  public static final int F_VIRTUALIZE_EXTENSION_PACK = (1 << 14); //16384
  public static final int F_VIRTUALIZE_SERVICE_ENABLED = (1 << 15); //32768
  public static final int F_VIRTUALIZE_30HPS = (1 << 16); //65536

  // MobileTest product specific features ///////////////////////////////////

  // Value can not exceed 'int' max value  
  public static final int F_MOBILETEST = (1 << 0);  
  
  /**
   * The license of WebPlayback.
   */
  public static final int F_MOBILETEST_PLAYBACK = (1 << 1); 
  
  /**
   * The license of WebRecording.
   */
  public static final int F_MOBILETEST_RECORD = (1 << 2);
  
  // EnvironmentManager product specific features ///////////////////////////////////

  // Value can not exceed 'int' max value  
  public static final int F_ENVIRONMENT_MANAGER = (1 << 0);
  
  // CTP product specific features ///////////////////////////////////

  public static final int F_CTP = (1 << 0);
  /**
   * Values restart at bit 0 for the CTP group.
   */
  public static final int F_CTP_API_TESTING = (1 << 1);
  public static final int F_CTP_ENVIRONMENT_MANAGEMENT = (1 << 2);
  public static final int F_CTP_SERVICE_VIRTUALIZATION = (1 << 3);
  public static final int F_CTP_TEST_DATA_MANAGEMENT = (1 << 4);
  public static final int F_CTP_USERS_50 = (1 << 5);
  public static final int F_CTP_USERS_100 = (1 << 6);
  public static final int F_CTP_USERS_250 = (1 << 7);
  public static final int F_CTP_USERS_UNLIMITED = (1 << 8);
  /**
   * Bit 9 is skipped. These smaller user tiers sit above the larger ones in bit order.
   */
  public static final int F_CTP_USERS_5 = (1 << 10);
  public static final int F_CTP_USERS_25 = (1 << 11);
  public static final int F_CTP_DATA_MANAGEMENT = (1 << 12);
  public static final int F_CTP_DATA_MODELING = (1 << 13);

  // RegressionWizard product specific features ////////////////////////////
  public static final int F_RW = (1 << 0);
  /**
   * Bits 1 to 4 of the RW group each name one product.
   */
  public static final int F_RW_CTEST = (1 << 1);
  public static final int F_RW_JTEST = (1 << 2);
  public static final int F_RW_DOTTEST = (1 << 3);
  public static final int F_RW_SOATEST = (1 << 4);
  
  // MLP product specific features /////////////////////////////////////////
  public static final int F_MLP = (1 << 0);
  /**
   * Values restart at bit 0 for the MLP group.
   */
  public static final int F_MLP_ALL = (1 << 1);
  public static final int F_MLP_ANDROID = (1 << 2);
  public static final int F_MLP_CSV_IMPORTER = (1 << 3);
  public static final int F_MLP_GO = (1 << 4);
  public static final int F_MLP_JAVASCRIPT = (1 << 5);
  public static final int F_MLP_OBJECTIVE_C = (1 << 6);
  public static final int F_MLP_PHP = (1 << 7);
  public static final int F_MLP_PYTHON = (1 << 8);
  /**
   * Bit 9 is skipped, so the language flags jump from bit 8 to bit 10.
   */
  public static final int F_MLP_RUBY = (1 << 10);
  public static final int F_MLP_SCALA = (1 << 11);
  public static final int F_MLP_SWIFT = (1 << 12);
  public static final int F_MLP_SONARQUBE = (1 << 13);
  public static final int F_MLP_TYPESCRIPT = (1 << 14);
  
  // SELENIC product specific features ///////////////////////////////////////

  public static final int F_SELENIC = (1 << 0);
  /**
   * Values restart at bit 0 for the SELENIC group. Bits 1 to 8 are assigned consecutively.
   */
  public static final int F_SELENIC_GENERATE_RECOMMENDATIONS = (1 << 1);
  public static final int F_SELENIC_QUICK_FIX = (1 << 2);
  public static final int F_SELENIC_SELF_HEALING = (1 << 3);  
  public static final int F_SELENIC_API_TEST_CREATION = (1 << 4);
  public static final int F_SELENIC_DTP_PUBLISH = (1 << 5);
  public static final int F_SELENIC_SELENIUM_TEST_CREATION = (1 << 6);
  public static final int F_SELENIC_TEST_IMPACT_ANALYSIS = (1 << 7);
  public static final int F_SELENIC_PERFORMANCE_BENCHMARKING = (1 << 8);


}
