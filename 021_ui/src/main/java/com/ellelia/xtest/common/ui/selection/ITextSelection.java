package com.ellelia.xtest.common.ui.selection;

/**
 * Defines a text selection interface.
 */
public interface ITextSelection extends ISelection {
	/**
	 * Returns the offset of selection
	 * 
	 * @return offset of selection
	 */
	public int getOffset(); 
	
	/**
	 * Returns the length of selection
	 * @return length of selection
	 */
	public int getLength();
	
	/**
	 * Returns the text of selection
	 * @return text of selection
	 */
	public String getText();
}
