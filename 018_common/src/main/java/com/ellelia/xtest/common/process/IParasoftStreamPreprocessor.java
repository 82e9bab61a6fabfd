package com.ellelia.xtest.common.process;

/**
 * Each input line may become zero or more output lines.
 */
public interface IParasoftStreamPreprocessor {

  /**
   * Stream line preprocessor.
   *
   * @param sInput line to process.
   * @return processed line.
   */
  String[] preprocess( String sInput );

  /**
   * End of stream callback.
   *
   * @return array of strings to be added before end of stream.
   */
  String[] endOfStream();

}
