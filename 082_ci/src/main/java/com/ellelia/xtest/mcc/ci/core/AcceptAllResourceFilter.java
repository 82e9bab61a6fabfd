/*
 * A resource filter that accepts every resource, so nothing is excluded.
 */
package com.ellelia.xtest.mcc.ci.core;

public final class AcceptAllResourceFilter implements ResourceFilter {

    @Override
    public boolean accept(Resource resource) {
        return true;
    }

}
