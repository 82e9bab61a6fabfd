package com.ellelia.selenic.session;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * An issue tracker item a test is associated with, such as a requirement or a defect.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class WorkItem {

    /**
     * A null type or id is left out of the JSON, so readers must expect either one to be missing.
     */
    private String type;
    private String id;

    public WorkItem() {
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
