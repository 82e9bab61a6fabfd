/*
 * Reports files that a test method leaves on disk, using a "new-files" attribute recorded on each
 * top call. visit splits that attribute on '|' and submits one NewFilesFinderResult per path that
 * still exists when the analysis runs. Each result points at the test call. When first asked for
 * important nodes, it walks the call tree for java.io.File calls that create or rename files and
 * caches what it finds.
 */
package com.ellelia.xtest.common.ui.testassist.analysis.impl;

import com.ellelia.xtest.common.nls.NLS;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.common.ui.testassist.analysis.AbstractPostRunVisitor;
import com.ellelia.xtest.common.ui.testassist.analysis.AbstractPostRunVisitorResult;
import com.ellelia.xtest.common.ui.testassist.analysis.HintsBuilder;
import com.ellelia.xtest.common.ui.testassist.flow.ClassInfo;
import com.ellelia.xtest.common.ui.testassist.flow.FlowTreeNode;
import com.ellelia.xtest.common.ui.testassist.flow.MethodCall;
import com.ellelia.xtest.common.ui.testassist.flow.MethodInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Find test created files that may influence other test cases
 */
public class NewFilesFinder extends AbstractPostRunVisitor {

	@Override
	public void visit( FlowTreeNode object ) {
		if( !(object instanceof MethodCall) ) {
			return;
		}
		MethodCall call = (MethodCall)object;
		if( !call.isTopCall() ) {
			// Only inspect test methods
			return;
		}

		String sNewFiles = call.getAttribute( "new-files" );
		if( UString.isEmpty( sNewFiles ) ) {
			return;
		}

		// Paths are separated by '|'; StringTokenizer skips empty tokens, so "a||b" gives two
		// paths.
		StringTokenizer tokenizer = new StringTokenizer( sNewFiles, "|" );
		while( tokenizer.hasMoreTokens() ) {
			String sFilePath = tokenizer.nextToken();

			File file = new File( sFilePath );
			// Files the test already removed, e.g. in a teardown, are not reported.
			if( !file.exists() ) {
				continue;
			}

			submit( new NewFilesFinderResult( call, sFilePath ) );
		}
	}

	private static class NewFilesFinderResult extends AbstractPostRunVisitorResult {

		NewFilesFinderResult( MethodCall call, String path ) {
			super( "Test isolation" );
			_call = call;
			_path = path;
		}

		@Override
		public FlowTreeNode getNode() {
			return _call;
		}

		@Override
		@SuppressWarnings( "nls" )
		public String getMessage() {
			return NLS.getFormatted(
					"A new file ''{0}'' was created during test run. You may want to isolate the test from the local file system. Otherwise make sure no artifacts are left after test.",
					_path );
		}

		@Override
		public FlowTreeNode[] getImportantNodes() {
			// Computed on the first call and cached; later calls return the same array.
			if( _important == null ) {
				List<FlowTreeNode> target = new ArrayList<FlowTreeNode>();
				collectFileRelatedNodes( _call, target );
				_important = target.toArray( new FlowTreeNode[target.size()] );
			}
			return _important;
		}

		/**
		 * Check for file related calls that may influence this step
		 */
		private void collectFileRelatedNodes( MethodCall call, List<FlowTreeNode> target ) {
			// Descent stops at a matching call, so a match nested under another match is not
			// added.
			if( isSusupicious( call ) ) {
				target.add( call );
			} else {
				for( MethodCall subCall : call.getSubCalls() ) {
					collectFileRelatedNodes( subCall, target );
				}
			}
		}

		@SuppressWarnings( "nls" )
		private static boolean isSusupicious( MethodCall call ) {
			// Matches only when the actual class name is exactly java.io.File and the method name
			// is one of five listed names.
			ClassInfo classInfo = call.getActualClassInfo();
			if( "java.io.File".equals( classInfo.getName() ) ) {
				MethodInfo methodInfo = call.getMethodInfo();
				String sName = methodInfo.getName();
				if( "createTempFile".equals( sName ) ) {
					return true;
				}
				if( "createFile".equals( sName ) ) {
					return true;
				}
				if( "mkdir".equals( sName ) ) {
					return true;
				}
				if( "mkdirs".equals( sName ) ) {
					return true;
				}
				if( "renameTo".equals( sName ) ) {
					return true;
				}
			}
			return false;
		}

		@Override
		protected void buildHints( HintsBuilder builder ) {
			builder.subtitle( "Avoid writing test cases with side effects" );
			builder.paragraph( "Creating files on the file system or altering Java system properties can cause other test cases"
					+ " to fail. Ideally unit tests should have no side effects on their test environment, to prevent such failures."
					+ " Otherwise make sure no artifacts are left after test." );
			@SuppressWarnings( "nls" )
			String example = "public class MyTest {\n" + "\n" + "    @Before\n" + "    public void setUp() {\n"
					+ "        // Prepare test environment\n" + "        _testFile = new File(path);\n"
					+ "    }\n"
					+ "\n" + "    @After\n" + "    public void tearDown() {\n" + "        // Remove test related files\n"
					+ "        _testFile.delete();\n" + "    }\n" + "}\n";
			builder.example( example );
		}

		private final MethodCall _call;
		private final String _path;

		/**
		 * Null until getImportantNodes fills it.
		 */
		private FlowTreeNode[] _important = null;
	}

}
