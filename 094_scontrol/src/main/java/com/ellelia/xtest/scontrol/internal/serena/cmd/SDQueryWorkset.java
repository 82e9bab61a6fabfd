/*
 * Runs the workset query and turns each returned item spec into a WorksetItem. A WorksetItem
 * exposes the workset's local directory, its parsed spec and an SDWorkset identity built from that
 * spec. Unlike the item queries, it is built from a repository description and preferences rather
 * than from an SDSourceControl.
 */
package com.ellelia.xtest.scontrol.internal.serena.cmd;

import com.ellelia.xtest.common.PathUtil;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.scontrol.api.IScmPreferences;
import com.ellelia.xtest.scontrol.api.RepositoryDescription;
import com.ellelia.xtest.scontrol.api.SourceControlException;
import com.ellelia.xtest.scontrol.internal.serena.SDItemSpec;
import com.ellelia.xtest.scontrol.internal.serena.SDWorkset;

/**
 * Queries information about Serena DM worksets.<br>
 * QueryWorksets
 */

public class SDQueryWorkset extends AbstractSDQuery {

  public SDQueryWorkset( final RepositoryDescription desc, final IScmPreferences prefs ) {
    super( desc, prefs );
  }

  @Override
  protected String getId() {
    return "QueryWorksets";
  }

  @Override
  protected QueryItem createFromSpec( final String spec ) {
    return new WorksetItem( spec );
  }

  @Override
  protected String[] getAction() throws SourceControlException {
    // The action is only the command name and carries no product or workset argument.
    return new String[] {
      "QueryWorksets"
    };
  }

  /*------------------------------------------------------------------------------------------*/
  /**
   * Simple class representing SDM workset.
   */
  /*------------------------------------------------------------------------------------------*/
  public final static class WorksetItem extends QueryItem {

    private final SDItemSpec _spec;

    /**
     * The spec string is parsed once here, and the attributes come from the base query class.
     */
    private WorksetItem( final String sItemSpec ) {
      _spec = SDItemSpec.parse( sItemSpec );
    }

    @Override
    public String toString() {
      return _spec.toString() + '=' + _attributes.toString();
    }

    public String getWorksetDir() {
      String sResult = _attributes.get( "-900" );
      // A missing, blank or "." directory attribute falls back to the JVM working directory,
      // "user.dir". Either way the result is converted to native separators.
      if( UString.isEmptyTrimmed( sResult ) || ".".equals( sResult ) ) {
        sResult = System.getProperty( "user.dir" );
      }
      sResult = PathUtil.convertPathToNativeOS( sResult );
      return sResult;
    }

    /*----------------------------------------------------------------------------------------*/
    public SDItemSpec getSpec() {
      return _spec;
    }

    /*----------------------------------------------------------------------------------------*/
    /**
     * Retrieves Serena DM workset identity.
     * @return non-null
     */
    /*----------------------------------------------------------------------------------------*/
    public SDWorkset getWorkset() {
      // Each call returns a new SDWorkset. The spec's product ID becomes the product, and its item
      // ID serves as the workset ID.
      return new SDWorkset( _spec.getProductId(), _spec.getItemId() );
    }
  }
}
