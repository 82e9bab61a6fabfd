/*
 * Holds the code blocks parsed for one file and answers the ICodeBlockFileInfo queries by passing
 * itself to CodeBlockFileUtil, which does the hashing, the detection of modified methods and the
 * line lookup over that list.
 */
package com.ellelia.xtest.common.io;

import com.ellelia.xtest.common.api.io.ICodeBlockFileInfo;
import com.ellelia.xtest.common.api.io.ICodeBlockInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Provides information about blocks inside a single file.
 */
class CodeBlockFileInfo implements ICodeBlockFileInfo {

  ArrayList<CodeBlockInfo> blocks;

  public CodeBlockFileInfo(ArrayList<CodeBlockInfo> blocks) {
    this.blocks = blocks;
  }

  @Override
  public int getMethodFullHash(String methodDeclaration, int[] executableLinesOut) {
    return CodeBlockFileUtil.getMethodFullHash(this, methodDeclaration, executableLinesOut);
  }

  public Set<String> findModifiedMethods(Map<String, Integer> refMethodInfoMap) {
    return CodeBlockFileUtil.findModifiedMethods(this, refMethodInfoMap);
  }

  public ICodeBlockInfo findCodeBlock(int lineNo) {
    return CodeBlockFileUtil.findCodeBlock(this, lineNo);
  }
  
  /**
   * Returns the live list, not a copy, so a caller's changes show up in later queries.
   */
  public List<CodeBlockInfo> getCodeBlocks(){
    return blocks;
  }
  
  /**
   * Frees the list's spare capacity, then asks each block to trim itself; a later add simply grows
   * the list again.
   */
  public void trim(){
    blocks.trimToSize();
    for(CodeBlockInfo blockInfo: blocks){
      blockInfo.trim();
    }
  }
}
