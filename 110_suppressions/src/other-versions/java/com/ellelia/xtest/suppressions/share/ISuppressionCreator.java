/*
 * Contract for a per-type suppression factory. It names the suppression classes it produces and
 * the violation class it handles, builds empty suppressions for loading or filled ones from a
 * violation and reason, and resolves a violation's path context.
 */
package com.ellelia.xtest.suppressions.share;

import com.ellelia.xtest.common.path.IPathContext;
import com.ellelia.xtest.results.api.IViolation;
import com.ellelia.xtest.results.api.suppressions.SuppressionsException;

import java.util.List;

public interface ISuppressionCreator{

  List<String> getSuppressionClassNames();

  Class<? extends IViolation> getSuppressedClass();

  IStorableSuppression createSuppression( IPathContext pathContext ) throws SuppressionsException;

  IStorableSuppression createSuppression( IViolation toSuppress, String sReason )
    throws SuppressionsException;

  boolean canCreateSuppression( IViolation toSuppress );

  IPathContext getContext( IViolation toSuppress ) throws SuppressionsException;

}
