/*
 * Stores when a session was created, plus optional error and machine-id messages, written to JSON
 * with null messages left out. Equality and the hash use all three fields, and null messages match
 * each other.
 */
package com.ellelia.selenic.session;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.Objects;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class SessionMetaData {
    /**
     * This is a primitive, so it is always written to JSON, even under NON_NULL, as 0 when never
     * set.
     */
    private long creationTime;
    private String errorMessage;
    private String machineIdMessage;
    
    public SessionMetaData() { }

    /**
     * Same as the three-argument form with both messages null.
     */
    public SessionMetaData(long creationTime) {
        this.creationTime = creationTime;
        this.errorMessage = null;
        this.machineIdMessage = null;
    }

    public SessionMetaData(long creationTime, String errorMessage, String machineIdMessage) {
        this.creationTime = creationTime;
        this.errorMessage = errorMessage;
        this.machineIdMessage = machineIdMessage;
    }

    public long getCreationTime() {
        return creationTime;
    }

    public void setCreationTime(long creationTime) {
        this.creationTime = creationTime;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getMachineIdMessage() {
        return machineIdMessage;
    }

    public void setMachineIdMessage(String machineIdMessage) {
        this.machineIdMessage = machineIdMessage;
    }

    /**
     * creationTime goes in through Long.hashCode and each null message counts as 0. Example: new
     * SessionMetaData(0) gives 1, then 31, 961 and 29791.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + Long.hashCode(creationTime);
        result = prime * result + ((machineIdMessage == null) ? 0 : machineIdMessage.hashCode());
        result = prime * result + ((errorMessage == null) ? 0 : errorMessage.hashCode());
        return result;
    }

    /**
     * Objects.equals boxes the two long values and compares them by value.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        SessionMetaData other = (SessionMetaData) obj;

        return Objects.equals(creationTime, other.creationTime) &&
                Objects.equals(machineIdMessage, other.machineIdMessage) &&
                Objects.equals(errorMessage, other.errorMessage);
    }
}
