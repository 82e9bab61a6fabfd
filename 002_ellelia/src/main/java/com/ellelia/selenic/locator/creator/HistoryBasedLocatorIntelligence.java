/*
 * Records attribute values, class names and text seen on earlier elements and, when asked about a
 * value, proposes string matches built from what the recorded values share. analyze feeds the
 * records, and each getter answers with one exact match when the value was never recorded.
 * Otherwise it returns common substrings computed over all values recorded under that key.
 * Computed lists are cached per key and dropped whenever analyze records a value under that key,
 * so calls to analyze and the getters may be interleaved.
 */
package com.ellelia.selenic.locator.creator;

import com.ellelia.selenic.locator.model.ClassLocator;
import com.ellelia.selenic.util.StringMatch;
import com.ellelia.selenic.util.StringMatchUtil;
import com.ellelia.selenic.util.StringUtil;
import com.ellelia.selenic.xml.XPathUtil;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.w3c.dom.Attr;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Uses locator creation history to provide hints when creating locators.
 */
public class HistoryBasedLocatorIntelligence implements ILocatorIntelligence {

    /**
     * Shortest common substring kept; text matches are also filtered so that their trimmed static
     * part has at least this many characters.
     */
    private static final int MIN_SUBSTRING_LENGTH = 3;

    private static final int MAX_NUMBER_OF_SUBSTRING_CONTAINS = 1;

    private static final String NL_CLASS = "class"; //$NON-NLS-1$

    private final Map<String, Set<String>> attributeData = new HashMap<>();
    private final Map<String, List<StringMatch>> attributeMatches = new HashMap<>();
    /**
     * Class names are grouped by their position in the class attribute, not by name, so 'btn' at
     * index 0 and 'btn' at index 1 are recorded separately.
     */
    private final Map<Integer, Set<String>> classNames = new HashMap<>();
    private final Map<Integer, List<StringMatch>> classNameMatches = new HashMap<>();
    private final Set<String> textContent = new HashSet<>();

    /**
     * Null means the text result must be recomputed; it is reset whenever new text is recorded.
     */
    private List<StringMatch> textMatch = null;

    public void analyze(Node element) {
        collectAttributeValues(element);
        collectTextContent(element);
    }

    private void collectAttributeValues(Node element) {
        NamedNodeMap attributes = element.getAttributes();
        if (attributes != null) {
            for (int i = 0; i < attributes.getLength(); i++) {
                Node child = attributes.item(i);
                if (child instanceof Attr) {
                    Attr attr = (Attr)child;
                    String name = attr.getName();
                    String value = attr.getValue();
                    if (!StringUtil.isWhitespace(value)) {
                        // The class attribute is recognised ignoring case, while other attribute
                        // names are kept as given, so 'Title' and 'title' are recorded under
                        // separate keys.
                        if (NL_CLASS.equalsIgnoreCase(name)) {
                            collectClassNames(value);
                        } else {
                            collectAttributeValue(name, value);
                        }
                    }
                }
            }
        }
    }

    private void collectAttributeValue(String name, String value) {
        Set<String> values = attributeData.get(name);
        if (values == null) {
            values = new HashSet<>();
            attributeData.put(name, values);
        }
        values.add(value);
        // Drops the cached matches for this name so the next lookup includes the new value; adding
        // a duplicate value drops them too.
        attributeMatches.remove(name);
    }

    private void collectClassNames(String classAttribute) {
        List<String> classes = ClassLocator.toCSSClassList(classAttribute);
        for (int i = 0; i < classes.size(); i++) {
            Set<String> values = classNames.get(i);
            if (values == null) {
                values = new HashSet<>();
                classNames.put(i, values);
            }
            values.add(classes.get(i));
            classNameMatches.remove(i);
        }
    }

    private void collectTextContent(Node element) {
        String text = element.getTextContent();
        if (!StringUtil.isWhitespace(text)) {
            // Text is stored with whitespace normalised, so 'Sign  in' and 'Sign in' count as one
            // value.
            textContent.add(XPathUtil.normalizeSpace(text));
            textMatch = null;
        }
    }

    @Override
    public List<StringMatch> getStableAttributeMatches(String name, String value) {
        return getStableAttributeMatches(attributeData, attributeMatches, name, name, value);
    }

    @Override
    public List<StringMatch> getStableClassNameMatches(int index, String className) {
        return getStableAttributeMatches(classNames, classNameMatches, index, NL_CLASS, className);
    }

    private static <K> List<StringMatch> getStableAttributeMatches(
            Map<K, Set<String>> attributeData, Map<K, List<StringMatch>> attributeMatches,
            K key, String name, String value) {
        Set<String> loggedValues = attributeData.get(key);
        // Both an unknown key and an unrecorded value yield one EXACT match, which
        // ILocatorIntelligence.createLocators treats as keeping only the exact locator.
        if (loggedValues == null) {
            Logger.getLogger().debug("no data logged for {}: {}", name, value); //$NON-NLS-1$
            return Collections.singletonList(new StringMatch(value, StringMatch.MatchType.EXACT));
        }
        if (!loggedValues.contains(value)) {
            Logger.getLogger().debug("no data logged for {}: {}", name, value); //$NON-NLS-1$
            return Collections.singletonList(new StringMatch(value, StringMatch.MatchType.EXACT));
        }
        // The cache is filled lazily under the same key as the record, so repeated lookups for any
        // recorded value of that attribute reuse one list.
        List<StringMatch> ret = attributeMatches.get(key);
        if (ret == null) {
            ret = StringMatchUtil.getCommonSubstrings(loggedValues, MIN_SUBSTRING_LENGTH, LocatorCreator.MAX_TEXT_LENGTH, MAX_NUMBER_OF_SUBSTRING_CONTAINS);
            attributeMatches.put(key, ret);
        }
        return ret;
    }

    @Override
    public List<StringMatch> getStableTextMatches(String text) {
        String normalizedText = XPathUtil.normalizeSpace(text);
        // The lookup uses the normalised text, but the exact fallback keeps the text as it was
        // passed in.
        if (!textContent.contains(normalizedText)) {
            Logger.getLogger().debug("no data logged for text value: {}", normalizedText); //$NON-NLS-1$
            return Collections.singletonList(new StringMatch(text, StringMatch.MatchType.EXACT));
        }
        if (textMatch == null) {
            textMatch = StringMatchUtil.getCommonSubstrings(textContent, MIN_SUBSTRING_LENGTH, LocatorCreator.MAX_TEXT_LENGTH, MAX_NUMBER_OF_SUBSTRING_CONTAINS)
                    .stream().filter(sm -> sm.getStatic().trim().length() >= MIN_SUBSTRING_LENGTH).collect(Collectors.toList());
        }
        return textMatch;
    }

}
