/*
 * Stateless singleton that performs region copying for forward motion by handing the work to the
 * tracked set's forward transfer.
 */
package com.ellelia.xtest.flowanalysis.rules.forward;

import com.ellelia.xtest.flowanalysis.analyser.symbolic.Region;
import com.ellelia.xtest.flowanalysis.rules.ITransferProvider;
import com.ellelia.xtest.flowanalysis.rules.TrackedSet;

/**
 * Provide transfer procedures for motion forward.
 */
public final class ForwardTransferProvider
    implements ITransferProvider {

    /**
     * Private constructor.
     */
    private ForwardTransferProvider() {
        /* singleton */
    }

    @Override
    public void regionCopy(TrackedSet trackedSet, Region source, Region target) {
        // Source comes first and target second, so tracked data moves in the forward direction
        // only.
        trackedSet.transferForward(source, target);
    }

    /**
     * A singleton instance.
     */
    public static final ITransferProvider INSTANCE = new ForwardTransferProvider();
}
