/*
 * Compares a stored item either with a local file or with a second stored item and returns the
 * differences as a list. Both stored versions are read through SDFetchItem, so repeated reads may
 * come from its shared content cache. The comparison itself is done by SourceControlUtil.diff.
 */
package com.ellelia.xtest.scontrol.internal.serena.cmd;

import com.ellelia.xtest.common.io.FileUtil;
import com.ellelia.xtest.scontrol.api.Difference;
import com.ellelia.xtest.scontrol.api.SourceControlException;
import com.ellelia.xtest.scontrol.internal.serena.SDItemSpec;
import com.ellelia.xtest.scontrol.internal.serena.SDSourceControl;
import com.ellelia.xtest.scontrol.internal.serena.SDWorkset;
import com.ellelia.xtest.scontrol.util.SourceControlUtil;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class SDDiff
{
  public SDDiff( SDSourceControl scontrol, SDWorkset workset, SDItemSpec itemSpec, File localFile)
  {
    _scontrol = scontrol;
    _localFile = localFile;
    _itemSpec1 = itemSpec;
    _workset = workset;
  }

  public SDDiff(SDSourceControl scontrol, SDWorkset workset,SDItemSpec itemSpec1, SDItemSpec itemSpec2)
  {
    _scontrol = scontrol;
    _itemSpec1 = itemSpec1;
    _itemSpec2 = itemSpec2;
    _workset = workset;
  }
  
  public List<Difference> diff() throws SourceControlException
  {
    try {
      final String sContent1 = getContent(_itemSpec1);
      String sContent2 = null;
      // A second spec selects item-to-item mode; without one, the local file given to the first
      // constructor is read instead.
      if(_itemSpec2 != null){
        sContent2 = getContent(_itemSpec2);
      }else{
        sContent2 = FileUtil.readFile( _localFile );
      }
      return SourceControlUtil.diff( sContent1, sContent2 );
    }
    catch( IOException e ) {
      throw new SourceControlException( e );
    }
  }

  private String getContent(SDItemSpec itemSpec)  throws IOException, SourceControlException
  {
    final SDFetchItem fetchCmd = new SDFetchItem(_scontrol, _workset, itemSpec);
    byte[] vContent = fetchCmd.fetch();

    // The bytes are decoded with the platform default charset, and a null fetch result is passed
    // on as null content.
    return vContent != null ? new String(vContent) : null;
  }
  
  private SDSourceControl _scontrol = null;
  private File _localFile = null;
  private SDWorkset _workset = null;
  private SDItemSpec  _itemSpec1 = null;
  private SDItemSpec _itemSpec2 = null; 
}
