package com.ellelia.selenic.session;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * The outcome of the visual check of a test: whether it found differences and where to see them.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ApplitoolsMetaData {

    /**
     * A primitive, so it is always written to the JSON, as false when unset. NON_NULL only drops a
     * missing url.
     */
    private boolean different;
    private String url;

    public ApplitoolsMetaData() {
    }

    public boolean isDifferent() {
        return different;
    }

    public void setDifferent(boolean different) {
        this.different = different;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
