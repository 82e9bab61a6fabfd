package com.ellelia.xtest.suppressions.internal.share;

import com.ellelia.xtest.common.path.IPathContext;
import com.ellelia.xtest.results.api.IViolation;
import com.ellelia.xtest.results.api.suppressions.SuppressionsException;
import com.ellelia.xtest.suppressions.share.IStorableSuppression;
import com.ellelia.xtest.suppressions.share.ISuppressionCreator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SuppressionsFactory {

  /**
   * Creators are tried in the order they were passed to the constructor; that order decides which
   * one wins.
   */
  private final List<ISuppressionCreator> _creators = new ArrayList<ISuppressionCreator>();

  public SuppressionsFactory(ISuppressionCreator... creators) {
    _creators.addAll(Arrays.asList(creators));
  }

  /**
   * Creates suppression for given context using the first creator that succeeds.
   * @param pathContext context of the suppression
   * @return new IStorableSuppression instance
   * @throws SuppressionsException
   */
  public IStorableSuppression createSuppressionFromContext(IPathContext pathContext) throws SuppressionsException {
    for (ISuppressionCreator creator : _creators) {
      try {
        // The first creator that returns without throwing wins; a failure is logged and the next
        // one is tried.
        return  creator.createSuppression(pathContext);
      } catch (SuppressionsException e) {
        Logger.getLogger().warn(e);
      }
    }
    // Reached when there are no creators or every creator threw.
    throw new SuppressionsException("Appropiate creator not found");
  }

  /**
   * Creates suppression for given context using the first creator that accepts the 9.x compatible
   * class name the suppression was stored under.
   * @param pathContext context of the suppression
   * @param sClassName stored class name of the suppression
   * @return new IStorableSuppression instance
   * @throws SuppressionsException
   */
  public IStorableSuppression createSuppressionFromContext(IPathContext pathContext, String sClassName) throws SuppressionsException {
    for (ISuppressionCreator creator : _creators) {
      if (creator.canCreateSuppression(sClassName)) {
        try {
          return creator.createSuppression(pathContext);
        } catch (SuppressionsException e) {
          Logger.getLogger().warn(e);
        }
      }
    }
    throw new SuppressionsException("Appropiate creator not found for " + sClassName);
  }

  /**
   *
   * @param toSuppress violation to be suppressed
   * @param sReason reason for suppression
   * @return new IStorableSuppression instance
   * @throws SuppressionsException
   */
  public IStorableSuppression createSuppressionForViolation(
      IViolation toSuppress, String sReason) throws SuppressionsException {
    for (ISuppressionCreator creator : _creators) {
      // Only creators that accept the violation are tried; one that accepts but throws is logged
      // and skipped.
      if (creator.canCreateSuppression(toSuppress)) {
        try {
          return  creator.createSuppression(toSuppress, sReason);
        } catch (SuppressionsException e) {
          Logger.getLogger().warn(e);
        }
      }
    }
    throw new SuppressionsException("Appropiate creator not found");
  }

  /**
   * @param toSuppress
   * @return true if can create suppression
   */
  public boolean canCreateSuppression(IViolation toSuppress) {
    for (ISuppressionCreator creator : _creators) {
      if (creator.canCreateSuppression(toSuppress)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Returns null, not an exception, when no accepting creator can supply a context.
   */
  public IPathContext getContext(IViolation suppressed) {
    for (ISuppressionCreator creator : _creators) {
      if (creator.canCreateSuppression(suppressed)) {
        try {
          return creator.getContext(suppressed);
        } catch (SuppressionsException e) {
          Logger.getLogger().warn(e);
        }
      }
    }
    return null;
  }
}
