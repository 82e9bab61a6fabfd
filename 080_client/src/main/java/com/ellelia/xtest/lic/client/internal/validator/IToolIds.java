/*
 * Fixed integer ids for tools, declared as constants on an interface so that any implementing
 * class or caller can use them. The values must stay stable, because LocalLicenseValidator.genpass
 * adds the feature's tool id into the seed it uses to recompute the password. Renumbering an id
 * would therefore make existing licenses fail the password check.
 */
package com.ellelia.xtest.lic.client.internal.validator;

/**
 * A collection of constants representing the various Parasoft tools.
 * NOTE: Never change or remove them.
 */
public interface IToolIds
{
  public static final int INSIGHT_LICENSE = 0;
  /**
   * INSURE_LICENSE is an alias of INSIGHT_LICENSE, so both names give id 0 and cannot be told
   * apart by value.
   */
  public static final int      INSURE_LICENSE = INSIGHT_LICENSE;

  public static final int BACKWARDS_LICENSE  = 1;
  public static final int CODEWIZARD_LICENSE = 2;
  public static final int INUSE_LICENSE      = 3;
  public static final int TCA_LICENSE        = 4;
  public static final int JTEST_LICENSE      = 5;
  public static final int JAVAWIZARD_LICENSE = 6;
  public static final int THREAD_LICENSE     = 7;
  public static final int INSURE_LITE_LICENSE= 8;
  /**
   * LocalLicenseValidator.checkDate compares feature.getToolId() against the literal 9 and turns
   * CLOCK_SET_BACK into OK for it, so this id must keep the value 9 or that exemption stops
   * matching.
   */
  public static final int INSLOG_LICENSE     = 9;

  public static final int MAGNATE_LICENSE    = 10;

  public static final int MODTEST_LICENSE    = 11;
  public static final int WEBKING_LICENSE    = 12;

  public static final int JTEST_AGENT_LICENSE   = 13;
  public static final int JTEST_CODING_STANDARDS = 14;
  public static final int JTEST_UNIT_TESTING    = 15;
  public static final int JTEST_COMMAND_LINE_MODE = 16;
  public static final int JTEST_COVERAGE_LICENSE = 17;
  public static final int JTEST_RULE_WIZARD     = 18;
  public static final int JTEST_INTEGRATE_JB_LICENSE = 19;
  public static final int JTEST_LCS_LICENSE     = 20;
  public static final int JTEST_SOCKET_LICENSE    = 21;
  public static final int JTEST_SPEC_LICENSE    = 22;
  public static final int JTEST_AGENT_DEMO_LICENSE    = 23;
  public static final int SIXTY_FOUR_BIT_LICENSE = 24;
  public static final int JTEST_STATIC_LICENSE = 25;
  public static final int JTEST_WHITE_BOX_LICENSE = 26;
  public static final int JTEST_BLACK_BOX_LICENSE = 27;
  public static final int JTEST_DEMO_LICENSE = 28;
  public static final int PERLWIZARD_LICENSE = 29;
  public static final int LICSERVER_LICENSE  = 30;
  public static final int IIDECODE_LICENSE   = 31;
  public static final int XMLTOOL_LICENSE    = 32;

  public static final int JCONTRACT_LICENSE     = 33;
  public static final int DATARECON_LICENSE     = 34;
  public static final int JTEST_DYNAMIC_LICENSE = 35;
  public static final int JTEST_JUNIT_LICENSE   = 36;
  public static final int JTEST_PROFILER_LICENSE= 37;

  public static final int JTEST_GRT_LICENSE     = 38;

  public static final int      TEST_NET_LICENSE = 39;
  public static final int      GUI_TEST_LICENSE = 40;
  /**
   * Ids from 39 on continue the same contiguous numbering; a new tool takes the next free value
   * below MAX_LICENSE, and MAX_LICENSE moves up by one.
   */
  public static final int           BPEL_LICENSE = 41;

  public static final int   TEAM_SERVER_LICENSE = 42;
  public static final int            GRS_LICENSE = 43;
  public static final int       SOA_TEST_LICENSE = 44;

  public static final int        SOATEST_LICENSE = 45;
  public static final int            PST_LICENSE = 46;
  public static final int            ELT_LICENSE = 47;
  public static final int        WEBTEST_LICENSE = 48;

  public static final int       CONCERTO_LICENSE = 49;

  public static final int        ENT_USER_LICENSE = 50;
  public static final int       ENT_FLOAT_LICENSE = 51;
  public static final int              PTEST_LICENSE = 52;
  public static final int         VIRTUALIZE_LICENSE = 53;
  public static final int        MOBILE_TEST_LICENSE = 54;

  public static final int ENVIRONMENT_MANAGER_LICENSE = 55;
  public static final int DTP_LICENSE = 56;
  
  public static final int CTP_LICENSE        = 57;
  public static final int RULEWIZARD_LICENSE = 58;
  public static final int MLP_LICENSE        = 59;
  public static final int SELENIC_LICENSE = 60;

  /**
   * MAX_LICENSE is one past the highest sequential id, 60, so ids 0 through 60 form a contiguous
   * range.
   */
  public static final int MAX_LICENSE = 61;

	/**
	 * Package ids start at 1024, far above MAX_LICENSE, so they can never collide with a
	 * single-tool id in the 0..60 range.
	 */
	public static final int INSURE_PKG_LICENSE = 1024;
	public static final int JTEST_PKG_LICENSE = 1025;

  /**
   * 2049 lies above both package ids and the sequential range, keeping the bundle id distinct from
   * every other constant here.
   */
  public static final int BUNDLE_LICENSE = 2049;
}
