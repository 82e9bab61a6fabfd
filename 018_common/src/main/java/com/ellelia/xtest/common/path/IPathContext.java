package com.ellelia.xtest.common.path;

/**
 * Represents a context for a specific path that has been identified.
 */
public interface IPathContext {

  /**
   * Values returned by getStorageId and used to pick the matching IPathContextStorage.
   */
  public static final String CONTEXT_STORAGE_ID_RESOURCE = "ResCtx";
  public static final String CONTEXT_STORAGE_ID_REMOTE = "RemCtx";

  /**
   * Shared zero-length array for callers that need an empty result without allocating one.
   */
  public static final IPathContext[] NO_CONTEXT = new IPathContext[0];

  /**
   * Obtain the actual path informative for this context.
   * @return The non-null path information.
   */
  public String getPath();

  /**
   * Return the parent context for this context.
   * @return The parent context for this context, null if there is none.
   */
  public IPathContext getParentContext();

  /**
   * Returns all child relevant paths for this context.
   * @return All child paths with this context directly located beneath this parent directory. 
   */
  public IPathContext[] getChildContexts();

  /**
   * Indicates whether this context is either equal or a child context of the received context.
   * @param context The context being compared against.
   * @return true if this context is equal or a descendant of the received context.
   */
  public boolean isDescendantContext( IPathContext context );

  /**
   * Indicates whether this context is either equal or a child path of the received path.
   * @param sPath The path being compared against.
   * @return true if this context is equal or a descendant of the received path.
   */
  public boolean isDescendantPath( String sPath );

  /**
   * Returns all segments for this path context.
   * 
   * @return Path segments that describe the path of this context.
   */
  public String[] getPathSegments();

  /**
   * Convenience method for understanding whether this path instance represents a full filename or a file directory.
   * @return true if the path won't produce any child paths.
   */
  public boolean isLeafPath();

  /**
   * Returns the string identifier that indicates which storage to use when persisting this context.
   * 
   * @return String identifier for the {@link IPathContextStorage} implementation to use 
   * when persisting this context.
   */
  public String getStorageId();
}
