package com.ellelia.selenic.session;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.Objects;

/**
 * The page object field whose FindBy annotation holds the locator a command used.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class CodeMetaData {

    private String className;
    private String fieldName;

    /**
     * Lets a JSON reader create the object before filling the fields through the setters.
     */
    public CodeMetaData() {
    }

    public CodeMetaData(String className, String fieldName) {
        this.className = className;
        this.fieldName = fieldName;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    @Override
    public int hashCode() {
        // Equal objects name the same field of the same class. Either name may be null, and two
        // nulls count as equal.
        return Objects.hash(className, fieldName);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        CodeMetaData other = (CodeMetaData) obj;
        return Objects.equals(className, other.className) && Objects.equals(fieldName, other.fieldName);
    }
}
