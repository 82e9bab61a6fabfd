/*
 * Builds the argument list for a query of one Serena DM item by its item ID inside a given product
 * and workset. The base query class turns each returned spec into a FileInfo, and while attributes
 * are read it caches directory IDs that later by-name queries can use.
 */
package com.ellelia.xtest.scontrol.internal.serena.cmd;

import com.ellelia.xtest.scontrol.internal.serena.SDItemSpec;
import com.ellelia.xtest.scontrol.internal.serena.SDSourceControl;
import com.ellelia.xtest.scontrol.internal.serena.SDWorkset;

import java.util.ArrayList;
import java.util.List;

/**
 * Queries single Serena DM file or directory by its ID. Returned file instance contains also
 * information about it's name and directory ID.
 */

public class SDQueryItemByID extends SDQueryItem {

  /**
   * Spec of the item to look up; only its item ID reaches the command line.
   */
  private final SDItemSpec _itemSpec;

  protected SDQueryItemByID( final SDSourceControl scontrol, final SDWorkset wsInfo,
                             final SDItemSpec spec, final boolean bLatest, final Boolean extracted ) {
    super( scontrol, wsInfo, bLatest, extracted );
    _itemSpec = spec;
  }

  /*------------------------------------------------------------------------------------------*/
  @Override
  protected String getId() {
    return "QueryItemsById";
  }

  /*------------------------------------------------------------------------------------------*/
  @Override
  protected String[] getAction() {
    final List<String> result = new ArrayList<String>();
    result.add( "QueryItemsById" );
    result.add( _wsInfo.getProductId() );
    result.add( _wsInfo.getWorksetId() );
    // The item ID is quoted so that it stays one argument.
    result.add( quote( _itemSpec.getItemId() ) );
    // "1" asks for the latest version, and "-" fills the position with no value, the same
    // placeholder used for the other optional arguments.
    result.add( _bLatest ? "1" : "-" );
    // Tri-state flag: null gives "-", TRUE gives "Y" and FALSE gives "N". For example, byId
    // without an extracted argument passes null and so sends "-".
    result.add( _extracted == null ? "-" : _extracted.booleanValue() ? "Y" : "N" );
    return result.toArray( new String[result.size()] );
  }
}
