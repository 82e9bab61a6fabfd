/*
 * Named int bit flags record which features a license grants, with one set per product family, and
 * each set restarts at 0x00000001. Values repeat across sets, for example F_CW, F_CTEST, F_JT and
 * F_WK all equal 0x00000001, so a flag has meaning only alongside the family it is read for. Each
 * flag is a single bit: features combine into one int with bitwise OR, and a feature is present
 * when the mask ANDed with its flag is nonzero. Several sets jump from 0x00000100 straight to
 * 0x00000400. The file holds constants only, with no state or behaviour.
 */
package com.ellelia.xtest.lic.client.internal.validator;

/**
 * Feature bit flags of the licensed products, grouped by tool family.
 */
public interface IFeatureIds {

   // common features
   int F_NONE = 0x00000000;


   // CodeWizard
   int F_CW = 0x00000001;
   int F_CW_CMD_LINE = 0x00000002;
   int F_CW_RULE_WIZARD = 0x00000004;


   // C++Test
   int F_CTEST = 0x00000001;
   int F_CTEST_CMD_LINE = 0x00000002;
   int F_CTEST_TEAM_SERVER = 0x00000004;
   int F_CTEST_STATIC = 0x00000008;
   int F_CTEST_DYNAMIC = 0x00000010;
   int F_CTEST_GRS_IN_67_THEN_COVERAGE_ADVISOR_IN_104 = 0x00000020;
   int F_CTEST_EXTENDED_CMD = 0x00000040;
   int F_CTEST_SOURCE_UNIT_TESTING = 0x00000080;
   int F_CTEST_EXPORT_SOURCE_TEST = 0x00000100;
   int F_CTEST_LCS = 0x00000200;
   int F_CTEST_DESKTOP_CMD = 0x00000400;
   int F_CTEST_BUG_DETECTIVE = 0x00000800;
   int F_CTEST_EMBEDDED_SUPPORT = 0x00001000;
   int F_CTEST_NATIVE_TESTS_IMPORT = 0x00002000;
   int F_CTEST_CODE_REVIEW = 0x00004000;
   int F_CTEST_APPLICATION_MONITORING = 0x00008000;
   int F_CTEST_RUNTIME_ERROR_DETECTION = 0x00010000;
   int F_CTEST_DTP = 0x00020000;
   int F_CTEST_UNIT_TEST = 0x00040000;
   int F_CTEST_COVERAGE = 0x00080000;
   int F_CTEST_ASSEMBLY_COVERAGE = 0x00100000;
   int F_CTEST_DTP_PUBLISH = 0x00200000;
   int F_CTEST_MISRA_RULES = 0x00400000;
   int F_CTEST_SECURITY_RULES = 0x00800000;
   int F_CTEST_MISRA_2012_RULES = 0x01000000;
   int F_CTEST_AUTOSAR_RULES = 0x02000000;
   int F_CTEST_SEI_CERT_C_RULES = 0x04000000;
   int F_CTEST_HIC_RULES = 0x08000000;
   int F_CTEST_JSF_RULES = 0x10000000;
   int F_CTEST_SEI_CERT_CPP_RULES = 0x20000000;
   int F_CTEST_OWASP_RULES = 0x40000000;
   /**
    * 0x80000000 is the sign bit, so as an int this flag equals Integer.MIN_VALUE. A test such as
    * (mask & F_CTEST_CWE_RULES) > 0 is false even when the bit is set, while != 0 is true.
    */
   int F_CTEST_CWE_RULES = 0x80000000;

   /**
    * The block above already takes every bit from 0x00000001 to 0x80000000, so these flags repeat
    * its values: 0x00000100 equals F_CTEST_EXPORT_SOURCE_TEST, 0x00000010 equals F_CTEST_DYNAMIC,
    * and 0x00008000 equals F_CTEST_APPLICATION_MONITORING. They can be told apart from those flags
    * only when they are checked against a different mask word than the first block.
    */
   int F_CTEST_REQ_TRACEABILITY = 0x00000100;
   int F_CTEST_CODE_DEPENDENCY_EXPORT = 0x00000010;
   int F_CTEST_DISA_STIG_RULES = 0x00000040;
   int F_CTEST_COVERAGE_TOOL = 0x00002000;
   int F_CTEST_MISRA_2023_RULES = 0x00000080;
   int F_CTEST_CT_EXTENDED_COVERAGE = 0x00004000;
   int F_CTEST_LLM_INTEGRATION = 0x00008000;
         

   // test.NET
   int F_TEST_NET = 0x00000001;
   int F_TEST_NET_STATIC = 0x00000002;
   int F_TEST_NET_DYNAMIC = 0x00000004;
   int F_TEST_NET_CMD_LINE = 0x00000008;
   int F_TEST_NET_TEAM_SERVER = 0x00000010;
   int F_TEST_NET_GRS = 0x00000020;
   int F_TEST_NET_NUNIT = 0x00000040;
   int F_TEST_NET_SECURITY = 0x00000080;
   int F_TEST_NET_BUG_DETECTIVE = 0x00000100;
   /**
    * The test.NET flags climb one bit at a time until here, where the value jumps from 0x00000100
    * to 0x00000400, so no constant in this group takes 0x00000200.
    */
   int F_TEST_NET_TRACER = 0x00000400;
   int F_TEST_NET_CODE_REVIEW = 0x00000800;
   int F_TEST_NET_COMPACT_FRAMEWORK_TESTING = 0x00001000;
   int F_TEST_NET_DTP = 0x00002000;
   int F_TEST_NET_UNIT_TEST = 0x00004000;
   int F_TEST_NET_COVERAGE = 0x00008000;
   int F_TEST_NET_DESKTOP_CMD = 0x00010000;
   int F_TEST_NET_DTP_PUBLISH = 0x00020000;
   int F_TEST_NET_OWASP_RULES = 0x00040000;
   int F_TEST_NET_CWE_RULES = 0x00080000;
   int F_TEST_NET_SECURITY_RULES = 0x00100000;
   int F_TEST_NET_PCI_DSS_RULES = 0x00200000;
   int F_TEST_NET_DISA_STIG_RULES = 0x00400000;
   int F_TEST_NET_TIA = 0x00800000;
   int F_TEST_NET_LLM_INTEGRATION = 0x01000000;


   /**
    * This group has no heading of its own and restarts at 0x00000001, so its values coincide with
    * the first flags of the C++Test and Jtest groups.
    */
   int F_LITE = 0x00000001;
   int F_INSURE = 0x00000002;
   int F_TCA = 0x00000004;
   int F_INUSE = 0x00000008;
   int F_64BIT = 0x00000010;
   int F_THREADS = 0x00000020;
   int F_RT_LICENSE = 0x00000040;
   int F_RTLIC_THREAD = 0x00000080;
   int F_RTLIC_REQ = 0x00000100;
   int F_LSERVER_ONLY = 0x00000200;

   // Jtest
   int F_JT = 0x00000001;
   int F_JT_DYNAMIC = 0x00000002;
   int F_JT_JUNIT = 0x00000004;
   int F_JT_AGENT = 0x00000008;
   int F_JT_TEST_CASE_PARAMETERIZATION = 0x00000010;
   int F_JT_GRT = 0x00000020;
   int F_JT_TEST_CASE_SNIFFER = 0x00000040;
   int F_JT_CODING_STANDARDS = 0x00000080;
   int F_JT_UNIT_TESTING = 0x00000100;
   int F_JT_LCS = 0x00000200;
   int F_JT_RULE_WIZARD = 0x00000400;
   int F_JT_COMMAND_LINE_MODE = 0x00000800;
   int F_JT_STATIC = 0x00001000;
   int F_JT_SECURITY = 0x00002000;
   int F_JT_BLACK_BOX = 0x00004000;
   int F_JT_DEMO = 0x00008000;
   int F_JT_BUG_DETECTIVE = 0x00010000;
   int F_JT_TRACER = 0x00020000;
   int F_JT_RUNTIME_ERROR_DETECTION = 0x00040000;
   int F_JT_CODE_REVIEW = 0x00080000;
   int F_JT_DTP = 0x00100000;
   int F_JT_COVERAGE = 0x00200000;
   int F_JT_DESKTOP_CMD = 0x00400000;
   int F_JT_DTP_PUBLISH = 0x00800000;
   int F_JT_UT_BULK_CREATION = 0x01000000;
   int F_JT_UT_SPRING = 0x02000000;
   int F_JT_CHANGE_BASED_TESTING = 0x04000000;
   int F_JT_OWASP_RULES = 0x08000000;
   int F_JT_CWE_RULES = 0x10000000;
   int F_JT_UT_TIER_1 = 0x20000000;
   int F_JT_UT_TIER_2 = 0x40000000;
   /**
    * Like the first C++Test block, this Jtest block uses every bit through 0x80000000, so this
    * last flag is negative as an int.
    */
   int F_JT_UT_TIER_3 = 0x80000000;

   /**
    * These follow the full block above and reuse its values: F_JT_UT_TIER_4 equals F_JT_DYNAMIC at
    * 0x00000002, and F_JT_UT_TIER_0 equals F_JT_BLACK_BOX at 0x00004000. TIER_0 and TIER_4
    * therefore sit far below TIER_1 to TIER_3 (0x20000000 to 0x80000000), and bit position says
    * nothing about tier number.
    */
   int F_JT_UT_TIER_4 = 0x00000002;
   int F_JT_PCI_DSS_RULES = 0x00000004;
   int F_JT_DISA_STIG_RULES = 0x00000008;
   int F_JT_LLM_INTEGRATION = 0x00000020;
   int F_JT_UT_TIER_0 = 0x00004000;


   // Insure only
   int F_INSLOG = 0x00000001;

   // WebKIng
   int F_WK = 0x00000001;
   int F_WK_DATARECON = 0x00000002;
   int F_WK_SERVER = 0x00000004;
   /**
    * The count tiers are not in numeric order. 100 to 25000 take 0x00000008 to 0x00000100, then
    * 200 to 900 start high at 0x00040000, and 1500 to 4000 follow them. Comparing flag values does
    * not rank the tiers, so finding the largest granted count means checking each tier flag by
    * name.
    */
   int F_WK_100 = 0x00000008;
   int F_WK_500 = 0x00000010;
   int F_WK_1000 = 0x00000020;
   int F_WK_5000 = 0x00000040;
   int F_WK_10000 = 0x00000080;
   int F_WK_25000 = 0x00000100;
   int F_WK_LCS = 0x00000200;
   int F_WK_UNLIMITED = 0x00000400;
   int F_WK_SOAP = 0x00000800;
   int F_WK_SERVICE = 0x00001000;
   int F_WK_GRT = 0x00002000;
   int F_WK_WEBBOX = 0x00004000;
   int F_WK_RULE_CREATION = 0x00008000;
   int F_WK_SOAPBOX = 0x00010000;
   int F_WK_GROUPWARE = 0x00020000;
   int F_WK_200 = 0x00040000;
   int F_WK_300 = 0x00080000;
   int F_WK_400 = 0x00100000;
   int F_WK_600 = 0x00200000;
   int F_WK_700 = 0x00400000;
   int F_WK_800 = 0x00800000;
   int F_WK_900 = 0x01000000;
   int F_WK_1500 = 0x02000000;
   int F_WK_2000 = 0x04000000;
   int F_WK_2500 = 0x08000000;
   int F_WK_3000 = 0x10000000;
   int F_WK_4000 = 0x20000000;
   int F_WK_TCM = 0x40000000;
   /**
    * This flag is the sign bit, so it is negative as an int and must be tested with != 0.
    */
   int F_WK_SECURITY = 0x80000000;


   // Webtest
   int F_WEBTEST = 0x00000001;
   int F_WEBTEST_RULE_WIZARD = 0x00000002;
   int F_WEBTEST_CMD_LINE = 0x00000004;
   int F_WEBTEST_SOA = 0x00000008;
   int F_WEBTEST_WEB = 0x00000010;
   int F_WEBTEST_WEB_SERVICE = 0x00000020;
   int F_WEBTEST_SOA_JTEST = 0x00000040;
   int F_WEBTEST_STUB = 0x00000080;
   int F_WEBTEST_STUB_SERVER = 0x00000100;
   int F_WEBTEST_MESSAGE_PACKS = 0x00000400;
   int F_WEBTEST_ADV_TEST_GEN_DESKTOP = 0x00000800;
   /**
    * Each test-generation size is its own bit, so nothing in these constants prevents a mask from
    * carrying more than one of them.
    */
   int F_WEBTEST_ADV_TEST_GEN_5 = 0x00001000;
   int F_WEBTEST_ADV_TEST_GEN_25 = 0x00002000;
   int F_WEBTEST_ADV_TEST_GEN_100 = 0x00004000;
   int F_WEBTEST_REQ_TRACEABILITY = 0x00008000;
   int F_WEBTEST_API_SECURITY_TESTING = 0x00010000;
   int F_WEBTEST_EXTENSION_FRAMEWORK = 0x00020000;
   int F_WEBTEST_LLM_INTEGRATION = 0x00040000;


   // LoadTest Editor
   int F_ELT = 0x00000001;
   int F_ELT_100 = 0x00000002;
   int F_ELT_200 = 0x00000004;
   int F_ELT_300 = 0x00000008;
   int F_ELT_400 = 0x00000010;
   int F_ELT_500 = 0x00000020;
   int F_ELT_600 = 0x00000040;
   int F_ELT_700 = 0x00000080;
   int F_ELT_800 = 0x00000100;
   /**
    * F_ELT_LCS sits inside the count tiers, so 800 is 0x00000100 and 900 is 0x00000400 rather than
    * adjacent bits.
    */
   int F_ELT_LCS = 0x00000200;
   int F_ELT_900 = 0x00000400;
   int F_ELT_1000 = 0x00000800;
   int F_ELT_1500 = 0x00001000;
   int F_ELT_2000 = 0x00002000;
   int F_ELT_2500 = 0x00004000;
   int F_ELT_3000 = 0x00008000;
   int F_ELT_4000 = 0x00010000;
   int F_ELT_5000 = 0x00020000;
   int F_ELT_10000 = 0x00040000;
   int F_ELT_25000 = 0x00080000;
   int F_ELT_50000 = 0x00100000;
   int F_ELT_100000 = 0x00200000;
   /**
    * The tiers above stop at 0x00200000, but this flag takes the sign bit 0x80000000 and so is
    * negative as an int.
    */
   int F_ELT_UNLIMITED = 0x80000000;


   // DataRecon
   int F_DR = 0x00000001;
   int F_DR_JDBC = 0x00000002;
   int F_DR_CLIENT = 0x00000004;
   /**
    * Tiers 1 to 5 occupy consecutive bits from 0x00000008 to 0x00000080, and F_DR_UNLIMITED takes
    * the next bit, 0x00000100.
    */
   int F_DR_1 = 0x00000008;
   int F_DR_2 = 0x00000010;
   int F_DR_3 = 0x00000020;
   int F_DR_4 = 0x00000040;
   int F_DR_5 = 0x00000080;
   int F_DR_UNLIMITED = 0x00000100;
   int F_DR_LCS = 0x00000200;
   int F_DR_GRS = 0x00000400;
   int F_DR_CMD_LINE = 0x00000800;
   int F_DR_RM_PUBLISH = 0x00001000;
   int F_DR_QUERY = 0x00002000;
   int F_DR_SQL_PANEL = 0x00004000;
   int F_DR_ANALYSER = 0x00008000;
   int F_DR_SQL_ANALYSER = 0x00010000;
   int F_DR_REP_EDITOR = 0x00020000;
   int F_DR_RULE = 0x00040000;

   // GUITest
   int F_GUI_TEST = 0x00000001;
   int F_GUI_TEST_CMD_MODE = 0x00000002;
   int F_GUI_TEST_GRS = 0x00000004;


   // Process Simulation Tool
   int F_BPEL = 0x00000001;
   int F_BPEL_SERVER = 0x00000002;


   // Team Server
   int F_TEAM_SERVER = 0x00000001;


   // GRS
   int F_GRS = 0x00000001;
   int F_GRS_EDITOR = 0x00000002;
   /**
    * Two separate tier scales share this group. The F_GRS_n tiers and F_GRS_UNLIMITED take
    * 0x00000004 to 0x00000400, and the _VIEWS tiers take 0x00000800 to 0x00020000, so one mask can
    * carry a bit from each scale.
    */
   int F_GRS_5 = 0x00000004;
   int F_GRS_10 = 0x00000008;
   int F_GRS_15 = 0x00000010;
   int F_GRS_20 = 0x00000020;
   int F_GRS_30 = 0x00000040;
   int F_GRS_50 = 0x00000080;
   int F_GRS_100 = 0x00000100;
   int F_GRS_200 = 0x00000200;
   int F_GRS_UNLIMITED = 0x00000400;
   int F_GRS_5_VIEWS = 0x00000800;
   int F_GRS_10_VIEWS = 0x00001000;
   int F_GRS_15_VIEWS = 0x00002000;
   int F_GRS_20_VIEWS = 0x00004000;
   int F_GRS_30_VIEWS = 0x00008000;
   int F_GRS_50_VIEWS = 0x00010000;
   int F_GRS_UNLIMITED_VIEWS = 0x00020000;


   // PST
   int F_PST = 0x00000001;
   int F_PST_GRS = 0x00000002;
   int F_PST_TCM = 0x00000004;
   int F_PST_LS = 0x00000008;
   /**
    * The ADD_n suffixes are 1, 2, 4 and 8, and each has its own bit, so a single mask can hold
    * several of them at once.
    */
   int F_PST_LS_ADD_1 = 0x00000010;
   int F_PST_LS_ADD_2 = 0x00000020;
   int F_PST_LS_ADD_4 = 0x00000040;
   int F_PST_LS_ADD_8 = 0x00000080;
   int F_PST_LS_UNLIMITED = 0x00000100;
   int F_PST_LS_BORROW = 0x00000400;


   // Concerto
   int F_CONCERTO = 0x00000001;
   int F_CONCERTO_RC = 0x00000002;
   int F_CONCERTO_PC = 0x00000004;
   int F_CONCERTO_TS = 0x00000008;
   int F_CONCERTO_LS = 0x00000010;
   /**
    * This follows the same ADD_1 to ADD_8 pattern as PST, shifted one bit up because F_CONCERTO_LS
    * takes 0x00000010. It then jumps from 0x00000100 to 0x00000400 for the unlimited flag.
    */
   int F_CONCERTO_LS_ADD_1 = 0x00000020;
   int F_CONCERTO_LS_ADD_2 = 0x00000040;
   int F_CONCERTO_LS_ADD_4 = 0x00000080;
   int F_CONCERTO_LS_ADD_8 = 0x00000100;
   int F_CONCERTO_LS_UNLIMITED = 0x00000400;
   int F_CONCERTO_LS_BORROW = 0x00000800;
   int F_CONCERTO_POLICY = 0x00001000;
   int F_CONCERTO_PROCESS = 0x00002000;
   int F_CONCERTO_CODEREVIEW = 0x00004000;
   int F_CONCERTO_ENVIRONMENT_MANAGER = 0x00008000;


   // enterprise/user/dev version
   int F_ENT_USER = 0x00000001;
   /**
    * Every constant in this group has the same value as its counterpart in the F_ENT_FLOAT group
    * below, for example both SOATEST flags are 0x00000010, so the two groups differ only by
    * family.
    */
   int F_ENT_USER_JTEST = 0x00000002;
   int F_ENT_USER_CTEST = 0x00000004;
   int F_ENT_USER_DOTTEST = 0x00000008;
   int F_ENT_USER_SOATEST = 0x00000010;
   int F_ENT_USER_INSURE = 0x00000020;
   int F_ENT_USER_LOADTEST_100 = 0x00000040;
   int F_ENT_USER_LOADTEST_200 = 0x00000080;
   int F_ENT_USER_LOADTEST_300 = 0x00000100;
   int F_ENT_USER_LOADTEST_500 = 0x00000400;
   int F_ENT_USER_LOADTEST_1000 = 0x00000800;
   int F_ENT_USER_LOADTEST_2000 = 0x00001000;
   int F_ENT_USER_LOADTEST_UNLIMITED = 0x00002000;
   int F_ENT_USER_SOATEST_EDI = 0x00004000;
   int F_ENT_USER_UNIT_TESTING = 0x00008000;
   int F_ENT_USER_CONCERTO = 0x00010000;


   // enterprise
   int F_ENT_FLOAT = 0x00000001;
   /**
    * This group mirrors F_ENT_USER bit for bit, including the jump from 0x00000100 to 0x00000400
    * between LOADTEST_300 and LOADTEST_500.
    */
   int F_ENT_FLOAT_JTEST = 0x00000002;
   int F_ENT_FLOAT_CTEST = 0x00000004;
   int F_ENT_FLOAT_DOTTEST = 0x00000008;
   int F_ENT_FLOAT_SOATEST = 0x00000010;
   int F_ENT_FLOAT_INSURE = 0x00000020;
   int F_ENT_FLOAT_LOADTEST_100 = 0x00000040;
   int F_ENT_FLOAT_LOADTEST_200 = 0x00000080;
   int F_ENT_FLOAT_LOADTEST_300 = 0x00000100;
   int F_ENT_FLOAT_LOADTEST_500 = 0x00000400;
   int F_ENT_FLOAT_LOADTEST_1000 = 0x00000800;
   int F_ENT_FLOAT_LOADTEST_2000 = 0x00001000;
   int F_ENT_FLOAT_LOADTEST_UNLIMITED = 0x00002000;
   int F_ENT_FLOAT_SOATEST_EDI = 0x00004000;
   int F_ENT_FLOAT_UNIT_TESTING = 0x00008000;
   int F_ENT_FLOAT_CONCERTO = 0x00010000;


   // Parasoft Test (PTEST)
   int F_PTEST = 0x00000001;
   int F_PTEST_CR = 0x00000002;
   int F_PTEST_TA = 0x00000004;
   int F_PTEST_CLM = 0x00000008;


   // SOATest Virtualize
   int F_VIRTUALIZE = 0x00000001;
   int F_VIRTUALIZE_SERVER = 0x00000002;
   int F_VIRTUALIZE_10K = 0x00000004;
   int F_VIRTUALIZE_25K = 0x00000008;
   int F_VIRTUALIZE_50K = 0x00000010;
   int F_VIRTUALIZE_100K = 0x00000020;
   int F_VIRTUALIZE_500K = 0x00000040;
   int F_VIRTUALIZE_1M = 0x00000080;
   int F_VIRTUALIZE_UNLIMITED = 0x00000100;
   int F_VIRTUALIZE_VALIDATE = 0x00000400;
   /**
    * F_VIRTUALIZE_1K sits at 0x00000800, above F_VIRTUALIZE_UNLIMITED at 0x00000100 and the 10K to
    * 1M tiers, so here too bit order does not follow size order.
    */
   int F_VIRTUALIZE_1K = 0x00000800;
   int F_VIRTUALIZE_MESSAGE_PACKS = 0x00001000;
   int F_VIRTUALIZE_PERFORMANCE = 0x00002000;
   int F_VIRTUALIZE_EXTENSION_PACK = 0x00004000;
   int F_VIRTUALIZE_SERVICE_ENABLED = 0x00008000;
   int F_VIRTUALIZE_30HPS = 0x00010000;
   int F_VIRTUALIZE_100HPS = 0x00020000;
   int F_VIRTUALIZE_EXTENSION_FRAMEWORK = 0x00040000;
   int F_VIRTUALIZE_LLM_INTEGRATION = 0x00080000;

   // Mobiletest
   int F_MOBILETEST = 0x00000001;
   int F_MOBILETEST_PLAYBACK = 0x00000002;
   int F_MOBILETEST_RECORD = 0x00000004;


   // Environment Manager
   int F_ENVIRONMENT_MANAGER = 0x00000001;


   // CTP
   int F_CTP = 0x00000001;
   int F_CTP_API_TESTING = 0x00000002;
   int F_CTP_ENVIRONMENT_MANAGEMENT = 0x00000004;
   int F_CTP_SERVICE_VIRTUALIZATION = 0x00000008;
   int F_CTP_TEST_DATA_MANAGEMENT = 0x00000010;
   int F_CTP_USERS_50 = 0x00000020;
   int F_CTP_USERS_100 = 0x00000040;
   int F_CTP_USERS_250 = 0x00000080;
   int F_CTP_USERS_UNLIMITED = 0x00000100;
   /**
    * These two sit above F_CTP_USERS_UNLIMITED. By size the user tiers run 5, 25, 50, 100, 250,
    * unlimited, but by bit they run 50, 100, 250, unlimited, 5, 25.
    */
   int F_CTP_USERS_5 = 0x00000400;
   int F_CTP_USERS_25 = 0x00000800;
   int F_CTP_DATA_MANAGEMENT = 0x00001000;
   int F_CTP_DATA_MODELING = 0x00002000;
   /**
    * Coverage tiers 1 to 7 take consecutive bits from 0x00004000 to 0x00100000, so here bit order
    * matches tier number.
    */
   int F_CTP_COVERAGE_TIER_1 = 0x00004000;
   int F_CTP_COVERAGE_TIER_2 = 0x00008000;
   int F_CTP_COVERAGE_TIER_3 = 0x00010000;
   int F_CTP_COVERAGE_TIER_4 = 0x00020000;
   int F_CTP_COVERAGE_TIER_5 = 0x00040000;
   int F_CTP_COVERAGE_TIER_6 = 0x00080000;
   int F_CTP_COVERAGE_TIER_7 = 0x00100000;
   int F_CTP_LLM_INTEGRATION = 0x00200000;
   int F_CTP_MANUAL_TESTING = 0x00400000;

   // Rule Wizard
   int F_RW = 0x00000001;
   int F_RW_CTEST = 0x00000002;
   int F_RW_JTEST = 0x00000004;
   int F_RW_DOTTEST = 0x00000008;
   int F_RW_SOATEST = 0x00000010;


   // DTP
   int F_DTP = 0x00000001;
   int F_DTP_LS = 0x00000002;
   int F_DTP_LS_ADD_8 = 0x00000004;
   int F_DTP_LS_UNLIMITED = 0x00000008;
   int F_DTP_POLICY = 0x00000010;
   int F_DTP_PROJECT = 0x00000020;
   int F_DTP_REPORT = 0x00000040;
   int F_DTP_TEAM = 0x00000080;
   /**
    * The five size tiers take ascending bits from 0x00000100 to 0x00002000, and no constant takes
    * 0x00000200.
    */
   int F_DTP_SMALL = 0x00000100;
   int F_DTP_MEDIUM_SMALL = 0x00000400;
   int F_DTP_MEDIUM = 0x00000800;
   int F_DTP_LARGE_MEDIUM = 0x00001000;
   int F_DTP_LARGE = 0x00002000;
   int F_DTP_CENTERS = 0x00004000;
   int F_DTP_NO_ENGINE = 0x00008000;
   int F_DTP_LS_BORROW = 0x00010000;
   int F_DTP_RESTRICTED_CENTERS = 0x00020000;
   int F_DTP_ML = 0x00040000;
   int F_DTP_JIRA_INT = 0x00080000;  // DTP JIRA integration requires license
   int F_DTP_VERSION_ONE_INT = 0x00100000;  // DTP VersionOne integration requires license
   int F_DTP_POLARION_INT = 0x00200000;  // DTP Polarion integration requires license
   int F_DTP_CODE_BEAMER_INT = 0x00400000;  // DTP CodeBeamer integration requires license
   int F_DTP_TEAM_FORGE_INT = 0x00800000;
   int F_DTP_JAMA_CONNECT_INT = 0x01000000;
   int F_DTP_AZURE_DEVOPS_INT = 0x02000000;
   int F_DTP_LOGIN_BASED_ACTIVE_USERS = 0x04000000;
   int F_DTP_LLM_INTEGRATION = 0x08000000;

   //  MLP
   int F_MLP = 0x00000001;
   /**
    * F_MLP_ALL is a separate bit, 0x00000002, not the OR of the language flags. Testing it tells
    * nothing about the individual language bits, and the reverse is also true.
    */
   int F_MLP_ALL = 0x00000002;
   int F_MLP_ANDROID = 0x00000004;
   int F_MLP_CSV_IMPORTER = 0x00000008;
   int F_MLP_GO = 0x00000010;
   int F_MLP_JAVASCRIPT = 0x00000020;
   int F_MLP_OBJECTIVE_C = 0x00000040;
   int F_MLP_PHP = 0x00000080;
   int F_MLP_PYTHON = 0x00000100;
   int F_MLP_RUBY = 0x00000400;
   int F_MLP_SCALA = 0x00000800;
   int F_MLP_SWIFT = 0x00001000;
   int F_MLP_SONARQUBE = 0x00002000;
   int F_MLP_TYPESCRIPT = 0x00004000;
   int F_MLP_PMD = 0x00008000;
   int F_MLP_ESLINT = 0x00010000;

   // Selenic
   int F_SELENIC = 0x00000001;
   int F_SELENIC_GENERATE_RECOMMENDATIONS = 0x00000002;
   int F_SELENIC_QUICK_FIX = 0x00000004;
   int F_SELENIC_SELF_HEALING = 0x00000008;
   int F_SELENIC_API_TEST_CREATION = 0x00000010;
   int F_SELENIC_DTP_PUBLISH = 0x00000020;
   int F_SELENIC_SELENIUM_TEST_CREATION = 0x00000040;
   int F_SELENIC_TEST_IMPACT_ANALYSIS = 0x00000080;
   int F_SELENIC_PERFORMANCE_BENCHMARKING = 0x00000100;

   /**
    * After F_SELENIC_PERFORMANCE_BENCHMARKING at 0x00000100 the value jumps to 0x00000400, so
    * 0x00000200 is not taken in this group either.
    */
   int F_SELENIC_AUTOMATION = 0x00000400;

}
