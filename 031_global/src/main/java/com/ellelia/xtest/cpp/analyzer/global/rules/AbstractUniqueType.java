/*
 * Collects names reported by the internal checker rule and hands them to subclasses, which decide
 * which names clash. Each outcome message is tried against five patterns. Each match becomes a
 * FullName (the name, plus the qualification if the subclass uses it) that is keyed into one of
 * three location maps; functions and global variables are folded into the identifier map. Typedef
 * outcomes also carry the location of their associated type, parsed from a "path:line" string into
 * a second-level map. getResults passes all maps to the subclass's calculateViolations, drops
 * duplicate results and sorts them, and cleanup empties every map so a new analysis starts from
 * nothing.
 */
package com.ellelia.xtest.cpp.analyzer.global.rules;

import com.ellelia.xtest.common.api.FileTestableInput;
import com.ellelia.xtest.common.api.IFileTestableInput;
import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.api.SourceRange;
import com.ellelia.xtest.cpp.analyzer.global.GlobalAnalysisViolation;
import com.ellelia.xtest.cpp.analyzer.global.Logger;
import com.ellelia.xtest.cpp.analyzer.global.util.Location;
import com.ellelia.xtest.cpp.analyzer.global.util.UGlobalStaticRules;
import com.ellelia.xtest.cpp.api.global.IGlobalStaticRule;
import com.ellelia.xtest.results.api.IResult;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Base class for rules checking uniqueness of type, typedef and identifier names.
 */
abstract class AbstractUniqueType implements IGlobalStaticRule {

   /**
    * Only outcomes carrying this id are recorded, and getCwcRuleIds advertises it as the one
    * internal rule this class consumes.
    */
   private static final String _CWC_RULE_ID = "INTERNAL-GLOBAL-QUALIFIEDID";

   /**
    * Each map goes from FullName to an insertion-ordered set of locations. The function, global
    * variable and identifier patterns all write into the identifier map, so a function and a
    * variable with the same name and qualification end up in one set.
    */
   private final Map<FullName, Set<Location>>         _typeToLocation                = new HashMap<>();
   private final Map<FullName, Set<Location>>         _typedefToLocation             = new HashMap<>();
   private final Map<FullName, Set<Location>>         _identifierToLocation          = new HashMap<>();

   /**
    * typedef name to map of typedef location (file location & line) to associated type location (file location & line)
    */
   private final Map<FullName, Map<Location, Location>> _typedefToAssociatedTypeLocation = new HashMap<FullName, Map<Location, Location>>();

   /**
    * Groups are greedy and applied with find(), so "TYPE=Foo QUALIFICATION=ns" yields group 1
    * "Foo" and group 2 "ns"; group 1 stretches to the last " QUALIFICATION=" in the message.
    */
   private static final Pattern _PATTERN_TYPE                  = Pattern.compile("TYPE=(.*) QUALIFICATION=(.*)");
   private static final Pattern _PATTERN_TYPEDEF               = Pattern.compile("TYPEDEF=(.*) QUALIFICATION=(.*) ASSOC_TYPE_LOC=(.*)");
   private static final Pattern _PATTERN_IDENTIFIER            = Pattern.compile("IDENTIFIER=(.*) QUALIFICATION=(.*)");
   private static final Pattern _PATTERN_FUNCTION              = Pattern.compile("FUNCTION=(.*) QUALIFICATION=(.*)");
   private static final Pattern _PATTERN_GLOBAL_VAR            = Pattern.compile("GLOBAL_VAR=(.*) QUALIFICATION=(.*)");

   /**
    * When null, getId falls back to the subclass's getJavaRuleId.
    */
   private String _ruleId = null;

   /**
    * Processes outcomes of the internal CWC rule; outcomes of other rules are ignored.
    */
   @Override
   public void processCwcRuleOutcomes( String sRuleId, ITestableInput input, SourceRange sourceRange, String sMessage ) {
      if( !_CWC_RULE_ID.equals( sRuleId ) ) {
         return;
      }

      // The same message is tried against every pattern in turn, and it is recorded once for each
      // pattern that finds a match.
      handleCwcOutcome( _PATTERN_TYPE, input, sourceRange, sMessage, _typeToLocation, null );
      handleCwcOutcome( _PATTERN_TYPEDEF, input, sourceRange, sMessage, _typedefToLocation, _typedefToAssociatedTypeLocation );
      handleCwcOutcome( _PATTERN_IDENTIFIER, input, sourceRange, sMessage, _identifierToLocation, null );
      handleCwcOutcome( _PATTERN_FUNCTION, input, sourceRange, sMessage, _identifierToLocation, null );
      handleCwcOutcome( _PATTERN_GLOBAL_VAR, input, sourceRange, sMessage, _identifierToLocation, null );
   }

   /**
    * Compute the results.
    */
   @Override
   public List<IResult> getResults( Iterable<ITestableInput> scope ) {
      // The LinkedHashSet drops results that compare equal before they are listed.
      final Set<IResult> result = new LinkedHashSet<>();
      calculateViolations( scope, getId(), _typeToLocation, _typedefToLocation, _identifierToLocation,
         _typedefToAssociatedTypeLocation, result );
      final List<IResult> resultList = new ArrayList<>( result );
      // Sorting makes the output order independent of the HashMap iteration order used while
      // collecting.
      Collections.sort( resultList, new UGlobalStaticRules.IResultComparator() );
      return resultList;
   }

   @Override
   public String getId() {
      return _ruleId == null ? getJavaRuleId() : _ruleId;
   }

   abstract String getJavaRuleId();

   /**
    * When false, the qualification is replaced by "", so equal names from different qualifications
    * collapse into one FullName key.
    */
   abstract boolean useQualification();

   /**
    * Return rule-internal CWC rule id.
    */
   @Override
   public String[] getCwcRuleIds() {
      return new String[] { _CWC_RULE_ID };
   }

   /**
    * Cleanup processed CWC data (if any).
    */
   @Override
   public void cleanup() {
      // Without clearing, locations from an earlier analysis would be counted again in the next
      // one.
      _typeToLocation.clear();
      _typedefToLocation.clear();
      _identifierToLocation.clear();
      _typedefToAssociatedTypeLocation.clear();
   }

   public void setRuleId( String ruleId ) {
      this._ruleId = ruleId;
   }

   private void handleCwcOutcome( Pattern pattern, ITestableInput input, SourceRange sourceRange, String sMessage,
                                  Map<FullName, Set<Location>> nameToLocations,
                                  Map<FullName, Map<Location, Location>> typedefToLocationMap ) {
      Matcher typeMatcher = pattern.matcher( sMessage );
      if( typeMatcher.find() ) {

         String name = typeMatcher.group( 1 );
         // Group 2 is read only when the subclass uses qualification; otherwise every key gets the
         // empty qualification.
         String qualification = useQualification() ? typeMatcher.group( 2 ) : "";
         if( name == null || qualification == null ) {
            Logger.getLogger().warn( "Cannot find pattern '" + pattern.pattern() + "' in message: " + sMessage );
            return;
         }
         name = name.trim();
         qualification = qualification.trim();
         // An empty name is rejected, but an empty qualification is kept as a valid part of the
         // key.
         if( name.length() == 0 ) {
            Logger.getLogger().warn( "Empty group from pattern '" + pattern.pattern() + "' in message: " + sMessage );
            return;
         }
         FullName fullName = new FullName( name, qualification );
         Set<Location> locationSet = nameToLocations.get( fullName );
         if( locationSet == null ) {
            locationSet = new LinkedHashSet<Location>();
            nameToLocations.put( fullName, locationSet );
         }
         // The location is recorded before any typedef parsing, so a typedef with a bad or empty
         // associated location still counts in the typedef map.
         Location location = new Location( input, sourceRange );
         locationSet.add( location );
         
         // Only the typedef call passes a map here, and only the typedef pattern has a third
         // group.
         if( typedefToLocationMap != null ) {
            String associatedTypeLocation = typeMatcher.group( 3 );
            if( typedefToLocationMap == null ) {
               Logger.getLogger().warn( "Cannot find pattern '" + pattern.pattern() + "' in message: " + sMessage );
               return;
            }
            associatedTypeLocation = associatedTypeLocation.trim();
            if( associatedTypeLocation.length() == 0 ) {
               Logger.getLogger().debug( "Skipping empty associated type location group from pattern '"
                  + pattern.pattern() + "' in message: " + sMessage );
               return;
            }
            
            int separatorIdx = associatedTypeLocation.lastIndexOf( ':' );
            if( separatorIdx < 1 ) {
              Logger.getLogger().warn( "Invalid associated type location: " + associatedTypeLocation );
              return;
            }
            File associatedTypeLocationFile = new File( associatedTypeLocation.substring( 0, separatorIdx ) );
            String sAssociatedTypeLocationLine = associatedTypeLocation.substring( separatorIdx + 1 );
            int associatedTypeLocationLine;
            try {
              associatedTypeLocationLine = Integer.parseInt( sAssociatedTypeLocationLine );
            }
            catch( NumberFormatException nfe ) {
              Logger.getLogger().warn( "Invalid associated type location line", nfe );
            return;
            }
            // The associated location holds only a line, which is why equalLocations compares
            // lines and ignores columns.
            Location associatedTypeLoc = new Location( new FileTestableInput( associatedTypeLocationFile ),
               new SourceRange( associatedTypeLocationLine ) );

            // The inner map is keyed by the typedef's own location, so a second outcome at the
            // same location replaces the earlier associated type.
            Map<Location, Location> typedefLocationToAssociatedTypeLocation = typedefToLocationMap.get( fullName );
            if( typedefLocationToAssociatedTypeLocation == null ) {
               typedefToLocationMap.put( fullName,
                  typedefLocationToAssociatedTypeLocation = new HashMap<Location, Location>() );
            }
            typedefLocationToAssociatedTypeLocation.put( location, associatedTypeLoc );
         }
      }
   }

   boolean equalLocations( Location typeLoc, Location associatedTypeLoc ) {
      final ITestableInput typeLocInput = typeLoc.getInput();
      final ITestableInput associatedTypeLocInput = associatedTypeLoc.getInput();
      if( typeLocInput instanceof IFileTestableInput &&
          associatedTypeLocInput instanceof IFileTestableInput ) {
        final File typeFileLocation = ((IFileTestableInput) typeLocInput).getFileLocation();
        if( typeFileLocation != null && typeFileLocation.equals( ((IFileTestableInput) associatedTypeLocInput).getFileLocation() )
           && typeLoc.getRange().getStartLine() == associatedTypeLoc.getRange().getStartLine() ) {
          return true;
        }
      }
      return false;
   }

   /**
    * Receives the live collection maps and adds its findings to results, which getResults then
    * deduplicates and sorts.
    */
   abstract void calculateViolations( Iterable<ITestableInput> scope, String ruleId,
      Map<FullName, Set<Location>> typeToLocation, Map<FullName, Set<Location>> typedefToLocation,
      Map<FullName, Set<Location>> identifierToLocation,
      Map<FullName, Map<Location, Location>> typedefToAssociatedTypeLocation, Collection<IResult> results );

   /**
    * Adds one violation per location, using the start line and start offset as line and column.
    * The message is formatted with the bare name only, without the qualification. A null or empty
    * set adds nothing.
    */
   void reportViolation( String ruleId, FullName variable, Set<Location> locations,
                                 String message, Collection<IResult> results ) {
      if( locations != null && !locations.isEmpty() ) {
         for( Location location : locations ) {
            int iLocationColumn = location.getRange().getStartLineOffset();
            int iLocationLine = location.getRange().getStartLine();
            String sMessage = Messages.getFormatted( message, new Object[] { variable.name } );
            GlobalAnalysisViolation v = new GlobalAnalysisViolation( sMessage, ruleId, iLocationLine,
               iLocationColumn, location.getInput() );
            results.add( v );
         }
      }
   }

   /**
    * The lookup key for all maps: two FullNames are equal when both the name and the qualification
    * match, and hashCode uses the same two fields to stay consistent with equals.
    */
   static class FullName {
      String name;
      String qualification;

      FullName( String name, String qualification ) {
         this.name = name;
         this.qualification = qualification;
      }

      @Override
      public int hashCode() {
         return Objects.hash( name, qualification );
      }

      @Override
      public boolean equals( Object obj ) {
         if( !( obj instanceof FullName ) ) {
            return false;
         }
         FullName fullName = (FullName)obj;
         return fullName.name.equals( this.name ) && fullName.qualification.equals( this.qualification );
      }
   }

}
