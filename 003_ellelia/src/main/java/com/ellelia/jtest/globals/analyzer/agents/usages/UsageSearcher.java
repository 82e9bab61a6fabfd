/*
 * Gathers, once in the constructor, the simple names, constructor invocations, super constructor
 * invocations and class instance creations under a node, and drops simple names that cannot be
 * usages. search then offers each kept node to the listeners in order. The list is fixed after
 * construction, so repeated search calls replay the same nodes.
 */
package com.ellelia.jtest.globals.analyzer.agents.usages;

import com.ellelia.jtest.parser.api.IXASTNode;
import com.ellelia.jtest.parser.api.java.IXSimpleName;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects nodes that may be usages and passes them to usage listeners.
 */
public class UsageSearcher {
	
	/**
	 * Filled only by the constructor; 300 sizes the backing array and is not a limit.
	 */
	private final List<IXASTNode> _xNodes = new ArrayList<IXASTNode>( 300 );
	
	public UsageSearcher(IXASTNode xNode) {
		// simple names, constructor invocations, super constructor invocations and class instance creations
		List< IXASTNode > xNodes =
			xNode.findSubNodes( new int[] { 42, 17, 46, 14 } );
		for( IXASTNode xChildNode : xNodes ) {
			if( xChildNode.getNodeType() == 42 ) {
				IXSimpleName xSimpleName = (IXSimpleName)xChildNode;
				IXASTNode xParent = xSimpleName.getParent();
				// Skips declarations other than variable declarations, names with no parent, names
				// in Javadoc and names that isPackage flags.
				if ((xSimpleName.isDeclaration() && !xSimpleName.isVariable()) || (xParent == null) || 
					xSimpleName.isInJavadoc() || isPackage(xSimpleName)) {
					continue;
				}
				if( xParent != null ) {
					int iParentNodeType = xParent.getNodeType();
					if (iParentNodeType == 31 || iParentNodeType == 72 || 
						iParentNodeType == 23) {
						continue;
					}
				}
				_xNodes.add( xSimpleName );
			} else
				_xNodes.add( xChildNode );
		}
	}
	
	private boolean isPackage(IXSimpleName simpleName) {
		if (simpleName.getEnclosingNode(35)!= null)
			return true;
		return false;
	}
	
	public void search( IUsageListener... aUsageListeners ) {
		for( IXASTNode xNode : _xNodes ) {
			// Listeners are tried in argument order, and the first to return true claims the node,
			// so later listeners never see it.
			for( IUsageListener usageListener : aUsageListeners ) {
				boolean bAccepted = usageListener.collect( xNode );
				if( bAccepted ) {
					break;
				}
			}
		}
	}
	
}
