/*
 * A marker subtype of IViolation that declares no members of its own.
 */
package com.ellelia.xtest.results.violations;

import com.ellelia.xtest.results.api.IViolation;

public interface INonStorableViolation extends IViolation {
}
