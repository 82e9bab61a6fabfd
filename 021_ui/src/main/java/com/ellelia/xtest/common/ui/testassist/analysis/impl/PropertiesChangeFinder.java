/*
 * Reports system property values changed during an executed test, using a "props-change" attribute
 * on the test's call. visit parses that attribute with PropertiesUtil into key-value pairs and
 * submits one PropertiesChangeResult per key. When asked for important nodes, a result uses
 * findChangeNode to search down the call tree for the deepest call whose own "props-change"
 * attribute sets the same key to the same value, and caches the answer. The result's painter
 * labels that node in the flow view.
 */
package com.ellelia.xtest.common.ui.testassist.analysis.impl;

import com.ellelia.xtest.common.nls.NLS;
import com.ellelia.xtest.common.preferences.PropertiesUtil;
import com.ellelia.xtest.common.preferences.PropertiesXmlException;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.common.ui.testassist.analysis.AbstractPostRunVisitor;
import com.ellelia.xtest.common.ui.testassist.analysis.AbstractPostRunVisitorResult;
import com.ellelia.xtest.common.ui.testassist.analysis.HintsBuilder;
import com.ellelia.xtest.common.ui.testassist.flow.ExecutedTest;
import com.ellelia.xtest.common.ui.testassist.flow.FlowTreeNode;
import com.ellelia.xtest.common.ui.testassist.flow.MethodCall;
import com.ellelia.xtest.common.ui.testassist.page.DefaultUIPainter;
import com.ellelia.xtest.common.ui.testassist.page.IResultUIPainter;
import com.ellelia.xtest.common.ui.testassist.page.IResultUIPainterProvider;

import java.util.Properties;

/**
 * Find system property changes made by a test that may influence other test cases
 */
public class PropertiesChangeFinder extends AbstractPostRunVisitor {

	@Override
	public void visit( FlowTreeNode object ) {
		if( !(object instanceof ExecutedTest) ) {
			return;
		}
		ExecutedTest test = (ExecutedTest)object;

		// Tests without a recorded test call are skipped.
		MethodCall call = test.getTestCall();
		if( call == null ) {
			return;
		}

		String sPropsChange = call.getAttribute( "props-change" );
		if( UString.isEmpty( sPropsChange ) ) {
			return;
		}

		// If parsing fails, the error is logged and no result is submitted for this test, because
		// the exception is thrown before the loop starts.
		try {
			Properties propsChanges = PropertiesUtil.loadProperties( sPropsChange );
			for( Object key : propsChanges.keySet() ) {
				String sKey = (String)key;
				String sValue = propsChanges.getProperty( sKey );

				submit( new PropertiesChangeResult( call, sKey, sValue ) );
			}
		} catch( PropertiesXmlException exc ) {
			Logger.getLogger().error( exc );
		}
	}

	/**
	 * Searches the direct sub calls in order and takes the first whose own attribute maps the key
	 * to exactly sValue. It then recurses into that call, so the deepest match wins. Example: test
	 * -> a (k=v) -> b (k=v) -> c (k=w) returns b. Returns null if no sub call matches.
	 */
	private static FlowTreeNode findChangeNode( MethodCall rootCall, String sChangedKey, String sValue ) {
		FlowTreeNode changeNode = null;
		for( MethodCall subCall : rootCall.getSubCalls() ) {
			String sPropsChange = subCall.getAttribute( "props-change" );
			if( UString.isEmpty( sPropsChange ) ) {
				continue;
			}

			try {
				Properties propsChanges = PropertiesUtil.loadProperties( sPropsChange );
				String sChangedTo = propsChanges.getProperty( sChangedKey );
				if( sChangedTo != null && sChangedTo.equals( sValue ) ) {
					FlowTreeNode childResult = findChangeNode( subCall, sChangedKey, sValue );
					if( childResult != null ) {
						changeNode = childResult;
					} else {
						changeNode = subCall;
					}
					break;
				}
			} catch( PropertiesXmlException exc ) {
				Logger.getLogger().error( exc );
			}
		}
		return changeNode;
	}

	private class PropertiesChangeResult extends AbstractPostRunVisitorResult
			implements IResultUIPainterProvider {

		PropertiesChangeResult( MethodCall call, String sKey, String sValue ) {
			super( "Clean test environment" );
			_call = call;
			_sKey = sKey;
			_sValue = sValue;
		}

		@Override
		public FlowTreeNode getNode() {
			return _call;
		}

		@Override
		public FlowTreeNode[] getImportantNodes() {
			// Computed once and cached. A miss is logged as a warning and cached as an empty
			// array, so the search is not repeated.
			if( _aImportant == null ) {
				FlowTreeNode changeNode = findChangeNode( _call, _sKey, _sValue );
				if( changeNode == null ) {
					@SuppressWarnings( "nls" )
					String message = "Not found change node for " + _sKey + " in " + _call;
					Logger.getLogger().warn( message );
					_aImportant = new FlowTreeNode[0];
				} else {
					_aImportant = new FlowTreeNode[]{ changeNode };
				}
			}
			return _aImportant;
		}

		@Override
		public String getMessage() {
			return NLS.getFormatted( "The value of system property ''{0}'' was changed during test run to ''{1}''. This may affect the state of your test environment",
					_sKey, _sValue );
		}

		@Override
		protected void buildHints( HintsBuilder builder ) {
			builder.subtitle( "Avoid writing test cases with side effects" );
			builder.paragraph( "Creating files on the file system or altering Java system properties can cause other test cases"
					+ " to fail. Ideally unit tests should have no side effects on their test environment, to prevent such failures."
					+ " If test requires a Java System property to be set to a specific value remember to re-initialize to its"
					+ " initial value after executing test case." );
			@SuppressWarnings( "nls" )
			String example = "public class MyTest {\n" + "\n" + "    @Before\n" + "    public void setUp() {\n"
					+ "        // prepare environment for test\n" + "        System.setProperty(\"key\", \"newvalue\");\n"
					+ "    }\n"
					+ "\n" + "    @After\n" + "    public void tearDown() {\n" + "        // restore original environment\n"
					+ "        System.setProperty(\"key\", originalValue);\n" + "    }\n" + "}\n";
			builder.example( example );
		}

		@Override
		public IResultUIPainter getPainter() {
			return new PropertiesChangeFinderUIPainterImpl( this );
		}

		private final MethodCall _call;
		private final String _sKey;
		private final String _sValue;

		private FlowTreeNode[] _aImportant = null;
	}

	private class PropertiesChangeFinderUIPainterImpl extends DefaultUIPainter<PropertiesChangeResult> {
		PropertiesChangeFinderUIPainterImpl( PropertiesChangeResult result ) {
			super( result );
		}

		@Override
		public String getFlowExtraText( FlowTreeNode node ) {
			// Reads the cached important nodes, so the tree search runs at most once per result
			// even when many nodes are painted.
			FlowTreeNode[] importantNodes = _result.getImportantNodes();
			if( importantNodes != null ) {
				for( FlowTreeNode importantNode : importantNodes ) {
					if( node.equals( importantNode ) ) {
						// Reads the key straight from the result's private field; both are inner
						// classes of one outer class, so the access compiles.
						return NLS.getFormatted( "property ''{0}'' changes value here", _result._sKey );
					}
				}
			}
			return super.getFlowExtraText( node );
		}
	}
}
