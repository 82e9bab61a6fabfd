package com.ellelia.selenic.util;

import java.util.Objects;

/**
 * A static string together with the way an actual value is compared with it.
 */
public final class StringMatch {

    /**
     * How a value is compared with the static string, with the XPath function and the CSS
     * attribute operator that express it.
     */
    public enum MatchType {
        /**
         * EXACT has no XPath function, so getXPathFunction returns null for it.
         */
        EXACT(null, "="),
        /**
         * ^=, $= and *= are the CSS attribute operators for prefix, suffix and substring.
         */
        STARTS_WITH("starts-with", "^="),
        ENDS_WITH("ends-with", "$="),
        CONTAINS("contains", "*=");

        private final String xpathFunction;
        private final String cssOperator;

        private MatchType(String xpathFunction, String cssOperator) {
            this.xpathFunction = xpathFunction;
            this.cssOperator = cssOperator;
        }

        public String getXPathFunction() {
            return xpathFunction;
        }

        public String getCssOperator() {
            return cssOperator;
        }
    }

    private final String staticString;
    private final MatchType type;

    /**
     * Either argument may be null; equals and hashCode accept that.
     */
    public StringMatch(String staticString, MatchType type) {
        this.staticString = staticString;
        this.type = type;
    }

    public String getStatic() {
        return staticString;
    }

    public MatchType getType() {
        return type;
    }

    @Override
    public int hashCode() {
        return Objects.hash(staticString, type);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof StringMatch)) {
            return false;
        }
        StringMatch other = (StringMatch) obj;
        // Enum constants are singletons, so == is enough for the type.
        return type == other.type && Objects.equals(staticString, other.staticString);
    }

    @Override
    public String toString() {
        // For example, "STARTS_WITH: btn-".
        return type + ": " + staticString;
    }
}
