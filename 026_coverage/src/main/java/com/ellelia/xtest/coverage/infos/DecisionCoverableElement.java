/*
 * Holds one decision outcome as a coverable element, made of its id and the source ranges it
 * spans. Two elements are equal when both fields are equal, so equal outcomes match in sets and
 * maps.
 */
package com.ellelia.xtest.coverage.infos;

import com.ellelia.xtest.common.api.ISourceRange;
import com.ellelia.xtest.coverage.api.results.ICoverableElement;

import java.util.List;

public class DecisionCoverableElement implements ICoverableElement {
  private final String _sId;
  private final List<ISourceRange> _ranges;

  public DecisionCoverableElement(String sId, List<ISourceRange> ranges) {
    _sId = sId;
    _ranges = ranges;
  }

  @Override
  public String getId() {
    return _sId;
  }

  @Override
  public List<ISourceRange> getSourceRanges() {
    return _ranges;
  }

  /**
   * Folds in the ranges and then the id with factor 31, counting a null field as 0. It uses the
   * same two fields as equals, so equal elements always hash alike.
   */
  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + ((_ranges == null) ? 0 : _ranges.hashCode());
    result = prime * result + ((_sId == null) ? 0 : _sId.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    // Requires the exact same class, so an instance of a subclass never equals this one.
    if (getClass() != obj.getClass()) {
      return false;
    }
    final DecisionCoverableElement other = (DecisionCoverableElement)obj;
    if (_ranges == null) {
      if (other._ranges != null) {
        return false;
      }
    } else if (!_ranges.equals(other._ranges)) {
      return false;
    }
    if (_sId == null) {
      if (other._sId != null) {
        return false;
      }
    } else if (!_sId.equals(other._sId)) {
      return false;
    }
    return true;
  }
}
