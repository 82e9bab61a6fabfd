package com.ellelia.selenic.session;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.Objects;

/**
 * The arguments of a webdriver command: the locator strategy ("using") and its value, or the value
 * typed or waited for, and the element the command acts on. Null fields are left out of the JSON.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Parameters {

    private String using;
    private String value;
    /**
     * Null when the command searches from the page rather than inside an element. A null context
     * is also left out of the JSON.
     */
    private Element contextElement;

    public Parameters() {
    }

    public String getUsing() {
        return using;
    }

    public void setUsing(String using) {
        this.using = using;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public Element getContextElement() {
        return contextElement;
    }

    public void setContextElement(Element contextElement) {
        this.contextElement = contextElement;
    }

    /**
     * The context element is left out of the hash, because Element defines no hash code of its own.
     */
    @Override
    public int hashCode() {
        return Objects.hash(using, value);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        Parameters other = (Parameters) obj;
        // Unlike the hash, equality also compares the context element. Equal objects therefore
        // still hash alike, while objects that differ only in context share a hash.
        return Objects.equals(using, other.using) && Objects.equals(value, other.value)
                && Objects.equals(contextElement, other.contextElement);
    }
}
