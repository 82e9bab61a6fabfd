/*
 * Parses suppression entries out of a StAX event stream into IStorableSuppression objects.
 * readSuppressions walks every event and hands each Suppression start tag to loadSuppression. That
 * method resolves the tag's attributes to an IPathContext, asks the factory for a suppression of
 * the named class and lets the suppression read its own body from the same reader. An entry that
 * cannot be resolved is logged and skipped rather than failing the whole read, so one bad entry
 * costs only itself. The attribute names match the ones SuppressionsXmlWriter writes.
 */
package com.ellelia.xtest.suppressions.internal.xml;

import com.ellelia.xtest.common.path.IPathContext;
import com.ellelia.xtest.common.path.IPathContextManager;
import com.ellelia.xtest.common.path.IPathContextStorage;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.results.api.suppressions.SuppressionsException;
import com.ellelia.xtest.suppressions.SuppressionsXmlUtil;
import com.ellelia.xtest.suppressions.internal.share.SuppressionsFactory;
import com.ellelia.xtest.suppressions.share.IStorableSuppression;

import java.util.Collection;
import java.util.HashSet;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

/**
 * Simple class that reads suppressions from XMLEventReader (created from XMLInputFactory).
 */
public class SuppressionsXmlReader
{

  private final SuppressionsFactory _suppressionsFactory;

  /**
   * May be null; storage lookups then fall back to SuppressionsXmlUtil.getPathStorage.
   */
  private final IPathContextManager _pathContextManager;

  public SuppressionsXmlReader( SuppressionsFactory suppressionsFactory,
                                IPathContextManager pathContextManager )
  {
    _suppressionsFactory = suppressionsFactory;
    _pathContextManager = pathContextManager;
  }

  /**
   * Reads suppressions from xml using provided event reader.
   * @param reader provided XMLEventReader
   * @return Collection of read <code>IStorableSuppression</code> objects.
   * @throws XMLStreamException in case when parsing of xml end with error
   */
  public Collection<IStorableSuppression> readSuppressions( XMLEventReader reader ) throws
    XMLStreamException
  {
    // A HashSet, so suppressions that are equal under their own equals and hashCode collapse to
    // one, and the returned order is not the document order.
    Collection<IStorableSuppression> loaded = new HashSet<IStorableSuppression>();

    while( reader.hasNext() ) {
      XMLEvent event = reader.nextEvent();
      if( event == null ) {
        break;
      }
      if( event.getEventType() == XMLEvent.START_ELEMENT ) {
        // read suppressions
        StartElement se = event.asStartElement();
        // QName.toString puts a {namespace} prefix in front of the local name when a namespace is
        // set, so only Suppression tags without a namespace match.
        String readName = se.getName().toString();
        if( SUPPRESSION_TAG.equals( readName ) ) {
          // loadSuppression may consume the element's children from the shared reader, so this
          // loop resumes after whatever it read. When it returns null early, the children stay in
          // the stream and this loop passes over them unless they are further Suppression tags.
          IStorableSuppression suppression = loadSuppression( se, reader );
          if( suppression != null ) {
            loaded.add( suppression );
          }
        }
      }
    }

    return loaded;
  }

  //////////////
  // Implementation

  private IStorableSuppression loadSuppression( StartElement suppressionElement,
                                                XMLEventReader eventReader )
  {
    String sPathContextPortableString = SuppressionsXmlUtil.getAttr( suppressionElement,
                                                                     SUPPRESSION_CONTEXT_ATTR );
    if( sPathContextPortableString == null ) {
      Logger.getLogger().warn( "No required attribute " + SUPPRESSION_CONTEXT_ATTR
        + " in tag " + SUPPRESSION_TAG );
      return null;
    }
    // The class attribute is required as well; it selects the creator of the suppression.
    String sClassName = SuppressionsXmlUtil.getAttr( suppressionElement,
                                                     SUPPRESSION_CLASS_ATTR );

    if( sClassName == null ) {
      Logger.getLogger().warn( "No required attribute " + SUPPRESSION_CLASS_ATTR
        + " in tag " + SUPPRESSION_TAG );
      return null;
    }
    String sPathStorageIdentifier = SuppressionsXmlUtil.getAttr( suppressionElement,
                                                                 SUPPRESSION_CONTEXT_STORAGE_ATTR );
    // For example, a missing ctxStrg attribute or an empty one gives the lookup key "ResCtx".
    if( UString.isEmpty( sPathStorageIdentifier ) ) { // no storage given, use resources storage
      sPathStorageIdentifier = "ResCtx";
    }

    IPathContextStorage pathStorage = _pathContextManager == null
      ? SuppressionsXmlUtil.getPathStorage( sPathStorageIdentifier )
      : _pathContextManager.getPathStorage( sPathStorageIdentifier );

    if( pathStorage == null ) {
      Logger.getLogger().error( "No path context storage for "
        + sPathStorageIdentifier + ", unable to read suppression" );
      return null;
    }

    IPathContext pathContext = pathStorage.createFromPortableString( sPathContextPortableString );
    if( pathContext == null ) {
      Logger.getLogger().error( "Unable to create path context storage from "
        + sPathContextPortableString + ", unable to read suppression" );
      return null;
    }

    IStorableSuppression suppression = null;
    try {
      // A SuppressionsException from the factory is logged as a warning and the entry is dropped.
      suppression = _suppressionsFactory.createSuppressionFromContext( pathContext, sClassName );
    }
    catch( SuppressionsException e ) {
      Logger.getLogger().warn( e );
      return null;
    }
    if( suppression == null ) {
      return null;
    }

    // load reads the suppression's body from the same reader. A suppression that still reports
    // itself uninitialized afterwards is discarded.
    suppression.load( eventReader );
    if( !suppression.isInitialized() ) {
      return null;
    }
    else {
      return suppression;
    }
  }
  ///////////
  // Constants

  private static final String SUPPRESSION_CLASS_ATTR = "class";
  private static final String SUPPRESSION_CONTEXT_STORAGE_ATTR = "ctxStrg";
  private static final String SUPPRESSION_CONTEXT_ATTR = "context";
  private static final String SUPPRESSION_TAG = "Suppression";

}
