/*
 * A Change that also keeps the HistoryTree of the changed file, passing every other argument
 * unchanged to the Change constructor and exposing the tree through getHistory.
 */
package com.ellelia.xtest.scontrol;

import com.ellelia.xtest.scontrol.api.HistoryTree;
import com.ellelia.xtest.scontrol.api.IRepositoryPath;
import com.ellelia.xtest.scontrol.api.extensions.Change;

import java.io.File;

/**
 * Change carrying the full history tree of the changed file.
 */
public class FullHistoryChange extends Change
{

  private static final long serialVersionUID = 4398862359957217690L;
  private final HistoryTree _history;

  public FullHistoryChange( File localFile,
                      Change.ChangeType changeType,
                      IRepositoryPath pathBefore,
                      String sVersionBefore,
                      IRepositoryPath pathAfter,
                      String sVersionAfter,
                      HistoryTree history ) {
    
    super( localFile, changeType, pathBefore, sVersionBefore, pathAfter, sVersionAfter );
    _history = history;
  }
  
  public HistoryTree getHistory(){
    // Returns the same tree reference given to the constructor, possibly null, without copying it.
    return _history;
  }
}
