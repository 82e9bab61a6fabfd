package com.ellelia.xtest.common.ui.editors.text;

import com.ellelia.xtest.common.api.ISourceRange;

/**
 * A document service. An <code>IDocument</code> is similar to an text editor
 * without any graphical capabilities. It supports relative line based text
 * access, the selection of partitions (lines, blocks or characters) is the
 * responsibility of the implementation.
 */
public interface IDocument {

  /**
   * Returns the text between two offsets
   * @param nStartOffset start offset of text to be returned
   * @param nEndOffset end offset of text to be returned
   * @return text between provided offsets
   * @throws DocumentException
   */
  String getText( int nStartOffset, int nEndOffset ) 
    throws DocumentException;

  /**
   * Returns the text of whole document
   * @return whole text of document
   * @throws DocumentException
   */
  String getText() 
    throws DocumentException;

  /**
   * Returns the start offset of a line relative to the start of the document. 
   * The first line of a document has a start offset of 0.  
   *
   * @param nLine a line number relative to the start of the document
   * @return the start offset of the given line relative to the start of the document 
   * @throws DocumentException if no such line number exists in the document or line has invalid start offset value (negative)
   */
  int getLineStartOffset( int nLine )
    throws DocumentException;

  /**
   * Returns the end offset of a line relative to the start of the document.
   * @param nLine a line number relative to the start of the document
   * @return the end offset of the given line relative to the start of the document
   * @throws DocumentException if no such line number exists in the document or line has invalid end offset value (lower than the start offset value)
   */
  int getLineEndOffset( int nLine )
    throws DocumentException; 

  /**
   * Replaces the given text at the given offset with a new text. 
   *
   * @param nOffset the offset of the replace operation
   * @param nLength the length of the replace operation
   * @param sText the substitution text
   * @throws DocumentException
   */
  void replaceText( int nOffset, int nLength, String sText )
    throws DocumentException;

  /**
   * Replaces the given text at the given offset with a new text.
   * @param range the range which (part) should be replaced
   * @param sText the substitution text
   * @throws DocumentException
   */
  void replaceText( ISourceRange range, String sText )
    throws DocumentException;
}
