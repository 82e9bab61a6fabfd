package com.ellelia.xtest.suppressions.internal.share;

import com.ellelia.xtest.common.IStorable;
import com.ellelia.xtest.common.path.IPathContext;
import com.ellelia.xtest.common.path.IPathContextManager;
import com.ellelia.xtest.common.path.IPathContextStorage;
import com.ellelia.xtest.common.path.RemoteContextStorage;
import com.ellelia.xtest.common.path.SimplePathContextStorage;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.common.xml.XMLException;
import com.ellelia.xtest.common.xml.XMLUtil;
import com.ellelia.xtest.results.api.suppressions.SuppressionsException;
import com.ellelia.xtest.suppressions.share.IShareSuppression;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * Utility for XML based storage.
 */
public final class SuppressionsStorageXMLUtil {

   /**
    * Cache for looked-up PathContextStorages.
    */
   private static Map<String,IPathContextStorage> _contextStorages = null;

   // XML constants
   private static final String SUPPRESSION_CLASS_ATTR = "class";
   /**
    * Attribute and tag names form the on-disk format; renaming them makes existing suppression
    * files unreadable.
    */
   private static final String SUPPRESSION_CONTEXT_STORAGE_ATTR = "ctxStrg";
   private static final String SUPPRESSION_CONTEXT_ATTR = "context";
   private static final String SUPPRESSIONS_TAG = "Suppressions";
   private static final String SUPPRESSION_TAG = "Suppression";

   //////////////////// Loading from XML ////////

   /**
    * Loads the set of suppressions from given XML representation as an XML
    * document.
    * 
    * @param sShareId
    *           string identifying the specific user-defined function suppressions store
    * @param stream
    *           input stream containing suppressions in the form of an XML
    *           document
    * @param resultSet
    *           repository for the loaded XML data
    * @param factory
    *           Used to create suppressions
    */
   public static void loadSuppressions( String sShareId, InputStream stream,
      Set<IShareSuppression> resultSet,
      SuppressionsFactory factory, IPathContextManager contextManager ) {
      Document document;
      try {
         document = XMLUtil.getXmlDocument( stream );
         NodeList nodeList = document.getElementsByTagName( SUPPRESSIONS_TAG );
         // Exactly one Suppressions element is required; zero or several cause nothing to be
         // loaded, with only a warning.
         if( nodeList.getLength() != 1 ) {
            Logger.getLogger().warn(
               "One " + SUPPRESSIONS_TAG + " expected, got " + nodeList.getLength() );
            return;
         }
         Element element = (Element)nodeList.item( 0 );
         loadSuppressions( sShareId, resultSet, element, factory, contextManager );
      }
      catch( XMLException xmle ) {
         // Parse failures are logged, not thrown, so the result set simply stays as it was.
         Logger.getLogger().warn( xmle );
      }
   }

   /**
    * Loads suppressions list from the given Element and adds them to the
    * given set.
    * 
    * @param sShareId
    *           string identifying the specific user-defined function suppressions store
    * @param resultSet
    *           repository for the loaded XML data
    * @param element
    *           Element containing suppressions.
    */
   public static void loadSuppressions( String sShareId, Set<IShareSuppression> resultSet,
      Element element, SuppressionsFactory factory, IPathContextManager contextManager ) {

      // getElementsByTagName matches at any depth, so nested Suppression elements are loaded too.
      NodeList list = element.getElementsByTagName( SUPPRESSION_TAG );
      Node node = null;
      int listSize = list.getLength();

      for( int i = 0; i < listSize; i++ ) {
         node = list.item( i );
         if( !(node instanceof Element) ) {
            Logger.getLogger().warn( "Element expected but got " + node );
            continue;
         }
         IShareSuppression suppression = loadSuppression( sShareId, (Element)node,
            factory, contextManager );
         if( suppression != null ) {
            // Adding to a Set drops loaded suppressions that compare equal to one already present.
            resultSet.add( suppression );
         }
      }
   }

   /**
    * Loads a suppression from the given Element.
    * 
    * @param sShareId
    *           tool ID
    * @param suppressionElement
    *           Element containing a single suppression, i.e. one of
    *           "Suppression" tags.
    * @return suppression loaded from the suppressionElement or null if it was
    *         not possible ot load the suppression.
    */
   public static IShareSuppression loadSuppression( String sShareId,
      Element suppressionElement, SuppressionsFactory factory, IPathContextManager contextManager ) {

      String sPathContextPortableString = suppressionElement.getAttribute( SUPPRESSION_CONTEXT_ATTR );
      // DOM getAttribute returns an empty string rather than null for an absent attribute, so an
      // empty context string passes this check and reaches createFromPortableString.
      if( sPathContextPortableString == null ) {
         Logger.getLogger().warn( "No required attribute "
            + SUPPRESSION_CONTEXT_ATTR + " in tag " + SUPPRESSION_TAG );
         return null;
      }

      String sClassName = suppressionElement.getAttribute( SUPPRESSION_CLASS_ATTR );
      if( sClassName == null ) {
         Logger.getLogger().warn( "No required attribute " + SUPPRESSION_CLASS_ATTR
            + " in tag " + SUPPRESSION_TAG );
         return null;
      }

      // The context storage attribute may be missing from the XML.
      // In this case assume the resource context storage.
      String sPathStorageIdentifier = suppressionElement.getAttribute( SUPPRESSION_CONTEXT_STORAGE_ATTR );
      // Files without the storage attribute are read as ResCtx contexts, which keeps older files
      // without it readable.
      if( UString.isEmpty( sPathStorageIdentifier ) ) {
         sPathStorageIdentifier = "ResCtx";
      }

      // A supplied manager fully replaces the built-in cache; an identifier that only the cache
      // knows returns null here.
      IPathContextStorage pathStorage = contextManager == null ? getPathStorage( sPathStorageIdentifier ) : contextManager.getPathStorage( sPathStorageIdentifier );
      if( pathStorage == null ) {
         // abort reading the suppression
         Logger.getLogger().error(
            "No path context storage for " + sPathStorageIdentifier
               + ", unable to read suppression" );
         return null;
      }

      // Create path context from portable string:
      IPathContext pathContext = pathStorage.createFromPortableString(
         sPathContextPortableString );
      if( pathContext == null ) {
         // abort reading the suppression            
         Logger.getLogger().error(
            "Unable to create path context storage from " + sPathContextPortableString
               + ", unable to read suppression" );
         return null;
      }

      IShareSuppression suppression = null;
      try {
         suppression = factory.createSuppressionFromContext(
            sShareId, sClassName, pathContext );
      }
      catch( SuppressionsException se ) {
         Logger.getLogger().warn( se );
         return null;
      }

      if( suppression == null ) {
         return null;
      }
      if( !(suppression instanceof IStorable) ) {
         Logger.getLogger().error( "IStorable expected, got " + suppression );
         return null;
      }

      ((IStorable)suppression).load( suppressionElement );
      if( !suppression.isInitialized() ) {
         return null;
      }
      return suppression;
   }

   //////////////////// Saving to XML ////////

   /**
    * Stores suppressions into a given document and parent node. Creates a new
    * "Suppressions" node and appends it to the parent.
    * 
    * @param suppressions
    *           list of suppressions to be stored.
    * @param document
    *           XML document for creating new nodes.
    * @param parentNode
    *           Node to which the created "Suppressions" node will be appended
    * @param contextManager
    *           path context manager, or null to use the default storages
    */
   public static void storeSuppressions( Set<IShareSuppression> suppressions,
      Document document, Node parentNode, IPathContextManager contextManager ) {

      // Create Suppressions element
      Element group = document.createElement( SUPPRESSIONS_TAG );

      // Populate it with Suppression elements
      Iterator<IShareSuppression> iter = suppressions.iterator();
      while( iter.hasNext() ) {
         IShareSuppression suppression = iter.next();
         if( !(suppression instanceof IStorable) ) {
            Logger.getLogger().error(
               "Storable suppression expected but got: " + suppression );
            continue;
         }

         // Get path context from suppression:            
         IPathContext context = suppression.getContext();
         // The storage ID is written next to the context string so loading can pick the same
         // storage to parse it again.
         String sStorageId = context.getStorageId();

         // Check if path context storage is supported:            
         IPathContextStorage storage = contextManager == null ? getPathStorage( sStorageId ) : contextManager.getPathStorage( sStorageId );
         if( storage == null ) {
            // Create suppression from path context is not supported, don't store this one:
            Logger.getLogger().error(
               "PathContext is not storable, skipping storing suppression for context: "
                  + context );
            // Suppressions whose context storage cannot be found are left out of the document, so
            // they are lost on the next load.
            continue;
         }

         Element element = document.createElement( SUPPRESSION_TAG );
         element.setAttribute( SUPPRESSION_CLASS_ATTR, suppression.getClass().getName() );
         element.setAttribute( SUPPRESSION_CONTEXT_ATTR, storage.toPortableString( context ) );
         element.setAttribute( SUPPRESSION_CONTEXT_STORAGE_ATTR, context.getStorageId() );

         ((IStorable)suppression).store( document, element );

         group.appendChild( element );
      }

      // Add Suppressions element to parent node:
      parentNode.appendChild( group );
   }

   /**
    * @param element
    *           the node from which we extract the element
    * @param sTagName
    *           the name that we look for
    * @return the single child element or null
    */
   public static Element extractSingleChildElement(
      Element element, String sTagName ) {
      NodeList userNodes = element.getElementsByTagName( sTagName );
      // With a count other than one, only a warning is logged: zero yields null, and several yield
      // the first match.
      if( userNodes.getLength() != 1 ) {
         Logger.getLogger().warn( "One child named '" + sTagName
            + "' expected, got " + userNodes.getLength() );
      }
      return (Element)userNodes.item( 0 );
   }

   /**
    * Retrieves the string value from an element node.
    * 
    * @return the string value or "" if it can't be loaded
    * @throws XMLException
    */
   public static String getNodeValue( Element element )
      throws XMLException {
      // A missing element yields "" instead of failing, so the loaded suppression keeps an empty
      // value.
      if( element == null ) {
         Logger.getLogger().warn( "Can not load suppresion attribute!" );
         return ""; // will result in an empty suppression
      }

      String sResult = XMLUtil.getStringNodeValue3( element );
      if( sResult == null ) {
         Logger.getLogger().warn(
            "Can not load suppresion attribute: " + element.getNodeValue() );
         sResult = "";
      }
      return sResult;
   }

   /**
    * Stores a string value as the text of a new child element.
    */
   public static void storeData(
      Document document, Element parent, String sTagName, String sTagValue ) {
      Element element = document.createElement( sTagName );

      if( element == null ) {
         Logger.getLogger().error( "Can not create element: " + sTagName );
         return;
      }

      Text text = document.createTextNode( sTagValue );
      element.appendChild( text );
      parent.appendChild( element );
   }

   private static synchronized IPathContextStorage getPathStorage(
      String sPathStorageIdentifier ) {
      // The cache is built once, under the class lock, and holds only ResCtx and RemCtx; any other
      // identifier returns null.
      if( _contextStorages == null ) {
         // initialize path context storages cache: this happens only once:
         _contextStorages = new HashMap<String,IPathContextStorage>();
         _contextStorages.put( "ResCtx", new SimplePathContextStorage(
            "ResCtx" ) );
         _contextStorages.put( "RemCtx", new RemoteContextStorage() );
      }
      return _contextStorages.get( sPathStorageIdentifier );
   }

   private SuppressionsStorageXMLUtil() {}
}
