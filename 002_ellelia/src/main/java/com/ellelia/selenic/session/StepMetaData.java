package com.ellelia.selenic.session;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.Objects;

/**
 * The step definition that ran a command in a behaviour-driven test: its class and either its
 * method or, for a lambda step, its line.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class StepMetaData {

    private String className;
    private String methodName;
    /**
     * An Integer, not an int, so that a method step can leave it null and have it left out of the
     * JSON.
     */
    private Integer lineNumber;

    public StepMetaData() {
    }

    public StepMetaData(String className, String methodName, Integer lineNumber) {
        this.className = className;
        this.methodName = methodName;
        this.lineNumber = lineNumber;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getMethodName() {
        return methodName;
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }

    public Integer getLineNumber() {
        return lineNumber;
    }

    public void setLineNumber(Integer lineNumber) {
        this.lineNumber = lineNumber;
    }

    @Override
    public int hashCode() {
        // All three fields may be null: a lambda step has no method name, and a method step may
        // have no line.
        return Objects.hash(className, methodName, lineNumber);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        StepMetaData other = (StepMetaData) obj;
        // Two lambda steps in the same class differ only by their line.
        return Objects.equals(className, other.className) && Objects.equals(methodName, other.methodName)
                && Objects.equals(lineNumber, other.lineNumber);
    }
}
