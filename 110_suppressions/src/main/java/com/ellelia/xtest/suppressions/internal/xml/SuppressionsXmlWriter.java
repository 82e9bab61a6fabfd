/*
 * Serializes a fixed collection of suppressions as a Suppressions document of StAX events, in the
 * attribute layout that SuppressionsXmlReader parses back. writeSuppressions opens the document
 * and the root element. For each suppression it resolves the storage for its path context, writes
 * a Suppression element with class, context and ctxStrg attributes, and lets the suppression write
 * its own body between the start and end tags. It then closes the root and flushes. Suppressions
 * whose context storage cannot be found are logged and left out.
 */
package com.ellelia.xtest.suppressions.internal.xml;

import com.ellelia.xtest.common.containers.Pair;
import com.ellelia.xtest.common.path.IPathContext;
import com.ellelia.xtest.common.path.IPathContextManager;
import com.ellelia.xtest.common.path.IPathContextStorage;
import com.ellelia.xtest.suppressions.SuppressionsXmlUtil;
import com.ellelia.xtest.suppressions.share.IStorableSuppression;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLStreamException;

/**
 * Simple class that stores suppressions to xml using XMLEventFactory and XMLEventWriter.
 */
public class SuppressionsXmlWriter
{
  private final Collection<IStorableSuppression> _suppressions;

  /**
   * May be null; storage lookup then goes through SuppressionsXmlUtil.getPathStorage, as in the
   * reader.
   */
  private final IPathContextManager _pathContextManager;

  private static final String SUPPRESSION_CLASS_ATTR = "class";

  private static final String SUPPRESSION_CONTEXT_STORAGE_ATTR = "ctxStrg";

  private static final String SUPPRESSION_CONTEXT_ATTR = "context";

  private static final String SUPPRESSION_TAG = "Suppression";

  private static final String SUPPRESSIONS_TAG = "Suppressions";

  public SuppressionsXmlWriter( Collection<IStorableSuppression> suppressions,
                                IPathContextManager contextManager )
  {
    _suppressions = suppressions;
    _pathContextManager = contextManager;
  }

  /**
   * Writes suppressions to xml using provided factory and writer.
   * @param eventFactory factory used to create xml events
   * @param writer writer the xml events are added to
   * @throws XMLStreamException in case when writing of xml ends with error
   */
  public void writeSuppressions( XMLEventFactory eventFactory,
                                 XMLEventWriter writer ) throws XMLStreamException
  {
    writer.add( eventFactory.createStartDocument() );
    writer.add( eventFactory.createStartElement( "", "", SUPPRESSIONS_TAG ) );
    // Elements are written in the iteration order of the supplied collection.
    Iterator<IStorableSuppression> iter = _suppressions.iterator();
    while( iter.hasNext() ) {
      IStorableSuppression suppression = iter.next();
      IPathContext context = suppression.getContext();
      String sStorageId = context.getStorageId();
      IPathContextStorage storage = _pathContextManager == null
        ? SuppressionsXmlUtil.getPathStorage( sStorageId )
        : _pathContextManager.getPathStorage( sStorageId );
      if( storage == null ) {
        Logger.getLogger().error( "PathContext is not storable, " +
                                  "skipping storing suppression for context: " + context );
        continue;
      }
      // The storage is needed because it turns the context into the portable string that the
      // reader later passes back to createFromPortableString.
      Set<Pair<String, String>> attrs = createAttributes( suppression, storage, context );

      SuppressionsXmlUtil.writeStartElement( eventFactory, writer, SUPPRESSION_TAG, attrs );
      // The body comes from the suppression itself and sits between this start tag and the end tag
      // written below.
      suppression.store( eventFactory, writer );
      SuppressionsXmlUtil.writeEndElement( eventFactory, writer, SUPPRESSION_TAG );
    }
    writer.add( eventFactory.createEndElement( "", "", SUPPRESSIONS_TAG ) );
    writer.add( eventFactory.createEndDocument() );
    // The flush pushes buffered events to the output; the writer itself is not closed here.
    writer.flush();
  }

  private Set<Pair<String, String>> createAttributes( IStorableSuppression suppression,
                                                      IPathContextStorage storage,
                                                      IPathContext context )
  {
    Pair<String, String> classAttr = new Pair<String, String>( SUPPRESSION_CLASS_ATTR,
                                                               suppression.get9xCompatibleClassName() );
    Pair<String, String> ctxAttr = new Pair<String, String>( SUPPRESSION_CONTEXT_ATTR,
                                                             storage.toPortableString( context ) );
    Pair<String, String> ctxStorageAttr = new Pair<String, String>( SUPPRESSION_CONTEXT_STORAGE_ATTR,
                                                                    context.getStorageId() );
    // LinkedHashSet keeps insertion order, so the attributes come out as class, context, ctxStrg.
    Set<Pair<String, String>> result = new LinkedHashSet<Pair<String, String>>();
    result.add( classAttr );
    result.add( ctxAttr );
    result.add( ctxStorageAttr );
    return result;
  }

}
