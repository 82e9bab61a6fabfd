/*
 * Writes a control-flow element's identity as two JSON members, methodId and cfeIndex, through a
 * JSONWriter supplied by the caller.
 */
package com.ellelia.xtest.flowanalysis.dumping.prescan.json;

import com.ellelia.xtest.flowanalysis.cfg.id.ICfgIdentifier;
import com.ellelia.xtest.flowanalysis.dumping.prescan.ICfeIdentiferProcessor;

import org.json.JSONException;
import org.json.JSONWriter;

public class JSONCfeIdentifierProcessor implements ICfeIdentiferProcessor {

   public JSONCfeIdentifierProcessor( JSONWriter json ) {
      _json = json;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void processGraphIdentifier( final ICfgIdentifier graphIdentifier ) throws JSONException {
      // JSONWriter.key only succeeds while the writer is inside an open object, so the caller must
      // have begun one before these calls.
      _json.key( METHOD_ID );
      _json.value( graphIdentifier.getMethodIdentifier() );
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void processElementIndex( final int index ) throws JSONException {
      _json.key( CFE_INDEX );
      _json.value( index );
   }

   private final JSONWriter _json;

   private final static String METHOD_ID = "methodId"; //NON-NLS-1
   private final static String CFE_INDEX = "cfeIndex"; //NON-NLS-1
}
