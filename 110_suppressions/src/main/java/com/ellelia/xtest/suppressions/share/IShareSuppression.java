/*
 * Declares a suppression that can be shared, adding accessors for its message, severity, path
 * context, rule and share identifiers, an equivalence check and a filter lookup.
 */
package com.ellelia.xtest.suppressions.share;

import com.ellelia.xtest.common.filters.IFilter;
import com.ellelia.xtest.common.path.IPathContext;
import com.ellelia.xtest.results.api.suppressions.ISuppression;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

public interface IShareSuppression extends ISuppression {
    void setResultMessage(String message);

    int getSeverity();

    IPathContext getContext();

    void setReason(String reason);

    String getResultMessage();

    String getRuleId();

    String getShareId();

    /**
     * What counts as equivalent is left to each implementation.
     */
    boolean isEquivalent(IShareSuppression other);

    /**
     * Returns a filter; the service context argument is passed in by the caller.
     */
    IFilter getFilter(IParasoftServiceContext context);

    boolean isInitialized();
}
