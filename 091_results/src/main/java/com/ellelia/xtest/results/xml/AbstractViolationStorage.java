package com.ellelia.xtest.results.xml;

import com.ellelia.xtest.common.ParasoftConstants;
import com.ellelia.xtest.common.TestableInputTypeUtil;
import com.ellelia.xtest.common.UArrays;
import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.locations.ILocationAttributes;
import com.ellelia.xtest.common.locations.ILocationsManager;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.results.api.ILanguageViolation;
import com.ellelia.xtest.results.api.IResult;
import com.ellelia.xtest.results.api.IResultLocation;
import com.ellelia.xtest.results.api.IResultPostProcessorService;
import com.ellelia.xtest.results.api.IViolation;
import com.ellelia.xtest.results.api.attributes.ISourceControlAttributes;
import com.ellelia.xtest.results.locations.ResultLocationStorage;
import com.ellelia.xtest.results.locations.ResultLocationUtil;
import com.ellelia.xtest.results.rules.ViolationRuleUtil;
import com.ellelia.xtest.results.sourcecontrol.SourceControlProcessor;
import com.ellelia.xtest.results.suppressions.SuppressionsUtil;
import com.ellelia.xtest.results.xapi.ResultsException;
import com.ellelia.xtest.results.xapi.xml.IViolationXmlStorage;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.ServiceUtil;

import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Abstract class for storing violations as XML. It provides utility methods for 
 * concrete storage implementations.
 * 
 */
public abstract class AbstractViolationStorage implements IViolationXmlStorage {

   /** 
    * Message posted when an illegal result instance is supplied to the
    * <code>store()</code> method. 
    */
   public static final String ILLEGAL_INSTANCE_MSG = "Result of illegal instance received."; //$NON-NLS-1$

   protected AbstractViolationStorage() {
      /* abstract class */
   }
   
   /**
    * @see com.ellelia.xtest.results.xapi.xml.IResultXmlStorage
    *          #store(com.ellelia.xtest.results.api.IResult, XMLStreamWriter, IParasoftServiceContext)
    * {@inheritDoc}
    */
   @Override
   public void store( IResult result, XMLStreamWriter xmlWriter, IParasoftServiceContext context )
      throws ResultsException, XMLStreamException  {
      // Narrows the generic result to a violation before handing off to the violation-specific
      // overload; other result types fail with ILLEGAL_INSTANCE_MSG.
      if( !(result instanceof IViolation) ) {
         throw new ResultsException( ILLEGAL_INSTANCE_MSG );
      }
      
      store( (IViolation)result, xmlWriter, context );
   }

   /**
    * @see com.ellelia.xtest.results.xapi.xml.IResultXmlStorage#store(com.ellelia.xtest.results.api.IResult, org.w3c.dom.Document)
    * {@inheritDoc}
    */
   @Override
   public Element store( IResult result, Document document ) throws ResultsException {
      if( !(result instanceof IViolation) ) {
         throw new ResultsException( ILLEGAL_INSTANCE_MSG );   
      }
      
      return store( (IViolation)result, document );
   }

   /**
    * Stores the supplied violation into XML representation.
    * Overriding implementations may use the supplied locations manager to provide
    * an indirect location reference.
    * @param violation        Violation to store into XML.
    * @param locationsManager Locations manager providing location compression mechanisms.
    * @param xmlWriter        Destination writer.
    * @param additionalAttributes Additional custom attributes.
    * @param sControllerId Id of the controller.
    * @param context          Parasoft service context.
    * @throws ResultsException When the violation cannot be stored into XML.
    */
   public void store( IViolation           violation, 
                      ILocationsManager    locationsManager, 
                      XMLStreamWriter      xmlWriter, 
                      Map                  additionalAttributes, 
                      String               sControllerId,
                      IParasoftServiceContext context )
      throws ResultsException {
      /*
       * By default, call straight to the version of store without all the 
       * additional parameters. Overriding implementations may get something
       * out of them, hence they are passed in. 
       */
      store( violation, xmlWriter, context );
   }

   /**
    * Write out the common attributes for a violation.
    */
   protected void storeSharedViolationAttributes( IViolation       result,
                                                  ILocationsManager    locationsManager,
                                                  Map                  attrs,
                                                  IParasoftServiceContext context ) {
      // Every attribute below is put into the same map, so a later put with an existing key
      // replaces the earlier value.
      attrs.put( "analyzer", result.getAnalyzerId() ); //$NON-NLS-1$

      // add language specific attributes
      if ( result instanceof ILanguageViolation ) {
         storeLangAttributes( attrs, (ILanguageViolation)result );
      }
      // add indirect reference id
      if( locationsManager != null ) {
         ILocationAttributes location = ResultLocationUtil.getLocationAttributes( result );
         if( location != null ) {
            String sReferenceId = locationsManager.getReferenceId( location );
            if( sReferenceId != null ) {
               attrs.put( "locRef", sReferenceId ); //$NON-NLS-1$
            }
         }
      }

      // add location info
      storeRangeAttributes( result, attrs, context );

      // add the suppressed attribute info
      if( SuppressionsUtil.isSuppressed( result ) ) {
         attrs.put( "supp", Boolean.TRUE.toString() ); //$NON-NLS-1$
      }
      // add severity info
      int iSeverity = ViolationRuleUtil.getSeverity( result );

      // we need to write out information about severity, even if it
      // is not specified; in this case severity 1 is the default
      if( iSeverity == -1 ) {
         iSeverity = 1;
      }
      attrs.put( "sev", String.valueOf( iSeverity ) ); //$NON-NLS-1$
      storeAttributedInfo( attrs, result );
      storeSourceControlAttributes( attrs, result );
      storeRuleAttributes( attrs, result );

      // store the additional custom attributes
      this.storeAdditionalAttributes( result, attrs, context );
   }

   protected void storeRangeAttributes( IViolation result, Map attributes, IParasoftServiceContext context ) {
      ResultLocationStorage locationStorage = new ResultLocationStorage( result );
      attributes.putAll( locationStorage.storeRange() );
      attributes.putAll( locationStorage.storeLocation( context ) );
   }

   /**
    * Adds the tool identification attribute to the provided map. 
    * First tries to match against the analyzer id, then against the controller id,
    * with recourse to the testable inputs. 
    * @param attrs          Attributes map to add info to.
    * @param result         Result to examine.
    * @param sControllerId  Id of the controller.
    * @param context        Parasoft service context.
    */
   protected static void storeToolAttribute( Map attrs, IViolation result, String sControllerId, IParasoftServiceContext context ) {
      String sParasoftTool = getParasoftToolIdentifier( sControllerId, result, context );
      if( sParasoftTool != null ) {
         attrs.put( "tool", sParasoftTool ); //$NON-NLS-1$
      }
   }

   /**
    * Adds the language specific attributes to the provided map.
    * @param attrs         Attributes map to add info to.
    * @param result        Result to examine.
    */
   private static void storeLangAttributes( Map attrs, ILanguageViolation result ) {
      
      attrs.put( "lang", result.getLanguageId() ); //$NON-NLS-1$
      
      String sNamespace = result.getNamespace();
      if( sNamespace != null ) {
         attrs.put( "pkg", sNamespace ); //$NON-NLS-1$
      }
   }
   
   private static void storeSourceControlAttributes( Map attrs, IViolation result ) {
      IResultPostProcessorService processor = getSourceControlProcessor();
      // The adapt result is cast without a type check, so the processor must return
      // ISourceControlAttributes or null.
      ISourceControlAttributes scAttributes = (ISourceControlAttributes)processor.adapt( result );
      if( scAttributes != null ) {
         attrs.put( "rev", scAttributes.getRevisionName() ); //$NON-NLS-1$
         // The revision date is written through String.valueOf, so a null date becomes the text
         // "null".
         attrs.put( "revTime", String.valueOf( scAttributes.getRevisionDate() ) ); //$NON-NLS-1$
         if( scAttributes.getComment() != null ) {
            attrs.put( "revComm", scAttributes.getComment() ); //$NON-NLS-1$
         }
      }
   }
   
   private static void storeRuleAttributes( Map attrs, IViolation result ) {
      String subcategory = result.getAttribute( "rule.subcategory" ); //$NON-NLS-1$
      if( UString.isNonEmpty( subcategory ) ) {
         attrs.put( "rule.subcategory", subcategory ); //$NON-NLS-1$
      }
      String header = result.getAttribute( "rule.header" ); //$NON-NLS-1$
      if( UString.isNonEmpty( header ) ) {
         attrs.put( "rule.header", header ); //$NON-NLS-1$
      }
   }
   
   /**
    * Adds the extended analysis info attributes (urgency, test configuration,
    * hashes, authorship, due date, classification, priority and action)
    * to the provided map.
    * 
    * @param attrs         Attributes map to add info to.
    * @param result        Result to examine.
    */
   private static void storeAttributedInfo( Map attrs, IViolation result ) 
   {
      // Zero is used both as the minimum positive urgency or config id and as the minimum hash
      // length, so hashes must be non-empty.
      final int RISK_THRESHOLD = 0;
      
      // add the urgent priority setting if it's valid
      String sUrgent = result.getAttribute( "urgent" ); //$NON-NLS-1$
      if( sUrgent != null ) {
         // An unparsable urgency is logged and treated as 0, so it is not marked urgent, but
         // "goals" is still copied whenever "urgent" is present.
         int iUrgent = 0;
         try {
            iUrgent = Integer.parseInt( sUrgent );
         }
         catch( NumberFormatException nfe ) {
            Logger.getLogger().warn( nfe );
         }
         if( iUrgent > RISK_THRESHOLD ) {
            attrs.put( "urgent", Boolean.TRUE ); //$NON-NLS-1$
         }
         
         String sUrgLevels = result.getAttribute( "goals" ); //$NON-NLS-1$
         if( sUrgLevels != null ) {
            attrs.put( "goals", sUrgLevels ); //$NON-NLS-1$
         }
      }
      
      // add the test configuration attribute if it's valid
      String sTestConfigId = result.getAttribute( "config" ); //$NON-NLS-1$
      // An unparsable or missing config id stays 0 and is left out; a value such as "5" is stored
      // as the Integer 5.
      int iTestConfigId = 0;
      if( sTestConfigId != null ) {
         try {
            iTestConfigId = Integer.parseInt( sTestConfigId );
         }
         catch( NumberFormatException nfe ) {
            Logger.getLogger().warn( nfe );
         }
      }
      if( iTestConfigId > RISK_THRESHOLD ) {
         attrs.put( "config", iTestConfigId ); //$NON-NLS-1$
      }
      
      // add the attributed violation line hash value
      String sViolLineHash = result.getAttribute( "lnHash" ); //$NON-NLS-1$
      if( sViolLineHash != null && sViolLineHash.length() > RISK_THRESHOLD ) {   
         attrs.put( "lnHash", sViolLineHash ); //$NON-NLS-1$
      }
      
      // add the attributed violation rule hash value
      String sViolRuleHash = result.getAttribute( "ruleHash" ); //$NON-NLS-1$
      if( sViolRuleHash != null && sViolRuleHash.length() > RISK_THRESHOLD ) {   
         attrs.put( "ruleHash", sViolRuleHash ); //$NON-NLS-1$
      }
      
      // add authorship details
      Object oAuthorship = result.getAttribute( "auth" ); //$NON-NLS-1$
      // Authorship is put even when null, unlike the other attributes, which are skipped when
      // missing.
      attrs.put( "auth", oAuthorship ); //$NON-NLS-1$
      
      // add due date details
      String sDueDate = result.getAttribute( "dueDate" ); //$NON-NLS-1$
      if( UString.isNonEmpty( sDueDate ) ) {
         attrs.put( "due", sDueDate ); //$NON-NLS-1$
      }
      
      String sClassification = result.getAttribute( "classification" ); //$NON-NLS-1$
      if( UString.isNonEmpty( sClassification ) ) {
         attrs.put( "risk", sClassification ); //$NON-NLS-1$
      }
      
      String sPriorityId = result.getAttribute( "priority" ); //$NON-NLS-1$
      if( UString.isNonEmpty( sPriorityId ) ) {
         attrs.put( "prio", sPriorityId ); //$NON-NLS-1$
      }
      
      String sAction = result.getAttribute( "action" ); //$NON-NLS-1$
      if( UString.isNonEmpty( sAction ) ) {
         attrs.put( "act", sAction ); //$NON-NLS-1$
      }
   }
   
   
   /**
    * Attempts to retrieve the identifier for the tool associated with this
    * result. 
    * @param sControllerId Id of the controller.
    * @param result result to obtain identifier for.
    * @param context Parasoft service context.
    * @return A tool identifier, or null if one could not be matched.
    */
   private static String getParasoftToolIdentifier( String sControllerId, IViolation result, IParasoftServiceContext context ) {
      // The analyzer id takes priority; a tool id of 0 means no match, and the lookup then falls
      // back to the controller id.
      int iToolId = ParasoftConstants.getToolId( result.getAnalyzerId() );
      if( iToolId != 0 ) {
         return ParasoftConstants.getToolIdentifier( iToolId );
      }
      iToolId = ParasoftConstants.getToolId( sControllerId );
      if( iToolId != 0 ) {
         return ParasoftConstants.getToolIdentifier( iToolId );
      }
      IResultLocation location = result.getResultLocation();
      if( location != null ) {
         ITestableInput ti = location.getTestableInput();
         // As a last resort, the first tool registered for the testable input's type is used.
         String[] asTools = TestableInputTypeUtil.getTools( ti, context );
         if( !UArrays.isEmpty( asTools ) ) {
            return asTools[ 0 ];
         }
      }
      return null;
   }   

   private static IResultPostProcessorService getSourceControlProcessor() {
      IResultPostProcessorService processor = null;
      List<IResultPostProcessorService> processors = ServiceUtil.getServices( 
            IResultPostProcessorService.class, 
            ServiceUtil.createPropertyFilter( "post.processor.id", //$NON-NLS-1$
                    "SourceControlProcessor" ) ); //$NON-NLS-1$
      // If several processors match the filter, the first returned one is used; when none is
      // registered, a fresh SourceControlProcessor is created on each call and an error is logged
      // each time.
      if( !processors.isEmpty() ) {
         processor = processors.get( 0 );
      } else {
         Logger.getLogger().error( "SourceControlProcessor is not registered" ); //$NON-NLS-1$
         processor = new SourceControlProcessor();
      }
      return processor;
   }
}
