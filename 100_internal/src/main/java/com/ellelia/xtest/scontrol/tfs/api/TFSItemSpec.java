package com.ellelia.xtest.scontrol.tfs.api;

/**
 * A server or local path with the recursion of a query.
 */
public class TFSItemSpec {

  private final String _sName;
  private final TFSRecursionType _recursionType;

  /**
   * The name may be a server or a local path; it is neither checked nor normalized here.
   */
  public TFSItemSpec( String sName, TFSRecursionType recursionType ) {
    _sName = sName;
    _recursionType = recursionType;
  }

  public String getName() {
    return _sName;
  }

  public TFSRecursionType getRecursionType() {
    return _recursionType;
  }
}
