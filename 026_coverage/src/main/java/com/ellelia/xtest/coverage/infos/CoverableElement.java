package com.ellelia.xtest.coverage.infos;

import com.ellelia.xtest.common.api.ISourceRange;
import com.ellelia.xtest.coverage.api.results.ICoverableElement;

import java.util.List;

/**
 * Fall-back coverable element, implementation of {@link ICoverableElement}.
 */
public class CoverableElement implements ICoverableElement {

  private String _sId = null;

  private List<ISourceRange> _ranges = null;

  /**
   * Creates coverable element object with given arguments.
   * @param sId string identifier for this coverable element
   * @param ranges list of {@link ISourceRange} associated with this element
   */
  public CoverableElement(String sId, List<ISourceRange> ranges) {
    _sId = sId;
    _ranges = ranges;
  }

  /* (non-Javadoc)
   * @see com.ellelia.xtest.coverage.api.results.ICoverableElement#getId()
   */
  @Override
  public String getId() {
    return _sId;
  }

  /* (non-Javadoc)
   * @see com.ellelia.xtest.coverage.api.results.ICoverableElement#getSourceRanges()
   */
  @Override
  public List<ISourceRange> getSourceRanges() {
    return _ranges;
  }

  @Override
  public boolean equals(Object obj) {
    // Comparing classes rather than using instanceof keeps equals symmetric with subclasses and
    // with other ICoverableElement types.
    if (obj == null || obj.getClass() != this.getClass()) {
      return false;
    }

    CoverableElement other = (CoverableElement)obj;

    if (!equals(_sId, other._sId)) {
      return false;
    }
    if (!equals(_ranges, other._ranges)) {
      return false;
    }

    return true;
  }

  @Override
  public int hashCode() {
    // Sum of the id hash and the non-null range hashes, so nulls contribute 0. The sum ignores
    // order but stays consistent with equals, because equal lists hold the same elements.
    int result = 0;

    if (_sId != null) {
      result += _sId.hashCode();
    }
    if (_ranges != null) {
      for (ISourceRange range : _ranges) {
        if (range != null) {
          result += range.hashCode();
        }
      }
    }

    return result;
  }

  /**
   * Null-safe equality: two nulls are equal, and null never equals a non-null value.
   */
  private static boolean equals(Object o1, Object o2) {
    if (o1 == o2) {
      return true;
    }
    if (o1 != null && o1.equals(o2)) {
      return true;
    }
    return false;
  }
}
