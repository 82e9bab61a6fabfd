/*
 * Builds adaptive comparisons that use the shared EmfNodeComparisonStrategy instance as the
 * primary and the recommendation strategy as the secondary.
 */
package com.ellelia.selenic.analyzer.locator.match;

import com.ellelia.selenic.match.IComparison;
import com.ellelia.selenic.match.IComparisonStrategy;
import com.ellelia.selenic.match.emf.EmfNodeComparisonStrategy;

import java.util.concurrent.TimeoutException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class AdaptiveNodeStrategy implements IComparisonStrategy<Node, Document> {

    /**
     * Both delegate strategies are shared singletons fetched when this class is initialized.
     */
    private static final EmfNodeComparisonStrategy emf = EmfNodeComparisonStrategy.getInstance();
    private static final RecommendationNodeStrategy recommend = RecommendationNodeStrategy.getInstance();

    @Override
    public IComparison<Node, Document> match(Document left, Document right) {
        // A null timeout makes the inner strategies use their untimed match overload.
        return new AdaptiveComparison(left, right, null, emf, recommend);
    }

    @Override
    public IComparison<Node, Document> match(Document left, Document right, long timeout)
            throws InterruptedException, TimeoutException {
        return new AdaptiveComparison(left, right, timeout, emf, recommend);
    }
    
    @Override
    public void init() {
        // Initializes both delegates in order; the recommendation strategy's init does nothing.
        emf.init();
        recommend.init();
    }

    public static AdaptiveNodeStrategy getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * The holder class is initialized on the first getInstance call, which the JVM makes
     * thread-safe without locking.
     */
    private static final class SingletonHolder {
        private static final AdaptiveNodeStrategy INSTANCE = new AdaptiveNodeStrategy();
    }
}
