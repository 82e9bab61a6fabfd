package com.ellelia.selenic.session;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * When a test started (epoch milliseconds) and how long it ran (milliseconds); either may be null.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class TimeMetaData {

    /**
     * Long rather than long, so an unknown value stays null and is left out of the JSON. For
     * example, a duration of 1500 is one and a half seconds.
     */
    private Long startTime;
    private Long duration;

    public TimeMetaData() {
    }

    public TimeMetaData(Long startTime, Long duration) {
        this.startTime = startTime;
        this.duration = duration;
    }

    public Long getStartTime() {
        return startTime;
    }

    public void setStartTime(Long startTime) {
        this.startTime = startTime;
    }

    public Long getDuration() {
        return duration;
    }

    public void setDuration(Long duration) {
        this.duration = duration;
    }
}
