package com.ellelia.xtest.scontrol.tfs.api;

/**
 * A version: the latest one, the one of a workspace or the one of a changeset.
 */
public class TFSVersionSpec {

  /**
   * LATEST is recognised by identity, not by revision -1, because workspace specs also hold -1.
   */
  public static final TFSVersionSpec LATEST = new TFSVersionSpec( -1, null );

  private final int _revision;
  private final IWorkspace _workspace;

  /**
   * @param revision the changeset number
   */
  public TFSVersionSpec( int revision ) {
    this( revision, null );
  }

  /**
   * The version that the given workspace has.
   */
  public TFSVersionSpec( IWorkspace workspace ) {
    this( -1, workspace );
  }

  private TFSVersionSpec( int revision, IWorkspace workspace ) {
    _revision = revision;
    _workspace = workspace;
  }

  public boolean isLatest() {
    // A new TFSVersionSpec(-1) is not latest; only the LATEST instance is.
    return this == LATEST;
  }

  public boolean isWorkspace() {
    return _workspace != null;
  }

  public IWorkspace getWorkspace() {
    return _workspace;
  }

  public int getRevision() {
    return _revision;
  }
}
