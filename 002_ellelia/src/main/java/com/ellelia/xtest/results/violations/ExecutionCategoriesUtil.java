/*
 * Selects execution categories and arranges them by category group. getCategories picks categories
 * either from the providers whose ids are listed in the "execution.categories" preference, or from
 * the single top provider when that preference is absent. The context overloads of
 * buildCategoriesTree and getRootCategories start from that list, and their list overloads do the
 * grouping. Group order and category order always follow the order of the input list.
 */
package com.ellelia.xtest.results.violations;

import com.ellelia.xtest.results.api.IExecutionCategoriesProvider;
import com.ellelia.xtest.results.api.IExecutionCategory;
import com.ellelia.xtest.results.api.IExecutionCategoryGroup;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.ServiceUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public final class ExecutionCategoriesUtil {
  
  private ExecutionCategoriesUtil(){
    //no-op
  }
  
  public static Map<IExecutionCategoryGroup, List<IExecutionCategory>> buildCategoriesTree( IParasoftServiceContext context ) {
    List<IExecutionCategory> categories = getCategories( context );
    return buildCategoriesTree( categories );
  }

  /**
   * Groups categories into a LinkedHashMap keyed by their group, so the groups appear in the order
   * in which each is first met. Within a group, categories keep their input order. Grouping relies
   * on the group's equals and hashCode. For example, [a(G1), b(G2), c(G1)] gives {G1=[a, c],
   * G2=[b]}.
   */
  public static Map<IExecutionCategoryGroup, List<IExecutionCategory>> buildCategoriesTree( List<IExecutionCategory> categories ) {
    Map<IExecutionCategoryGroup, List<IExecutionCategory>> result = new LinkedHashMap<IExecutionCategoryGroup, List<IExecutionCategory>>();
    for( IExecutionCategory category : categories ) {
      IExecutionCategoryGroup parentCategory = category.getCategoryGroup();
      List<IExecutionCategory> childCategories = result.get( parentCategory );
      if( childCategories == null ) {
        childCategories = new ArrayList<IExecutionCategory>();
        result.put( parentCategory, childCategories );
      }
      childCategories.add( category );
    }
    return result;
  }
  
  /**
   * Get the execution categories listed in the preferences, or those of the top provider if none are listed.
   * @param context Service context
   * @return List of execution categories
   */
  public static List<IExecutionCategory> getCategories( IParasoftServiceContext context ) {
    List<IExecutionCategory> result = new ArrayList<IExecutionCategory>();
    Properties props = context.getPreferences();
    String sExecutionCategories = props.getProperty( "execution.categories" );
    // When the preference is present, the result comes only from matching ids, and there is no
    // fallback to the top provider. If no id matches, an empty list is returned.
    if ( sExecutionCategories != null ) {
      // Entries are split on commas without trimming, so an entry with spaces must match a
      // category id with those same spaces.
      String[] aCategories = sExecutionCategories.split( "," );
      Set<String> customCategories = new HashSet<String>();
      customCategories.addAll( Arrays.asList( aCategories ) );
      Set<String> addedCategories = new HashSet<String>();
      List<IExecutionCategoriesProvider> allProviders = ServiceUtil.getServices( IExecutionCategoriesProvider.class );
      // The result follows provider order and then each provider's category order, not the order
      // in the preference. For example, with "a,c", provider P1 giving [a, b] and provider P2
      // giving [c, a], the result is [a from P1, c from P2].
      for ( IExecutionCategoriesProvider provider: allProviders ) {
         List<IExecutionCategory> categories = provider.getCategories();
         for ( IExecutionCategory category : categories ) {
           String sCategoryId = category.getCategoryId();
           // Deduplication is by id, so the first provider that offers an id supplies that
           // category and later ones are skipped.
           if ( customCategories.contains( sCategoryId ) && ( !addedCategories.contains( sCategoryId ) ) ) {
            result.add( category );
            addedCategories.add( sCategoryId );
          }
        }
      }
      return result;
    }
    
    //get top provider if no custom categories specified
    IExecutionCategoriesProvider topProvider = ServiceUtil.getService( IExecutionCategoriesProvider.class );
    // With no top provider registered, the result is an empty list.
    if ( topProvider != null ) {
      result.addAll( topProvider.getCategories() );
    }
    return result;
  }
  
  /**
   * Collects each distinct group once, in order of first appearance. Unlike buildCategoriesTree,
   * it treats two groups as the same when their getCategoryGroupId values are equal.
   */
  public static List<IExecutionCategoryGroup> getRootCategories( List<IExecutionCategory> categories ) {
    List<IExecutionCategoryGroup> rootCategories = new ArrayList<IExecutionCategoryGroup>();
    Set<String> parentIds = new HashSet<String>();
    for ( IExecutionCategory category : categories ) {
      IExecutionCategoryGroup parent = category.getCategoryGroup();
      if ( parentIds.add( parent.getCategoryGroupId() ) ) {
        rootCategories.add( parent );
      }
    }
    return rootCategories;
  }
  
  public static List<IExecutionCategoryGroup> getRootCategories( IParasoftServiceContext context ) {
    List<IExecutionCategory> categories = getCategories( context );
    return getRootCategories( categories );
  }
  
}
