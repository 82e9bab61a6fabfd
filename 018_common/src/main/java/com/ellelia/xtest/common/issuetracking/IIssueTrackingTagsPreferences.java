/*
 * Preferences contract for issue tracking tags, which gives the list of configured tag names and
 * the URL template stored for a single tag.
 */
package com.ellelia.xtest.common.issuetracking;

import com.ellelia.xtest.common.preferences.IPreferences;

import java.util.List;

public interface IIssueTrackingTagsPreferences extends IPreferences{
  
  public static final String PREFERENCES_ID = "issuetags.preferences.id"; //$NON-NLS-1$
  
  public List<String> getAvailableTags();
  
  public String getURLTemplate(String sTag);

}
