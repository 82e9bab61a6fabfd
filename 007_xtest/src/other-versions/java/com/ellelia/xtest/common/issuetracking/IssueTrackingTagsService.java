/*
 * Exposes the issue-tracking tag service on top of the tag preferences and IssueTrackingTagsUtil.
 * Available tags and URL templates come from a preferences object looked up once in the
 * constructor. Adding and reading the identifiers stored on a result is handed to
 * IssueTrackingTagsUtil with the arguments unchanged.
 */
package com.ellelia.xtest.common.issuetracking;

import com.ellelia.xtest.common.preferences.PreferencesServiceUtil;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.results.api.IAttributedResult;
import com.ellelia.xtest.results.api.issuetracking.IIssueTrackingTagsService;
import com.ellelia.xtest.results.api.issuetracking.IssueTrackingTagAssociation;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.util.List;

public class IssueTrackingTagsService
     implements IIssueTrackingTagsService 
  {


  //
  // MEMBERS
  //
  private final IIssueTrackingTagsPreferences _preferences;
  
  //
  // CONSTRUCTOR
  //
  public IssueTrackingTagsService(
    IParasoftServiceContext context )
  {
    // The lookup happens once, and every later call uses this same preferences object.
    _preferences = PreferencesServiceUtil.getPreferences( 
      IIssueTrackingTagsPreferences.class, context );
  }
  
  //
  // PUBLIC METHODS
  //
  /* (non-Javadoc)
   * @see com.ellelia.xtest.results.api.issuetracking.IIssueTrackingTagsService#getAvailableTags()
   */
  @Override
  public List<String> getAvailableTags()
  {
    return _preferences.getAvailableTags();
  }
 
  /* (non-Javadoc)
   * @see com.ellelia.xtest.results.api.issuetracking.IIssueTrackingTagsService#getURLTemplate(java.lang.String)
   */
  @Override
  public String getURLTemplate(
    String sTag)
  {
    String sUrlTemplate = _preferences.getURLTemplate( sTag );
    // An empty template is returned as null, so callers only need a null check to skip tags
    // without a URL.
    if( UString.isEmpty( sUrlTemplate ) ) {
      return null;
    }
    return sUrlTemplate;
  }
  
  /* (non-Javadoc)
   * @see com.ellelia.xtest.results.api.issuetracking.IIssueTrackingTagsService#addAssociation(com.ellelia.xtest.results.api.IAttributedResult, java.lang.String, java.lang.String[])
   */
  @Override
  public void addAssociation(
    IAttributedResult result, 
    String sTag,
    String... identifiers )
  {
    IssueTrackingTagsUtil.addAssociation( result, sTag, identifiers );
  }

  /* (non-Javadoc)
   * @see com.ellelia.xtest.results.api.issuetracking.IIssueTrackingTagsService#getAssociations(com.ellelia.xtest.results.api.IAttributedResult, java.util.List)
   */
  @Override
  public List<IssueTrackingTagAssociation> getAssociations(
    IAttributedResult result, 
    List<String> tags)
  {
    // Only the tags passed in are checked; this method does not filter them against
    // getAvailableTags.
    return IssueTrackingTagsUtil.getAssociations( result, tags );
  }
}
