package com.ellelia.xtest.common.api.io;

import java.util.List;

/**
 * A block of code (class, method...) of a file, with its nested blocks.
 */
public interface ICodeBlockInfo
{
  /** @return first line of the block */
  int getStartLine();

  /** @return last line of the block */
  int getEndLine();

  /** @return enclosing block, <code>null</code> for a top one */
  ICodeBlockInfo getParent();

  /** @return nested blocks */
  List<ICodeBlockInfo> getChildren();
}
