package com.ellelia.xtest.flowanalysis.dumping.prescan;

import com.ellelia.xtest.flowanalysis.cfg.id.ICfgIdentifier;

/**
 * Receives the parts identifying a simulated control flow element: its method and its position.
 */
public interface ICfeIdentiferProcessor {

   /**
    * Adds method identifier of the List of CFE.
    */
   void processGraphIdentifier( ICfgIdentifier graphIdentifier ) throws Exception;

   /**
    * Adds 0-based index of the simulated CFE in the List of CFE.
    */
   void processElementIndex( int index ) throws Exception;
}
