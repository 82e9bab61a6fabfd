/*
 * Keeps issue identifiers on a result as one attribute per tag, with the tag name as the attribute
 * key and the identifiers joined into a preference string. addAssociation reads the current
 * identifiers, merges the new ones in and writes the whole list back; getAssociations reads them
 * for each requested tag. Other helpers give tags readable names and write each available tag,
 * with its display name and URL template, as XML.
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

public final class IssueTrackingTagsUtil
  {

  //
  // CONSTRUCTOR
  //
  private IssueTrackingTagsUtil()
  {
  }
  
  //
  // PUBLIC METHODS
  //
  public static List<IssueTrackingTagAssociation> getAssociations( 
    IAttributedResult result, List<String> availableTags )
  {
    List<IssueTrackingTagAssociation> associations = new ArrayList<>();
    
    // Tags with no identifiers produce no association, and the result follows the order of
    // availableTags.
    for( String sTag : availableTags ) {
      String[] aIdentifiers = getIdentifiers( result, sTag );
      if( !UArrays.isEmpty( aIdentifiers ) ) {
        associations.add( new IssueTrackingTagAssociation( aIdentifiers, sTag ) );
      }
    }
    
    return associations;
  }
  
  private static String[] getIdentifiers( IAttributedResult result, String sTag )
  {
    String sIdentifiers = result.getAttribute( sTag );
    String[] aIdentifiers = PreferenceUtil.prefStringToArray( sIdentifiers );
    return aIdentifiers;
  }
  
  public static void addAssociation( 
    IAttributedResult result, String sTag, String... identifiers ) 
  {
    // A null or empty identifier list is rejected before the result's attribute is read or
    // changed.
    if( UArrays.isEmpty( identifiers ) ) {
      throw new IllegalArgumentException( "At least one identifier must be specified" );
    }
    
    // Merging through a set drops repeats: stored {1,2} plus new 2,3 gives {1,2,3}, though the
    // order may change.
    Set<String> identifiersSet = new HashSet<>();
    
    String[] asIdentifiers = getIdentifiers( result, sTag );
    identifiersSet.addAll( Arrays.asList( asIdentifiers ) );
    for( String id : identifiers ) {
      identifiersSet.add( id );
    }
    
    String[] aIdentifiers = identifiersSet
      .toArray( new String[identifiersSet.size()] );
    
    result.addAttribute( sTag, PreferenceUtil.arrayToPrefString( aIdentifiers ) );
  }
  
  public static String getDisplayName( 
    String sTag )
  {
    // A tag without a predefined name is shown as itself, e.g. "bug" stays "bug".
    String sDisplayName = getPredefinedDisplayName( sTag );
    if( UString.isEmpty( sDisplayName ) ) {
      return sTag;
    }
    return sDisplayName;
  }
  
  private static String getPredefinedDisplayName( 
    String sTag )
  {
    // Only these six tag names have message-based display names; any other tag falls back to null.
    if( "req".equals( sTag ) ) {
      return Messages.REQ_READABLE_NAME;
    }
    if( "fr".equals( sTag ) ) {
      return Messages.FR_READABLE_NAME;
    }
    if( "pr".equals( sTag ) ) {
      return Messages.PR_READABLE_NAME;
    }
    if( "task".equals( sTag ) ) {
      return Messages.TASK_READABLE_NAME;
    }
    if( "asset".equals( sTag ) ) {
      return Messages.ASSET_READABLE_NAME;
    }
    if( "test".equals( sTag ) ) {
      return Messages.TEST_READABLE_NAME;
    }
    return null;
  }

  public static void storeIssueTrackingAssocs( 
    Document document, 
    Element parentElement,
    IParasoftServiceContext context )
  {
    // The container is created first, but if no service is found it is never attached, so the
    // parent gets no AssocUrls element.
    Element assocUrlsElement = document.createElement( "AssocUrls" );
    IIssueTrackingTagsService issueService = ServiceUtil.getService( 
      IIssueTrackingTagsService.class, context );
    if( issueService == null ) {
      return;
    }

    // the service may report the same tag more than once, write each tag only once
    List<String> availableTags = issueService.getAvailableTags();
    Set<String> tagsSet = new HashSet<>();
    
    for( String sTag : availableTags ) {
      if( tagsSet.contains( sTag ) ) {
        Logger.getLogger().warn( "Tag already added: " + sTag );
        continue;
      }
      tagsSet.add( sTag );
      
      String sTagDisplay = getDisplayName( sTag );
      Element tagElement = document.createElement( "Tag" );
      tagElement.setAttribute( "name", sTag );
      tagElement.setAttribute( "disp", sTagDisplay );
      String sUrlTemplate = issueService.getURLTemplate( sTag );
      // The url attribute is written only for tags that have a non-empty template.
      if( UString.isNonEmpty( sUrlTemplate ) ) {
        tagElement.setAttribute( "url", sUrlTemplate );
      }
      assocUrlsElement.appendChild( tagElement );
    }

    // The container is attached even when no tags were written, leaving an empty AssocUrls
    // element.
    parentElement.appendChild( assocUrlsElement );
  }  
}
