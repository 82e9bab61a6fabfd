package com.ellelia.xtest.common.ui;

/**
 * Interface to clipboard manipulation service.
 */
public interface IClipboard
{
  /**
   * Set a collection of data objects as clipboard content.
   *
   * @param data the data objects
   * @param dataTypes the types of the data objects
   */
  public void setContents( Object[] data, DataType[] dataTypes );

  /**
   * Extract a single data object from the clipboard of a given type.
   */
  public Object getContents( DataType type );

  /**
   * Enum data type for serialization and deserialization.
   */
  public enum DataType
  {
    /**
     * Plain text.
     */
    Text
  }
}
