/*
 * Collapses violations that share a point element, then hands the survivors to the POINT_MESSAGE
 * handler for further merging. A violation whose stored predecessor has a path size of 1 is
 * dropped, and the LinkedHashMap keeps each point's first-seen order.
 */
package com.ellelia.xtest.flowanalysis.rules;

import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.checker.FAViolation;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * This class aims to handle violations created by same point and path elements.
 *
 */
public final class AlwaysSameValueDuplicateHandler extends DuplicateHandler {

  private AlwaysSameValueDuplicateHandler() {}

  @Override
  public List<FAViolation> handleDuplicatesImpl(List<FAViolation> violations) {
    Map<IPathElement, FAViolation> map = new LinkedHashMap<>();
    for (FAViolation violation : violations) {
      FAViolation act = map.get(violation.getPointElement());
      // A stored single-element-path violation is never replaced. For two violations at the same
      // point with path sizes 1 and 3, the size-1 one wins whatever its order. Otherwise the later
      // one overwrites the earlier.
      if (act != null && act.getPathSize() == 1) {
        continue;
      }
      map.put(violation.getPointElement(), violation);
    }

    return POINT_MESSAGE.handleDuplicatesImpl(new ArrayList<>(map.values()));
  }

  /**
   * Returns the shared INSTANCE on deserialization, so only one handler object is ever used.
   */
  protected Object readResolve() {
    return INSTANCE;
  }

  public static AlwaysSameValueDuplicateHandler INSTANCE = new AlwaysSameValueDuplicateHandler();

  private static final long serialVersionUID = 1L;
}
