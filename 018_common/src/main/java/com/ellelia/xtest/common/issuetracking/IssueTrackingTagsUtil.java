/*
 * Stores issue tracking associations as result attributes, one for each tag, whose value is the
 * joined identifier list. addAssociation merges new identifiers into that attribute, and
 * getAssociations reads them back for a given tag list. storeIssueTrackingAssocs uses the
 * IIssueTrackingTagsService from the context to write the configured tags, their display names and
 * their URL templates into a DOM element.
 */
package com.ellelia.xtest.common.issuetracking;

import com.ellelia.xtest.common.UArrays;
import com.ellelia.xtest.common.preferences.PreferenceUtil;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.results.api.IAttributedResult;
import com.ellelia.xtest.results.api.issuetracking.IIssueTrackingTagsService;
import com.ellelia.xtest.results.api.issuetracking.IssueTrackingTagAssociation;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.ServiceUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * This class is used for operations with tags which are associated with particular execution result. 
 */
public final class IssueTrackingTagsUtil {

  private IssueTrackingTagsUtil(){}
  
  /**
   * When registering new result it should be possible to associate issues with it.
   * Only tags in available tags list will be considered. 
   * @return associations for registered tags for particular result. Tags which does not have any association will be
   * skipped.
   */
  public static List<IssueTrackingTagAssociation> getAssociations( IAttributedResult result_, List<String> availableTags_){
    
    final List<IssueTrackingTagAssociation> associations = new ArrayList<IssueTrackingTagAssociation>();
    // Results keep the order of availableTags_, and attributes for tags outside that list are
    // never read.
    for (String sTag : availableTags_) {
      final String[] aIdentifiers = getIdentifiers(result_, sTag);
      if (UArrays.isEmpty(aIdentifiers)) {
        continue;
      }
      associations.add(new IssueTrackingTagAssociation(aIdentifiers, sTag));
    }
    return associations;
  }
  
  
  /**
   * The attribute is named by the tag itself, e.g. attribute pr holds the pull-request identifiers
   * joined by PreferenceUtil's default separator.
   */
  private static String[] getIdentifiers( IAttributedResult result_, String sTag_ ) {
    final String sIdentifiers = result_.getAttribute(sTag_);
    final String[] aIdentifiers = PreferenceUtil.prefStringToArray(sIdentifiers);
    return aIdentifiers;
  }

  public static void addAssociation( IAttributedResult result_, String sTag_, String... assocIds_ ) {
    // An empty identifier list is rejected before the result is read or written.
    if (UArrays.isEmpty(assocIds_)) {
      throw new IllegalArgumentException("At least one identifier must be specified");
    }
    // Existing and new identifiers go into one set, so repeats collapse and order is not kept.
    // Example: existing 1,2 plus new 2,3 gives three identifiers, written back under the same tag.
    final Set<String> identifiersSet = new HashSet<>();
    final String[] asIdentifiers = getIdentifiers(result_, sTag_);
    identifiersSet.addAll(Arrays.asList( asIdentifiers ));
    for ( String id : assocIds_ ) {
      identifiersSet.add(id);
    }   
    final String[] aIdentifiers = identifiersSet.toArray(new String[identifiersSet.size()]);
    result_.addAttribute(sTag_, PreferenceUtil.arrayToPrefString(aIdentifiers));
  }
  
  public static String getDisplayName(String tag_){
    // Unknown tags, or a predefined tag whose message is empty, display as the tag itself, e.g.
    // bug stays bug while pr gets the localized PR name.
    final String sDisplayName = getPredefinedDisplayName(tag_);
    if (UString.isEmpty(sDisplayName)) {
      return tag_;
    }
    return sDisplayName;
  }
  
  private static String getPredefinedDisplayName(String tag_){
    // Covers exactly the six reserved tags and returns null for any other tag.
    if ( "req".equals(tag_) ) { //$NON-NLS-1$
      return Messages.REQ_READABLE_NAME;
    }if ( "fr".equals(tag_) ) { //$NON-NLS-1$
      return Messages.FR_READABLE_NAME;
    }if ( "pr".equals(tag_) ) { //$NON-NLS-1$
      return Messages.PR_READABLE_NAME;
    }if ( "task".equals(tag_) ) { //$NON-NLS-1$
      return Messages.TASK_READABLE_NAME;
    }if ( "asset".equals(tag_) ) { //$NON-NLS-1$
      return Messages.ASSET_READABLE_NAME;
    }if ( "test".equals(tag_) ) { //$NON-NLS-1$
      return Messages.TEST_READABLE_NAME;
    }
    return null;
  }
  
  public static void storeIssueTrackingAssocs( final Document document, Element parentElement_, IParasoftServiceContext ctx_) {
    final Element assocUrlsElement = document.createElement( IIssueTrackingXmlTags.ASSOCIATION_URLS_TAG ); 
    final IIssueTrackingTagsService issueService = ServiceUtil.getService(IIssueTrackingTagsService.class, ctx_);
    // Without the service the method returns early, and parentElement_ is left without an
    // AssocUrls child.
    if ( issueService == null ) {
      return;
    }
    final List<String> availableTags = issueService.getAvailableTags();
    // A tag listed twice is logged and written only once, at its first position.
    final Set<String> tagsSet = new HashSet<>();
    for ( String sTag : availableTags ) {
      if ( tagsSet.contains(sTag) ) {
        Logger.getLogger().warn("Tag already added: " + sTag);
        continue;
      }
      tagsSet.add(sTag);
      final String sTagDisplay = IssueTrackingTagsUtil.getDisplayName(sTag);
      final Element tagElement = document.createElement( IIssueTrackingXmlTags.TYPE_TAG );
      tagElement.setAttribute( IIssueTrackingXmlTags.TAG_ATTR, sTag );
      tagElement.setAttribute( IIssueTrackingXmlTags.TAG_DISPLAY_ATTR, sTagDisplay );
      // The url attribute is left off when the template is null or empty, and getURLTemplate
      // already turns an empty template into null.
      final String sUrlTemplate = issueService.getURLTemplate(sTag);
      if ( UString.isNonEmpty(sUrlTemplate) ) {
        tagElement.setAttribute( IIssueTrackingXmlTags.URL_ATTR, sUrlTemplate );
      }
      assocUrlsElement.appendChild( tagElement );
    }
    // AssocUrls is appended even when the tag list is empty, so readers always find the element
    // when the service exists.
    parentElement_.appendChild( assocUrlsElement );
  }
}
