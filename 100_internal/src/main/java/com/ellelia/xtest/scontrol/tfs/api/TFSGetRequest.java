package com.ellelia.xtest.scontrol.tfs.api;

/**
 * A request to get (update) local files: the path, how deep and which version.
 */
public class TFSGetRequest {

  private final TFSItemSpec _itemSpec;
  private final TFSVersionSpec _versionSpec;

  public TFSGetRequest( String sPath, TFSRecursionType recursion, TFSVersionSpec versionSpec ) {
    // The item spec is built here from path and recursion, so a request always carries both.
    _itemSpec = new TFSItemSpec( sPath, recursion );
    _versionSpec = versionSpec;
  }

  public TFSItemSpec getItemSpec() {
    return _itemSpec;
  }

  public TFSVersionSpec getVersionSpec() {
    return _versionSpec;
  }
}
