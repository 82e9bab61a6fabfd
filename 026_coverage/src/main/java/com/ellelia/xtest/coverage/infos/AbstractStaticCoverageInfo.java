package com.ellelia.xtest.coverage.infos;

import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.coverage.api.results.CoverableItem;
import com.ellelia.xtest.coverage.api.results.IStaticCoverageInfo;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Implementation of static coverage info. Static coverage contains
 * static information about covered items (e.g. lines, decisions etc.) and
 * never changes after creation.
 * Note: This class is used internally
 */
public abstract class AbstractStaticCoverageInfo implements IStaticCoverageInfo {

  /* Testable input associated with this coverage */
  private final ITestableInput _input;

  /**
   * Synchronized map so attributes can be added and read from several threads.
   */
  private final Map<String, String> _attrs;

  /* Coverable item associated with this coverage info */
  private final CoverableItem _item;

  /* Coverage type ID */
  private final String _sTypeId;

  /**
   * False when this info should count only for dynamic statistics. It is reported by
   * affectsMetrics.
   */
  private final boolean _bIncludeInStatistics;

  /**
   * @param input Testable input associated with this coverage info
   * @param item Coverable item (source) associated with this coverage info
   * @param sTypeId Coverage type ID (e.g. LC)
   */
  protected AbstractStaticCoverageInfo(ITestableInput input, CoverableItem item, String sTypeId) {
    // By default the info counts in statistics.
    this(input, item, sTypeId, true);
  }

  /**
   * @param input Testable input associated with this coverage info
   * @param item Coverable item (source) associated with this coverage info
   * @param sTypeId Coverage type ID (e.g. LC)
   * @param bIncludeInStatistics flag determining whether given static info should
   *        be counted only for dynamic statistics
   */
  protected AbstractStaticCoverageInfo(ITestableInput input, CoverableItem item, String sTypeId,
                                       boolean bIncludeInStatistics) {
    _input = input;
    _item = item;
    _sTypeId = sTypeId;
    _attrs = Collections.synchronizedMap(new HashMap<String, String>());
    _bIncludeInStatistics = bIncludeInStatistics;
  }

  /** {@inheritDoc} */
  @Override
  public String getTypeId() {
    return _sTypeId;
  }

  /** {@inheritDoc} */
  @Override
  public ITestableInput getInput() {
    return _input;
  }

  /** {@inheritDoc} */
  @Override
  public void addAttribute(String sName, String sValue) {
    _attrs.put(sName, sValue);
  }

  /** {@inheritDoc} */
  @Override
  public Set<String> getAttributeNames() {
    // Iterating a synchronized map's key set requires holding its lock, so the copy is taken under
    // it. Callers get a snapshot that later puts do not affect.
    synchronized (_attrs) {
      return new HashSet<String>(_attrs.keySet());
    }
  }

  /** {@inheritDoc} */
  @Override
  public String getAttribute(String sName) {
    return _attrs.get(sName);
  }

  /** {@inheritDoc} */
  @Override
  public String getMessage() {
    // Static infos carry no message.
    return null;
  }

  @Override
  public CoverableItem getCoverableItem() {
    return _item;
  }

  @Override
  public boolean affectsMetrics() {
    return _bIncludeInStatistics;
  }
}
