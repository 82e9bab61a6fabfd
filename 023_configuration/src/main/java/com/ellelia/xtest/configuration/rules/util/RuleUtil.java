package com.ellelia.xtest.configuration.rules.util;

import com.ellelia.xtest.configuration.api.rules.ICategoryDescription;
import com.ellelia.xtest.configuration.api.rules.IRuleDescription;
import com.ellelia.xtest.configuration.api.rules.IRuleDescriptionProvider;
import com.ellelia.xtest.configuration.api.rules.IRulesService;
import com.ellelia.xtest.configuration.internal.rules.RulesDescriptionProviderFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

/**
 * Utility class to access rule data.
 */
public final class RuleUtil {

  /** Private constructor, only static methods. */
  private RuleUtil() {}

  /**
   * Converts given IRuleDescriptionProviders to properties.
   * @param providers providers to convert
   * @return properties with stored providers
   */
  public static Properties toProperties( IRuleDescriptionProvider... providers ) {
    return RulesDescriptionProviderFactory.storeProviders(Arrays.asList(providers));
  }

  /**
   * Returns parent id of the given category or rule id. 
   * @param sId category or rule id
   * @param separator category id component separator
   * @return parent id or null if there is no parent
   */
  public static String getParentId( String sId, char separator ) {
    if( sId == null ) {
      return null;
    }
    int index = sId.lastIndexOf( separator );
    // An index of 0 means the separator is the first character, which is treated as no parent
    // rather than an empty parent.
    if( index <= 0 ) {
      return null;
    }
    else {
      return sId.substring( 0, index );
    }
  }
  
  /**
   * Returns name of the last part of rule's full name starting from separator for rules.
   * Example: For rule named Examples.Namming.InternalNaming and separator equals "." 
   * method will return InternalNaming.
   * @param desc rule description
   * @return last id component
   */
  public static String getLastIdComponent( IRuleDescription desc ) {
    return getLastIdComponent( desc.getRuleId(), desc.getSeparator() );
  }
  
  /**
   * Returns name of the last part of category's full name starting from separator for categories.
   * Example: For category named Examples.Namming and separator equals "." 
   * method will return Namming.
   * @param desc category description
   * @return last id component
   */
  public static String getLastIdComponent( ICategoryDescription desc ) {
    return getLastIdComponent( desc.getCategoryId(), desc.getSeparator() );
  }
  
  /**
   * Returns name of the last part of rule's full name starting from separator. If separator 
   * doesn't exist in full name method will return full name. 
   * @param sFullId full id
   * @param sep id component separator
   * @return last id component or full id if separator doesn't exist
   */
  public static String getLastIdComponent( String sFullId, char sep ) {
    // sFullId must not be null, unlike getParentId which returns null for null input.
    int index = sFullId.lastIndexOf(sep);
    // As in getParentId, a separator only at position 0 is ignored and the full id is returned.
    if(index > 0) {
      return sFullId.substring( index + 1 );
    } else {
      return sFullId;
    }
  }

  /**
   * Returns direct child categories of given parent category.
   * @param service rules service
   * @param parent category to get children from
   * @return child categories
   */
  public static List<ICategoryDescription> getChildCategories( IRulesService service, ICategoryDescription parent ) {
    List<ICategoryDescription> result = new ArrayList<ICategoryDescription>();
    for( ICategoryDescription cat : service.getCategories() ) {
      // Only direct children match, since the parent id is compared for equality with the full
      // category id.
      if( parent.getCategoryId().equals( cat.getParentId() ) ) {
        result.add( cat );
      }
    }
    return result;
  }
  
  /**
   * Returns rules which belong to given parent category.
   * @param service rules service
   * @param parent category to get children from
   * @return child rules, empty if service is null
   */
  public static List<IRuleDescription> getChildRules( IRulesService service, ICategoryDescription parent ) {
    // Null service is logged and answered with an immutable empty list; getChildCategories has no
    // such guard.
    if( service == null ) {
      Logger.getLogger().warn( "Rules service was null" );
      return Collections.emptyList();
    }
    List<IRuleDescription> result = new ArrayList<IRuleDescription>();
    for( IRuleDescription rule : service.getRules() ) {
      // Rules are matched on their category id only, so rules of nested subcategories are not
      // included.
      if( parent.getCategoryId().equals( rule.getCategoryId() ) ) {
        result.add( rule );
      }
    }
    return result;
  }
}
