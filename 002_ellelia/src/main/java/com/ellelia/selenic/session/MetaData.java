/*
 * Records one webdriver command as a value that can be written to JSON: the command name and
 * parameters, the elements it produced, where it was called from in Java or step code, whether it
 * passed, and a set of injected* values. The constructors chain into the seven-argument one, so
 * injectionPoint, injectedWaitTime and injectedIgnore can only be filled in through setters.
 * Equality is field-based, with variants that skip the caller-location data or the pass flag, so
 * two recordings of the same command can be matched even when they came from different code or had
 * different outcomes.
 */
package com.ellelia.selenic.session;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;
import java.util.Objects;

/**
 * With NON_NULL, Jackson leaves out every null field when it writes JSON. Every field, including
 * passed and the injected* values, has a boxed or reference type, so a field that was never set is
 * simply absent from the output.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public final class MetaData {
    public static final String WAIT_CMD = "wait";

    /**
     * The webdriver command being executed
     */
    private String command;

    /**
     * The parameters used in the command
     */
    private Parameters parameters;

    /**
     * The list of element information for an elements being used in the command
     */
    private List<Element> resultElements;
    
    /**
     * The Java code executing the command.
     */
    private CodeMetaData codeMetaData;

    /**
     * The steps executing the command.
     */
    private StepMetaData stepMetaData;

    /**
     * If the command passed successfully or not.
     */
    private Boolean passed;

    /**
     * The injectionPoint and injected* fields take part in hashCode and in every equals variant.
     * Only injectedLocator can be set through a constructor.
     */
    private Integer injectionPoint;
    private Boolean injectedLocator;
    private Long injectedWaitTime;
    private Boolean injectedIgnore;
    
    public MetaData() { }
    
    /**
     * Leaves the result elements and pass flag null. Through the constructor chain, the code, step
     * and injected data are null as well.
     */
    public MetaData(String command, Parameters parameters) {
        this(command, parameters, null, null);
    }
    
    public MetaData(String command, Parameters parameters, List<Element> resultElements, Boolean passed) {
        this(command, parameters, resultElements, null, null, passed, null);
    }
    
    /**
     * This is the only constructor that assigns fields; the shorter forms pass null for whatever
     * they lack.
     */
    public MetaData(String command, Parameters parameters, List<Element> resultElements, CodeMetaData codeMetaData, StepMetaData stepMetaData, Boolean passed, Boolean injectedLocator) {
        this.command = command;
        this.parameters = parameters;
        this.resultElements = resultElements;
        this.codeMetaData = codeMetaData;
        this.stepMetaData = stepMetaData;
        this.passed = passed;
        this.injectedLocator = injectedLocator;
    }

    public String getCommand() {
        return command;
    }

    public void setCommand(String command) {
        this.command = command;
    }

    public Parameters getParameters() {
        return parameters;
    }

    public void setParameters(Parameters parameters) {
        this.parameters = parameters;
    }

    public List<Element> getResultElements() {
        return resultElements;
    }

    public void setResultElements(List<Element> resultElements) {
        this.resultElements = resultElements;
    }

    public CodeMetaData getCodeMetaData() {
        return codeMetaData;
    }

    public void setCodeMetaData(CodeMetaData codeMetaData) {
        this.codeMetaData = codeMetaData;
    }

    public StepMetaData getStepMetaData() {
        return stepMetaData;
    }

    public void setStepMetaData(StepMetaData stepMetaData) {
        this.stepMetaData = stepMetaData;
    }

    public Boolean getPassed() {
        return passed;
    }

    public void setPassed(Boolean passed) {
        this.passed = passed;
    }

    public Integer getInjectionPoint() {
        return injectionPoint;
    }

    public void setInjectionPoint(Integer injectionPoint) {
        this.injectionPoint = injectionPoint;
    }

    public Boolean getInjectedLocator() {
        return injectedLocator;
    }

    public void setInjectedLocator(Boolean injectedLocator) {
        this.injectedLocator = injectedLocator;
    }

    public Long getInjectedWaitTime() {
        return injectedWaitTime;
    }

    public void setInjectedWaitTime(Long injectedWaitTime) {
        this.injectedWaitTime = injectedWaitTime;
    }

    public Boolean getInjectedIgnore() {
        return injectedIgnore;
    }

    public void setInjectedIgnore(Boolean injectedIgnore) {
        this.injectedIgnore = injectedIgnore;
    }

    /**
     * Combines every field except resultElements using the usual multiply-by-31 scheme, with null
     * counting as 0. resultElements is also left out of every equals variant, so the element list
     * never affects equality.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((command == null) ? 0 : command.hashCode());
        result = prime * result + ((parameters == null) ? 0 : parameters.hashCode());
        result = prime * result + ((codeMetaData == null) ? 0 : codeMetaData.hashCode());
        result = prime * result + ((stepMetaData == null) ? 0 : stepMetaData.hashCode());
        result = prime * result + ((passed == null) ? 0 : passed.hashCode());
        result = prime * result + ((injectionPoint == null) ? 0 : injectionPoint.hashCode());
        result = prime * result + ((injectedLocator == null) ? 0 : injectedLocator.hashCode());
        result = prime * result + ((injectedWaitTime == null) ? 0 : injectedWaitTime.hashCode());
        result = prime * result + ((injectedIgnore == null) ? 0 : injectedIgnore.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        return equals(obj, false, false);
    }

    /**
     * Skips stepMetaData as well as codeMetaData, because a single flag controls both.
     */
    public boolean equalsIgnoreCodeMetaData(Object obj) {
        return equals(obj, true, false);
    }

    public boolean equalsIgnorePassed(Object obj) {
        return equals(obj, false, true);
    }

    /**
     * Requires the exact same runtime class, then compares fields with Objects.equals, so two
     * nulls match. Each exclude flag turns its terms into true. Example: two records that differ
     * only in passed (TRUE vs FALSE) are unequal under equals but equal under equalsIgnorePassed.
     */
    public boolean equals(Object obj, boolean excludeCodeMetaData, boolean excludePassed) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        MetaData other = (MetaData) obj;
        
        return Objects.equals(command, other.command) && 
                Objects.equals(parameters, other.parameters) && 
                ( excludeCodeMetaData || Objects.equals(codeMetaData, other.codeMetaData) ) && 
                ( excludeCodeMetaData || Objects.equals(stepMetaData, other.stepMetaData) ) && 
                ( excludePassed || Objects.equals(passed, other.passed) ) && 
                Objects.equals(injectionPoint, other.injectionPoint) && 
                Objects.equals(injectedLocator, other.injectedLocator) &&
                Objects.equals(injectedWaitTime, other.injectedWaitTime) &&
                Objects.equals(injectedIgnore, other.injectedIgnore);
    }

}
