/*
 * Builds a license definition from fixed feature constants and four editions: desktop, desktop
 * compliance, automation and automation compliance, each with its own feature array.
 * createLicenseDefinition passes every feature array through getFeatures. For a null or Standard
 * schema, getFeatures returns the array unchanged; otherwise it keeps only the features
 * isFeatureAllowed accepts. Under NoUTA that removes bulk creation, Spring support, change based
 * testing and the four unit test tiers, so one set of static tables serves both schemas. The class
 * holds only static state and cannot be instantiated.
 */
package com.ellelia.jtest.common.license;

import com.ellelia.xtest.services.api.license.LicenseControllerInfo;
import com.ellelia.xtest.services.api.license.LicenseDefinition;
import com.ellelia.xtest.services.api.license.LicenseEdition;
import com.ellelia.xtest.services.api.license.LicenseFeature;

import java.util.ArrayList;
import java.util.List;

public final class JtestLicense {

	private static final int LIC_MAJOR_VER = 10;
	private static final int LIC_MINOR_VER = 5;
	private static final String APP_KEY = "jtest!";
	private static final String APP_NAME = "Jtest";

	/**
	 * Tool identity passed first to every definition: the application key and name with the major
	 * and minor numbers above.
	 */
	private static final LicenseControllerInfo LIC_TOOL_INFO =
			new LicenseControllerInfo( APP_KEY, APP_NAME, LIC_MAJOR_VER, LIC_MINOR_VER );

	/** OWASP features label. */
	public static final String OWASP_RULES_FEATURE_LABEL = "OWASP Rules";
	/** CWE features label. */
	public static final String CWE_RULES_FEATURE_LABEL = "CWE Rules";
	/** PCI DSS features label. */
	public static final String PCI_DSS_RULES_FEATURE_LABEL = "PCI DSS Rules";

	/** Security features label. */
	public static final String SECURITY_RULES_FEATURE_LABEL = "Security Rules";

	/** Main Jtest feature */
	public static final LicenseFeature MAIN_FEATURE = new LicenseFeature( APP_KEY, APP_NAME );
	/** Standards checking (static analysis) feature */
	static final LicenseFeature STANDARDS_FEATURE = new LicenseFeature( "jtest! Coding Standards", "Static Analysis" );
	/** Flow analysis feature */
	static final LicenseFeature FLOW_ANALYSIS_FEATURE = new LicenseFeature( "jtest! Flow Analysis", "Flow Analysis" );
	/** Automation edition feature */
	static final LicenseFeature AUTOMATION_FEATURE = new LicenseFeature( "jtest! Automation", "Automation" );
	/** Unit testing feature */
	static final LicenseFeature UNIT_TEST_FEATURE = new LicenseFeature( "jtest! Unit Test", "Unit Test" );
	/** Coverage feature */
	static final LicenseFeature COVERAGE_FEATURE = new LicenseFeature( "jtest! Coverage", "Coverage" );
	/** Desktop command line feature */
	static final LicenseFeature DESKTOP_CMDLINE_FEATURE = new LicenseFeature( "jtest! Desktop Command Line", "Desktop Command Line" );
	/** DTP publish feature */
	static final LicenseFeature DTP_PUBLISH_FEATURE = new LicenseFeature( "jtest! DTP Publish", "DTP Publish" );
	/** Unit test bulk creation feature */
	static final LicenseFeature UT_BULK_CREATION_FEATURE = new LicenseFeature( "jtest! Unit Test Bulk Creation", "Unit Test Bulk Creation" );
	/** Unit test Spring Framework support feature */
	static final LicenseFeature UT_SPRING_FEATURE = new LicenseFeature( "jtest! Unit Test Spring Framework", "Unit Test Spring Framework" );
	/** Change Based Testing */
	static final LicenseFeature CBT_FEATURE = new LicenseFeature( "jtest! Change Based Testing", "Change Based Testing" );
	/** Owasp Rules */
	static final LicenseFeature OWASP_RULES_FEATURE = new LicenseFeature( "jtest! " + OWASP_RULES_FEATURE_LABEL, OWASP_RULES_FEATURE_LABEL );
	/** CWE Rules */
	static final LicenseFeature CWE_RULES_FEATURE = new LicenseFeature( "jtest! " + CWE_RULES_FEATURE_LABEL, CWE_RULES_FEATURE_LABEL );
	/** PCI DSS Rules */
	static final LicenseFeature PCI_DSS_RULES_FEATURE = new LicenseFeature( "jtest! " + PCI_DSS_RULES_FEATURE_LABEL, PCI_DSS_RULES_FEATURE_LABEL );
	/** Security Rules */
	static final LicenseFeature SECURITY_RULES_FEATURE = new LicenseFeature( "jtest! " + SECURITY_RULES_FEATURE_LABEL, SECURITY_RULES_FEATURE_LABEL );
	/** Unit Test Tier 1 */
	static final LicenseFeature UT_TIER_1_FEATURE = new LicenseFeature( "jtest! Unit Test Tier 1", "Unit Test Tier 1" );
	/** Unit Test Tier 2 */
	static final LicenseFeature UT_TIER_2_FEATURE = new LicenseFeature( "jtest! Unit Test Tier 2", "Unit Test Tier 2" );
	/** Unit Test Tier 3 */
	static final LicenseFeature UT_TIER_3_FEATURE = new LicenseFeature( "jtest! Unit Test Tier 3", "Unit Test Tier 3" );
	/** Unit Test Tier 4 */
	static final LicenseFeature UT_TIER_4_FEATURE = new LicenseFeature( "jtest! Unit Test Tier 4", "Unit Test Tier 4" );

	///////////////////////////////////////////////////////
	// license editions
	///////////////////////////////////////////////////////

	private static final String DESKTOP_EDITION_KEY = "desktop_edition";
	private static final String DESKTOP_EDITION_NAME = "Desktop Edition";

	private static final String DESKTOP_COMPLIANCE_EDITION_KEY = "desktop_compliance_edition";
	private static final String DESKTOP_COMPLIANCE_EDITION_NAME = "Desktop Compliance Edition";

	/**
	 * The server edition keys carry Automation display names, so the key and the shown name
	 * differ.
	 */
	private static final String SERVER_EDITION_KEY = "server_edition";
	private static final String SERVER_EDITION_NAME = "Automation Edition";

	private static final String SERVER_COMPLIANCE_EDITION_KEY = "server_compliance_edition";
	private static final String SERVER_COMPLIANCE_EDITION_NAME = "Automation Compliance Edition";

	/**
	 * Empty, so the definition is created with no legacy editions.
	 */
	private static final LicenseEdition[] LEGACY_LICENSE_EDITIONS = new LicenseEdition[] {};

	/**
	 * Lists each of the 19 feature constants once; DESKTOP_CMDLINE_FEATURE appears only here and
	 * in no edition array.
	 */
	private static final LicenseFeature[] _ALL_FEATURES = new LicenseFeature[] {
			MAIN_FEATURE,
			UNIT_TEST_FEATURE,
			STANDARDS_FEATURE,
			COVERAGE_FEATURE,
			FLOW_ANALYSIS_FEATURE,
			CBT_FEATURE,
			SECURITY_RULES_FEATURE,
			UT_SPRING_FEATURE,
			CWE_RULES_FEATURE,
			UT_BULK_CREATION_FEATURE,
			OWASP_RULES_FEATURE,
			UT_TIER_1_FEATURE,
			PCI_DSS_RULES_FEATURE,
			UT_TIER_2_FEATURE,
			DTP_PUBLISH_FEATURE,
			UT_TIER_3_FEATURE,
			AUTOMATION_FEATURE,
			UT_TIER_4_FEATURE,
			DESKTOP_CMDLINE_FEATURE };

	/**
	 * Desktop holds main, static analysis, coverage, unit testing and all unit test generation
	 * features, but no flow analysis, automation, publishing or rule sets. Under NoUTA it shrinks
	 * from 11 to 4 entries: MAIN, STANDARDS, COVERAGE and UNIT_TEST.
	 */
	private static final LicenseFeature[] _DESKTOP_FEATURES = new LicenseFeature[] {
			MAIN_FEATURE,
			STANDARDS_FEATURE,
			COVERAGE_FEATURE,
			UNIT_TEST_FEATURE,
			CBT_FEATURE,
			UT_BULK_CREATION_FEATURE,
			UT_TIER_1_FEATURE,
			UT_TIER_2_FEATURE,
			UT_TIER_3_FEATURE,
			UT_TIER_4_FEATURE,
			UT_SPRING_FEATURE };

	/**
	 * The desktop list plus flow analysis and the four rule set features; under NoUTA it keeps 9
	 * of 16.
	 */
	private static final LicenseFeature[] _DESKTOP_COMPLIANCE_FEATURES = new LicenseFeature[] {
			MAIN_FEATURE,
			STANDARDS_FEATURE,
			COVERAGE_FEATURE,
			FLOW_ANALYSIS_FEATURE,
			UNIT_TEST_FEATURE,
			CBT_FEATURE,
			UT_BULK_CREATION_FEATURE,
			UT_TIER_1_FEATURE,
			UT_TIER_2_FEATURE,
			UT_TIER_3_FEATURE,
			UT_TIER_4_FEATURE,
			UT_SPRING_FEATURE,
			SECURITY_RULES_FEATURE,
			OWASP_RULES_FEATURE,
			CWE_RULES_FEATURE,
			PCI_DSS_RULES_FEATURE
	};

	/**
	 * Adds AUTOMATION_FEATURE, DTP_PUBLISH_FEATURE and flow analysis but leaves out the bulk
	 * creation, Spring and tier features, so NoUTA removes only CBT_FEATURE, leaving 7 of 8.
	 */
	private static final LicenseFeature[] _SERVER_FEATURES = new LicenseFeature[] {
			MAIN_FEATURE,
			AUTOMATION_FEATURE,
			STANDARDS_FEATURE,
			COVERAGE_FEATURE,
			DTP_PUBLISH_FEATURE,
			FLOW_ANALYSIS_FEATURE,
			UNIT_TEST_FEATURE,
			CBT_FEATURE };

	/**
	 * The server list plus the same four rule set features as the desktop compliance list.
	 */
	private static final LicenseFeature[] _SERVER_COMPLIANCE_FEATURES = new LicenseFeature[] {
			MAIN_FEATURE,
			AUTOMATION_FEATURE,
			STANDARDS_FEATURE,
			COVERAGE_FEATURE,
			DTP_PUBLISH_FEATURE,
			FLOW_ANALYSIS_FEATURE,
			UNIT_TEST_FEATURE,
			CBT_FEATURE,
			SECURITY_RULES_FEATURE,
			OWASP_RULES_FEATURE,
			CWE_RULES_FEATURE,
			PCI_DSS_RULES_FEATURE
	};

	private static final Object UNMATCHED_COV_WORKAROUND = new Object();

	/**
	 * Private so the class is never instantiated; every member is static.
	 */
	private JtestLicense() {}

	/**
	 * Creates license definition.
	 * @param schema - license schema to create definition with.
	 * @return - license definition.
	 */
	public static LicenseDefinition createLicenseDefinition( ELicenseSchema schema ) {

		// The full feature list is filtered with the same schema as the editions, so a NoUTA
		// definition lists no removed feature anywhere.
		LicenseFeature[] aAllFeatures = getFeatures( _ALL_FEATURES, schema );

		LicenseEdition desktopEdition = new LicenseEdition(
				DESKTOP_EDITION_KEY, DESKTOP_EDITION_NAME, getFeatures( _DESKTOP_FEATURES, schema ) );
		LicenseEdition desktopComplianceEdition = new LicenseEdition(
				DESKTOP_COMPLIANCE_EDITION_KEY, DESKTOP_COMPLIANCE_EDITION_NAME, getFeatures( _DESKTOP_COMPLIANCE_FEATURES, schema ) );

		LicenseEdition serverEdition = new LicenseEdition( SERVER_EDITION_KEY, SERVER_EDITION_NAME, getFeatures( _SERVER_FEATURES, schema ) );
		LicenseEdition serverComplianceEdition = new LicenseEdition(
				SERVER_COMPLIANCE_EDITION_KEY, SERVER_COMPLIANCE_EDITION_NAME, getFeatures( _SERVER_COMPLIANCE_FEATURES, schema ) );

		LicenseEdition[] aEditions =
				new LicenseEdition[] { desktopEdition, desktopComplianceEdition, serverEdition, serverComplianceEdition };

		// MAIN_FEATURE goes in as the main feature and the filtered full list as all features; the
		// two null arguments and the literal are handed on unchanged.
		return new LicenseDefinition(
				LIC_TOOL_INFO, null, aEditions, LEGACY_LICENSE_EDITIONS, MAIN_FEATURE, aAllFeatures, "jtest", null );
	}

	private static LicenseFeature[] getFeatures( LicenseFeature[] aFeatures, ELicenseSchema schema ) {
		// Null counts as Standard, and the shared static array itself is returned rather than a
		// copy.
		if( schema == null || schema == ELicenseSchema.Standard ) {
			return aFeatures;
		}

		List<LicenseFeature> cFeatures = new ArrayList<LicenseFeature>();

		// Filtering keeps source order, e.g. _SERVER_COMPLIANCE_FEATURES under NoUTA loses only
		// CBT_FEATURE and keeps its other 11 entries in place.
		for( LicenseFeature feature : aFeatures ) {
			if( isFeatureAllowed( schema, feature ) ) {
				cFeatures.add( feature );
			}
		}

		return cFeatures.toArray( new LicenseFeature[cFeatures.size()] );
	}

	private static boolean isFeatureAllowed( ELicenseSchema schema, LicenseFeature feature ) {
		switch( schema ) {
			case NoUTA:
				// Identity comparison works because the edition arrays hold these same static
				// instances.
				if( feature == UT_BULK_CREATION_FEATURE ||
						feature == UT_SPRING_FEATURE ||
						feature == CBT_FEATURE ||
						feature == UT_TIER_1_FEATURE ||
						feature == UT_TIER_2_FEATURE ||
						feature == UT_TIER_3_FEATURE ||
						feature == UT_TIER_4_FEATURE ) {
					return false;
				}
			// NoUTA has no break, so any feature not rejected above falls through to Standard and
			// is allowed.
			case Standard:
				return true;
		}

		// Reached only by a schema constant with no case in the switch; such a feature is allowed.
		return true;
	}

	/**
	 * Used to hold different Jtest feature sets.
	 */
	public static enum ELicenseSchema {
		/**
		 * Keeps every feature.
		 */
		Standard,
		/**
		 * Removes the unit test generation features rejected in isFeatureAllowed.
		 */
		NoUTA;
	}

}
