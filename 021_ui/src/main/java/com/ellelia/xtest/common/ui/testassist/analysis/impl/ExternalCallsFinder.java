/*
 * Flags, for each top-level test call in a recorded call flow, the calls that leave the packages
 * the test may use. visit builds the allowed set with collectAllowedPkg. It then walks the call
 * tree with findExternalCalls, which passes through allowed or package-less calls and stops at the
 * first call outside them. The hits are grouped by package, so each package yields one
 * ExternalCallsFinderResult, and all results for one test are submitted together. Each result
 * points at the test call, lists the external calls as its important nodes and supplies a painter
 * that marks those calls in the flow view.
 */
package com.ellelia.xtest.common.ui.testassist.analysis.impl;

import com.ellelia.xtest.common.collections.MultiMap;
import com.ellelia.xtest.common.nls.NLS;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.common.ui.testassist.analysis.AbstractPostRunVisitor;
import com.ellelia.xtest.common.ui.testassist.analysis.AbstractPostRunVisitorResult;
import com.ellelia.xtest.common.ui.testassist.analysis.HintsBuilder;
import com.ellelia.xtest.common.ui.testassist.flow.ClassInfo;
import com.ellelia.xtest.common.ui.testassist.flow.FlowTreeNode;
import com.ellelia.xtest.common.ui.testassist.flow.MethodCall;
import com.ellelia.xtest.common.ui.testassist.page.DefaultUIPainter;
import com.ellelia.xtest.common.ui.testassist.page.IResultUIPainter;
import com.ellelia.xtest.common.ui.testassist.page.IResultUIPainterProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Reports calls made from a top call into packages that are not allowed for the test. One result is created for each
 * external package.
 */
public class ExternalCallsFinder extends AbstractPostRunVisitor {

	/**
	 * Only top calls with a known, non-empty package are inspected; any other node returns without
	 * submitting anything.
	 */
	public void visit( FlowTreeNode object ) {
		if( !(object instanceof MethodCall) ) {
			return;
		}

		MethodCall call = (MethodCall)object;
		if( !call.isTopCall() ) {
			return;
		}

		String testPkg = getPkg( call );
		if( UString.isEmpty( testPkg ) ) {
			return;
		}

		// The allowed set is built once per test and shared by the whole recursive walk below.
		Set<String> allowedPkg = collectAllowedPkg( call );

		// Query all the external calls from method calls
		List<MethodCall> externalCalls = new ArrayList<MethodCall>();
		// The walk starts below each direct sub call, because collectAllowedPkg has already put
		// the packages of direct sub calls into the allowed set.
		for( MethodCall subCall : call.getSubCalls() ) {
			List<MethodCall> subExtCalls = findExternalCalls( subCall, testPkg, allowedPkg );
			externalCalls.addAll( subExtCalls );
		}

		if( externalCalls.isEmpty() ) {
			return; // No external calls
		}

		// Arrange the calls into packages. External calls belonging to the same package would be group together
		MultiMap<String, MethodCall> pkgCalls = new MultiMap<String, MethodCall>();
		// Every collected call has a non-empty package, since findExternalCalls records only calls
		// that failed the empty check. Calls into one package end up in one set; e.g. three calls
		// into x.y and one into x.z give two entries and so two results.
		for( MethodCall extCall : externalCalls ) {
			String sPkg = getPkg( extCall );
			pkgCalls.add( sPkg, extCall );
		}

		List<ExternalCallsFinderResult> results = new ArrayList<ExternalCallsFinder.ExternalCallsFinderResult>();
		for( Map.Entry<String, Set<MethodCall>> entry : pkgCalls.entrySet() ) {
			ExternalCallsFinderResult result = new ExternalCallsFinderResult( call, entry.getKey(), entry.getValue() );
			results.add( result );
		}

		// One submit carries every result for this test, one per external package.
		submit( results.toArray( new ExternalCallsFinderResult[results.size()] ) );
	}

	/**
	 * Returns all the calls of not allowed packages from a method call
	 */
	private List<MethodCall> findExternalCalls( MethodCall root, String testPkg, Set<String> allowedPkg ) {
		List<MethodCall> result = new ArrayList<MethodCall>();
		for( MethodCall call : root.getSubCalls() ) {
			String callPkg = getPkg( call );

			// Calls with no package or an allowed package are passed through: their own sub calls
			// are searched. A disallowed call is recorded and its subtree is not entered, so calls
			// made inside external code are not reported again. Example: with test package a.b,
			// the chain a.b.Util -> x.Service -> x.Helper yields only x.Service.
			if( UString.isEmpty( callPkg ) || isAllowed( callPkg, testPkg, allowedPkg ) ) {
				List<MethodCall> subExtCalls = findExternalCalls( call, testPkg, allowedPkg );
				result.addAll( subExtCalls );
			} else {
				result.add( call );
			}
		}

		return result;
	}

	/**
	 * Should the package be an allowed package
	 */
	private static boolean isAllowed( String callPkg, String testPkg, Set<String> allowedPkg ) {
		// A plain prefix test, so every package whose name begins with the letters java, such as
		// javax.swing, is accepted.
		if( callPkg.startsWith( "java" ) ) {
			return true;
		}

		if( callPkg.startsWith( "junit.framework" ) ) {
			return true;
		}

		if( callPkg.startsWith( "org.mockito" ) ) {
			return true;
		}

		if( allowedPkg.contains( callPkg ) ) {
			return true;
		}

		// Is child, parent or sibling of test package?
		int callPkgSegments = splitPkg( callPkg ).length;
		int testPkgSegments = splitPkg( testPkg ).length;
		// Only direct neighbours of the test package count. For test package a.b.c, the packages
		// a.b.c.d (child), a.b (parent) and a.b.x (sibling) pass, while a.b.c.d.e or a fail unless
		// they were allowed above.
		if( callPkgSegments > testPkgSegments ) {
			// Child
			if( testPkg.equals( getParentPkg( callPkg ) ) ) {
				return true;
			}
		} else if( callPkgSegments < testPkgSegments ) {
			// Parent
			if( callPkg.equals( getParentPkg( testPkg ) ) ) {
				return true;
			}
		} else {
			// Sibling
			String callParentPkg = getParentPkg( callPkg );
			// Two single-segment packages both have a null parent; the null check keeps them from
			// counting as siblings and avoids calling equals on null.
			if( callParentPkg != null && callParentPkg.equals( getParentPkg( testPkg ) ) ) {
				return true;
			}
		}

		return false;
	}

	private static String getParentPkg( String pkg ) {
		// Returns null for a name with no dot, or whose only dot is at index 0; so "a" has no
		// parent while "a.b" has "a".
		int idx = pkg.lastIndexOf( '.' );
		if( idx <= 0 ) {
			return null;
		}
		return pkg.substring( 0, idx );
	}

	/**
	 * The allowed packages inside a topmost test method: the package of the test, the packages of its direct sub calls
	 * and a fixed list of framework packages.
	 */
	private static Set<String> collectAllowedPkg( MethodCall testMethodCall ) {
		Set<String> result = new HashSet<String>();

		// Not report warning for calls in the same package of test
		result.add( getPkg( testMethodCall ) );

		// Any package the test calls directly is allowed, so only deeper calls can be reported.
		for( MethodCall call : testMethodCall.getSubCalls() ) {
			String callPkg = getPkg( call );
			if( UString.isNonEmpty( callPkg ) ) {
				result.add( callPkg );
			}
		}

		collectFromFinderPreferences( result );

		return result;
	}

	/**
	 * Adds twelve fixed package names, the same for every test; names already in the set collapse
	 * into one entry.
	 */
	private static void collectFromFinderPreferences( Set<String> result ) {
		result.add( "com.ellelia.xtest.junit.api" );
		result.add( "com.ellelia.xtest.logging.api" );
		result.add( "com.ellelia.xtest.logging.log4j" );
		result.add( "com.ellelia.xtest.logging.java" );
		result.add( "com.ellelia.xtest.logging.internal" );
		result.add( "com.ellelia.xtest.common.application" );
		result.add( "com.ellelia.xtest.common.profiler" );
		result.add( "com.ellelia.xtest.common.collections" );
		result.add( "com.ellelia.xtest.common.preferences" );
		result.add( "com.ellelia.xtest.common.services" );
		result.add( "com.ellelia.xtest.services" );
		result.add( "com.ellelia.xtest.services.api" );
	}

	/**
	 * Null when the call has no class info; callers treat null and empty alike as an unknown
	 * package.
	 */
	private static String getPkg( MethodCall call ) {
		ClassInfo classInfo = call.getActualClassInfo();
		if( classInfo != null ) {
			return classInfo.getPackage();
		}
		return null;
	}

	/**
	 * True when the two names share at least their first two segments, e.g. a.b.c and a.b.d, but
	 * not a.c and a.d.
	 */
	private static boolean hasCommonRoot( String pkg1, String pkg2 ) {
		String[] path1 = splitPkg( pkg1 );
		String[] path2 = splitPkg( pkg2 );

		// At least two levels of common roots
		if( commonSegmentsCount( path1, path2 ) >= 2 ) {
			return true;
		}

		return false;
	}

	private static String[] splitPkg( String pkg ) {
		return pkg.split( "\\." );
	}

	/**
	 * Counts leading equal segments and stops at the first mismatch, so a.b.c against a.x.c gives
	 * 1, not 2.
	 */
	private static int commonSegmentsCount( String[] path1, String[] path2 ) {
		int count = 0;
		for( int i = 0; i < Math.min( path1.length, path2.length ); i++ ) {
			if( path1[i].equals( path2[i] ) ) {
				count++;
			} else {
				break;
			}
		}

		return count;
	}

	/**
	 * One finding per external package for one test call; its important nodes are that package's
	 * external calls.
	 */
	private class ExternalCallsFinderResult extends AbstractPostRunVisitorResult
			implements IResultUIPainterProvider {

		public ExternalCallsFinderResult( MethodCall testCall, String sExtPackage, Set<MethodCall> extCalls ) {
			super( "Test isolation" );
			_testCall = testCall;
			_extCalls = extCalls;
			_sExtPackage = sExtPackage;
		}

		@Override
		public String getMessage() {
			return "External method calls detected in " + _testCall.getName();
		}

		@Override
		public FlowTreeNode getNode() {
			return _testCall;
		}

		Collection<MethodCall> getExtCalls() {
			return _extCalls;
		}

		String getExtPackage() {
			return _sExtPackage;
		}

		@Override
		protected void buildHints( HintsBuilder builder ) {
			builder.subtitle( "Mock out all external services and state" );
			builder.paragraph( "Otherwise, behavior in those external services overlaps multiple tests, "
					+ "and state data means that different unit tests can influence each other's outcome. "
					+ "You've definitely taken a wrong turn if you have to run your tests in a specific order, or if they only work "
					+ "when your database or network connection is active." );
			builder.source( "http://howtodoinjava.com/junit/unit-testing-best-practices-junit-reference-guide/" );
		}

		@Override
		public FlowTreeNode[] getImportantNodes() {
			Collection<MethodCall> extCalls = getExtCalls();
			return extCalls.toArray( new MethodCall[extCalls.size()] );
		}

		@Override
		public IResultUIPainter getPainter() {
			// A fresh painter on each request, bound to this result.
			return new ExternalCallsFinderUIPainterImpl( this );
		}

		private final MethodCall _testCall;
		private final String _sExtPackage;
		private final Collection<MethodCall> _extCalls;
	}

	private class ExternalCallsFinderUIPainterImpl extends DefaultUIPainter<ExternalCallsFinderResult> {
		ExternalCallsFinderUIPainterImpl( ExternalCallsFinderResult result ) {
			super( result );
		}

		@Override
		public String getFlowExtraText( FlowTreeNode node ) {
			// Marks a flow node only if it is one of this result's external calls; every other
			// node gets the default text.
			for( MethodCall extCall : _result.getExtCalls() ) {
				if( node.equals( extCall ) ) {
					return NLS.getFormatted( "external package ''{0}'' is called here",
							_result.getExtPackage() );
				}
			}
			return super.getFlowExtraText( node );
		}
	}

}
