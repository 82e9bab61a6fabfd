package com.ellelia.selenic.util;

import java.util.function.Function;

/**
 * Tuning settings of the analyzer, read from system properties (-Dkey=value) each time they are
 * asked for; a missing or unreadable value gives the default.
 */
public final class USystemProperties {

    /**
     * Milliseconds allowed for matching the actions of two test runs.
     */
    public static final Property<Long> ANALYZER_ACTION_MATCH_TIMEOUT =
        new Property<>("analyzer.action.match.timeout", Long.valueOf(60000), Long::valueOf);

    /**
     * Milliseconds the adaptive node matching waits for its primary (model based) strategy.
     */
    public static final Property<Long> ADAPTIVE_PRIMARY_STRATEGY_TIMEOUT =
        new Property<>("analyzer.adaptive.primary.strategy.timeout", Long.valueOf(20000), Long::valueOf);

    /**
     * Milliseconds the adaptive node matching waits for its secondary (locator based) strategy.
     */
    public static final Property<Long> ADAPTIVE_SECONDARY_STRATEGY_TIMEOUT =
        new Property<>("analyzer.adaptive.secondary.strategy.timeout", Long.valueOf(10000), Long::valueOf);

    public static final Property<Integer> EMF_MATCHER_CACHE_MAX_SIZE =
        new Property<>("analyzer.emf.matcher.cache.max.size", Integer.valueOf(10000), Integer::valueOf);

    public static final Property<Boolean> EMF_MATCHER_USE_DEFAULT =
        new Property<>("analyzer.emf.matcher.use.default", Boolean.FALSE, Boolean::valueOf);

    /**
     * Keeps script, style and similar content in the DOM model.
     */
    public static final Property<Boolean> EMF_MODEL_USE_ALL_TAGS =
        new Property<>("analyzer.emf.model.use.all.tags", Boolean.FALSE, Boolean::valueOf);

    public static final Property<NodeComparisonStrategy> NODE_COMPARISON_STRATEGY =
        new Property<>("analyzer.node.comparison.strategy", NodeComparisonStrategy.Adaptive, NodeComparisonStrategy::fromName);

    private USystemProperties() {
    }

    /**
     * How the element of an action is found again in another DOM.
     */
    public enum NodeComparisonStrategy {
        Adaptive("adaptive"),
        EMFBased("emf"),
        LocatorBased("locator");

        private final String name;

        private NodeComparisonStrategy(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        private static NodeComparisonStrategy fromName(String value) {
            for (NodeComparisonStrategy strategy : values()) {
                // Accepts either the short name ("emf") or the constant name ("EMFBased"),
                // ignoring case.
                if (strategy.name.equalsIgnoreCase(value) || strategy.name().equalsIgnoreCase(value)) {
                    return strategy;
                }
            }
            // Property.getValue catches this and returns the default instead.
            throw new IllegalArgumentException(value);
        }
    }

    /**
     * One system property with its default and the conversion from text.
     */
    public static final class Property<T> {
        private final String key;
        private final T defaultValue;
        private final Function<String, T> parser;

        /**
         * Private, so the only properties are the constants declared here.
         */
        private Property(String key, T defaultValue, Function<String, T> parser) {
            this.key = key;
            this.defaultValue = defaultValue;
            this.parser = parser;
        }

        public String getKey() {
            return key;
        }

        public T getValue() {
            // Read on every call, so a property set while running takes effect at the next read.
            String value = System.getProperty(key);
            // A blank value counts as unset.
            if (value == null || value.trim().isEmpty()) {
                return defaultValue;
            }
            try {
                return parser.apply(value.trim());
            } catch (IllegalArgumentException e) {
                return defaultValue;
            }
        }
    }
}
