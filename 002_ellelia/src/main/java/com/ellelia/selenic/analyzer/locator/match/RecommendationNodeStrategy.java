/*
 * Singleton strategy that creates a RecommendationComparison for any document pair. The timeout is
 * ignored and init does nothing, so the comparison does all of its work when a match is requested.
 */
package com.ellelia.selenic.analyzer.locator.match;

import com.ellelia.selenic.match.IComparison;
import com.ellelia.selenic.match.IComparisonStrategy;

import java.util.concurrent.TimeoutException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class RecommendationNodeStrategy implements IComparisonStrategy<Node, Document> {
    /**
     * Private, so the holder's instance is the only one.
     */
    private RecommendationNodeStrategy() { }

    @Override
    public IComparison<Node, Document> match(Document left, Document right) {
        return new RecommendationComparison(left, right);
    }

    @Override
    public IComparison<Node, Document> match(Document left, Document right, long timeout)
            throws InterruptedException, TimeoutException {
        // The timeout is not used; the comparison is created immediately.
        return new RecommendationComparison(left, right);
    }

    @Override
    public void init() {
    }
    
    public static RecommendationNodeStrategy getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Initialized on the first getInstance call, which the JVM makes thread-safe.
     */
    private static final class SingletonHolder {
        private static final RecommendationNodeStrategy INSTANCE = new RecommendationNodeStrategy();
    }
}
