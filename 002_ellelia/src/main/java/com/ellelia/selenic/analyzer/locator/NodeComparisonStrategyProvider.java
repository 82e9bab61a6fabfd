package com.ellelia.selenic.analyzer.locator;

import com.ellelia.selenic.analyzer.locator.match.AdaptiveNodeStrategy;
import com.ellelia.selenic.analyzer.locator.match.RecommendationNodeStrategy;
import com.ellelia.selenic.match.IComparisonStrategy;
import com.ellelia.selenic.match.emf.EmfNodeComparisonStrategy;
import com.ellelia.selenic.util.USystemProperties;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Provider that creates and provides access to node comparison strategy 
 * implementation. System property defined by 
 * {@link USystemProperties#NODE_COMPARISON_STRATEGY} specifies comparison 
 * strategy that should be used. 
 */
public final class NodeComparisonStrategyProvider {

	/**
	 * Instance of {@link IComparisonStrategy}
	 */
	private static IComparisonStrategy<Node, Document> nodeStrategy = null;
	
	
	private NodeComparisonStrategyProvider() {};
	
	/**
	 * @return Instance of object implementing {@link IComparisonStrategy} 
	 * 			selected by user,
	 */
	public static IComparisonStrategy<Node, Document> getNodeComparisonStrategy() {
		// Not synchronized; concurrent first calls may each initialize, and the last assignment
		// wins.
		if (nodeStrategy == null) {
			initPreferredNodeComparisonStrategy();
		}
		return nodeStrategy;
	}
	
	/**
	 * Replaces the current strategy; null makes the next access
	 * select it again from the system property.
	 * @param nodeStrategy
	 */
	public static void reset(IComparisonStrategy<Node, Document> nodeStrategy) {
		NodeComparisonStrategyProvider.nodeStrategy = nodeStrategy;
	}
	
	/**
	 * Initialize {@link IComparisonStrategy}
	 * implementation depending on system property selection
	 */
	private static void initPreferredNodeComparisonStrategy() {

		USystemProperties.NodeComparisonStrategy ncs = USystemProperties.NODE_COMPARISON_STRATEGY.getValue();
		Logger.getLogger().debug("Using {} analyzer strategy.", ncs.getName());
		
		// Any value other than the two named ones selects the adaptive strategy.
		switch (ncs) {
		case EMFBased:
			nodeStrategy = EmfNodeComparisonStrategy.getInstance();
			break;
		case LocatorBased:
			nodeStrategy = RecommendationNodeStrategy.getInstance();
			break;
		default:// adaptive strategy by default
			nodeStrategy = AdaptiveNodeStrategy.getInstance();
			break;
		}
	}	

}
