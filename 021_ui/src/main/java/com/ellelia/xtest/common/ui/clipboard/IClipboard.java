package com.ellelia.xtest.common.ui.clipboard;

/**
 * Interface for clipboard which is able to remember and restore data.
 */
public interface IClipboard {
  
  /**
   * Data type denoting that content is not known or is not recognized as any other values.
   */
  public static final int UNKNOWN_CONTENT = -1;
  /**
   * Data type denoting that content is textual.
   */
  public static final int TEXT_CONTENT = 1;
  /**
   * Data type denoting that content is used for local selection drag-n-drop.
   */
  public static final int LOCAL_SELECTION_CONTENT = 2;
  
  
  /**
   * Sets contents in the clipboard.
   * @param contents Data to put into the clipboard. May not contain <code>null</code> values.
   * Contents should have the same number of values as <code>types</code> array,
   * it is the responsibility of the caller to provide valid types corresponding to content objects.
   * @param types Values from this interface specifying datatypes of data in 
   * the <code>contents</code> array. May not contain invalid values.
   * @throws IllegalArgumentException If any of the arguments are null or invalid.
   */
  public void setContents( Object[] contents, int[] types );
  
  /**
   * Gets the contents of the clipboard for the type specified.
   * @param type Type of data to return. Values specified in this interface.
   * @return Object from the clipboard of a given <code>type</code> or <code>null</code>.
   * @throws IllegalArgumentException If <code>type</code> is not supported by the clipboard.
   * @see #supportsDataType(int)
   */
  public Object getContents( int type );
  
  /**
   * Returns true if <code>type</code> is handled by clipboard.
   */
  public boolean supportsDataType( int type );
  
  /**
   * Disposes all resources used by the clipboard.
   */
  public void dispose();

}
