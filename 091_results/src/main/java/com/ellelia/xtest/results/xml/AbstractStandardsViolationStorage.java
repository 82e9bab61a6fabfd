/*
 * Turns a rule violation into a map of attributes and writes that map as one empty XML element,
 * either through a streaming writer or as a DOM element named by getTagName(). Every store path
 * rejects results that are not IRuleViolation, then builds the map with one of the two
 * createAttributesMap overloads. The path that takes a locations manager uses the private
 * overload, which adds a tool attribute and then merges in the caller's extra attributes. The
 * other paths use the protected overload and pass no locations manager, so they write no locRef
 * attribute.
 */
package com.ellelia.xtest.results.xml;

import com.ellelia.xtest.common.locations.ILocationsManager;
import com.ellelia.xtest.common.xml.XMLUtil;
import com.ellelia.xtest.results.api.IRuleViolation;
import com.ellelia.xtest.results.api.IViolation;
import com.ellelia.xtest.results.info.ITestCaseInfo;
import com.ellelia.xtest.results.rules.ViolationRuleUtil;
import com.ellelia.xtest.results.xapi.ResultsException;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.util.HashMap;
import java.util.Map;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Abstract class for storing coding standards violations.
 */
public abstract class AbstractStandardsViolationStorage extends AbstractViolationStorage {

   /**
    * Returned by getVersion; isCompatible accepts any version at or below this value.
    */
   private static final int VERSION = 1;

   protected AbstractStandardsViolationStorage() {
      // abstract class
   }

   @Override
   public String getFactoryId() {
      return "com.ellelia.xtest.checkers.api.standards.factory"; //$NON-NLS-1$
   }

   /**
    * @see com.ellelia.xtest.results.xapi.xml.IViolationXmlStorage
    *      #store(IViolation, XMLStreamWriter, IParasoftServiceContext)
    * {@inheritDoc}
    */
   @Override
   public void store( IViolation result, XMLStreamWriter xmlw, IParasoftServiceContext context )
      throws ResultsException {
      // Only a rule violation supplies the rule id and message, so any other result fails before
      // anything is written to the stream.
      if( !(result instanceof IRuleViolation) ) {
         throw new ResultsException( ILLEGAL_INSTANCE_MSG );
      }

      IRuleViolation violation = (IRuleViolation)result;
      Map<String, Object> attrs = createAttributesMap( result, violation, null, context );
      try {
         // The element carries only attributes, so it is closed straight after they are written
         // and has no children.
         xmlw.writeStartElement( getTagName() );
         XMLUtil.writeElementAttributes( xmlw, attrs );
         xmlw.writeEndElement();
      } catch( XMLStreamException xmlse ) {
         // Stream failures are wrapped so callers only need to handle ResultsException.
         throw new ResultsException( xmlse );
      }
   }

   /**
    * @see com.ellelia.xtest.results.xml.AbstractViolationStorage
    *      #store(IViolation, ILocationsManager, XMLStreamWriter, Map, String, IParasoftServiceContext)
    */
   @Override
   public void store( IViolation result,
                      ILocationsManager locationsManager,
                      XMLStreamWriter xmlWriter,
                      Map additionalAttributes,
                      String sControllerId,
                      IParasoftServiceContext context ) throws ResultsException {
      if( !(result instanceof IRuleViolation) ) {
         throw new ResultsException( ILLEGAL_INSTANCE_MSG );
      }
      IRuleViolation violation = (IRuleViolation)result;
      Map attrs = createAttributesMap( violation, locationsManager, sControllerId, context );
      // Extra attributes are merged after the computed ones, so a key they share wins; for
      // example, a caller-supplied "sev" replaces the computed severity.
      if( additionalAttributes != null ) {
         attrs.putAll( additionalAttributes );
      }

      try {
         xmlWriter.writeStartElement( getTagName() );
         XMLUtil.writeElementAttributes( xmlWriter, attrs );
         xmlWriter.writeEndElement();
      } catch( XMLStreamException xmlse ) {
         throw new ResultsException( xmlse );
      }
   }

   /**
    * Adds the category and the test id. The "sev" entry put here is later replaced by the string
    * written in storeSharedViolationAttributes, where a severity of -1 becomes "1".
    */
   protected Map createAttributesMap( IViolation      result,
                                      IRuleViolation  violation,
                                      ILocationsManager   locationsManager,
                                      IParasoftServiceContext context ) {
      Map attrs = new HashMap();

      attrs.put( "msg", violation.getMessage() ); //$NON-NLS-1$
      attrs.put( "rule", violation.getRuleId() ); //$NON-NLS-1$
      attrs.put( "cat", ViolationRuleUtil.getRuleCategory( violation ) ); //$NON-NLS-1$
      attrs.put( "sev", ViolationRuleUtil.getSeverity( violation ) ); //$NON-NLS-1$

      // store test ID info
      if( result instanceof ITestCaseInfo ) {
         String sTestId = ((ITestCaseInfo)result).getTestId();
         // A null test id leaves the attribute out entirely rather than writing an empty value.
         if( sTestId != null ) {
            attrs.put( "testId", sTestId ); //$NON-NLS-1$
         }
      }

      storeSharedViolationAttributes( violation, locationsManager, attrs, context );

      return attrs;
   }

   /**
    * Unlike the protected overload, this one writes no category or test id. It adds the tool
    * attribute after the shared attributes, using the controller id when the analyzer id gives no
    * match.
    */
   private Map createAttributesMap( IRuleViolation violation,
                                    ILocationsManager  locationsManager,
                                    String            sControllerId,
                                    IParasoftServiceContext context ) {
      Map attrs = new HashMap();

      attrs.put( "msg", violation.getMessage() ); //$NON-NLS-1$
      attrs.put( "rule", violation.getRuleId() ); //$NON-NLS-1$
      attrs.put( "sev", //$NON-NLS-1$
                 String.valueOf( ViolationRuleUtil.getSeverity( violation ) ) );

      // store the shared attributes
      storeSharedViolationAttributes( violation, locationsManager, attrs, context );
      // add tool attribute
      storeToolAttribute( attrs, violation, sControllerId, context );

      return attrs;
   }

   @Override
   public Element store( IViolation result, Document document ) throws ResultsException {
      if( !(result instanceof IRuleViolation) ) {
         throw new ResultsException( ILLEGAL_INSTANCE_MSG );
      }

      IRuleViolation violation = (IRuleViolation)result;
      // Both the locations manager and the context are null here, so no locRef is written and
      // range storage receives a null context.
      Map attrs = createAttributesMap( result, violation, null, null );
      return XMLUtil.createElement( document, getTagName(), attrs );
   }

   @Override
   public final int getVersion() {
      return VERSION;
   }

   @Override
   public boolean isCompatible( int version ) {
      // With VERSION 1, versions 0 and 1 are compatible and version 2 is not.
      if( version <= getVersion() ) {
         return true;
      }
      return false;
   }
}
