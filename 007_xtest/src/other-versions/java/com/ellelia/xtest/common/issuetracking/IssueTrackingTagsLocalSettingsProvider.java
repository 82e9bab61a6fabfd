/*
 * Declares the single local-settings key for issue-tracking tags and the patcher that converts
 * between flat settings properties and the preference store. When settings are imported,
 * createPatchValue turns every "report.assoc.url.<tag>" entry into a tag, merges those tags with
 * the reserved tags and the listed tags, and writes the merged list back under
 * "issue.tracking.tags". When settings are exported, reversePatchValue reads that list from the
 * store, copies each tag's non-empty URL, and leaves the reserved tags out of the exported list.
 * Because import always adds the reserved tags back, they are not lost on a round trip. Both
 * recognizer methods accept the same set of keys.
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

public class IssueTrackingTagsLocalSettingsProvider
     extends AbstractLocalSettingsProvider
  {

  //
  // CONSTRUCTOR
  //
  public IssueTrackingTagsLocalSettingsProvider( IParasoftServiceContext context)
  {
    super(context);
  }

  //
  // PUBLIC METHODS
  //
  /* (non-Javadoc)
   * @see com.ellelia.xtest.preference.api.localsettings.ILocalSettingsProvider#createLocalSettingsKeys()
   */
  @Override
  public List<LocalSettingsKey> createLocalSettingsKeys()
  {
    List<LocalSettingsKey> lsKeys = new ArrayList<>();

    IssueUrlPatcher issueUrlPatcher = new IssueUrlPatcher();
    // The patcher is attached to the key, so it handles both the tag list key and the per-tag URL
    // keys it recognizes.
    lsKeys.add( new LocalSettingsKey( 
      "issue.tracking.tags", ILocalSettingsTypes.KeyType.NORMAL,
      issueUrlPatcher) );
    
    return lsKeys;
  }

  /**
   * Optionally initialize default or other values to the store.
   *
   * @param store initialized store memento
   */
  @Override
  protected void initialize(
    IParasoftPreferenceStore store )
  {
    // A null store only logs a warning; a non-null store is left unchanged, so no defaults are
    // written.
    if( store == null ) {
      Logger.getLogger().warn( "Null store to initialize received." );
      return;
    }
  }

  //
  // INNER CLASSES
  //
  public static class IssueUrlPatcher implements IKeyPatcher
  { 
    public IssueUrlPatcher()
    {
      }

    @Override
     public Properties createPatchValue(
       Properties properties ) 
     {
      Properties resultProperties = new Properties();
  
      List<String> tagsFromURL = new ArrayList<>();
      Enumeration<Object> keys = properties.keys();
      while( keys.hasMoreElements() ) {
        // A key that is not a String makes this cast throw ClassCastException.
        String sKey = (String)keys.nextElement();
        if( !sKey.startsWith( "report.assoc.url." ) ) {
          continue;
        }
        // The tag is whatever follows the prefix, e.g. "report.assoc.url.pr" gives "pr".
        String sTag = sKey.substring( "report.assoc.url.".length() );
        tagsFromURL.add( sTag );
        // URL entries are copied unchanged; every key other than these and the tag list is dropped
        // from the result.
        resultProperties.setProperty( sKey, properties.getProperty( sKey ) );
      }
      
      String sTags = properties.getProperty( "issue.tracking.tags" );
      String[] aTags = PreferenceUtil.prefStringToArray( sTags, 
        IssueTrackingTagsPreferences.ISSUE_TRACKING_TAGS_SEPARATOR );
      List<String> tagsList = Arrays.asList( aTags );
      // The set removes duplicates: a tag that is reserved, listed and also has a URL appears
      // once. HashSet ordering means the written list need not keep the input order.
      Set<String> allTags = new HashSet<>();
      allTags.addAll( Arrays.asList( IssueTrackingTagsPreferences.RESERVED_TAGS ) );
      allTags.addAll( tagsList );
      allTags.addAll( tagsFromURL );
      String[] aFinalTags = allTags.toArray( new String[allTags.size()] );
      String finalTagsPref = PreferenceUtil.arrayToPrefString( aFinalTags, 
        IssueTrackingTagsPreferences.ISSUE_TRACKING_TAGS_SEPARATOR );
      resultProperties.setProperty(
        "issue.tracking.tags", finalTagsPref);
      
      return resultProperties;
     }
    
    @Override
    public Properties reversePatchValue( 
      IParasoftPreferenceStore store )
    {
      Properties result = new Properties();
      
      String tagsUrls = store.getString(
        "issue.tracking.tags" );
      String[] aTags = PreferenceUtil.prefStringToArray( tagsUrls, 
        IssueTrackingTagsPreferences.ISSUE_TRACKING_TAGS_SEPARATOR );
      // URLs are looked up for every listed tag, reserved ones included, before the reserved tags
      // are filtered out below.
      for( String sTag : aTags ) {
        String sKey = "report.assoc.url." + sTag;
        String sUrl = store.getString( sKey );
        if( UString.isNonEmpty( sUrl ) ) {
          result.setProperty( sKey, sUrl );
        }
      }
      
      List<String> tagsList = new ArrayList<>();
      for( String sTag : aTags ) {
        // Reserved tags are removed from the exported list because createPatchValue adds them back
        // on import.
        if( !UArrays.contains( IssueTrackingTagsPreferences.RESERVED_TAGS, sTag ) ) {
          tagsList.add( sTag );
        }
      }
      String[] asTags = tagsList.toArray( new String[tagsList.size()] );
      String tagsPref = PreferenceUtil.arrayToPrefString( asTags, 
        IssueTrackingTagsPreferences.ISSUE_TRACKING_TAGS_SEPARATOR );
      result.setProperty(
        "issue.tracking.tags", tagsPref );
      
      return result;
    }

    @Override
    public boolean isLocalsettingsKeyRecognized(
      String sLocalsettingsKey )
    {
      // A null key throws NullPointerException here; the same holds in isStoreKeyRecognized.
      if( sLocalsettingsKey.startsWith( 
        "report.assoc.url." ) ) 
      {
        return true;
      }
      if( "issue.tracking.tags"
        .equals( sLocalsettingsKey ) )
      {
        return true;
      }
      return false;
    }

    
    @Override
    public boolean isStoreKeyRecognized(
      String sStoreKey )
    {
      if( sStoreKey.startsWith( 
        "report.assoc.url." ) ) 
      {
        return true;
      }
      if( "issue.tracking.tags".equals( sStoreKey ) ) {
        return true;
      }
      return false;
    }
  }

  
}
