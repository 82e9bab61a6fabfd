/*
 * Preference set for issue tracking tags, backed by a preference store and paired with
 * IssueTrackingTagsLocalSettingsProvider for local-settings mapping. The tags are kept as one
 * separator-joined string under issue.tracking.tags. Each tag's URL template is stored under
 * report.assoc.url. followed by the tag name, and getAvailableTags and getURLTemplate read those
 * two key forms.
 */
package com.ellelia.xtest.common.issuetracking;

import com.ellelia.xtest.common.preferences.AbstractPreferences;
import com.ellelia.xtest.common.preferences.PreferenceUtil;
import com.ellelia.xtest.preference.api.IParasoftPreferenceStore;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.util.Arrays;
import java.util.List;

public class IssueTrackingTagsPreferences extends AbstractPreferences implements IIssueTrackingTagsPreferences {

  public IssueTrackingTagsPreferences(IParasoftServiceContext serviceCtx_) {
    super(serviceCtx_, new IssueTrackingTagsLocalSettingsProvider(serviceCtx_));
  }

  @Override
  protected void setDefaultPreferences(IParasoftPreferenceStore store_) {
    final String defaultTags = PreferenceUtil.arrayToPrefString(RESERVED_TAGS, ISSUE_TRACKING_TAGS_SEPARATOR);
    store_.setDefault("issue.tracking.tags", defaultTags); //$NON-NLS-1$
    for (String sTag : RESERVED_TAGS) {
      store_.setDefault("report.assoc.url." + sTag, ""); //$NON-NLS-1$ //$NON-NLS-2$
    }
  }

  @Override
  public String getDisplayName() {
    return Messages.IssueTrackingTagsPreferencePage_name;
  }

  @Override
  public String getId() {
    return PREFERENCES_ID;
  }

  @Override
  public List<String> getAvailableTags() {
    return Arrays.asList(PreferenceUtil.getStringList(getStore(), "issue.tracking.tags", //$NON-NLS-1$
        ISSUE_TRACKING_TAGS_SEPARATOR));
  }

  @Override
  public String getURLTemplate(String sTag_) {
    return getStore().getString( "report.assoc.url." + sTag_); //$NON-NLS-1$
  }

  /**
   * These six tags are part of the defaults, are added by IssueUrlPatcher.createPatchValue and are
   * stripped by reversePatchValue.
   */
  public static final String[] RESERVED_TAGS = new String[]{ "req", "fr", "pr", "task", "asset", "test" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
  /**
   * Used both to join and to split the stored tag list, so both sides must use the same character.
   */
  public static char ISSUE_TRACKING_TAGS_SEPARATOR = ',';
}
