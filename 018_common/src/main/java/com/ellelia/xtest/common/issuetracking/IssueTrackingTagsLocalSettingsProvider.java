/*
 * Maps issue tracking tag settings between a flat local-settings properties form and the
 * preference store. createLocalSettingsKeys registers one key, issue.tracking.tags, handled by
 * IssueUrlPatcher, which also claims every key starting with report.assoc.url. that holds a tag's
 * URL template. createPatchValue turns incoming properties into patch values, merging the reserved
 * tags, the listed tags and any tag that has a URL key. reversePatchValue goes the other way from
 * the store: it emits only non-empty URLs and drops reserved tags from the list, and
 * createPatchValue adds those tags back on the next patch.
 */
package com.ellelia.xtest.common.issuetracking;

import com.ellelia.xtest.common.UArrays;
import com.ellelia.xtest.common.preferences.AbstractLocalSettingsProvider;
import com.ellelia.xtest.common.preferences.PreferenceUtil;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.preference.api.IParasoftPreferenceStore;
import com.ellelia.xtest.preference.api.localsettings.IKeyPatcher;
import com.ellelia.xtest.preference.api.localsettings.ILocalSettingsTypes;
import com.ellelia.xtest.preference.api.localsettings.LocalSettingsKey;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

public class IssueTrackingTagsLocalSettingsProvider extends AbstractLocalSettingsProvider {
  
  public IssueTrackingTagsLocalSettingsProvider(IParasoftServiceContext context) {
    super( context );
  }

  @Override
  public List<LocalSettingsKey> createLocalSettingsKeys() {
    List<LocalSettingsKey> lsKeys = new ArrayList<LocalSettingsKey>();
    IssueUrlPatcher issueUrlPatcher = new IssueUrlPatcher();
    lsKeys.add(new LocalSettingsKey( "issue.tracking.tags", //$NON-NLS-1$
        ILocalSettingsTypes.KeyType.NORMAL, issueUrlPatcher));
    return lsKeys;
  }
  
  @Override
  protected void initialize(IParasoftPreferenceStore store_) {
    if (store_ == null) {
      Logger.getLogger().warn("Null store to initialize received.");
      return;
    }
  }
  
  public static class IssueUrlPatcher implements IKeyPatcher {
    
    /**
     * Builds a new Properties object and leaves properties_ unchanged; the result holds the copied
     * URL keys plus a rebuilt tag list.
     */
    @Override
    public Properties createPatchValue(Properties properties_) {      
      Properties resultProperties = new Properties();
      List<String> tagsFromURL = new ArrayList<String>();
      // The tag is the rest of the key, e.g. report.assoc.url.jira gives tag jira, and its URL is
      // copied unchanged. Any other key, including issue.tracking.tags itself, is skipped here and
      // handled below.
      for (Enumeration<?> keys = properties_.keys(); keys.hasMoreElements();) {
        String sKey = (String) keys.nextElement();
        if (!sKey.startsWith("report.assoc.url.")) { //$NON-NLS-1$
          continue;
        }
        String sTag = sKey.substring("report.assoc.url.".length()); //$NON-NLS-1$
        tagsFromURL.add(sTag);
        resultProperties.setProperty(sKey, properties_.getProperty(sKey));
      }
      String sTags = properties_.getProperty("issue.tracking.tags"); //$NON-NLS-1$
      String[] aTags = PreferenceUtil.prefStringToArray( sTags, IssueTrackingTagsPreferences.ISSUE_TRACKING_TAGS_SEPARATOR);
      List<String> tagsList = Arrays.asList(aTags);
      // A HashSet merges reserved, listed and URL-derived tags, so duplicates collapse and the
      // joined order is not kept. Example: list fr,bug plus a URL key for jira gives the six
      // reserved tags plus bug and jira, eight in all.
      Set<String> allTags = new HashSet<>(Arrays.asList(IssueTrackingTagsPreferences.RESERVED_TAGS));
      allTags.addAll(tagsList);
      allTags.addAll(tagsFromURL);
      final String[] aFinalTags = allTags.toArray(new String[allTags.size()]);
      final String finalTagsPref = PreferenceUtil.arrayToPrefString( aFinalTags, IssueTrackingTagsPreferences.ISSUE_TRACKING_TAGS_SEPARATOR);
      resultProperties.setProperty("issue.tracking.tags", finalTagsPref); //$NON-NLS-1$
      return resultProperties;
    }

    /**
     * Reads the current store values back into properties form for local settings.
     */
    public Properties reversePatchValue(IParasoftPreferenceStore store_) {
      Properties result = new Properties();
      final String tagsUrls = store_.getString("issue.tracking.tags"); //$NON-NLS-1$
      final String[] aTags = PreferenceUtil.prefStringToArray(tagsUrls, IssueTrackingTagsPreferences.ISSUE_TRACKING_TAGS_SEPARATOR);
      // A URL entry is written only when it is non-empty, so reserved tags left at their default
      // empty template produce no report.assoc.url. entry.
      for (String sTag : aTags) {
        final String sKey = "report.assoc.url." + sTag; //$NON-NLS-1$
        final String sUrl = store_.getString(sKey);
        if ( UString.isNonEmpty(sUrl)) {
          result.setProperty(sKey, sUrl);
        }
      }
      // Reserved tags are filtered out of the written list. Example: store list req,fr,bug is
      // written as bug, and createPatchValue restores req and fr on the way back in.
      List<String> tagsList = new ArrayList<String>();
      for ( String sTag :aTags) {
        if (!UArrays.contains(IssueTrackingTagsPreferences.RESERVED_TAGS, sTag)) {
          tagsList.add(sTag);
        }
      }
      final String[] asTags = tagsList.toArray(new String[tagsList.size()]);
      final String tagsPref = PreferenceUtil.arrayToPrefString(asTags, IssueTrackingTagsPreferences.ISSUE_TRACKING_TAGS_SEPARATOR);
      result.setProperty("issue.tracking.tags", tagsPref); //$NON-NLS-1$
      return result;
    }

    /**
     * Accepts the same keys as isStoreKeyRecognized: any URL key by prefix, plus the exact
     * tag-list key.
     */
    public boolean isLocalsettingsKeyRecognized(String sLocalsettingsKey_) {
      if (sLocalsettingsKey_.startsWith("report.assoc.url.")) { //$NON-NLS-1$
        return true;
      }
      return "issue.tracking.tags".equals(sLocalsettingsKey_); //$NON-NLS-1$
    }

    @Override
    public boolean isStoreKeyRecognized(String sStoreKey_) {
      if (sStoreKey_.startsWith("report.assoc.url.")) { //$NON-NLS-1$
        return true;
      }
      return "issue.tracking.tags".equals(sStoreKey_); //$NON-NLS-1$
    }
  }
}
