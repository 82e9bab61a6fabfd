package com.ellelia.selenic.match.emf;

import com.ellelia.selenic.match.IComparison;
import com.ellelia.selenic.match.IComparisonStrategy;

import java.util.concurrent.TimeoutException;

import org.eclipse.emf.common.util.Monitor;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Compare XML nodes with EMF.
 *
 *
 */
public final class EmfNodeComparisonStrategy implements IComparisonStrategy<Node, Document> {
    private EmfNodeComparisonStrategy() {
        // utility class singleton, prevent direct instantiation
    }

    @Override
    public IComparison<Node, Document> match(Document left, Document right) {
        return match(new LoggingMonitor(Logger.getLogger()), left, right);
    }

    @Override
    public IComparison<Node, Document> match(Document left, Document right, long timeout)
            throws InterruptedException, TimeoutException {
        final Monitor monitor = new LoggingMonitor(Logger.getLogger());
        // The monitor created here is shared with the lambda, so the timeout can cancel the
        // running build and match.
        return EmfComparison.match(monitor, () -> match(monitor, left, right), timeout);
    }

    /**
     * Perform the match
     *
     * @param monitor the comparison progress monitor.
     * @param left the left document node data model.
     * @param right the right document node data model.
     * @return a comparison of the XML.
     */
    private IComparison<Node, Document> match(Monitor monitor, Document left, Document right) {
        return new EmfComparison<>(monitor, left, right,
                                   (doc, nodeMapping) -> DomMetaModel.buildDataModel(monitor, doc, nodeMapping));
    }

    @Override
    public void init() {
        // Sets up the DOM meta model that buildDataModel relies on, so it should run before match
        // is called.
        DomMetaModel.initMetaModel();
    }

    public static EmfNodeComparisonStrategy getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Lazy-inited holder class with just-in-time loading for the singleton instance.
     */
    private static final class SingletonHolder {
        private static final EmfNodeComparisonStrategy INSTANCE = new EmfNodeComparisonStrategy();
    }
}
