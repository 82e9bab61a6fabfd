package com.ellelia.xtest.common.io;

import com.ellelia.xtest.common.api.io.ICodeBlockInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of the block tree; children are kept in source order, which the line searches in
 * CodeBlockFileUtil rely on.
 */
class CodeBlockInfo implements ICodeBlockInfo
{
  CodeBlockInfo parent;
  ArrayList<CodeBlockInfo> children = new ArrayList<CodeBlockInfo>();

  boolean isTryScope;
  boolean isCatchScope;

  /** method, constructor, initbloc, static initbloc */
  boolean isPotentialFuncScope;
  boolean isClassScope;
  boolean isNamespaceScope;
  boolean isCSharpPropertyScope;
  /**
   * This boolean denotes that a block represents an enum scope.
   */
  boolean isEnumScope;
  boolean isLambdaOrSingleLineMethod;

  /** does not include annotations, visibility modifiers, etc. */
  int declarationStartLine;
  int declarationStartTokenId;
  int openBraceLine;
  int openBraceTokenId;
  int closeBraceLine;
  int closeBraceTokenId;
  /** for classScope == class name, for methodScope == method signature */
  String typeName;

  // for method hash, first: method declaration tokens: returnType methodName parameters (with without parameter names)
  int declHash;

  // for method hash, second: method body tokens, extremely crucial for detecting modified methods
  int bodyHash;

  // for method hash, third: environment definition, for non-statics: used type names and superclass;
  // for statics: x - NOP (does not have any semantics)
  int envHash;

  @Override
  public int getStartLine() {
    return declarationStartLine;
  }

  @Override
  public int getEndLine() {
    return closeBraceLine;
  }

  @Override
  public ICodeBlockInfo getParent() {
    return parent;
  }

  @Override
  public List<ICodeBlockInfo> getChildren() {
    // Returns a copy, so callers cannot alter the tree through this list.
    return new ArrayList<ICodeBlockInfo>( children );
  }

  /**
   * Shrinks child lists recursively to save memory once the tree is fully built.
   */
  public void trim()
  {
    children.trimToSize();
    for( CodeBlockInfo child : children ) {
      child.trim();
    }
  }

}
