package com.ellelia.xtest.results.api.issuetracking;

/**
 * Associations between a violation (or other result object) and a requirement/task/issue/etc.
 * 
 * @see IIssueTrackingTagsService#getAssociations(IAttributedResult, List)
 */
public class IssueTrackingTagAssociation {

  /**
   * The array is stored and returned as given, so changes made by the caller or by a reader of
   * getIdentifiers are seen by every holder of this association.
   */
  private final String[] _asIdentifiers;
  private final String   _sTag;

  /**
   * Constructor. Use {@link IIssueTrackingTagsService#getAssociations(IAttributedResult, List)} to obtain
   * instances of associations.
   * 
   * @param asIdentifiers
   *          association IDs e.g. {@code req-1}
   * @param sTag
   *          the type of the association e.g. {@link IIssueTrackingTagsConstants#REQ_ASSOCIATION_TAG requirement}
   * @see IIssueTrackingTagsService#getAssociations(IAttributedResult, List)
   */
  public IssueTrackingTagAssociation( String[] asIdentifiers, String sTag ) {
    // No null check or copy is made here; a null array or tag is kept and later returned
    // unchanged.
    _asIdentifiers = asIdentifiers;
    _sTag = sTag;
  }

  /**
   * @return association IDs e.g. {@code req-1}
   */
  public String[] getIdentifiers() {
    return _asIdentifiers;
  }

  /**
   * @return association tag e.g. {@link IIssueTrackingTagsConstants#REQ_ASSOCIATION_TAG requirement}
   */
  public String getTag() {
    return _sTag;
  }

}
