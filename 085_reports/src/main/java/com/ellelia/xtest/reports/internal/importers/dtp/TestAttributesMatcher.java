/*
 * Records four optional attributes (action, priority, dueDate, classification) of violations by
 * test id, and later copies them onto other violations with the same test id.
 * registerTestAttributes must run for an id before fillTestAttributes can find anything for it.
 * Values that UString.isEmptyTrimmed reports as empty are neither stored nor copied.
 */
package com.ellelia.xtest.reports.internal.importers.dtp;

import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.results.api.IExecutionViolation;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.util.HashMap;
import java.util.Map;

public class TestAttributesMatcher {

	/**
	 * Keyed by test id; each inner map holds only the non-empty attributes of the last violation
	 * registered with that id.
	 */
	private final Map<String, Map<String, String>> _testsAttributesMap;

	public TestAttributesMatcher() {
		_testsAttributesMap = new HashMap<String, Map<String,String>>();
	}

	public void registerTestAttributes( IExecutionViolation violation ) {
		final String sTestId = violation.getTestId();
		if (sTestId == null) {
			return;
		}

		Map<String, String> attributes = new HashMap<String, String>();
		final String sAction = violation.getAttribute( "action" );
		if (!UString.isEmptyTrimmed( sAction )) {
			attributes.put( "action", sAction );
		}
		final String sPriority = violation.getAttribute( "priority" );
		if (!UString.isEmptyTrimmed( sPriority )) {
			attributes.put( "priority", sPriority );
		}
		final String sDueDate = violation.getAttribute( "dueDate" );
		if (!UString.isEmptyTrimmed( sDueDate )) {
			attributes.put( "dueDate", sDueDate );
		}
		final String sClassification = violation.getAttribute( "classification" );
		if (!UString.isEmptyTrimmed( sClassification )) {
			attributes.put( "classification", sClassification );
		}
		// Replaces any earlier entry for this id, even when the new map is empty.
		_testsAttributesMap.put( sTestId, attributes );
	}

	public void fillTestAttributes( IExecutionViolation violation ) {
		final String sTestId = violation.getTestId();
		if (sTestId == null) {
			return;
		}

		// Null when no violation with this id was registered, so the violation is left unchanged.
		final Map<String, String> attributes = getTestAttributes(sTestId);
		if (attributes == null) {
			return;
		}
		final String sAction = attributes.get( "action" );
		if (!UString.isEmptyTrimmed( sAction )) {
			violation.addAttribute( "action", sAction );
		}
		final String sPriority = attributes.get( "priority" );
		if (!UString.isEmptyTrimmed( sPriority )) {
			violation.addAttribute( "priority", sPriority );
		}

		final String sDueDate = attributes.get( "dueDate" );
		if (!UString.isEmptyTrimmed( sDueDate )) {
			violation.addAttribute( "dueDate", sDueDate );
		}

		final String sClassification = attributes.get( "classification" );
		if (!UString.isEmptyTrimmed( sClassification )) {
			violation.addAttribute( "classification", sClassification );
		}

	}

	/**
	 * Returns the stored map itself, so changes made to it affect later fillTestAttributes calls.
	 */
	public Map<String, String> getTestAttributes( String sTestId ) {
		return _testsAttributesMap.get( sTestId );
	}

	public static void setActionAttribute( IExecutionViolation violation, 
			IParasoftServiceContext context, String sAction ) {
		
		// An empty action becomes "None", so the action attribute is always added.
		if (UString.isEmptyTrimmed(sAction)) {
			sAction = "None";
		}
		violation.addAttribute( "action", sAction );
	}


}
