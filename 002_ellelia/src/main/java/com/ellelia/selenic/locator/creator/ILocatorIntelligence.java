package com.ellelia.selenic.locator.creator;

import com.ellelia.selenic.locator.model.ILocator;
import com.ellelia.selenic.util.LocatorUtil;
import com.ellelia.selenic.util.StringMatch;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

/**
 * Interface for an object which can evaluate element attributes and text to provide hints
 * which can help us choose a locator which is less likely to become invalid.
 */
public interface ILocatorIntelligence {

    /**
     * Gets string matching information about their likelihood to become invalid if the element under test changes.
     * @param name The attribute name.
     * @param value The attribute value.
     * @return A List of {@link StringMatch}.
     */
    List<StringMatch> getStableAttributeMatches(String name, String value);

    /**
     * Gets string matching information about their likelihood to become invalid if the element under test changes.
     * @param index The index of the class name in the 'class' attribute.
     * @param className The class name.
     * @return A List of {@link StringMatch}.
     */
    List<StringMatch> getStableClassNameMatches(int index, String className);

    /**
     * Gets string matching information about their likelihood to become invalid if the element under test changes.
     * @param text The text.
     * @return A List of {@link StringMatch}.
     */
    List<StringMatch> getStableTextMatches(String text);

    static List<ILocator> createAttributeLocators(ILocatorIntelligence intelligence, ILocator exactLocator,
            String name, String value, Function<StringMatch, ILocator> createLocator) {
        List<StringMatch> matches = null;
        if (intelligence != null) {
            // An id that is a UUID gets no history matches, leaving only the exact locator.
            if (!("id".equals(name) && LocatorUtil.isUUID(value))) { //$NON-NLS-1$
                matches = intelligence.getStableAttributeMatches(name, value);
            }
        }
        return createLocators(exactLocator, matches, createLocator);
    }

    static List<ILocator> createClassNameLocators(ILocatorIntelligence intelligence,
            ILocator exactLocator, int index, String className, Function<StringMatch, ILocator> createLocator) {
        List<StringMatch> matches = intelligence != null ? intelligence.getStableClassNameMatches(index, className) : null;
        return createLocators(exactLocator, matches, createLocator);
    }

    static List<ILocator> createTextLocators(ILocatorIntelligence intelligence, ILocator exactLocator, String text,
            Function<StringMatch, ILocator> createLocator) {
        List<StringMatch> matches = intelligence != null ? intelligence.getStableTextMatches(text) : null;
        return createLocators(exactLocator, matches, createLocator);
    }

    /**
     * An empty match list, or one holding a single EXACT match, adds nothing beyond the exact
     * locator. Otherwise the exact locator comes first, followed by any alternatives that are
     * unique. The returned list can be empty.
     */
    static List<ILocator> createLocators(ILocator exactLocator, List<StringMatch> matches,
            Function<StringMatch, ILocator> createLocator) {
        if (matches != null) {
            if (matches.isEmpty()) {
                return exactLocator != null ? Collections.singletonList(exactLocator) : null;
            }

            if (matches.size() == 1 && matches.get(0).getType() == StringMatch.MatchType.EXACT) {
                return exactLocator != null ? Collections.singletonList(exactLocator) : null;
            }

            List<ILocator> alternatives = new ArrayList<>(matches.size() + 1);
            if (exactLocator != null) {
                alternatives.add(exactLocator);
            }
            for (StringMatch stringMatch : matches) {
                ILocator potentialAlternative = createLocator.apply(stringMatch);
                if (potentialAlternative != null) {
                    alternatives.add(potentialAlternative);
                }
            }
            return alternatives;
        }
        return exactLocator != null ? Collections.singletonList(exactLocator) : null;
    }

}
