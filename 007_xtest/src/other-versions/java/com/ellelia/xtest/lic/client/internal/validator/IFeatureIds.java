package com.ellelia.xtest.lic.client.internal.validator;

/**
 * The IDs of the features that can be enabled/disabled for an individual product.
 */
public interface IFeatureIds
{
  /** jtest. Default features. */
  int F_NONE = 0;
  /** jtest. The default Jtest feature. In some places it is necessary to reference it explicitly. */
  int F_CW = 1;
  /** jtest. Allows using Jtest from command line. */
  int F_CW_CMD_LINE = 2;
  /** jtest. Allows creation of custom rules. */
  int F_CW_RULE_WIZARD = 4;

  /** ctest features. */
  int F_CTEST = F_CW;
  /**
   * The ctest ids reuse the jtest bit values, so F_CTEST_CMD_LINE equals F_CW_CMD_LINE (2). The
   * two names are interchangeable inside a mask.
   */
  int F_CTEST_CMD_LINE = F_CW_CMD_LINE;
  /**
   * F_CTEST_TEAM_SERVER has the same value (4) as F_CW_RULE_WIZARD. A mask cannot tell these two
   * apart, so which one is meant depends only on the product being checked.
   */
  int F_CTEST_TEAM_SERVER = F_CW_RULE_WIZARD;
  int F_CTEST_STATIC = 8;
  int F_CTEST_DYNAMIC = 16;
  int F_CTEST_GRS_IN_67_THEN_COVERAGE_ADVISOR_IN_104 = 32;
  int F_CTEST_EXTENDED_CMD = 64;
  int F_CTEST_SOURCE_UNIT_TESTING = 128;
  int F_CTEST_EXPORT_SOURCE_TEST = 256;
  int F_CTEST_LCS = 512;
  int F_CTEST_DESKTOP_CMD = 1024;

  /** Functionality of debugger for Bug Detective. */
  int F_CTEST_BUG_DETECTIVE = 2048;
  /** Embedded environment support. */
  int F_CTEST_EMBEDDED_SUPPORT = 4096;
  /** Native tests import. */
  int F_CTEST_NATIVE_TESTS_IMPORT = 8192;
  /** Code Review functionality*/
  int F_CTEST_CODE_REVIEW = 16384;
  /** Parasoft Application Monitoring functionality*/
  int F_CTEST_APPLICATION_MONITORING = 32768;
  /** Runtime error detection */
  int F_CTEST_RUNTIME_ERROR_DETECTION = 65536;
  /** DTP */
  int F_CTEST_DTP = 131072;
  /** Unit testing */
  int F_CTEST_UNIT_TEST = 262144;
  /** Coverage */
  int F_CTEST_COVERAGE = 524288;
  /** Assembly coverage */
  int F_CTEST_ASSEMBLY_COVERAGE = 1048576;
  /** DTP publish */
  int F_CTEST_DTP_PUBLISH = 1 << 21;
  /** MISRA Rules Pack */
  int F_CTEST_MISRA_RULES = 1 << 22;
  /** Security Rules Pack */
  int F_CTEST_SECURITY_RULES = 1 << 23;
  /** MISRA 2012 Rules Pack */
  int F_CTEST_MISRA_2012_RULES = 1 << 24;
  /** Autosar Rules pack */
  int F_CTEST_AUTOSAR_RULES = 1 << 25;
  /** SEI CERT C Rules pack */
  int F_CTEST_SEI_CERT_C_RULES = 1 << 26;
  /** HIC Rules pack */
  int F_CTEST_HIC_RULES = 1 << 27;
  /** JSF Rules pack */
  int F_CTEST_JSF_RULES = 1 << 28;
  /** SEI CERT CPP Rules pack */
  int F_CTEST_SEI_CERT_CPP_RULES = 1 << 29;
  /** OWASP Rules pack */
  int F_CTEST_OWASP_RULES = 1 << 30;
  /** CWE Rules pack */
  int F_CTEST_CWE_RULES = 1 << 31;

  /** Option only */

  /** Requirement Traceability Report */
  int F_CTEST_REQ_TRACEABILITY = 256;
  
  /** Code Dependency Export (Option Only) feature ID */
  int F_CTEST_CODE_DEPENDENCY_EXPORT = 1 << 4;

  /** DISA STIG RUles pack (Option Only) */
  int F_CTEST_DISA_STIG_RULES = 1 << 6;
  /** Coverage option. This gives access to the coverage tool ctestcov */
  int F_CTEST_COVERAGE_TOOL = 1 << 13;

  /** Rules Pack */
  int F_CTEST_MISRA_2023_RULES = 1 << 7;

  /** dottest features. */
  int F_TEST_NET = 1;
  /**
   * Every product group numbers its bits from 1 again. The same int therefore means different
   * features in different groups, and a mask is only meaningful together with the product it
   * belongs to.
   */
  int F_TEST_NET_STATIC = 2;
  int F_TEST_NET_DYNAMIC = 4;
  int F_TEST_NET_CMD_LINE = 8;
  int F_TEST_NET_TEAM_SERVER = 16;
  int F_TEST_NET_GRS = 32;
  int F_TEST_NET_NUNIT = 64;
  int F_TEST_NET_SECURITY = 128;
  int F_TEST_NET_BUG_DETECTIVE = 256;
  /**
   * The value 512 is skipped here: the ids go from 256 straight to 1024. Adding a feature at 512
   * would fill a gap that the other groups also leave.
   */
  int F_TEST_NET_TRACER = 1024;
  int F_TEST_NET_CODE_REVIEW = 2048;
  int F_TEST_NET_COMPACT_FRAMEWORK_TESTING = 4096;
  int F_TEST_NET_DTP = 8192;

  /** .NET Unit Testing */
  int F_TEST_NET_UNIT_TEST = 16384;
  /** .NET Coverage */
  int F_TEST_NET_COVERAGE = 32768;

  /** Option Only
   * .NET No-GUI execution support.*/
  int F_TEST_NET_DESKTOP_CMD = 1 << 16;
  /** Option Only
   * DTP publish for dotTEST */
  int F_TEST_NET_DTP_PUBLISH = 1 << 17;
  /**Option Only
   * OWASP Rules */
  int F_TEST_NET_OWASP_RULES = 1 << 18;
  /**Option Only
   * CWE Rules */
  int F_TEST_NET_CWE_RULES = 1 << 19;
  /**Option Only
   * Security Rules Pack */
  int F_TEST_NET_SECURITY_RULES = 1 << 20;
  /**
   * This id continues the option-only numbering that starts at 1 << 16. Its value, 1 << 21, is not
   * a value from the main dotTEST set above.
   */
  int F_TEST_NET_PCI_DSS_RULES = 1 << 21;

  /** Option Only
   * DISA STIG Rules Pack */
  int F_TEST_NET_DISA_STIG_RULES = 1 << 22;
  /** Option Only
   * Test Impact Analysis (TIA) */
  int F_TEST_NET_TIA = 1 << 23;
  /** Option Only
   * LLM Integration */
  int F_TEST_NET_LLM_INTEGRATION = 1 << 24;

  /** license server client features. */
  int F_LITE = 1;
  /**
   * These are single-bit flags, so several features combine into one int with |. For example,
   * F_INSURE | F_64BIT = 2 | 16 = 18.
   */
  int F_INSURE = 2;
  int F_TCA = 4;
  int F_INUSE = 8;
  int F_64BIT = 16;
  int F_THREADS = 32;
  int F_RT_LICENSE = 64;
  int F_RTLIC_THREAD = 128;
  int F_RTLIC_REQ = 256;
  int F_LSERVER_ONLY = 512;

  /** Jtest extension features. */
  int F_JT = 1;
  /**
   * Each Jtest extension id is a separate bit. A feature is present when (mask & F_JT_DYNAMIC) !=
   * 0.
   */
  int F_JT_DYNAMIC = 2;
  int F_JT_JUNIT = 4;
  int F_JT_AGENT = 8;

  /**Option Only */
  int F_JT_TEST_CASE_PARAMETERIZATION = 1 << 4; ;
  /**
   * This begins the option-only block at 1 << 4. The later option-only ids F_JT_UT_TIER_4 (0x2)
   * and F_JT_LLM_INTEGRATION (1 << 5) reuse low bits, so they only carry meaning in the option
   * space, not in the main Jtest mask.
   */
  int F_JT_GRT = 1 << 5;
  int F_JT_TEST_CASE_SNIFFER = 1 << 6;
  int F_JT_CODING_STANDARDS = 1 << 7;
  int F_JT_UNIT_TESTING = 1 << 8;
  int F_JT_LCS = 1 << 9;

  /**
   * 1 << 10 is 1024. Like the other groups, this list moves past 512 without using it.
   */
  int F_JT_RULE_WIZARD = 1 << 10;

  /** Jtest no gui configuration support*/
  int F_JT_COMMAND_LINE_MODE = 1 << 11;
  /**
   * The ids from here on are powers of two up to 1 << 31, which fills all 32 bits of the int. A
   * new main Jtest feature would not fit.
   */
  int F_JT_STATIC = 1 << 12;
  int F_JT_SECURITY = 1 << 13;
  int F_JT_BLACK_BOX = 1 << 14;
  int F_JT_DEMO = 1 << 15;
  int F_JT_BUG_DETECTIVE = 1 << 16;
  int F_JT_TRACER = 1 << 17;
  int F_JT_RUNTIME_ERROR_DETECTION = 1 << 18;
  int F_JT_CODE_REVIEW = 1 << 19;
  int F_JT_DTP = 1 << 20;
  int F_JT_COVERAGE = 1 << 21;
  int F_JT_DESKTOP_CMD = 1 << 22;
  int F_JT_DTP_PUBLISH = 1 << 23;
  int F_JT_UT_BULK_CREATION = 1 << 24;
  int F_JT_UT_SPRING = 1 << 25;
  int F_JT_CHANGE_BASED_TESTING = 1 << 26;
  int F_JT_OWASP_RULES = 1 << 27;
  int F_JT_CWE_RULES = 1 << 28;
  int F_JT_UT_TIER_1 = 1 << 29;
  int F_JT_UT_TIER_2 = 1 << 30;
  /**
   * Shifting 1 by 31 sets the sign bit, so this value is negative (Integer.MIN_VALUE). Combine and
   * test it with bitwise operators, not with comparisons or arithmetic.
   */
  int F_JT_UT_TIER_3 = 1 << 31;

  /** Option Only
   * Unit testing - tier 4 (memory optimized) */
  int F_JT_UT_TIER_4 = 0x2;
  /** Option Only
   * PCI DSS rules pack */
  int F_JT_PCI_DSS_RULES = 1 << 2;
  /** Option Only
   * DISA STIG Rules Pack */
  int F_JT_DISA_STIG_RULES = 1 << 3;
  /** Option Only
   * LLM Integration */
  int F_JT_LLM_INTEGRATION = 1 << 5;

  /** instolog features. */
  int F_INSLOG = 1;

  /** wsdash features. */
  int F_WK = 1;
  /**
   * The user-count tiers are separate bits, not a count. For example, F_WK_100 | F_WK_500 = 24,
   * and nothing in these values orders one tier above another.
   */
  int F_WK_DATARECON = 2;
  int F_WK_SERVER = 4;
  int F_WK_100 = 8;
  int F_WK_500 = 16;
  int F_WK_1000 = 32;
  int F_WK_5000 = 64;
  int F_WK_10000 = 128;
  int F_WK_25000 = 256;
  int F_WK_LCS = 512;
  int F_WK_UNLIMITED = 1024;
  int F_WK_SOAP = 2048;
  int F_WK_SERVICE = 4096;
  int F_WK_GRT = 8192;
  int F_WK_WEBBOX = 16384;
  int F_WK_RULE_CREATION = 32768;
  int F_WK_SOAPBOX = 65536;
  int F_WK_GROUPWARE = 131072;
  int F_WK_200 = 262144;
  int F_WK_300 = 524288;
  int F_WK_400 = 1048576;
  int F_WK_600 = 2097152;
  int F_WK_700 = 4194304;
  int F_WK_800 = 8388608;
  int F_WK_900 = 16777216;
  int F_WK_1500 = 33554432;
  int F_WK_2000 = 67108864;
  int F_WK_2500 = 134217728;
  int F_WK_3000 = 268435456;
  int F_WK_4000 = 536870912;
  int F_WK_TCM = 1073741824;
  /**
   * 0x80000000 is the sign bit, so this constant is negative as an int. Tests such as mask > 0 or
   * ordering by value will misjudge any mask that includes it.
   */
  int F_WK_SECURITY = 0x80000000;

  /** webtest features. */
  int F_WEBTEST = 1;
  int F_WEBTEST_RULE_WIZARD = 2;
  int F_WEBTEST_CMD_LINE = 4;
  int F_WEBTEST_SOA = 8;
  int F_WEBTEST_WEB = 16;
  int F_WEBTEST_WEB_SERVICE = 32;
  int F_WEBTEST_SOA_JTEST = 64;
  int F_WEBTEST_STUB = 128;
  int F_WEBTEST_STUB_SERVER = 256;
  /**
   * The list jumps from 256 to 1 << 10, which leaves 512 unused.
   */
  int F_WEBTEST_MESSAGE_PACKS = 1 << 10;
  int F_WEBTEST_ADV_TEST_GEN_DESKTOP = 1 << 11;
  int F_WEBTEST_ADV_TEST_GEN_5 = 1 << 12;
  int F_WEBTEST_ADV_TEST_GEN_25 = 1 << 13;
  int F_WEBTEST_ADV_TEST_GEN_100 = 1 << 14;

  /**Option Only */
  int F_WEBTEST_REQ_TRACEABILITY = 1 << 15;


  /**Option Only
   * API security testing features */
  int F_WEBTEST_API_SECURITY_TESTING = 1 << 16;

  /**Option Only
   * API Extension Framework features */
  int F_WEBTEST_EXTENSION_FRAMEWORK = 1 << 17;

  /**Option Only
   * LLM Integration features */
  int F_WEBTEST_LLM_INTEGRATION = 1 << 18;


  /** elearniontrack features. */
  int F_ELT = 1;
  /**
   * The capacity tiers use one bit each. Their values do not rise with the user counts: F_ELT_LCS
   * (512) falls between F_ELT_800 (256) and F_ELT_900 (1024).
   */
  int F_ELT_100 = 2;
  int F_ELT_200 = 4;
  int F_ELT_300 = 8;
  int F_ELT_400 = 16;
  int F_ELT_500 = 32;
  int F_ELT_600 = 64;
  int F_ELT_700 = 128;
  int F_ELT_800 = 256;
  int F_ELT_LCS = 512;
  int F_ELT_900 = 1024;
  int F_ELT_1000 = 2048;
  int F_ELT_1500 = 4096;
  int F_ELT_2000 = 8192;
  int F_ELT_2500 = 16384;
  int F_ELT_3000 = 32768;
  int F_ELT_4000 = 65536;
  int F_ELT_5000 = 131072;
  int F_ELT_10000 = 262144;
  int F_ELT_25000 = 524288;
  int F_ELT_50000 = 1048576;
  int F_ELT_100000 = 2097152;
  /**
   * The unlimited tier is the sign bit, 0x80000000, which is negative as an int. The values from
   * 2097152 up to this bit are unused in this group.
   */
  int F_ELT_UNLIMITED = 0x80000000;

  /** datareconnector features. */
  int F_DR = 1;
  /**
   * datareconnector ids run from 2 up to 16384 without gaps, and the features below continue at 1
   * << 15.
   */
  int F_DR_JDBC = 2;
  int F_DR_CLIENT = 4;
  int F_DR_1 = 8;
  int F_DR_2 = 16;
  int F_DR_3 = 32;
  int F_DR_4 = 64;
  int F_DR_5 = 128;
  int F_DR_UNLIMITED = 256;
  int F_DR_LCS = 512;
  int F_DR_GRS = 1024;
  int F_DR_CMD_LINE = 2048;
  int F_DR_RM_PUBLISH = 4096;
  int F_DR_QUERY = 8192;
  int F_DR_SQL_PANEL = 16384;

  /** Functional (GUI) Custom Analyser feature */
  int F_DR_ANALYSER = 1 << 15;
  /** SQL Custom Analyser feature */
  int F_DR_SQL_ANALYSER = 1 << 16;
  /**
   * This id sits between the two analyser bits (1 << 16) and F_DR_RULE (1 << 18).
   */
  int F_DR_REP_EDITOR = 1 << 17;

  /** SQL rules feature */
  int F_DR_RULE = 1 << 18;


  /** guitest features. */
  int F_GUI_TEST = 1;
  /**
   * guitest, BPEL and team-server ids each start again at 1, so they can only be read together
   * with their product.
   */
  int F_GUI_TEST_CMD_MODE = 2;
  int F_GUI_TEST_GRS = 4;

  int F_BPEL = 1;
  int F_BPEL_SERVER = 2;

  int F_TEAM_SERVER = 1;

  /** GRS feature. */
  int F_GRS = 1;
  /**
   * The GRS ids skip nothing up to 1024, and the view tiers continue at 2048. Licence and view
   * tiers therefore share one mask without overlapping.
   */
  int F_GRS_EDITOR = 2;
  int F_GRS_5 = 4;
  int F_GRS_10 = 8;
  int F_GRS_15 = 16;
  int F_GRS_20 = 32;
  int F_GRS_30 = 64;
  int F_GRS_50 = 128;
  int F_GRS_100 = 256;
  int F_GRS_200 = 512;
  int F_GRS_UNLIMITED = 1024;
  /** GRS views features. */
  int F_GRS_5_VIEWS = 2048;
  int F_GRS_10_VIEWS = 4096;
  int F_GRS_15_VIEWS = 8192;
  int F_GRS_20_VIEWS = 16384;
  int F_GRS_30_VIEWS = 32768;
  int F_GRS_50_VIEWS = 65536;
  int F_GRS_UNLIMITED_VIEWS = 131072;

  /** pst features. */
  int F_PST = 1;
  /**
   * After 256 this group moves to 1024, leaving 512 unused.
   */
  int F_PST_GRS = 2;
  int F_PST_TCM = 4;
  int F_PST_LS = 8;
  int F_PST_LS_ADD_1 = 16;
  int F_PST_LS_ADD_2 = 32;
  int F_PST_LS_ADD_4 = 64;
  int F_PST_LS_ADD_8 = 128;
  int F_PST_LS_UNLIMITED = 256;
  int F_PST_LS_BORROW = 1024;

  /** concerto features. */
  int F_CONCERTO = 1;
  /**
   * After 256 this group moves to 1024 for the unlimited tier, leaving 512 unused.
   */
  int F_CONCERTO_RC = 2;
  int F_CONCERTO_PC = 4;
  int F_CONCERTO_TS = 8;
  int F_CONCERTO_LS = 16;
  int F_CONCERTO_LS_ADD_1 = 32;
  int F_CONCERTO_LS_ADD_2 = 64;
  int F_CONCERTO_LS_ADD_4 = 128;
  int F_CONCERTO_LS_ADD_8 = 256;
  int F_CONCERTO_LS_UNLIMITED = 1024;
  int F_CONCERTO_LS_BORROW = 2048;
  int F_CONCERTO_POLICY = 4096;
  int F_CONCERTO_PROCESS = 8192;
  int F_CONCERTO_CODEREVIEW = 16384;
  int F_CONCERTO_ENVIRONMENT_MANAGER = 32768;

  /** enterprise user features. */
  int F_ENT_USER = 1;
  /**
   * The enterprise user ids and the floating ids below carry identical values, one for one. Which
   * of the two a mask refers to comes only from the product it was read for.
   */
  int F_ENT_USER_JTEST = 2;
  int F_ENT_USER_CTEST = 4;
  int F_ENT_USER_DOTTEST = 8;
  int F_ENT_USER_SOATEST = 16;
  int F_ENT_USER_INSURE = 32;
  int F_ENT_USER_LOADTEST_100 = 64;
  int F_ENT_USER_LOADTEST_200 = 128;
  int F_ENT_USER_LOADTEST_300 = 256;
  int F_ENT_USER_LOADTEST_500 = 1024;
  int F_ENT_USER_LOADTEST_1000 = 2048;
  int F_ENT_USER_LOADTEST_2000 = 4096;
  int F_ENT_USER_LOADTEST_UNLIMITED = 8192;
  int F_ENT_USER_SOATEST_EDI = 16384;
  int F_ENT_USER_UNIT_TESTING = 32768;
  int F_ENT_USER_CONCERTO = 65536;

  /** enterprise floating features. */
  int F_ENT_FLOAT = 1;
  /**
   * These values match the enterprise user ids above, one for one.
   */
  int F_ENT_FLOAT_JTEST = 2;
  int F_ENT_FLOAT_CTEST = 4;
  int F_ENT_FLOAT_DOTTEST = 8;
  int F_ENT_FLOAT_SOATEST = 16;
  int F_ENT_FLOAT_INSURE = 32;
  int F_ENT_FLOAT_LOADTEST_100 = 64;
  int F_ENT_FLOAT_LOADTEST_200 = 128;
  int F_ENT_FLOAT_LOADTEST_300 = 256;
  int F_ENT_FLOAT_LOADTEST_500 = 1024;
  int F_ENT_FLOAT_LOADTEST_1000 = 2048;
  int F_ENT_FLOAT_LOADTEST_2000 = 4096;
  int F_ENT_FLOAT_LOADTEST_UNLIMITED = 8192;
  int F_ENT_FLOAT_SOATEST_EDI = 16384;
  int F_ENT_FLOAT_UNIT_TESTING = 32768;
  int F_ENT_FLOAT_CONCERTO = 65536;

  /** ptest features. */
  int F_PTEST = 1;
  /**
   * ptest uses four bits: 1, 2, 4 and 8.
   */
  int F_PTEST_CR = 2;
  int F_PTEST_TA = 4;
  int F_PTEST_CLM = 8;

  /** soavirt features. */
  int F_VIRTUALIZE = 1;
  /**
   * After 256 the ids jump to 1024. The trailing comments on the 30HPS and 100HPS entries give
   * their values in hexadecimal.
   */
  int F_VIRTUALIZE_SERVER = 2;
  int F_VIRTUALIZE_10K = 4;
  int F_VIRTUALIZE_25K = 8;
  int F_VIRTUALIZE_50K = 16;
  int F_VIRTUALIZE_100K = 32;
  int F_VIRTUALIZE_500K = 64;
  int F_VIRTUALIZE_1M = 128;
  int F_VIRTUALIZE_UNLIMITED = 256;
  int F_VIRTUALIZE_VALIDATE = 1024;
  int F_VIRTUALIZE_1K = 1 << 11;
  int F_VIRTUALIZE_MESSAGE_PACKS = 1 << 12;
  int F_VIRTUALIZE_PERFORMANCE = 1 << 13;
  int F_VIRTUALIZE_EXTENSION_PACK = 1 << 14;
  int F_VIRTUALIZE_SERVICE_ENABLED = 1 << 15;
  int F_VIRTUALIZE_30HPS = 65536;//0x10000
  int F_VIRTUALIZE_100HPS = 131072;//0x20000
  int F_VIRTUALIZE_EXTENSION_FRAMEWORK = 1 << 18;

  /** mobile features */
  int F_MOBILETEST = 1;
  /**
   * mobile ids start again at 1.
   */
  int F_MOBILETEST_PLAYBACK = 2;
  int F_MOBILETEST_RECORD = 4;

  /** ENVIRONMENT_MANAGER feature. */
  int F_ENVIRONMENT_MANAGER = 0x1;

  /** This feature is used to enabled the product (CTP) */
  int F_CTP = 1;
  /** Enables testing REST/SOAP APIs */
  int F_CTP_API_TESTING = 2;
  /** Provides the ability to manage and configure testing environments */
  int F_CTP_ENVIRONMENT_MANAGEMENT = 4;
  /** Enables service virtualization capabilities */
  int F_CTP_SERVICE_VIRTUALIZATION = 4 << 1;
  /** Allows you to create and configure test data */
  int F_CTP_TEST_DATA_MANAGEMENT = 1 << 4;
  /** These number relate to different capacities for active users running simulataneously */
  int F_CTP_USERS_50 = 1 << 5;
  /**
   * The user-capacity tiers take separate bits from 1 << 5 to 1 << 8, and then from 1 << 10, so 1
   * << 9 is unused.
   */
  int F_CTP_USERS_100 = 1 << 6;
  int F_CTP_USERS_250 = 1 << 7;
  int F_CTP_USERS_UNLIMITED = 1 << 8;
  /** CTP - client test users configuration */
  int F_CTP_USERS_5 = 1 << 10;
  /**
   * 1 << 11 is 2048.
   */
  int F_CTP_USERS_25 = 1 << 11;
  /** CTP - data management */
  int F_CTP_DATA_MANAGEMENT = 1 << 12;
  /** CTP - data modeling */
  int F_CTP_DATA_MODELING = 1 << 13;
  /** CTP application coverage packages */
  int F_CTP_COVERAGE_TIER_1 = 1 << 14;
  /**
   * The coverage tiers take consecutive bits from 1 << 14 to 1 << 18.
   */
  int F_CTP_COVERAGE_TIER_2 = 1 << 15;
  int F_CTP_COVERAGE_TIER_3 = 1 << 16;
  int F_CTP_COVERAGE_TIER_4 = 1 << 17;
  int F_CTP_COVERAGE_TIER_5 = 1 << 18;

  /** Ruleset wizard. */
  int F_RW = 1;
  /**
   * Ruleset wizard ids start again at 1.
   */
  int F_RW_CTEST = 2;
  int F_RW_JTEST = 4;
  int F_RW_DOTTEST = 8;
  int F_RW_SOATEST = 16;

  /**dtp features. */
  int F_DTP = 1;
  /**
   * DTP ids double from 1 up to 256, skip 512, then continue from 1024 up to 1 << 26.
   */
  int F_DTP_LS = 2;
  int F_DTP_LS_ADD_8 = 4;
  int F_DTP_LS_UNLIMITED = 8;
  /** Ability to configure policy-wise results view. */
  int F_DTP_POLICY = 16;
  /** Ability to manage projects in DTP. */
  int F_DTP_PROJECT = 32;
  /** Ability to run reports and offline analysis in DTP. */
  int F_DTP_REPORT = 64;
  /** Team edition */
  int F_DTP_TEAM = 128;
  /** very small org */
  int F_DTP_SMALL = 256;
  /** between small and medium */
  int F_DTP_MEDIUM_SMALL = 1024;
  /** middle-sized org */
  int F_DTP_MEDIUM = 2048;
  /** between medium and large */
  int F_DTP_LARGE_MEDIUM = 4096;
  /** it is for large size org. */
  int F_DTP_LARGE = 8192;
  /** ability to upload more than 1 server */
  int F_DTP_CENTERS = 16384;
  /** DTP asks only for DTP non local server licenses */
  int F_DTP_NO_ENGINE = 32768;
  /** asks LS for borrowed license */
  int F_DTP_LS_BORROW = 65536;
  /** upload only from localhost or main server */
  int F_DTP_RESTRICTED_CENTERS = 131072;
  /** enables DTP Machine Learning feature */
  int F_DTP_ML = 262144;
  /** enables DTP integration with JIRA*/
  int F_DTP_JIRA_INT = 524288;
  /** enables DTP integration with VersionOne*/
  int F_DTP_VERSION_ONE_INT = 1048576;
  /** enables DTP integration with Polarion*/
  int F_DTP_POLARION_INT = 2097152;
  /** enables DTP integration with CodeBeamer*/
  int F_DTP_CODE_BEAMER_INT = 4194304;
  /** enables DTP integration with TeamForge */
  int F_DTP_TEAM_FORGE_INT = 8388608;
  /** enables DTP integration with Jama Connect */
  int F_DTP_JAMA_CONNECT_INT = 1 << 24;
  /** enables DTP integration with Azure DevOps Server */
  int F_DTP_AZURE_DEVOPS_INT = 1 << 25;
  /** enables DTP Login-based Active Users */
  int F_DTP_LOGIN_BASED_ACTIVE_USERS = 1 << 26;

  /** mlp(multi language parsers) */
  int F_MLP = 1;
  /**
   * Parser ids double from 2 up to 256, then skip to 1024.
   */
  int F_MLP_ALL = 2;
  /** for Android java */
  int F_MLP_ANDROID = 4;
  /**
   * 8 is 1 << 3.
   */
  int F_MLP_CSV_IMPORTER = 8;
  int F_MLP_GO = 16;
  /** for both EcmaScript and JQuery. */
  int F_MLP_JAVASCRIPT = 32;
  /**
   * The values keep doubling: 64, 128 and 256.
   */
  int F_MLP_OBJECTIVE_C = 64;
  int F_MLP_PHP = 128;
  int F_MLP_PYTHON = 256;
  /**
   * 1024 is used next, so 512 is left unused in this group.
   */
  int F_MLP_RUBY = 1024;
  int F_MLP_SCALA = 1 << 11;
  int F_MLP_SWIFT = 1 << 12;
  int F_MLP_SONARQUBE = 1 << 13;
  int F_MLP_TYPESCRIPT = 1 << 14;
  int F_MLP_PMD = 1 << 15;
  int F_MLP_ESLINT = 1 << 16;

  /** Licenses for SELENIC product */
  int F_SELENIC = 1;
  /**
   * The SELENIC ids are written as shifts from 1 << 1 to 1 << 8.
   */
  int F_SELENIC_GENERATE_RECOMMENDATIONS = 1 << 1;
  int F_SELENIC_QUICK_FIX = 1 << 2;
  int F_SELENIC_SELF_HEALING = 1 << 3;
  int F_SELENIC_API_TEST_CREATION = 1 << 4;
  int F_SELENIC_DTP_PUBLISH = 1 << 5;
  int F_SELENIC_SELENIUM_TEST_CREATION = 1 << 6;
  int F_SELENIC_TEST_IMPACT_ANALYSIS = 1 << 7;
  int F_SELENIC_PERFORMANCE_BENCHMARKING = 1 << 8;
  /**
   * 1 << 10 is used here, which leaves 1 << 9 unused.
   */
  int F_SELENIC_AUTOMATION = 1 << 10;
}
