/*
 * Builds locators from an element's class attribute. The whole attribute value must first select
 * the element alone. Then each class name is tried in order, and the first that is unique by
 * itself becomes the exact locator, with the intelligence adding looser matches keyed by that
 * class's position. If no single class is unique, the whole-attribute locator is returned alone.
 */
package com.ellelia.selenic.locator.creator;

import com.ellelia.selenic.locator.model.ClassLocator;
import com.ellelia.selenic.locator.model.ILocator;
import com.ellelia.selenic.util.StringMatch;
import com.ellelia.selenic.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Locator creator which creates a locator based on an HTML 'class' attribute.
 */
public class ClassLocatorCreator extends LocatorCreator {

    private static final String NL_CLASS = "class"; //$NON-NLS-1$

    /**
     * Constructs a new ClassLocatorCreator.
     */
    private ClassLocatorCreator() {}

    @Override
    public List<ILocator> createLocators(Node node, Node contextNode, ILocatorIntelligence intelligence) {
        if (node instanceof Element) {
            Element element = (Element)node;
            String value = element.getAttribute(NL_CLASS);
            if (!StringUtil.isWhitespace(value)) {
                // A null result here ends the method, so single classes are only tried once the
                // full class value is unique.
                ILocator allClassesLocator = createLocator(node, new StringMatch(value, StringMatch.MatchType.EXACT), contextNode);
                if (allClassesLocator != null) {
                    // A non-null result always holds at least the exact locator, since
                    // findUnambiguousClasses only calls the intelligence once it has a non-null
                    // exact locator.
                    List<ILocator> locators = findUnambiguousClasses(value, node, contextNode, intelligence);
                    if (locators == null) {
                        locators = new ArrayList<>();
                        locators.add(allClassesLocator);
                    }
                    return locators;
                }
            }
        }
        return null;
    }

    private static List<ILocator> findUnambiguousClasses(String classAttribute, Node node, Node contextNode, ILocatorIntelligence intelligence) {
        List<String> classes = ClassLocator.toCSSClassList(classAttribute);
        // The index is passed on so the intelligence compares with class names recorded at the
        // same position; for example, 'btn' in 'btn primary' is index 0.
        for (int i = 0; i < classes.size(); i++) {
            String className = classes.get(i);
            ILocator exactLocator = createLocator(node, new StringMatch(className, StringMatch.MatchType.EXACT), contextNode);
            if (exactLocator != null) {
                return ILocatorIntelligence.createClassNameLocators(intelligence, exactLocator, i, className,
                        stringMatch -> createLocator(node, stringMatch, contextNode));
            }
        }
        return null;
    }

    private static ILocator createLocator(Node node, StringMatch stringMatch, Node contextNode) {
        ILocator potentialLocator = new ClassLocator(stringMatch);
        return isUnambiguous(potentialLocator.toXPath(), node, contextNode) ? potentialLocator : null;
    }

    /**
     * Accesses the singleton ClassLocatorCreator instance.
     * @return The singleton ClassLocatorCreator instance.
     */
    public static ClassLocatorCreator getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Holder for singleton instance.
     */
    private static final class SingletonHolder {
        private static final ClassLocatorCreator INSTANCE = new ClassLocatorCreator();
    }

}
