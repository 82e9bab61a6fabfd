/*
 * Defines int constants, each a single bit or zero, used to build and test 32-bit feature masks.
 * The constants are grouped by the prefix after F_, and each group starts again at 0x00000001. The
 * same value therefore names different features in different groups, and a mask only has meaning
 * together with the group it is read against. A feature is present when (mask & F_X) != 0, and
 * features combine by OR: F_JT | F_JT_STATIC gives 0x00001001. As interface fields they are
 * implicitly public static final compile-time constants, so code that uses them holds the literal
 * values and must be recompiled when one changes.
 */
package com.ellelia.xtest.lic.client.internal.validator;

public interface IFeatureIds {
  /**
   * Zero, so a bit test against it always yields 0 and OR-ing it into a mask leaves the mask
   * unchanged. The only useful check with it is equality, such as mask == F_NONE to detect a mask
   * with no bits set.
   */
  int F_NONE = 0x00000000;

  // C/C++ Workbench specific features (1-31):
  int F_CW                    = 0x00000001;
  /**
   * These low bits are the same values as the first constants of the F_CTEST group below; for
   * example 0x00000002 equals F_CTEST_CMD_LINE. Only the group a mask is read against tells the
   * two apart.
   */
  int F_CW_CMD_LINE           = 0x00000002;
  int F_CW_RULE_WIZARD        = 0x00000004;

  // C/C++test specific features (1-31):
  int F_CTEST                                 = 0x00000001;
  /**
   * From F_CTEST at 0x00000001 to F_CTEST_CWE_RULES at 0x80000000, this group assigns each of the
   * 32 bits exactly once, with no gaps. Any further constant in it must therefore repeat a bit
   * already taken, as the two after the last one do.
   */
  int F_CTEST_CMD_LINE                        = 0x00000002;
  int F_CTEST_TEAM_SERVER                     = 0x00000004;
  int F_CTEST_STATIC                          = 0x00000008;
  int F_CTEST_DYNAMIC                         = 0x00000010;
  // Same bit used for GRS in 6.7 and later for Coverage Advisor in 10.4
  int F_CTEST_GRS_IN_67_THEN_COVERAGE_ADVISOR_IN_104     = 0x00000020;
  int F_CTEST_EXTENDED_CMD                    = 0x00000040;
  int F_CTEST_SOURCE_UNIT_TESTING             = 0x00000080;
  int F_CTEST_EXPORT_SOURCE_TEST              = 0x00000100;
  int F_CTEST_LCS                             = 0x00000200;
  int F_CTEST_DESKTOP_CMD                     = 0x00000400;
  int F_CTEST_BUG_DETECTIVE                   = 0x00000800;
  int F_CTEST_EMBEDDED_SUPPORT                = 0x00001000;
  int F_CTEST_NATIVE_TESTS_IMPORT             = 0x00002000;
  int F_CTEST_CODE_REVIEW                     = 0x00004000;
  int F_CTEST_APPLICATION_MONITORING          = 0x00008000;
  int F_CTEST_RUNTIME_ERROR_DETECTION         = 0x00010000;
  int F_CTEST_DTP                             = 0x00020000;
  int F_CTEST_UNIT_TEST                       = 0x00040000;
  int F_CTEST_COVERAGE                        = 0x00080000;
  int F_CTEST_ASSEMBLY_COVERAGE               = 0x00100000;
  int F_CTEST_DTP_PUBLISH                     = 0x00200000;
  int F_CTEST_MISRA_RULES                     = 0x00400000;
  int F_CTEST_SECURITY_RULES                  = 0x00800000;
  int F_CTEST_MISRA_2012_RULES                = 0x01000000;
  int F_CTEST_AUTOSAR_RULES                   = 0x02000000;
  int F_CTEST_SEI_CERT_C_RULES                = 0x04000000;
  int F_CTEST_HIC_RULES                       = 0x08000000;
  int F_CTEST_JSF_RULES                       = 0x10000000;
  int F_CTEST_SEI_CERT_CPP_RULES              = 0x20000000;
  int F_CTEST_OWASP_RULES                     = 0x40000000;
  /**
   * This literal is the int sign bit, so the constant equals Integer.MIN_VALUE, -2147483648. With
   * mask 0x80000001, mask & F_CTEST_CWE_RULES is negative, so a test must use != 0 rather than >
   * 0. If the mask is widened to long, the value sign-extends to 0xFFFFFFFF80000000.
   */
  int F_CTEST_CWE_RULES                       = 0x80000000;

  /**
   * Same bit as F_CTEST_EXPORT_SOURCE_TEST, 0x00000100. A mask with that bit set passes the bit
   * test for both names, so within one mask value the two cannot be told apart.
   */
  int F_CTEST_REQ_TRACEABILITY                = 0x00000100;
  /**
   * Same bit as F_CTEST_DYNAMIC, 0x00000010. Setting either name in a mask makes a test for the
   * other succeed as well.
   */
  int F_CTEST_CODE_DEPENDENCY_EXPORT          = 0x00000010;

  // dotTEST specific features (1-31)
  int F_TEST_NET                              = 0x00000001;
  /**
   * The F_TEST_NET group uses bits up to 0x00200000 and leaves the ten highest bits unassigned. An
   * added constant can take one of those bits without overlapping an existing name.
   */
  int F_TEST_NET_STATIC                       = 0x00000002;
  int F_TEST_NET_DYNAMIC                      = 0x00000004;
  int F_TEST_NET_CMD_LINE                     = 0x00000008;
  int F_TEST_NET_TEAM_SERVER                  = 0x00000010;
  int F_TEST_NET_GRS                          = 0x00000020;
  int F_TEST_NET_NUNIT                        = 0x00000040;
  int F_TEST_NET_SECURITY                     = 0x00000080;
  int F_TEST_NET_BUG_DETECTIVE                = 0x00000100;
  /**
   * 0x00000200 is skipped between F_TEST_NET_BUG_DETECTIVE and this constant, so the group's
   * values are not contiguous. That unused bit is also free for a new constant.
   */
  int F_TEST_NET_TRACER                       = 0x00000400;
  int F_TEST_NET_CODE_REVIEW                  = 0x00000800;
  int F_TEST_NET_COMPACT_FRAMEWORK_TESTING    = 0x00001000;
  int F_TEST_NET_DTP                          = 0x00002000;
  int F_TEST_NET_UNIT_TEST                    = 0x00004000;
  int F_TEST_NET_COVERAGE                     = 0x00008000;
  int F_TEST_NET_DESKTOP_CMD                  = 0x00010000;
  int F_TEST_NET_DTP_PUBLISH                  = 0x00020000;
  int F_TEST_NET_OWASP_RULES                  = 0x00040000;
  int F_TEST_NET_CWE_RULES                    = 0x00080000;
  int F_TEST_NET_SECURITY_RULES               = 0x00100000;
  int F_TEST_NET_PCI_DSS_RULES                = 0x00200000;

  // Runtime/license features (1-31):
  int F_LITE                                       = 0x00000001;
  /**
   * This group holds ten contiguous low bits, 0x00000001 through 0x00000200. Masks read against it
   * never need the upper 22 bits.
   */
  int F_INSURE                                     = 0x00000002;
  int F_TCA                                        = 0x00000004;
  int F_INUSE                                      = 0x00000008;
  int F_64BIT                                      = 0x00000010;
  int F_THREADS                                    = 0x00000020;
  int F_RT_LICENSE                                 = 0x00000040;
  int F_RTLIC_THREAD                               = 0x00000080;
  int F_RTLIC_REQ                                  = 0x00000100;
  int F_LSERVER_ONLY                               = 0x00000200;

  // JTest specific features (1-31):
  int F_JT                                         = 0x00000001;
  /**
   * The F_JT group fills all 32 bits from F_JT to F_JT_UT_TIER_3. F_JT_DYNAMIC's bit is also given
   * to F_JT_UT_TIER_4, and F_JT_JUNIT's bit to F_JT_PCI_DSS_RULES, below.
   */
  int F_JT_DYNAMIC                                 = 0x00000002;
  int F_JT_JUNIT                                   = 0x00000004;
  int F_JT_AGENT                                   = 0x00000008;
  int F_JT_TEST_CASE_PARAMETERIZATION              = 0x00000010;
  int F_JT_GRT                                     = 0x00000020;
  int F_JT_TEST_CASE_SNIFFER                       = 0x00000040;
  int F_JT_CODING_STANDARDS                        = 0x00000080;
  int F_JT_UNIT_TESTING                            = 0x00000100;
  int F_JT_LCS                                     = 0x00000200;
  int F_JT_RULE_WIZARD                             = 0x00000400;
  int F_JT_COMMAND_LINE_MODE                       = 0x00000800;
  int F_JT_STATIC                                  = 0x00001000;
  int F_JT_SECURITY                                = 0x00002000;
  int F_JT_BLACK_BOX                               = 0x00004000;
  int F_JT_DEMO                                    = 0x00008000;
  int F_JT_BUG_DETECTIVE                           = 0x00010000;
  int F_JT_TRACER                                  = 0x00020000;
  int F_JT_RUNTIME_ERROR_DETECTION                 = 0x00040000;
  int F_JT_CODE_REVIEW                             = 0x00080000;
  int F_JT_DTP                                     = 0x00100000;
  int F_JT_COVERAGE                                = 0x00200000;
  int F_JT_DESKTOP_CMD                             = 0x00400000;
  int F_JT_DTP_PUBLISH                             = 0x00800000;
  int F_JT_UT_BULK_CREATION                        = 0x01000000;
  int F_JT_UT_SPRING                               = 0x02000000;
  int F_JT_CHANGE_BASED_TESTING                    = 0x04000000;
  int F_JT_OWASP_RULES                             = 0x08000000;
  int F_JT_CWE_RULES                               = 0x10000000;
  int F_JT_UT_TIER_1                               = 0x20000000;
  int F_JT_UT_TIER_2                               = 0x40000000;
  /**
   * The sign bit, equal to Integer.MIN_VALUE. A mask holding it is negative, so only a != 0 bit
   * test detects it.
   */
  int F_JT_UT_TIER_3                               = 0x80000000;
  /**
   * Equals F_JT_DYNAMIC, 0x00000002. A mask that has either name set reports both.
   */
  int F_JT_UT_TIER_4                               = 0x00000002;
  /**
   * Equals F_JT_JUNIT, 0x00000004. The bit test cannot distinguish the two names in a single mask.
   */
  int F_JT_PCI_DSS_RULES                           = 0x00000004;

  // Insure specific features (1-31):
  int F_INSLOG                                     = 0x00000001;

  // Wkservice specific features (1-31):
  int F_WK                                         = 0x00000001;
  /**
   * The F_WK group assigns every one of the 32 bits once, from F_WK at 0x00000001 to F_WK_SECURITY
   * at 0x80000000. No free bit remains for another constant in this group.
   */
  int F_WK_DATARECON                               = 0x00000002;
  int F_WK_SERVER                                  = 0x00000004;
  int F_WK_100                                     = 0x00000008;
  int F_WK_500                                     = 0x00000010;
  int F_WK_1000                                    = 0x00000020;
  int F_WK_5000                                    = 0x00000040;
  int F_WK_10000                                   = 0x00000080;
  int F_WK_25000                                   = 0x00000100;
  int F_WK_LCS                                     = 0x00000200;
  int F_WK_UNLIMITED                               = 0x00000400;
  int F_WK_SOAP                                    = 0x00000800;
  int F_WK_SERVICE                                 = 0x00001000;
  int F_WK_GRT                                     = 0x00002000;
  int F_WK_WEBBOX                                  = 0x00004000;
  int F_WK_RULE_CREATION                           = 0x00008000;
  int F_WK_SOAPBOX                                 = 0x00010000;
  int F_WK_GROUPWARE                               = 0x00020000;
  /**
   * Bit position does not follow the numeric suffix: F_WK_200 through F_WK_4000 sit above
   * F_WK_25000 and F_WK_UNLIMITED. Comparing masks with < or > does not order these constants, so
   * each must be checked by its own bit.
   */
  int F_WK_200                                     = 0x00040000;
  int F_WK_300                                     = 0x00080000;
  int F_WK_400                                     = 0x00100000;
  int F_WK_600                                     = 0x00200000;
  int F_WK_700                                     = 0x00400000;
  int F_WK_800                                     = 0x00800000;
  int F_WK_900                                     = 0x01000000;
  int F_WK_1500                                    = 0x02000000;
  int F_WK_2000                                    = 0x04000000;
  int F_WK_2500                                    = 0x08000000;
  int F_WK_3000                                    = 0x10000000;
  int F_WK_4000                                    = 0x20000000;
  int F_WK_TCM                                     = 0x40000000;
  /**
   * The sign bit. With a mask of 0x80000000 alone, mask < 0 holds and mask & F_WK_SECURITY equals
   * Integer.MIN_VALUE, not a positive value.
   */
  int F_WK_SECURITY                                = 0x80000000;

  // WebTest specific features (1-31):
  int F_WEBTEST                             = 0x00000001;
  /**
   * The F_WEBTEST group runs from 0x00000001 to 0x00008000. The bits above it are unassigned.
   */
  int F_WEBTEST_RULE_WIZARD                 = 0x00000002;
  int F_WEBTEST_CMD_LINE                    = 0x00000004;
  int F_WEBTEST_SOA                         = 0x00000008;
  int F_WEBTEST_WEB                         = 0x00000010;
  int F_WEBTEST_WEB_SERVICE                 = 0x00000020;
  int F_WEBTEST_SOA_JTEST                   = 0x00000040;
  int F_WEBTEST_STUB                        = 0x00000080;
  int F_WEBTEST_STUB_SERVER                 = 0x00000100;
  /**
   * 0x00000200 is skipped between F_WEBTEST_STUB_SERVER and this constant, so that bit is unused
   * in this group.
   */
  int F_WEBTEST_MESSAGE_PACKS               = 0x00000400;
  int F_WEBTEST_ADV_TEST_GEN_DESKTOP        = 0x00000800;
  int F_WEBTEST_ADV_TEST_GEN_5              = 0x00001000;
  int F_WEBTEST_ADV_TEST_GEN_25             = 0x00002000;
  int F_WEBTEST_ADV_TEST_GEN_100            = 0x00004000;
  int F_WEBTEST_REQ_TRACEABILITY            = 0x00008000;

  // ELT specific features (1-31):
  int F_ELT                             = 0x00000001;
  /**
   * In the F_ELT group, bit position does not follow the numeric suffix either. It cannot be used
   * to compare or rank these constants.
   */
  int F_ELT_100                         = 0x00000002;
  int F_ELT_200                         = 0x00000004;
  int F_ELT_300                         = 0x00000008;
  int F_ELT_400                         = 0x00000010;
  int F_ELT_500                         = 0x00000020;
  int F_ELT_600                         = 0x00000040;
  int F_ELT_700                         = 0x00000080;
  int F_ELT_800                         = 0x00000100;
  int F_ELT_LCS                         = 0x00000200;
  /**
   * Sits one bit above F_ELT_LCS at 0x00000200 and above F_ELT_800 at 0x00000100. A loop over
   * successive bits therefore does not meet the suffixed constants in suffix order.
   */
  int F_ELT_900                         = 0x00000400;
  int F_ELT_1000                        = 0x00000800;
  int F_ELT_1500                        = 0x00001000;
  int F_ELT_2000                        = 0x00002000;
  int F_ELT_2500                        = 0x00004000;
  int F_ELT_3000                        = 0x00008000;
  int F_ELT_4000                        = 0x00010000;
  int F_ELT_5000                        = 0x00020000;
  int F_ELT_10000                       = 0x00040000;
  int F_ELT_25000                       = 0x00080000;
  int F_ELT_50000                       = 0x00100000;
  int F_ELT_100000                      = 0x00200000;
  /**
   * Placed on the sign bit, leaving 0x00400000 through 0x40000000 unassigned in this group. Masks
   * holding it are negative ints, so tests must use != 0.
   */
  int F_ELT_UNLIMITED                   = 0x80000000;

  // Data Reconnoiter specific features (1-31):
  int F_DR                              = 0x00000001;
  /**
   * The F_DR group holds 19 contiguous bits, 0x00000001 through 0x00040000, with no gaps or
   * repeats.
   */
  int F_DR_JDBC                         = 0x00000002;
  int F_DR_CLIENT                       = 0x00000004;
  int F_DR_1                            = 0x00000008;
  int F_DR_2                            = 0x00000010;
  int F_DR_3                            = 0x00000020;
  int F_DR_4                            = 0x00000040;
  int F_DR_5                            = 0x00000080;
  int F_DR_UNLIMITED                    = 0x00000100;
  int F_DR_LCS                          = 0x00000200;
  int F_DR_GRS                          = 0x00000400;
  int F_DR_CMD_LINE                     = 0x00000800;
  int F_DR_RM_PUBLISH                   = 0x00001000;
  int F_DR_QUERY                        = 0x00002000;
  int F_DR_SQL_PANEL                    = 0x00004000;
  int F_DR_ANALYSER                     = 0x00008000;
  int F_DR_SQL_ANALYSER                 = 0x00010000;
  int F_DR_REP_EDITOR                   = 0x00020000;
  int F_DR_RULE                         = 0x00040000;

  // GUI Testing specific features (1-31):
  int F_GUI_TEST                        = 0x00000001;
  /**
   * Only the three lowest bits are used in this group.
   */
  int F_GUI_TEST_CMD_MODE               = 0x00000002;
  int F_GUI_TEST_GRS                    = 0x00000004;

  // BPELTest feature bits:
  int F_BPEL                            = 0x00000001;
  /**
   * A two-bit group; every bit above 0x00000002 is unassigned.
   */
  int F_BPEL_SERVER                     = 0x00000002;

  // Team Server specific features (1-31):
  int F_TEAM_SERVER                     = 0x00000001;

  // GRS specific features (1-31):
  int F_GRS                             = 0x00000001;
  /**
   * The F_GRS group holds 18 contiguous bits, 0x00000001 through 0x00020000. Each name has its own
   * bit.
   */
  int F_GRS_EDITOR                      = 0x00000002;
  int F_GRS_5                           = 0x00000004;
  int F_GRS_10                          = 0x00000008;
  int F_GRS_15                          = 0x00000010;
  int F_GRS_20                          = 0x00000020;
  int F_GRS_30                          = 0x00000040;
  int F_GRS_50                          = 0x00000080;
  int F_GRS_100                         = 0x00000100;
  int F_GRS_200                         = 0x00000200;
  int F_GRS_UNLIMITED                   = 0x00000400;
  /**
   * The _VIEWS constants take bits separate from their plainly suffixed counterparts; F_GRS_5 is
   * 0x00000004 and F_GRS_5_VIEWS is 0x00000800. Both can be set in the same mask, and each is
   * tested on its own.
   */
  int F_GRS_5_VIEWS                     = 0x00000800;
  int F_GRS_10_VIEWS                    = 0x00001000;
  int F_GRS_15_VIEWS                    = 0x00002000;
  int F_GRS_20_VIEWS                    = 0x00004000;
  int F_GRS_30_VIEWS                    = 0x00008000;
  int F_GRS_50_VIEWS                    = 0x00010000;
  int F_GRS_UNLIMITED_VIEWS             = 0x00020000;

  // PST specific features (1-31):
  int F_PST                             = 0x00000001;
  /**
   * The F_PST group uses bits up to 0x00000400.
   */
  int F_PST_GRS                         = 0x00000002;
  int F_PST_TCM                         = 0x00000004;
  int F_PST_LS                          = 0x00000008;
  int F_PST_LS_ADD_1                    = 0x00000010;
  int F_PST_LS_ADD_2                    = 0x00000020;
  int F_PST_LS_ADD_4                    = 0x00000040;
  int F_PST_LS_ADD_8                    = 0x00000080;
  int F_PST_LS_UNLIMITED                = 0x00000100;
  /**
   * 0x00000200 is skipped between F_PST_LS_UNLIMITED and this constant, so that bit is unused
   * here.
   */
  int F_PST_LS_BORROW                   = 0x00000400;

  // Concerto specific features (1-31):
  int F_CONCERTO                        = 0x00000001;
  /**
   * The F_CONCERTO group runs to 0x00008000.
   */
  int F_CONCERTO_RC                     = 0x00000002;
  int F_CONCERTO_PC                     = 0x00000004;
  int F_CONCERTO_TS                     = 0x00000008;
  int F_CONCERTO_LS                     = 0x00000010;
  int F_CONCERTO_LS_ADD_1               = 0x00000020;
  int F_CONCERTO_LS_ADD_2               = 0x00000040;
  int F_CONCERTO_LS_ADD_4               = 0x00000080;
  int F_CONCERTO_LS_ADD_8               = 0x00000100;
  /**
   * 0x00000200 is skipped before this constant, so the bit between F_CONCERTO_LS_ADD_8 and this
   * one is free.
   */
  int F_CONCERTO_LS_UNLIMITED           = 0x00000400;
  int F_CONCERTO_LS_BORROW              = 0x00000800;
  int F_CONCERTO_POLICY                 = 0x00001000;
  int F_CONCERTO_PROCESS                = 0x00002000;
  int F_CONCERTO_CODEREVIEW             = 0x00004000;
  int F_CONCERTO_ENVIRONMENT_MANAGER    = 0x00008000;

  // Enterprise system specific features (1-31):
  int F_ENT_USER                        = 0x00000001;
  /**
   * The F_ENT_USER group runs to 0x00010000.
   */
  int F_ENT_USER_JTEST                  = 0x00000002;
  int F_ENT_USER_CTEST                  = 0x00000004;
  int F_ENT_USER_DOTTEST                = 0x00000008;
  int F_ENT_USER_SOATEST                = 0x00000010;
  int F_ENT_USER_INSURE                 = 0x00000020;
  int F_ENT_USER_LOADTEST_100           = 0x00000040;
  int F_ENT_USER_LOADTEST_200           = 0x00000080;
  int F_ENT_USER_LOADTEST_300           = 0x00000100;
  /**
   * 0x00000200 is skipped between F_ENT_USER_LOADTEST_300 and this constant.
   */
  int F_ENT_USER_LOADTEST_500           = 0x00000400;
  int F_ENT_USER_LOADTEST_1000          = 0x00000800;
  int F_ENT_USER_LOADTEST_2000          = 0x00001000;
  int F_ENT_USER_LOADTEST_UNLIMITED     = 0x00002000;
  int F_ENT_USER_SOATEST_EDI            = 0x00004000;
  int F_ENT_USER_UNIT_TESTING           = 0x00008000;
  int F_ENT_USER_CONCERTO               = 0x00010000;

  /**
   * The F_ENT_FLOAT constants repeat the F_ENT_USER values one for one; for example
   * F_ENT_FLOAT_CONCERTO and F_ENT_USER_CONCERTO are both 0x00010000. A mask's bits alone do not
   * show which of the two groups it belongs to.
   */
  int F_ENT_FLOAT                       = 0x00000001;
  int F_ENT_FLOAT_JTEST                 = 0x00000002;
  int F_ENT_FLOAT_CTEST                 = 0x00000004;
  int F_ENT_FLOAT_DOTTEST               = 0x00000008;
  int F_ENT_FLOAT_SOATEST               = 0x00000010;
  int F_ENT_FLOAT_INSURE                = 0x00000020;
  int F_ENT_FLOAT_LOADTEST_100          = 0x00000040;
  int F_ENT_FLOAT_LOADTEST_200          = 0x00000080;
  int F_ENT_FLOAT_LOADTEST_300          = 0x00000100;
  int F_ENT_FLOAT_LOADTEST_500          = 0x00000400;
  int F_ENT_FLOAT_LOADTEST_1000         = 0x00000800;
  int F_ENT_FLOAT_LOADTEST_2000         = 0x00001000;
  int F_ENT_FLOAT_LOADTEST_UNLIMITED    = 0x00002000;
  int F_ENT_FLOAT_SOATEST_EDI           = 0x00004000;
  int F_ENT_FLOAT_UNIT_TESTING          = 0x00008000;
  int F_ENT_FLOAT_CONCERTO              = 0x00010000;

  // PTest specific features (1-31):
  int F_PTEST                           = 0x00000001;
  /**
   * A four-bit group, 0x00000001 through 0x00000008.
   */
  int F_PTEST_CR                        = 0x00000002;
  int F_PTEST_TA                        = 0x00000004;
  int F_PTEST_CLM                       = 0x00000008;

  // Virtualize specific features (1-31):
  int F_VIRTUALIZE                      = 0x00000001;
  /**
   * The F_VIRTUALIZE group runs to 0x00010000.
   */
  int F_VIRTUALIZE_SERVER               = 0x00000002;
  int F_VIRTUALIZE_10K                  = 0x00000004;
  int F_VIRTUALIZE_25K                  = 0x00000008;
  int F_VIRTUALIZE_50K                  = 0x00000010;
  int F_VIRTUALIZE_100K                 = 0x00000020;
  int F_VIRTUALIZE_500K                 = 0x00000040;
  int F_VIRTUALIZE_1M                   = 0x00000080;
  int F_VIRTUALIZE_UNLIMITED            = 0x00000100;
  /**
   * 0x00000200 is skipped between F_VIRTUALIZE_UNLIMITED and this constant.
   */
  int F_VIRTUALIZE_VALIDATE             = 0x00000400;
  /**
   * Sits above F_VIRTUALIZE_10K through F_VIRTUALIZE_UNLIMITED despite its smaller suffix. Numeric
   * comparison of masks does not order these constants.
   */
  int F_VIRTUALIZE_1K                   = 0x00000800;
  int F_VIRTUALIZE_MESSAGE_PACKS        = 0x00001000;
  int F_VIRTUALIZE_PERFORMANCE          = 0x00002000;
  int F_VIRTUALIZE_EXTENSION_PACK       = 0x00004000;
  int F_VIRTUALIZE_SERVICE_ENABLED      = 0x00008000;
  int F_VIRTUALIZE_30HPS                = 0x00010000;

  // Mobile testing specific features (1-31):
  int F_MOBILETEST                      = 0x00000001;
  /**
   * Only the three lowest bits are used in this group.
   */
  int F_MOBILETEST_PLAYBACK             = 0x00000002;
  int F_MOBILETEST_RECORD               = 0x00000004;

  // Environment manager feature bits:
  int F_ENVIRONMENT_MANAGER            = 0x00000001;

  // CTP specific features (1-31):
  int F_CTP = 0x00000001;
  /**
   * The F_CTP group runs to 0x00002000.
   */
  int F_CTP_API_TESTING = 0x00000002;
  int F_CTP_ENVIRONMENT_MANAGEMENT = 0x00000004;
  int F_CTP_SERVICE_VIRTUALIZATION = 0x00000008;
  int F_CTP_TEST_DATA_MANAGEMENT = 0x00000010;
  int F_CTP_USERS_50 = 0x00000020;
  int F_CTP_USERS_100 = 0x00000040;
  int F_CTP_USERS_250 = 0x00000080;
  int F_CTP_USERS_UNLIMITED = 0x00000100;
  /**
   * Like F_CTP_USERS_25 below, it sits above F_CTP_USERS_UNLIMITED at 0x00000100 and follows a
   * skipped 0x00000200. Bit order gives no ranking among the F_CTP_USERS_ constants.
   */
  int F_CTP_USERS_5 = 0x00000400;
  int F_CTP_USERS_25 = 0x00000800;
  int F_CTP_DATA_MANAGEMENT = 0x00001000;
  int F_CTP_DATA_MODELING = 0x00002000;

  // RW feature bits:
  int F_RW                              = 0x00000001;
  /**
   * A five-bit group, 0x00000001 through 0x00000010.
   */
  int F_RW_CTEST                        = 0x00000002;
  int F_RW_JTEST                        = 0x00000004;
  int F_RW_DOTTEST                      = 0x00000008;
  int F_RW_SOATEST                      = 0x00000010;

  // MultiLanguage specific features (1-31):
  int F_MLP                             = 0x00000001;
  /**
   * The F_MLP group runs to 0x00008000.
   */
  int F_MLP_ALL                         = 0x00000002;
  int F_MLP_ANDROID                     = 0x00000004;
  int F_MLP_CSV_IMPORTER                = 0x00000008;
  int F_MLP_GO                          = 0x00000010;
  int F_MLP_JAVASCRIPT                  = 0x00000020;
  int F_MLP_OBJECTIVE_C                 = 0x00000040;
  int F_MLP_PHP                         = 0x00000080;
  int F_MLP_PYTHON                      = 0x00000100;
  /**
   * 0x00000200 is skipped between F_MLP_PYTHON and this constant, leaving that bit unused in this
   * group.
   */
  int F_MLP_RUBY                        = 0x00000400;
  int F_MLP_SCALA                       = 0x00000800;
  int F_MLP_SWIFT                       = 0x00001000;
  int F_MLP_SONARQUBE                   = 0x00002000;
  int F_MLP_TYPESCRIPT                  = 0x00004000;
  int F_MLP_PMD                         = 0x00008000;

  // Selenic specific features (1-31):
  int F_SELENIC                       = 0x00000001;
  /**
   * The F_SELENIC group uses nine bits, 0x00000001 through 0x00000100, and then 0x00000400.
   */
  int F_SELENIC_GENERATE_RECOMMENDATIONS = 0x00000002;
  int F_SELENIC_QUICK_FIX             = 0x00000004;
  int F_SELENIC_SELF_HEALING          = 0x00000008;
  int F_SELENIC_API_TEST_CREATION     = 0x00000010;
  int F_SELENIC_DTP_PUBLISH           = 0x00000020;
  int F_SELENIC_SELENIUM_TEST_CREATION    = 0x00000040;
  int F_SELENIC_TEST_IMPACT_ANALYSIS      = 0x00000080;
  int F_SELENIC_PERFORMANCE_BENCHMARKING  = 0x00000100;
  /**
   * Follows the skipped 0x00000200. This is the highest assigned bit in the group, so every bit
   * above 0x00000400 is free for a new constant.
   */
  int F_SELENIC_AUTOMATION                = 0x00000400;
}
