/*
 * Collects predicate reports from the internal rule INTERNAL-GLOBAL-PREDICATENOSE and turns those
 * with side effects into GLOBAL-PREDICATENOSE violations. processCwcRuleOutcomes parses each
 * message into a Predicate record. It also gathers names marked as having a persistent side
 * effect, and both collections are held on the instance. getResults then walks the recorded
 * predicates, decides which to report, and formats one violation per reported predicate at its
 * start position. The persistent-side-effect set is only read in getResults, so all outcomes must
 * be fed in before results are requested; cleanup empties both collections for the next run.
 */
package com.ellelia.xtest.cpp.analyzer.global.rules;

import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.api.SourceRange;
import com.ellelia.xtest.cpp.analyzer.global.GlobalAnalysisViolation;
import com.ellelia.xtest.cpp.analyzer.global.util.Location;
import com.ellelia.xtest.cpp.analyzer.global.util.UGlobalStaticRules;
import com.ellelia.xtest.cpp.api.global.IGlobalStaticRule;
import com.ellelia.xtest.cpp.util.string.UString;
import com.ellelia.xtest.results.api.IResult;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Implementation of internal CWC rule GLOBAL-PREDICATENOSE<br/>
 */
public class PREDICATENOSE implements IGlobalStaticRule {

   /**
    * Parsed predicate outcomes in arrival order; processCwcRuleOutcomes writes them, getResults
    * reads them and cleanup empties them.
    */
   private final List<Predicate> _predicates = new ArrayList<>();
   /**
    * Names reported as having a persistent side effect; a predicate with side effect UNKNOWN is
    * reported only when its name is in this set.
    */
   private final Set<String> _persistentSideEffects = new HashSet<>();

   /**
    * Optional rule id.
    */
   private String _ruleId = null;

   /*
    * @see com.ellelia.xtest.cpp.api.global.IGlobalStaticRule#processCwcRuleOutcomes(java.lang.String, com.ellelia.xtest.common.api.ITestableInput, com.ellelia.xtest.common.api.SourceRange, java.lang.String)
    */
   @Override
   public void processCwcRuleOutcomes( String sRuleId, ITestableInput input, SourceRange sourceRange,
      String sMessage ) {
      // Only outcomes of the internal rule are used, and every such message is tried against both
      // patterns, so one message may feed both collections.
      if( _CWC_RULE_ID.equals( sRuleId ) ) {
         handlePredicateCwcOutcome( _PREDICATE_PATTERN, input, sourceRange, sMessage, _predicates );
         handlePersistentSideEffectCwcOutcome( _PERSISTENT_SIDE_EFFECT_PATTERN, sMessage, _persistentSideEffects );
      }
   }

   @Override
   public List<IResult> getResults( Iterable<ITestableInput> scope ) {
      // The LinkedHashSet keeps predicate order and drops results that compare equal before the
      // list is built.
      final Set<IResult> result = new LinkedHashSet<>();
      calculateViolations( scope, result, _predicates, _persistentSideEffects );
      return new ArrayList<>( result );
   }

   /*
    * @see com.ellelia.xtest.cpp.api.global.IGlobalStaticRule#getId()
    */
   @Override
   public String getId() {
      return _ruleId == null ? _JAVA_RULE_ID : _ruleId;
   }

   /*
    * @see com.ellelia.xtest.cpp.api.global.IGlobalStaticRule#getCwcRuleIds()
    */
   @Override
   public String[] getCwcRuleIds() {
      return new String[] { _CWC_RULE_ID };
   }

   /*
    * @see com.ellelia.xtest.cpp.api.global.IGlobalStaticRule#cleanup()
    */
   @Override
   public void cleanup() {
      // Without clearing, predicates and names from an earlier analysis would be reported again.
      _predicates.clear();
      _persistentSideEffects.clear();
   }

   /**
    * Overrides the id returned by getId and attached to each violation; passing null restores the
    * default.
    */
   public void setRuleId( String ruleId ) {
      _ruleId = ruleId;
   }

   /**
    * Uses find, so the fields may sit inside a longer message. The groups are PREDICATE (1), NAME
    * (2), SIDE_EFFECT (3), ARG_NUM (4) and LIB_FUN (5). A null group or a non-integer ARG_NUM
    * drops the message without recording anything. For PREDICATE='LAMBDA' NAME='cmp'
    * SIDE_EFFECT='MUTABLE' ARG_NUM='2' LIB_FUN='std::sort', the record is type LAMBDA, name cmp,
    * side effect MUTABLE, argument 2 and function std::sort.
    */
   private static void handlePredicateCwcOutcome( Pattern pattern, ITestableInput input, SourceRange sourceRange, String sMessage,
         List<Predicate> predicates ) {
      Matcher matcher = pattern.matcher( sMessage );
      String type;
      String name;
      if( matcher.find() ) {
         type = handlePatternGroup( 1, pattern, sMessage, matcher );
         if( type == null ) {
            return;
         }
         name = handlePatternGroup( 2, pattern, sMessage, matcher );
         if( name == null ) {
            return;
         }
         String sideEffect = handlePatternGroup( 3, pattern, sMessage, matcher );
         if( sideEffect == null ) {
            return;
         }
         String argNum = handlePatternGroup( 4, pattern, sMessage, matcher );
         if( argNum == null ) {
            return;
         }
         int iArg;
         try {
            // A value such as 2a throws here, so the warning is logged and the predicate is not
            // recorded.
            iArg = Integer.parseInt( argNum );
         }
         catch( NumberFormatException nfe ) {
            Logger.getLogger().warn( "Cannot parse argument number: " + argNum, nfe );
            return;
         }
         String libFun = handlePatternGroup( 5, pattern, sMessage, matcher );
         if( libFun == null ) {
            return;
         }
         // The input and range are kept so the violation can later be placed at the range's start
         // line and start offset.
         Location location = new Location( input, sourceRange );

         predicates.add( new Predicate( name, type, iArg, libFun, sideEffect, location ) );
      }
   }

   /**
    * Only group 2, the NAME value, is stored; group 1 is matched but not read. A name seen several
    * times is kept once.
    */
   private static void handlePersistentSideEffectCwcOutcome( Pattern pattern, String sMessage, Set<String> persistentSideEffects ) {
      Matcher matcher = pattern.matcher( sMessage );
      if( matcher.find() ) {
         String name = handlePatternGroup( 2, pattern, sMessage, matcher );
         if( name == null ) {
            return;
         }
         persistentSideEffects.add( name );
      }
   }

   /**
    * Returns the trimmed group value as handed back by the analysis-wide string pool. When the
    * group captured nothing, it logs a warning and returns null so the caller drops the message.
    */
   private static String handlePatternGroup( int group, Pattern pattern, String sMessage, Matcher matcher ) {
      String type;
      type = matcher.group( group );
      if( type == null ) {
         Logger.getLogger().warn( "Cannot find pattern '" + pattern.pattern() + "' in message: " + sMessage );
         return null;
      }
      type = type.trim();
      type = UGlobalStaticRules.WHOLE_ANALYSIS_STRING_POOL.get( type );
      return type;
   }

   /**
    * Builds one result per qualifying predicate. YES, NONCONST, TEMPLATEARGNONCONST and MUTABLE
    * always qualify. UNKNOWN qualifies only when the name is non-blank and also appears in the
    * persistent-side-effect set, so an UNKNOWN predicate named cmp is reported only if a
    * PERSISTENT_SIDE_EFFECT message with NAME='cmp' arrived. Any other side-effect value is
    * skipped.
    */
   private void calculateViolations( Iterable<ITestableInput> scope, Set<IResult> result, List<Predicate> predicates,
                                     Set<String> persistentSideEffects ) {
      String sMessage;
      for( Predicate predicate : predicates ) {
         boolean reportViolation = _SIDE_EFFECT_YES.equals( predicate._sideEffect ) ||
                                           _SIDE_EFFECT_NONCONST.equals( predicate._sideEffect ) ||
                                           _SIDE_EFFECT_TEMPLATEARGNONCONST.equals( predicate._sideEffect ) ||
                                           _SIDE_EFFECT_MUTABLE.equals( predicate._sideEffect ) ||
                                           (_SIDE_EFFECT_UNKNOWN.equals( predicate._sideEffect ) &&
                                            !UString.isEmptyStringTrimmed( predicate._name ) &&
                                            persistentSideEffects.contains( predicate._name ));
         if( reportViolation ) {

            int iLocationColumn = predicate._location.getRange().getStartLineOffset();
            int iLocationLine = predicate._location.getRange().getStartLine();
            ITestableInput file = predicate._location.getInput();

            // The message is chosen by predicate type and, for callables and lambdas, refined by
            // side effect. Every variant is formatted with the argument number and the library
            // function name, so the MUTABLE lambda example gives PREDICATENOSE_LAMBDA_MUTABLE with
            // 2 and std::sort.
            switch( predicate._type ) {
               case _PREDICATE_FUNCTION:
                  sMessage = Messages.getFormatted( Messages.PREDICATENOSE_FUNCTION, new Object[] { predicate._argNum, predicate._libFun } );
                  break;
               case _PREDICATE_CALLABLE:
                  if( _SIDE_EFFECT_TEMPLATEARGNONCONST.equals( predicate._sideEffect ) ) {
                     sMessage = Messages.getFormatted( Messages.PREDICATENOSE_CALLABLE_TEMPLATEARGNONCONST, new Object[] { predicate._argNum, predicate._libFun } );
                  }
                  else if( _SIDE_EFFECT_NONCONST.equals( predicate._sideEffect ) ) {
                     sMessage = Messages.getFormatted( Messages.PREDICATENOSE_CALLABLE_NONCONST, new Object[] { predicate._argNum, predicate._libFun } );
                  }
                  else {
                     sMessage = Messages.getFormatted( Messages.PREDICATENOSE_CALLABLE, new Object[] { predicate._argNum, predicate._libFun } );
                  }
                  break;
               case _PREDICATE_LAMBDA:
                  if( _SIDE_EFFECT_MUTABLE.equals( predicate._sideEffect ) ) {
                     sMessage = Messages.getFormatted( Messages.PREDICATENOSE_LAMBDA_MUTABLE, new Object[] { predicate._argNum, predicate._libFun } );
                  }
                  else {
                     sMessage = Messages.getFormatted( Messages.PREDICATENOSE_LAMBDA, new Object[] { predicate._argNum, predicate._libFun } );
                  }
                  break;
               // An unrecognised type yields no message, so the predicate is only logged and
               // produces no result.
               default:
                  sMessage = null;
                  Logger.getLogger().warn( "Unhandled Predicate: " + predicate );
                  break;
            }
            if( sMessage != null ) {
               IResult v = new GlobalAnalysisViolation(
                  sMessage, getId(), iLocationLine, iLocationColumn, file);
               result.add(v);
            }
         }
      }
   }

   /**
    * Holds one parsed outcome; its fields are set once in the constructor and read when violations
    * are calculated.
    */
   private static class Predicate {
      String _name;
      String _type;
      int _argNum;
      String _libFun;
      String _sideEffect;
      Location _location;

      public Predicate( String name, String type, int argNum, String libFun, String sideEffect, Location location ) {
         this._name = name;
         this._type = type;
         this._argNum = argNum;
         this._libFun = libFun;
         this._sideEffect = sideEffect;
         this._location = location;
      }

      @Override
      public String toString() {
         return "Predicate{" +
                "_name='" + _name + '\'' +
                ", _type='" + _type + '\'' +
                ", _argNum=" + _argNum +
                ", _libFun='" + _libFun + '\'' +
                ", _sideEffect='" + _sideEffect + '\'' +
                ", _location=" + _location +
                '}';
      }
   }

   /**
    * Each value is quoted and captured greedily; the pattern text is echoed in the warning when a
    * group is missing.
    */
   private static final Pattern _PREDICATE_PATTERN = Pattern.compile( "PREDICATE='(.*)' NAME='(.*)' SIDE_EFFECT='(.*)' ARG_NUM='(.*)' LIB_FUN='(.*)'" );
   private static final Pattern _PERSISTENT_SIDE_EFFECT_PATTERN = Pattern.compile( "PERSISTENT_SIDE_EFFECT='(.*)' NAME='(.*)'" );
   private static final String _PREDICATE_FUNCTION = "FUNCTION";
   private static final String _PREDICATE_CALLABLE = "CALLABLE";
   private static final String _PREDICATE_LAMBDA = "LAMBDA";
   private static final String _SIDE_EFFECT_YES = "YES";
   private static final String _SIDE_EFFECT_UNKNOWN = "UNKNOWN";
   private static final String _SIDE_EFFECT_NONCONST = "NONCONST";
   private static final String _SIDE_EFFECT_TEMPLATEARGNONCONST = "TEMPLATEARGNONCONST";
   private static final String _SIDE_EFFECT_MUTABLE = "MUTABLE";
   /**
    * Default id returned by getId unless setRuleId supplied one; _CWC_RULE_ID is the only id
    * processCwcRuleOutcomes accepts.
    */
   private static final String _JAVA_RULE_ID = "GLOBAL-PREDICATENOSE";
   private static final String _CWC_RULE_ID = "INTERNAL-GLOBAL-PREDICATENOSE";
}
