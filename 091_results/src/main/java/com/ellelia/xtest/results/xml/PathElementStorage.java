/*
 * Writes an array of path elements, and recursively their children, as nested XML elements through
 * a StAX writer. writeLegacyDescriptorsNode and writeDescriptorsNode both delegate to
 * writeCustomDescriptorsNode, choosing the element tag and whether each level is wrapped in a list
 * element. Each element gets a suppression flag, location and range attributes with an optional
 * location reference id, the description, and then whatever the two protected hooks add, with
 * children written between the hooks. Subclasses extend the output only through those hooks.
 */
package com.ellelia.xtest.results.xml;

import com.ellelia.xtest.common.locations.ILocationAttributes;
import com.ellelia.xtest.common.locations.ILocationsManager;
import com.ellelia.xtest.common.xml.XMLUtil;
import com.ellelia.xtest.configuration.api.ITestConfigurationServiceContext;
import com.ellelia.xtest.results.api.IPathElement;
import com.ellelia.xtest.results.locations.CauseLocationOwner;
import com.ellelia.xtest.results.locations.ILocationOwner;
import com.ellelia.xtest.results.locations.ResultLocationStorage;
import com.ellelia.xtest.results.locations.ResultLocationUtil;
import com.ellelia.xtest.results.suppressions.SuppressionsUtil;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.util.HashMap;
import java.util.Map;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

public class PathElementStorage {

   /**
    * @param xmlw             XML writer
    * @param locationsManager Locations manager used to obtain location referenceId
    * @param aDescriptors     Violation's path element to be stored
    * @throws XMLStreamException
    */
   public void writeLegacyDescriptorsNode( XMLStreamWriter xmlw, ILocationsManager locationsManager,
         IPathElement[] aDescriptors, IParasoftServiceContext context ) throws XMLStreamException {
      // Legacy layout: each level is wrapped, for example an ElDescList element holding ElDesc
      // elements.
      writeCustomDescriptorsNode( xmlw, locationsManager, aDescriptors, "ElDesc", context, true );
   }

   /**
    * @param xmlw             XML writer
    * @param locationsManager Locations manager used to obtain location referenceId
    * @param aDescriptors     Violation's path element to be stored
    * @throws XMLStreamException
    */
   public void writeDescriptorsNode( XMLStreamWriter xmlw, ILocationsManager locationsManager, IParasoftServiceContext context,
         IPathElement[] aDescriptors ) throws XMLStreamException {
      // Non-legacy layout: PathElem elements go straight into the currently open element with no
      // list wrapper, which is the form ThrowableReader parses.
      writeCustomDescriptorsNode( xmlw, locationsManager, aDescriptors, "PathElem", context, false );
   }

   public void writeCustomDescriptorsNode( XMLStreamWriter xmlw, ILocationsManager locationsManager,
         IPathElement[] aDescriptors, String sDescriptorTag, IParasoftServiceContext context, boolean bLegacy )
         throws XMLStreamException {
      if( bLegacy ) {
         xmlw.writeStartElement( sDescriptorTag + "List" );
      }

      // File hashes are left out only when the context is a test configuration service context.
      final boolean bStoreFileHash = !( context instanceof ITestConfigurationServiceContext );

      for( IPathElement descriptor : aDescriptors ) {
         xmlw.writeStartElement( sDescriptorTag );

         if( SuppressionsUtil.isSuppressed( descriptor ) ) {
            XMLUtil.setAttribute( xmlw, "supp", "true" );
         }

         final ILocationOwner locOwner = ResultLocationUtil.adaptToLocationOwner( descriptor );
         if( locOwner != null ) {
            ILocationAttributes locationAttributes = ResultLocationUtil.getLocationAttributes( locOwner, context );
            if( locationAttributes != null ) {
               ResultLocationStorage locStorage = new ResultLocationStorage( locOwner );
               locStorage.setStoreFileHash( bStoreFileHash );

               Map<Object, Object> map = new HashMap<Object, Object>();
               // Range entries are merged after location entries, so a key present in both keeps
               // the range value; locRef is added last of all.
               map.putAll( locStorage.storeLocation( bLegacy ) );
               // Every owner except a cause location owner passes true as the second argument.
               map.putAll( locStorage.storeRange( bLegacy, !( locOwner instanceof CauseLocationOwner ) ) );

               if( locationsManager != null ) {
                  String sReferenceId = locationsManager.getReferenceId( locationAttributes );
                  if( sReferenceId != null ) {
                     map.put( "locRef", sReferenceId );
                  }
               }
               // All attributes must be written here, before any child element is started, because
               // a StAX writer accepts attributes only while the start tag is still open.
               XMLUtil.writeElementAttributes( xmlw, map );
            }
         }

         XMLUtil.setAttribute( xmlw, "desc", descriptor.getDescription() );

         // Runs before the children are written, so an override may still add attributes.
         appendAdditionalDescriptorInfo( xmlw, descriptor );

         IPathElement[] aChildElems = descriptor.getChildren();
         if( aChildElems != null && aChildElems.length > 0 ) {
            // Children recurse with the same tag, context and mode, so in legacy mode every
            // nesting level gets its own list wrapper.
            writeCustomDescriptorsNode( xmlw, locationsManager, aChildElems, sDescriptorTag, context, bLegacy );
         }

         // Runs after the children, so an override can add only content, not attributes.
         appendAdditionalDescriptorInfoPost( xmlw, descriptor );

         xmlw.writeEndElement();
      }
      if( bLegacy ) {
         xmlw.writeEndElement();
      }
   }

   protected void appendAdditionalDescriptorInfo( XMLStreamWriter xmlw, IPathElement descriptor ) throws XMLStreamException {}

   protected void appendAdditionalDescriptorInfoPost( XMLStreamWriter xmlw, IPathElement descriptor ) throws XMLStreamException {}
}
