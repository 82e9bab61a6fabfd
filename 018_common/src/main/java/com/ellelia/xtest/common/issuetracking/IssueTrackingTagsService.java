/*
 * Exposes issue tracking tags as a results service. The tag list and URL templates come from the
 * IIssueTrackingTagsPreferences looked up once in the constructor, so every call on this instance
 * reads through that same preferences object. Reading and adding associations on results is passed
 * straight to IssueTrackingTagsUtil.
 */
package com.ellelia.xtest.common.issuetracking;

import com.ellelia.xtest.common.preferences.PreferencesServiceUtil;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.results.api.IAttributedResult;
import com.ellelia.xtest.results.api.issuetracking.IIssueTrackingTagsService;
import com.ellelia.xtest.results.api.issuetracking.IssueTrackingTagAssociation;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.util.List;

public class IssueTrackingTagsService implements IIssueTrackingTagsService{
  
  private final IIssueTrackingTagsPreferences _preferences;
  
public IssueTrackingTagsService( IParasoftServiceContext serviceCtx_ ) {
    this._preferences = PreferencesServiceUtil.getPreferences(IIssueTrackingTagsPreferences.class, serviceCtx_);
  }

  @Override
  public List<String> getAvailableTags() {
    return _preferences.getAvailableTags();
  }

  @Override
  public String getURLTemplate(String sTag_) {
    String sUrlTemplate = _preferences.getURLTemplate(sTag_);
    if (UString.isEmpty(sUrlTemplate)){
      return null;
    }
    return sUrlTemplate;
  }

  public void addAssociation( IAttributedResult result_, String sTag_, String... assocIds_ ) {
    IssueTrackingTagsUtil.addAssociation(result_, sTag_, assocIds_ );
  }

  public List<IssueTrackingTagAssociation> getAssociations( IAttributedResult result_, List<String> availableTags ) {
    return IssueTrackingTagsUtil.getAssociations(result_, availableTags);
  }
}
