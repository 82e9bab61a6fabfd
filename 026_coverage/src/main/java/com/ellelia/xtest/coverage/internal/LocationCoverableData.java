/*
 * Answers questions about the coverable tree of one location: what children a node has and which
 * source ranges belong to it. Questions about structure go to the CoverableStructureHandler, while
 * ranges come from a map keyed by coverable item id. The public methods that take a node first
 * compare its location ref id with this object's id and return null when they differ.
 * getSourceRangesImpl gathers a node's own ranges and, when asked, those of every descendant
 * through the recursive addChildSourceRanges, then merges them.
 */
package com.ellelia.xtest.coverage.internal;

import com.ellelia.xtest.common.SourceRangeUtil;
import com.ellelia.xtest.common.api.ISourceRange;
import com.ellelia.xtest.coverage.api.ICoverable;
import com.ellelia.xtest.coverage.api.ILocationCoverable;
import com.ellelia.xtest.coverage.api.ILocationCoverableData;
import com.ellelia.xtest.coverage.api.results.CoverableItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The default implementation of the {@link ILocationCoverableData} interface.
 *
 */
public class LocationCoverableData implements ILocationCoverableData {

  private final CoverableStructureHandler _structureHandler;
  private final ILocationCoverable _rootCoverable;
  private final String _sLocationRefId;
  /**
   * Maps a coverable item id to that item's ranges; an item with no entry adds no ranges.
   */
  private final Map<String,List<ISourceRange>> _sourceRangesData;

  public LocationCoverableData(CoverableStructureHandler structureHandler, ILocationCoverable rootCoverable,
      String sLocationRefId, Map<String, List<ISourceRange>> sourceRangesData) {
    _structureHandler = structureHandler;
    _rootCoverable = rootCoverable;
    _sLocationRefId = sLocationRefId;
    _sourceRangesData = sourceRangesData;
  }

  /**
   * For given parent coverable item returns list of child coverables.
   * Note: null may be returned.
   */
  public List<ILocationCoverable> getCoverableChildren(ILocationCoverable parent) {
    if (parent == null) return null;
    String sLocationRefId = _structureHandler.getLocationRefId(parent);
    // A node from another location gives null, and so does a node for which the handler returns no
    // child list.
    if (!_sLocationRefId.equals(sLocationRefId)) return null;
    List<ICoverable> children = _structureHandler.getCoverableChildren(parent);
    if (children == null) return null;
    List<ILocationCoverable> locCoverableChildren = new ArrayList<ILocationCoverable>();
    for (ICoverable child : children) {
      // Children that are not location coverables are logged and skipped, so the result can be
      // shorter than the handler's child list.
      if (!(child instanceof ILocationCoverable)) {
        Logger.getLogger().error("Instance of ILocationCoverable expected.");
        continue;
      }
      locCoverableChildren.add((ILocationCoverable)child);
    }
    return locCoverableChildren;
  }

  public ILocationCoverable getRootCoverable() {
    return _rootCoverable;
  }

  /**
   * For given coverable item returns source ranges that belong to this object.
   * Optionally it may return also source ranges for all coverable object descendants.
   * Note: null may be returned.
   */
  public List<ISourceRange> getSourceRanges(ILocationCoverable coverable, boolean bIncludeChildren) {
    if (coverable == null) return null;
    String sLocationRefId = _structureHandler.getLocationRefId(coverable);
    if (!_sLocationRefId.equals(sLocationRefId)) return null;
    return getSourceRangesImpl(coverable, bIncludeChildren);
  }

  /**
   * For coverable item with given id returns source ranges that belong to this object.
   * Optionally it may return also source ranges for all coverable object descendants.
   * Note: null may be returned.
   */
  public List<ISourceRange> getSourceRanges(String sCoverableItemId, boolean bIncludeChildren) {
    // A null id stands for the root: the result is the root's own ranges, or the root plus all its
    // descendants.
    if (sCoverableItemId == null) return getSourceRangesImpl(_rootCoverable, bIncludeChildren);
    ILocationCoverable coverable = _structureHandler.findChildCoverable(_rootCoverable, sCoverableItemId);
    // An unknown id gives null, while a known item with no ranges gives an empty list.
    if (coverable == null) return null;
    return getSourceRangesImpl(coverable, bIncludeChildren);
  }

  private List<ISourceRange> getSourceRangesImpl(ILocationCoverable coverable, boolean bIncludeChildren) {
    CoverableItem item = coverable.getItem();
    List<ISourceRange> parentRanges = null;
    if (item != null) {
      parentRanges = _sourceRangesData.get(item.getId());
    }
    // Ranges are copied into a new list rather than the map's own list being returned.
    List<ISourceRange> result = new ArrayList<ISourceRange>();
    if (parentRanges != null) result.addAll(parentRanges);
    if (bIncludeChildren) {
      addChildSourceRanges(result, coverable);
      // Merging happens only when descendants were included; a node's own ranges alone come back
      // unmerged.
      result = SourceRangeUtil.mergeRanges(result);
    }

    return result;
  }

  /**
   * Walks the tree depth-first, appending each child's ranges before descending into it. The walk
   * stops at nodes whose child list is null, and it never descends into children that are not
   * location coverables.
   */
  private void addChildSourceRanges(List<ISourceRange> result, ILocationCoverable parent) {
    List<ICoverable> children = _structureHandler.getCoverableChildren(parent);
    if (children == null) return;
    for (ICoverable child : children) {
      if (child instanceof ILocationCoverable) {
        CoverableItem item = ((ILocationCoverable)child).getItem();
        if (item != null) {
          List<ISourceRange> childRanges = _sourceRangesData.get(item.getId());
          if (childRanges != null) result.addAll(childRanges);
        } else {
          Logger.getLogger().error("ILocationCoverable child without CoverableItem found.");
        }
        // The walk still descends into a child that has no item, so that child's descendants are
        // still collected.
        addChildSourceRanges(result, (ILocationCoverable)child);
      } else {
        Logger.getLogger().error("Instance of ILocationCoverable expected.");
      }
    }
  }
}
