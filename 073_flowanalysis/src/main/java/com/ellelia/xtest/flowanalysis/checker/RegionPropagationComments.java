package com.ellelia.xtest.flowanalysis.checker;

import com.ellelia.xtest.flowanalysis.analyser.IFlowPathElementPointer;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.PathSimulationState;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.Region;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.RegionInfo;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.USimulationStateReading;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodExit;
import com.ellelia.xtest.flowanalysis.rules.SimulationBasedRuleEnforcer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Holds the per-element comments shown along a violation path for a tracked region, plus the names
 * used for the cause and point messages. Instances come from build or EMPTY.
 */
public class RegionPropagationComments {

   /** Single instance of empty region propagation comments. */
   public static final RegionPropagationComments EMPTY = new RegionPropagationComments( "", "", //$NON-NLS-1$ //$NON-NLS-2$
         Collections.emptyMap() );

   private String _causeRegionName;
   private String _pointRegionName;
   private String _customPointMessage;
   /**
    * Keyed by wrapper so that distinct pointer objects naming the same path element and element
    * number find the same comment.
    */
   private Map<FlowPathElementPointerWrapper, CommentInfo> _identityMapOfpathElPointerToCommentInfo;

   /* Private constructor - use build to get the new instance.*/
   private RegionPropagationComments( String causeRegionName,
         String pointRegionName,
         Map<FlowPathElementPointerWrapper, CommentInfo> identityMapOfpathElPointerToCommentInfo ) {
      _causeRegionName = causeRegionName;
      _pointRegionName = pointRegionName;
      _identityMapOfpathElPointerToCommentInfo = identityMapOfpathElPointerToCommentInfo;
   }

   public void setCustomPointMessage( String customPointMessage ) {
      _customPointMessage = customPointMessage;
   }

   public String getCustomPointMessage() {
      return _customPointMessage;
   }

   /**
    * Walks the path once and keeps currentRegion and nextRegion as a cursor over the propagation
    * chain. A comment is recorded only where a propagation step happens or where the tracked
    * region's visible name changes.
    */
   private static void buildPropagationNameMap( List<RegionInfo> regionsInfo,
         List<Region> propagationRegionList,
         Map<FlowPathElementPointerWrapper, CommentInfo> identityMapOfpathElPointerToCommentInfo ) {
      Map<Region, String> currentRegNames = new HashMap<Region, String>();
      Iterator<Region> iterator = propagationRegionList.iterator();
      Region currentRegion = iterator.hasNext() ? iterator.next() : null;
      Region nextRegion = iterator.hasNext() ? iterator.next() : null;
      String prevRegName = null;

      // An empty chain yields no comments. getPropagation always adds the point region, so this
      // applies only to a caller passing an empty list.
      if( currentRegion == null ) {
         return;
      }

      for( RegionInfo regionInfo : regionsInfo ) {
         IFlowPathElementPointer pointer = regionInfo.getFlowPathElementPointer();
         IPathElement element = pointer.getPathElement();
         String sPathElementMessage = ""; //$NON-NLS-1$
         boolean bIsImportant = false;

         // Names are refreshed before the lookup below, so a name introduced at this element is
         // already usable as source or target.
         updateRegionNameMaps( currentRegNames, regionInfo );

         String currRegName = regionInfo.getName( currentRegion );

         if( nextRegion != null && regionInfo.existPropagation( currentRegion, nextRegion ) ) {
            String sourceName = currentRegNames.get( currentRegion );

            String targetName = currentRegNames.get( nextRegion );
            // The cursor advances even when a name is missing, so an unnamed step is skipped
            // rather than blocking later steps.
            currentRegion = nextRegion;
            nextRegion = iterator.hasNext() ? iterator.next() : null;

            if( sourceName == null || targetName == null ) {
               continue;
            }

            // Names seen at a method exit are not remembered, so the next element may repeat the
            // same name.
            if( !(element instanceof MethodExit) ) {
               prevRegName = targetName;
            }

            // A step between regions with the same visible name is not worth showing. Only a real
            // rename such as "a -> b" is marked important.
            if( !sourceName.equals( targetName ) ) {
               sPathElementMessage = sourceName + " -> " + targetName; //$NON-NLS-1$
               bIsImportant = true;
            }

         }
         else if( isCurrentRegionHasNewName( currRegName, prevRegName ) ) {
            sPathElementMessage = currRegName;
            if( !(element instanceof MethodExit) ) {
               prevRegName = currRegName;
            }

         }

         // Elements without a message get no map entry, and getCommentInfoForElement then returns
         // null for them.
         if( !sPathElementMessage.equals( "" ) ) { //$NON-NLS-1$
            CommentInfo commentInfo = new CommentInfo( sPathElementMessage,
                  regionInfo.getTrackedVariableMessageIndex(),
                  bIsImportant );
            identityMapOfpathElPointerToCommentInfo.put( new FlowPathElementPointerWrapper( pointer ),
                  commentInfo );
         }
      }
   }

   /**
    * A name is new when it is non-null and differs from the last name shown. With no name shown
    * yet, any non-null name counts as new.
    */
   private static boolean isCurrentRegionHasNewName( String currRegName, String prevRegName ) {
      return (currRegName != null && (prevRegName == null || !prevRegName.equals( currRegName )));
   }

   private static void updateRegionNameMaps( Map<Region, String> currentRegNames,
         RegionInfo regInfo ) {
      for( Region region : regInfo.getRegionNameKeySet() ) {
         String name = regInfo.getName( region );
         // Parameter placeholder names and empty names are never used as display names, so an
         // earlier real name for the region is kept.
         if( (name == null)
               || name.startsWith( "<PARAMETER" ) //$NON-NLS-1$
               || name.equals( "" ) ) { //$NON-NLS-1$
            continue;
         }
         currentRegNames.put( region, name );
      }
   }

   /**
    * Follows propagation sources backwards from the point region, from the last RegionInfo to the
    * first. The result is then reversed into path order, cause first. For example, sources c<-b at
    * index 5 and b<-a at index 2 give [a, b, c].
    */
   private static List<Region> getPropagation( Region pointRegion,
         List<RegionInfo> regionsInfo ) {
      List<Region> result = new ArrayList<Region>();
      result.add( pointRegion );
      Region currReg = pointRegion;
      for( int i = regionsInfo.size() - 1; i >= 0; i-- ) {
         RegionInfo regInfo = regionsInfo.get( i );
         Region source = regInfo.getPropagationSource( currReg );
         if( source != null ) {
            result.add( source );
            currReg = source;
         }
      }
      Collections.reverse( result );
      return result;
   }

   /**
    * Uses the first name found in path order and returns "" when no RegionInfo names the region.
    */
   private static String findCauseMessage( Region region, List<RegionInfo> regionsInfo ) {
      for( RegionInfo regionInfo : regionsInfo ) {
         String sName = regionInfo.getName( region );
         if( sName != null ) {
            return sName;
         }
      }
      return ""; //$NON-NLS-1$
   }

   /**
    * Return {@link CommentInfo} for given {@link IFlowPathElementPointer}.
    *
    * @param elPointer to get {@link CommentInfo}.
    * @return {@link CommentInfo} for given {@link IFlowPathElementPointer}.
    */
   public CommentInfo getCommentInfoForElement( IFlowPathElementPointer elPointer ) {
      return _identityMapOfpathElPointerToCommentInfo.get( new FlowPathElementPointerWrapper( elPointer ) );
   }

   /**
    * Return region name which is used to generate cause variable message.
    *
    * @return name which is used to generate cause variable message.
    */
   public String getCauseRegionName() {
      return _causeRegionName;
   }

   /**
    * Return region name which is used to generate point variable message.
    *
    * @return region name which is used to generate point variable message.
    */
   public String getPointRegionName() {
      return _pointRegionName;
   }

   /**
    * Return {@link RegionPropagationComments} instance. Build is called in some case when rule has regions object instance on
    * violation path and this not means that variable is displayed on path.
    *
    * @param pointRegion symbolic region present on path
    * @param ruleState rule state of rule which raises violation
    * @return new instance of {@link RegionPropagationComments}.
    */
   public static RegionPropagationComments build( Region pointRegion, SimulationBasedRuleEnforcer.RuleState ruleState ) {
      if( pointRegion == null ) {
         return EMPTY;
      }

      PathSimulationState simState = ruleState.getSimulationState();
      List<RegionInfo> regionsInfo = simState.getRegionsInfo();

      List<Region> propagationRegionList = getPropagation( pointRegion, regionsInfo );
      // The list always holds at least pointRegion, so the fallback branch is never taken.
      Region causeRegion = (propagationRegionList.size() > 0) ? (propagationRegionList.get( 0 )) : pointRegion;

      String sPointRegName = USimulationStateReading.getRegionName( pointRegion, ruleState );
      String sCauseRegName = findCauseMessage( causeRegion, regionsInfo );

      // When the cause has no recorded name, the point's name is borrowed only if cause and point
      // are the same region. Otherwise the cause name stays "".
      if( sCauseRegName.equals( "" ) ) { //$NON-NLS-1$
         if( causeRegion.equals( pointRegion ) ) {
            sCauseRegName = sPointRegName;
         }
      }

      Map<FlowPathElementPointerWrapper, CommentInfo> identityMapOfpathElPointerToCommentInfo = new HashMap<FlowPathElementPointerWrapper, CommentInfo>();

      buildPropagationNameMap( regionsInfo, propagationRegionList, identityMapOfpathElPointerToCommentInfo );

      return new RegionPropagationComments( sCauseRegName,
         sPointRegName,
         identityMapOfpathElPointerToCommentInfo );
   }

   /**
    * Not thread-safe. Information about single comment.
    */
   public static class CommentInfo {

      private String _sPathElementMessage;
      private int _trackedVariableMessageIdx;
      private boolean _bIsImportantElement;

      /**
       * Constructor.
       *
       * @param sPathElementMessage detected message.
       * @param trackedVariableMessageIdx index for generate comment.
       * @param bIsImportantElement comment is important or not.
       */
      public CommentInfo( String sPathElementMessage,
            int trackedVariableMessageIdx,
            boolean bIsImportantElement ) {
         _sPathElementMessage = sPathElementMessage;
         _trackedVariableMessageIdx = trackedVariableMessageIdx;
         _bIsImportantElement = bIsImportantElement;
      }

      /**
       * Getter for raw message.
       *
       * @return detected message.
       */
      public String getPathElementMessage() {
         return _sPathElementMessage;
      }

      /**
       * Getter for message index in rule messages array.
       *
       * @return message index in rule messages array.
       */
      public int getTrackedVariableMessageIdx() {
         return _trackedVariableMessageIdx;
      }

      /**
       * Return is important or not.
       *
       * @return is important
       */
      public boolean isImportantElement() {
         return _bIsImportantElement;
      }

      @Override
      public String toString() {
         StringBuilder sb = new StringBuilder();
         sb.append( "msg: " ).append( _sPathElementMessage ).append( ", " ); //$NON-NLS-1$ //$NON-NLS-2$
         sb.append( "is important: " ).append( _bIsImportantElement ).append( ", " ); //$NON-NLS-1$ //$NON-NLS-2$
         sb.append( "trackedVarMsg idx: " ) //$NON-NLS-1$
            .append( _trackedVariableMessageIdx )
            .append( System.lineSeparator() );
         return sb.toString();
      }

   }

   /**
    * This wrapper compares {@link IFlowPathElementPointer} by class and elementNumber and pathElement.
    */
   public static class FlowPathElementPointerWrapper {

      private final IFlowPathElementPointer _pointer;

      /**
       * Constructor.
       *
       * @param pointer for wrap
       */
      public FlowPathElementPointerWrapper( IFlowPathElementPointer pointer ) {
         _pointer = pointer;
      }

      @Override
      public boolean equals( Object other ) {
         if( other == null || other.getClass() != getClass() ) {
            return false;
         }
         FlowPathElementPointerWrapper otherPointerWrapper = (FlowPathElementPointerWrapper)other;
         // Only the path element and the element number are compared. hashCode uses the same two
         // values, so the pair stays consistent as a map key.
         if( !_pointer.getPathElement().equals( otherPointerWrapper._pointer.getPathElement() ) ) {
            return false;
         }
         if( _pointer.getElementNumber() != otherPointerWrapper._pointer.getElementNumber() ) {
            return false;
         }
         return true;
      }

      @Override
      public int hashCode() {
         return Objects.hash( _pointer.getElementNumber(), _pointer.getPathElement() );
      }

   }

}
