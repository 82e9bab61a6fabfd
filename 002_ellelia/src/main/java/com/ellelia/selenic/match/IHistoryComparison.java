package com.ellelia.selenic.match;

import com.ellelia.selenic.session.ITestAction;

import java.util.List;

import org.w3c.dom.Node;

/**
 * Storage and access for a comparison resulting from running an
 * {@link IComparisonStrategy}.
 */
public interface IHistoryComparison {

    /**
     * Finds the best match for an object.
     *
     * @param element The object to match
     * @param testAction The test action the element is from
     * @param root The root node in the DOM of the object
     * @param baseElement The original target of the action
     * @param changes A list of changes known to have occurred between the DOM
     * trees of the action and baseElement that could impact the match.
     * @return an object containing the best match or null if none could be found
     */
    IMatch<Node> getMatch(Node element, ITestAction testAction, Node root, Object baseElement, List<? extends Object> changes);
}
