/*
 * Static helpers for issue tracking: one merges the tags offered by every registered tags service
 * into a single lower-cased set, the other normalises a typed list of issue ids into one
 * semicolon-separated string.
 */
package com.ellelia.xtest.cpp.util.results;

import com.ellelia.xtest.cpp.util.string.UString;
import com.ellelia.xtest.results.api.IResultsServiceContext;
import com.ellelia.xtest.results.api.issuetracking.IIssueTrackingTagsService;
import com.ellelia.xtest.services.api.ServiceUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Utils for issue tracking
 */
public class IssueTrackingUtil
{
  private static String SEPARATOR = ";";
  /**
   * Ids may arrive separated by either semicolons or commas, while the output always uses
   * SEPARATOR.
   */
  private static String SPLIT_REGEX = "[;,]";
  
  /**
   * @param context results service context
   * @return lower-cased tags gathered from all available 
   * {@link IIssueTrackingTagsService} services
   */
  public static Set<String> getIssueTrackingTags(IResultsServiceContext context) {
    Set<String> hsIssueTrackingTags = new HashSet<String>();
    
    List<IIssueTrackingTagsService> services = new ArrayList<>();
    // collect services
    List<IIssueTrackingTagsService.Factory> factories = ServiceUtil.getServices(IIssueTrackingTagsService.Factory.class );
    // Factories that return no service for this context are skipped.
    for (IIssueTrackingTagsService.Factory factory : factories)
    {
      IIssueTrackingTagsService service = factory.getService(context);
      if (service != null) {
        services.add(service);
      }
    }
    
    for (IIssueTrackingTagsService service : services)
    {
      List<String> tags = service.getAvailableTags();
      if ( tags != null && tags.size() != 0 ){
        for(String tag: tags){
          // Lower-casing before adding lets tags that differ only in case collapse into one set
          // entry.
          hsIssueTrackingTags.add(tag.toLowerCase());
        }
      }
    }
    
    return hsIssueTrackingTags;
  }
  
  public static String cleanupIssueTrackingIds(String sIds){
    if( UString.isEmptyStringTrimmed( sIds )) {
      return "";
    }
    // Example: " A-1, ;B-2 ;" splits into " A-1", " " and "B-2 ", the blank piece is dropped and
    // the rest are trimmed, giving "A-1;B-2".
    String asIds[] = sIds.split(SPLIT_REGEX );
    StringBuilder sb = new StringBuilder();
    for( String s : asIds ){
      if(!UString.isEmptyStringTrimmed( s )) {
        if(sb.length() > 0) {
          sb.append( SEPARATOR );
        }
        sb.append( s.trim());
      }
    }
    return sb.toString();
  }
}
