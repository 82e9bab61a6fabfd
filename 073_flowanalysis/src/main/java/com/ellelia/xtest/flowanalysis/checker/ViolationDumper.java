package com.ellelia.xtest.flowanalysis.checker;

import com.ellelia.xtest.flowanalysis.cfg.location.SourceLocation;
import com.ellelia.xtest.flowanalysis.cfg.location.SourceUtil;
import com.ellelia.xtest.flowanalysis.checker.internal.FASimpleDescriptorDumper;
import com.ellelia.xtest.flowanalysis.common.IStringConstants;

/**
 * Provides method for dumping {@link FAViolation} instances.
 */
public final class ViolationDumper {

   private final boolean _debug;
   private final boolean _showId;

   /**
    * Create dumper.
    *
    * @param debug <code>true</code> if debug information should be added.
    */
   public ViolationDumper( boolean debug ) {
      this( debug, false );
   }

   /**
    * Create dumper.
    *
    * @param debug <code>true</code> if debug information should be added.
    * @param showId <code>true</code> if ID of the violation should be added.
    */
   public ViolationDumper( boolean debug, boolean showId ) {
      _debug = debug;
      _showId = showId;
   }

   /**
    * Dump violation to string builder.
    *
    * @param violation to dump.
    * @param sbResult where dumped violation will be added.
    */
   public void dump( FAViolation violation, StringBuilder sbResult ) {
      if( violation == null ) {
         return;
      }
      // Debug mode prefixes duplicate or infeasible markers. "#DUPLICATE" is told apart from any
      // other infeasibility reason.
      if( _debug ) {
         String infReason = violation.getAttribute( "infReason" ); //$NON-NLS-1$
         if( "#DUPLICATE".equals( infReason ) ) { //$NON-NLS-1$
            sbResult.append( "[Duplicate]" ).append( IStringConstants.LINE_SEPARATOR ); //$NON-NLS-1$
         }
         else if( infReason != null ) {
            sbResult.append( "[Infeasible: " ).append( infReason ) //$NON-NLS-1$
               .append( ']' )
               .append( IStringConstants.LINE_SEPARATOR );
         }
      }
      sbResult.append( "Violation" ); //$NON-NLS-1$
      if( _showId ) {
         sbResult.append( '[' ).append( violation.getId() ).append( ']' );
         // Shows both the stored id and the id recomputed from the descriptors and the rule, so
         // the two can be compared.
         sbResult.append( '[' )
            .append( FlowAnalysisViolationBuilder.calculateViolationId( violation.getElementDescriptors(),
               violation.getRuleId() ) )
            .append( ']' );
      }
      sbResult.append( ": " ).append( violation.getMessage() ); //$NON-NLS-1$
      sbResult.append( IStringConstants.LINE_SEPARATOR ).append( '[' );
      sbResult.append( violation.getCauseMessage() ).append( "] " ); //$NON-NLS-1$
      SourceLocation causeSourceLocation = violation.getCauseLocation();
      if( causeSourceLocation != null ) {
         sbResult.append( SourceUtil.createSourceRangeString( causeSourceLocation ) );
      }
      sbResult.append( IStringConstants.LINE_SEPARATOR ).append( '[' );
      sbResult.append( violation.getPointMessage() ).append( "] " ); //$NON-NLS-1$
      SourceLocation sourceLocation = violation.getSourceLocation();
      if( sourceLocation != null ) {
         sbResult.append( SourceUtil.createSourceRangeString( sourceLocation ) );
      }
      sbResult.append( IStringConstants.LINE_SEPARATOR ).append( "Path:" ); //$NON-NLS-1$
      // A one-space indent per level keeps the dump compact.
      FAViolationDescriptorDumper dumper = new FASimpleDescriptorDumper( sbResult, violation.getTrackedVariablesMessages() ) {
         @Override
         protected String getLevelOffsetString() {
            return " "; //$NON-NLS-1$
         }
      };
      UViolationDescriptors.dumpViolationDescription( violation.getElementDescriptors(), dumper );
   }
}
