package com.ellelia.xtest.configuration.rules.doc;

import com.ellelia.xtest.configuration.api.rules.ICategoryDescription;
import com.ellelia.xtest.configuration.api.rules.IRuleDescription;
import com.ellelia.xtest.configuration.api.rules.IRuleDocumentationProvider;
import com.ellelia.xtest.configuration.api.rules.IRuleDocumentationWriterService.IRuleFilter;
import com.ellelia.xtest.configuration.api.rules.IRulesService;
import com.ellelia.xtest.configuration.rules.util.RuleUtil;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.ServiceUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Writes the documentation pages of rules and categories; the documentation text is taken from the
 * registered {@link IRuleDocumentationProvider}s.
 */
public final class DocUtils {

  private DocUtils() {}

  /**
   * @return the documentation of the rule given by the first provider that has one,
   *         <code>null</code> when none has
   */
  public static String getRuleHelp( IRuleDescription rule, IParasoftServiceContext context ) {
    // The order in which the services are returned decides which provider wins when several have
    // documentation.
    for( IRuleDocumentationProvider provider : ServiceUtil.getServices( IRuleDocumentationProvider.class, context ) ) {
      String sHelp = provider.getRuleHelp( rule );
      if( sHelp != null ) {
        return sHelp;
      }
    }
    return null;
  }

  /**
   * @return the documentation of the category given by the first provider that has one,
   *         <code>null</code> when none has
   */
  public static String getCategoryHelp( ICategoryDescription category, IParasoftServiceContext context ) {
    for( IRuleDocumentationProvider provider : ServiceUtil.getServices( IRuleDocumentationProvider.class, context ) ) {
      String sHelp = provider.getCategoryHelp( category );
      if( sHelp != null ) {
        return sHelp;
      }
    }
    return null;
  }

  /**
   * Writes the page of the rule: its title, its heading ("Header [ID-severity]") and its
   * documentation.
   * 
   * @param bWriteHeading <code>true</code> to write the heading of the rule
   */
  public static void createRuleFile( IRuleDescription rule, IFileCreator fileCreator, boolean bWriteHeading,
    IParasoftServiceContext context ) {
    fileCreator.writeHeader( rule.getHeader() );
    if( bWriteHeading ) {
      // e.g. header "H", id "ID" and severity 2 give "H [ID-2]". Creators may recognize this exact
      // shape as the page heading.
      fileCreator.writeStrongBody( rule.getHeader() + " [" + rule.getRuleId() + '-' + rule.getSeverity() + ']' ); //$NON-NLS-1$
    }
    String sHelp = getRuleHelp( rule, context );
    if( sHelp != null ) {
      fileCreator.newParagraph();
      fileCreator.writeNormalFontBody( sHelp );
    }
  }

  /**
   * Writes the page of the category: its description, its documentation and the links to the
   * pages of its rules accepted by the filter.
   */
  public static void createCategoryFile( ICategoryDescription category, IRuleFilter filter, IFileCreator fileCreator,
    IParasoftServiceContext context ) {
    fileCreator.writeHeader( category.getDescription() );
    // The category heading has no severity, e.g. "Description [CAT]".
    fileCreator.writeStrongBody( category.getDescription() + " [" + category.getCategoryId() + ']' ); //$NON-NLS-1$
    String sHelp = getCategoryHelp( category, context );
    if( sHelp != null ) {
      fileCreator.newParagraph();
      fileCreator.writeNormalFontBody( sHelp );
    }
    // The description and documentation are already written, so without a rules service the page
    // is still written, just without rule links.
    IRulesService rulesService = ServiceUtil.getService( IRulesService.class, context );
    if( rulesService == null ) {
      Logger.getLogger().warn( "No rules service, rules of category not listed: " + category.getCategoryId() ); //$NON-NLS-1$
      return;
    }
    fileCreator.newParagraph();
    for( IRuleDescription rule : filterRules( RuleUtil.getChildRules( rulesService, category ), filter ) ) {
      // The link target is the bare rule id, so the rule pages must be named by their id.
      fileCreator.createInternalLink( rule.getHeader() + " [" + rule.getRuleId() + ']', rule.getRuleId() ); //$NON-NLS-1$
    }
  }

  /**
   * @return the rules accepted by the filter; all the rules when there is no filter
   */
  public static List<IRuleDescription> filterRules( List<IRuleDescription> rules, IRuleFilter filter ) {
    if( filter == null ) {
      // Without a filter the given list itself is returned, not a copy, so changing the result
      // changes the input.
      return rules;
    }
    // Keeps the order of the input list.
    List<IRuleDescription> result = new ArrayList<IRuleDescription>( rules.size() );
    for( IRuleDescription rule : rules ) {
      if( filter.accept( rule ) ) {
        result.add( rule );
      }
    }
    return result;
  }

}
