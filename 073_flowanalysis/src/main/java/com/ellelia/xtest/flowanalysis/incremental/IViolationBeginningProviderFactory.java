package com.ellelia.xtest.flowanalysis.incremental;

import com.ellelia.xtest.flowanalysis.analyser.IPathContinuator;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;

import java.util.List;

/**
 * Creates a beginning provider for each check-points list; the list's last element must appear in
 * every path returned.
 */
public interface IViolationBeginningProviderFactory {

  /**
   * Returns new instance of {@link IViolationBeginningProvider} based on given data. Provider will return paths that
   * should contain the last check point element in list.
   * 
   * @param checkPoints if not <code>null</code> or empty paths returned by violation beginning providers should contain
   * last element found in this collection.
   */
  IViolationBeginningProvider getBeginningProvider( List<IPathElement> checkPoints,
                                                    IPathContinuator continuator );

  /**
   * Tells callers whether the depth-first path builder should be skipped when providers from this
   * factory are used.
   */
  boolean skipDepthFirstPathBuilder();
}
