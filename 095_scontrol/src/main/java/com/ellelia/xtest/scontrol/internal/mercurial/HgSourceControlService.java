/*
 * Registers Mercurial with the source control framework under the key "hg" and exposes one shared
 * descriptor.
 */
package com.ellelia.xtest.scontrol.internal.mercurial;

import com.ellelia.xtest.scontrol.api.ISourceControlService;
import com.ellelia.xtest.scontrol.api.SourceControlDescriptor;
import com.ellelia.xtest.scontrol.internal.mercurial.cmd.HgCommand;

public class HgSourceControlService implements ISourceControlService {

  public static final String KEY = "hg";

  public SourceControlDescriptor getDescriptor() {
    return DESCRIPTOR;
  }
  
  
  //
  // PRIVATE parts
  //
  
  static final String NAME = "Mercurial";
  
  /**
   * Built once when the class loads, joining the display name, the key, a new factory and the
   * default hg executable from HgCommand.
   */
  static final SourceControlDescriptor DESCRIPTOR = 
      new SourceControlDescriptor( NAME, 
                                   KEY,
                                   new HgSourceControlFactory(), 
                                   HgCommand.getDefaultExecutable() );
  
}
