package com.ellelia.xtest.common.process;

public interface IParasoftStreamMonitor {

  /**
   * Add new output streams listener.
   *
   * @param listener - listener to add.
   */
  void addListener( IParasoftStreamListener listener );

  /**
   * Remove stream listener.
   *
   * @param listener - listener to remove.
   */
  void removeListener( IParasoftStreamListener listener );

  /**
   * Returns concatenated and manually flushed content.
   *
   * @return output stream contents
   * @throws UnsupportedOperationException if <code>bCollectContents</code> is
   *         <code>false</code>.
   */
  String getContents();

  /**
   * Set stream preprocessor.
   *
   * @param preprocessor preprocessor.
   */
  default void setPreprocessor( IParasoftStreamPreprocessor preprocessor ) {
    // doNothing
  }

}
