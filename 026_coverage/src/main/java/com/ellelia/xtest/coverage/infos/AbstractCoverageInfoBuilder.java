package com.ellelia.xtest.coverage.infos;

import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.coverage.api.results.CoverableItem;
import com.ellelia.xtest.coverage.api.results.ICoverageInfoBuilder;
import com.ellelia.xtest.coverage.api.results.IDynamicCoverageInfo;
import com.ellelia.xtest.coverage.api.results.IStaticCoverageInfo;
import com.ellelia.xtest.testcases.api.TestCaseIdentifier;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

/**
 * Contains common functionality implementation of coverage info builders.
 * This class is used internally as a super class.
 */
public abstract class AbstractCoverageInfoBuilder<T extends IStaticCoverageInfo> implements ICoverageInfoBuilder {

  /* Testable input related to coverage info builder */
  private final ITestableInput _input;

  /* Hash containing collected static infos */
  private final Map<CoverableItem, T> _staticInfosMap; // NOSONAR

  /* List containing opened but not finished coverable items */
  private final Stack<CoverableItem> _openedItems = new Stack<CoverableItem>();

  /* Dynamic coverage info being created */
  private final InputDynamicCoverageInfo _dynamicCoverageInfo;

  /**
   * Items started with bAffectsMetrics false. This set is read only when an item's static info is
   * first created, so an item already in the map keeps the flag it was created with.
   */
  private final Set<CoverableItem> _itemsExcludedFromStatics = new HashSet<CoverableItem>();

  /* Modified symbols since last coverage */
  private final Set<String> _modifiedSymbols;

  /**
   * Innermost open item, kept outside _openedItems, which holds only the enclosing items. Null
   * means no item is open.
   */
  private CoverableItem _currentItem = null;

  /**
   * @param input Testable input related to coverage info builder
   * @param sCoverageTypeId Coverage type ID
   * @param staticInfos Hash containing collected coverable items
   * @param modifiedSymbols Symbols modified since last coverage
   */
  protected AbstractCoverageInfoBuilder(ITestableInput input, String sCoverageTypeId,
                                        Map<CoverableItem, T> staticInfos, Set<String> modifiedSymbols) {
    _input = input;
    _staticInfosMap = staticInfos;
    _dynamicCoverageInfo = new InputDynamicCoverageInfo(sCoverageTypeId, input);
    _modifiedSymbols = modifiedSymbols;
  }

  /** {@inheritDoc} */
  @Override
  public List<IStaticCoverageInfo> getStaticInfos() {
    // Closing open items first lets subclasses finish pending work in endCoverableItem before the
    // infos are read.
    closeOpenedItems();
    prepareForInfoCreation();
    final List<IStaticCoverageInfo> results = new ArrayList<IStaticCoverageInfo>();
    results.addAll(_staticInfosMap.values());
    return results;
  }

  private void closeOpenedItems() {
    while (_currentItem != null) {
      endCoverableItem();
    }
  }

  /** {@inheritDoc} */
  @SuppressWarnings("unchecked")
  @Override
  public List<IDynamicCoverageInfo> getDynamicInfos() {
    closeOpenedItems();
    prepareForInfoCreation();

    // With no static infos there is nothing to convert per item, so the builder's single dynamic
    // info is returned as is.
    if (_staticInfosMap.isEmpty()) {
      final List<IDynamicCoverageInfo> result = new ArrayList<IDynamicCoverageInfo>();
      result.add(_dynamicCoverageInfo);
      return result;
    }

    return DynamicInfoConverter.convert((Collection<IStaticCoverageInfo>) (Collection<?>) _staticInfosMap.values(),
        _dynamicCoverageInfo);
  }

  /** {@inheritDoc} */
  @Override
  public void startCoverableItem(String sName, String sId) {
    startCoverableItem(sName, sId, true);
  }

  /** {@inheritDoc} */
  @Override
  public void startCoverableItem(String sName, String sId, boolean bAffectsMetrics) {
    if (_currentItem != null) {
      _openedItems.push(_currentItem);
    }
    // The enclosing item, or null for a top-level item, becomes the parent of the new item.
    _currentItem = new CoverableItem(sName, sId, _currentItem);
    if (!bAffectsMetrics) {
      _itemsExcludedFromStatics.add(_currentItem);
    }
  }

  /** {@inheritDoc} */
  @Override
  public void endCoverableItem() {
    if (_currentItem == null) {
      throw new IllegalStateException("No coverable item to be closed");
    }
    // Restores the enclosing item. Closing the outermost item leaves null.
    _currentItem = _openedItems.isEmpty() ? null : _openedItems.pop();
  }

  /** {@inheritDoc} */
  @Override
  public Set<String> getModifiedSymbolIds() {
    return _modifiedSymbols;
  }

  /** {@inheritDoc} */
  @Override
  public Set<String> getModifiedSymbolIds(ITestableInput input) {
    return CoverageInfoBuilderFactory.getModifiedSymbols(input, _input);
  }

  /**
   * @return static info related to current item (current on top of opened items stack)
   */
  protected final T getCurrentStaticInfo() {
    if (_currentItem == null) {
      throw new IllegalStateException("No coverable item started");
    }
    return getStaticInfo(_currentItem);
  }

  /**
   * Retrieve static info for given coverable item or create a new one if absent.
   * 
   * @param item Coverable item
   * @return Static info for coverable item or a newly created one
   */
  protected final T getStaticInfo(final CoverableItem item) {
    T staticInfo = _staticInfosMap.get(item);
    if (staticInfo == null) {
      // Creation is lazy: the include-in-statistics flag is fixed here from the exclusion set, by
      // CoverableItem equality.
      staticInfo = createStaticInfo(item, shouldIncludeInStatistics(item));
      _staticInfosMap.put(item, staticInfo);
    }
    return staticInfo;
  }

  private boolean shouldIncludeInStatistics(CoverableItem item) {
    return !_itemsExcludedFromStatics.contains(item);
  }

  protected abstract T createStaticInfo(CoverableItem item, boolean bIncludeInStatistics);

  /**
   * @return currently opened coverable item (or null if no item opened)
   */
  protected final CoverableItem getCurrentItem() {
    return _currentItem;
  }

  protected final ITestableInput getTestableInput() {
    return _input;
  }

  protected final void addCoveredElement(TestCaseIdentifier testCaseId, String elementId) {
    addCoveredElement(testCaseId, null, elementId);
  }

  protected final void addCoveredElement(TestCaseIdentifier testCaseId, String sItemId, String elementId) {
    _dynamicCoverageInfo.addCoveredElement(testCaseId, sItemId, elementId);
  }

  /**
   * Hook that runs after all open items are closed and before infos are collected.
   */
  protected void prepareForInfoCreation() {
    // allow no-op if no behavior needed
  }
}
