package com.ellelia.xtest.results.internal.goals;

import com.ellelia.xtest.results.goals.Goal;
import com.ellelia.xtest.results.goals.IGoalData;

import java.util.Date;
import java.util.StringTokenizer;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Handles the part of global result XML containing data for global goals.
 */
public class GoalXmlReader extends DefaultHandler {
   private Goal _readGoal = null;
   private final String _sAnalyzerId;
   
   /**
    * Constructor
    * @param sAnalyzerId identifier of the analyzer owning the read goal
    */
   public GoalXmlReader( String sAnalyzerId ) {
      _sAnalyzerId = sAnalyzerId;
   }
   
   /** 
    * {@inheritDoc}
    */
   @Override
   public void startElement( String sUri, String sLocalName, String sQName, Attributes attributes )
            throws SAXException {
      
      // All elements other than Goal are skipped; if several Goal elements appear, the last one
      // read is kept.
      if( !"Goal".equals( sQName ) )
         return;
      
      String sGoalId = attributes.getValue( "id" );
      String sGoalName = attributes.getValue( "name" );
      Goal goal = new Goal( sGoalId, sGoalName );

      // sets goal's data
      IGoalData goalData = GoalXmlReader.getGoalData( goal, attributes );
      goal.setGoalData( goalData );

      // create and set the filter
      GoalFilter goalFilter = GoalXmlReader.getFilter( attributes );
      goal.setFilter( goalFilter );

      _readGoal = goal;
   }
   
   /**
    * Returns the goal read by this reader
    * @return the goal. May be null when element of goal format was not supplied as parameter to this reader. 
    */
   public Goal getReadGoal() {
      return _readGoal;
   }
   
   
   private static IGoalData getGoalData( Goal goal, Attributes attrs ) {
      // Flags are set by the mere presence of the attribute, whatever its value.
      boolean bIsDeadline = attrs.getValue( "useDl" ) != null;
      String sDeadlineTime = attrs.getValue( "dl" );
      // dl is parsed as milliseconds since the epoch; a missing or non-numeric value throws and
      // stops reading the goal.
      Date deadlineDate = new Date( Long.parseLong( sDeadlineTime ) );
      boolean bIsMax = attrs.getValue( "useMax" ) != null;
      String sMaxTasksToRecommend = attrs.getValue( "max" );
      // max is always required even when useMax is absent, since parsing fails on a missing value.
      int maxTasksToRecommend = Integer.parseInt( sMaxTasksToRecommend );
      return new SingleGoalData( goal.getName(), bIsDeadline, deadlineDate, bIsMax, maxTasksToRecommend );
   }
   
   
   private static GoalFilter getFilter( Attributes attrs ) {
      GoalFilter goalFilter = new GoalFilter();

      // instantiate the project name filter when configured
      String sProjNamesPattern = attrs.getValue( "projs" );
      if( sProjNamesPattern != null ) {
         ProjectNameFilter projNameFilter = new ProjectNameFilter( sProjNamesPattern );
         goalFilter.addFilter( projNameFilter );
      }

      // instantiate the namespace filter when configured
      String sNamespacesPattern = attrs.getValue( "pkgs" );
      if( sNamespacesPattern != null ) {
         NamespaceFilter namespaceFilter = new NamespaceFilter( sNamespacesPattern );
         goalFilter.addFilter( namespaceFilter );
      }

      // instantiate the severity filter when configured
      String sAcceptedSeverities = attrs.getValue( "sever" );
      if( sAcceptedSeverities != null ) {
         // Severities are semicolon separated, for example "1;3" gives {1, 3}; empty tokens are
         // skipped by the tokenizer.
         StringTokenizer severitiesTokenizer = new StringTokenizer( sAcceptedSeverities, ";" );
         int[] aAcceptedSeverities = new int[ severitiesTokenizer.countTokens() ];
         for( int i = 0; i < aAcceptedSeverities.length; ++i ) {
            aAcceptedSeverities[ i ] = Integer.parseInt( severitiesTokenizer.nextToken() );
         }
         SeverityFilter severityFilter = new SeverityFilter( aAcceptedSeverities );
         goalFilter.addFilter( severityFilter );
      }

      // instantiate the CS rules filter when rule patterns are configured
      boolean bEnableStatic = attrs.getValue( "static" ) != null;
      String sRulePatterns = attrs.getValue( "rules" );
      if( sRulePatterns != null ) {
         CodingStandardsViolationsFilter csFilter = new CodingStandardsViolationsFilter( bEnableStatic, sRulePatterns );
         goalFilter.addFilter( csFilter );
      }

      // instantiate the exec filter when accepted categories are configured
      String sAcceptedCategories = attrs.getValue( "execCat" );
      if( sAcceptedCategories != null ) {
         // Same semicolon-separated integer format as severities; an empty value yields no
         // categories, which makes acceptsAnyExecViolations return false.
         StringTokenizer categoriesTokenizer = new StringTokenizer( sAcceptedCategories, ";" );
         int[] aAcceptedCategories = new int[ categoriesTokenizer.countTokens() ];
         for( int i = 0; i < aAcceptedCategories.length; ++i ) {
            aAcceptedCategories[ i ] = Integer.parseInt( categoriesTokenizer.nextToken() );
         }
         ExecViolationsFilter execFilter = new ExecViolationsFilter( aAcceptedCategories );
         goalFilter.addFilter( execFilter );
      }
      return goalFilter;
   }

}
