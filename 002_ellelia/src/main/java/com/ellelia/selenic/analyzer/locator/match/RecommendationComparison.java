/*
 * Finds the right-document node for a left node by evaluating recommended locators as XPath,
 * rooted at the right document or at a given context node. It counts how many locators hit each
 * node and picks the node with the most hits, breaking ties by the highest stability score. Only
 * the overload that takes a passing action and intelligence produces a match. A tie that cannot be
 * broken yields no match.
 */
package com.ellelia.selenic.analyzer.locator.match;

import com.ellelia.selenic.analyzer.locator.LocatorRecommendation;
import com.ellelia.selenic.analyzer.locator.SoftLocatorResult;
import com.ellelia.selenic.locator.creator.ILocatorIntelligence;
import com.ellelia.selenic.locator.model.ILocator;
import com.ellelia.selenic.logger.ULogger;
import com.ellelia.selenic.match.IComparison;
import com.ellelia.selenic.match.IHistoryComparison;
import com.ellelia.selenic.match.IMatch;
import com.ellelia.selenic.session.CachingTestAction;
import com.ellelia.selenic.session.ITestAction;
import com.ellelia.selenic.util.Pair;
import com.ellelia.selenic.xml.XPathUtil;

import java.io.IOException;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@SuppressWarnings("hiding")
public class RecommendationComparison implements IComparison<Node, Document>, IHistoryComparison {
    private final Document left;
    private final Document right;
    
    public RecommendationComparison(Document left,
                                    Document right) {
        this.left = left;
        this.right = right;
    }

    @Override
    public Document getLeft() {
        return left;
    }

    @Override
    public Document getRight() {
        return right;
    }

    @Override
    public IComparison<Node, Document> rightCompare(Document newRight) {
        return new RecommendationComparison(left, newRight);
    }

    @Override
    public IComparison<Node, Document> rightCompare(Document newRight,
                                                    long timeout) throws InterruptedException, TimeoutException {
        return new RecommendationComparison(left, newRight);
    }
    
    @Override
    public IMatch<Node> getMatch(Node node) {
        // Matching needs the passing action and locator results, so only the five-argument
        // overload is supported.
        throw new UnsupportedOperationException();
    }

    @Override
    public IMatch<Node> getMatch(Node node,
                                 ITestAction passingAction,
                                 Node context,
                                 Object intelligence,
                                 List<? extends Object> passingLocatorResults) {
        IMatch<Node> match = null;
        CachingTestAction caching = CachingTestAction.create(passingAction);
        try {
            // XPath is evaluated against the context node when one is given, and otherwise against
            // the whole right document.
            Object contextNode = context == null ? right : context;
            // intelligence must be an ILocatorIntelligence, and the list is treated as holding
            // SoftLocatorResult entries.
            List<Pair<ILocator, Double>> recommendations = LocatorRecommendation.getLocators(caching,
                    (ILocatorIntelligence)intelligence, (List<SoftLocatorResult>)passingLocatorResults);
            if (recommendations != null) {
                // Keys are compared by reference, so two distinct DOM nodes are tallied separately
                // even if equals would treat them as equal.
                Map<Node, RecommendedNode> matches = new IdentityHashMap<>();
                for (Pair<ILocator, Double> pair : recommendations) {
                    // Checking the interrupt flag between locators lets a cancel(true) from
                    // AdaptiveComparison end the loop early; the best of the nodes tallied so far
                    // is still chosen.
                    if (Thread.currentThread().isInterrupted()) {
                        break;
                    }
                    String xpathTerm = pair.getFirst().toXPath();
                    if (xpathTerm != null) {
                        NodeList nodes = XPathUtil.selectNodeList(contextNode, xpathTerm);
                        if (nodes.getLength() > 0) {
                            // Only the first node a locator selects is counted.
                            Node first = nodes.item(0);
                            RecommendedNode existing = matches.get(first);
                            if (existing == null) {
                                // A first hit starts the count at 0, so the count is the hits
                                // minus one. A node hit by three locators with stabilities 0.4,
                                // 0.9 and 0.7 ends with count 2 and max stability 0.9.
                                existing = new RecommendedNode(0, pair.getSecond());
                            } else {
                                existing.incrementCount();
                                existing.addMaxStability(pair.getSecond());
                            }
                            matches.put(first, existing);
                        }
                    }
                }
                Node bestMatch = getBestMatch(matches);
                if (bestMatch != null) {
                    match = new RecommendationMatch(node, bestMatch);
                }
                return match;
            }
        } catch (IOException | XPathExpressionException e) {
            ULogger.logThrowable(Logger.getLogger(), "Failed to find match using recommendations", e);
        }
        // Null when no recommendations are returned, no single best node exists, or XPath or IO
        // fails.
        return match; //return null if best matching element can't be found
    }
    
    /**
     * Iteration order over the identity map is not defined. If A and B both have count 1 and
     * stability 0.8, the second one seen resets the result to null, and only a node with a higher
     * count or stability restores one. A lone node with count 0 and stability 0.0 equals the
     * starting values and gives null, while count 0 and stability 0.6 wins.
     */
    protected Node getBestMatch(Map<Node, RecommendedNode> matches) {
        Node currentBest = null;
        int maxCount = 0;
        double maxStability = 0.0;
        for (Map.Entry<Node, RecommendedNode> entry : matches.entrySet()) {
            RecommendedNode value = entry.getValue();
            Integer count = value.getCount();
            double stability = value.getMaxStability();
            if (count > maxCount || (count == maxCount && stability > maxStability)) {
                currentBest = entry.getKey();
                maxCount = count;
                maxStability = stability;
            } else if (count == maxCount && Double.compare(stability, maxStability) == 0) {
                currentBest = null;
            }
        }
        return currentBest;
    }
    
    /**
     * Per-node tally of extra locator hits and the highest stability among the locators that hit
     * the node.
     */
    protected class RecommendedNode {
        private int count;
        private double maxStability = 0.0;
        
        protected RecommendedNode(int count, double stability) {
            this.count = count;
            this.maxStability = stability;
        }
        
        public int getCount() {
            return count;
        }

        public double getMaxStability() {
            return maxStability;
        }
        
        public void incrementCount() {
            ++count;
        }

        /**
         * Keeps the maximum, not a sum.
         */
        public void addMaxStability(double stability) {
            if (stability > this.maxStability) {
                this.maxStability = stability;
            }
        }
    }

    /**
     * Pairs the requested left node with the chosen right node.
     */
    private class RecommendationMatch implements IMatch<Node> {
        private final Node left;
        private final Node right;

        private RecommendationMatch(Node left,
                                    Node right) {
            this.left = left;
            this.right = right;
        }

        @Override
        public Node getLeft() {
            return left;
        }

        @Override
        public Node getRight() {
            return right;
        }
    }


}
