package com.ellelia.xtest.dupcode.api;

import com.ellelia.xtest.common.api.IFileTestableInput;
import com.ellelia.xtest.common.api.ITestableInput;

import java.util.Iterator;
import java.util.List;

public interface IDupCodeParser {

  /**
   * Parses the given inputs and passes their tokens to the collector
   * @param collector       token collector
   * @param inputsToAnalyze inputs to analyze
   * @throws ParserException when a problem occurs
   */
  void parse( ITokenCollector collector, List<IFileTestableInput> inputsToAnalyze ) throws ParserException;
    
  /**
   * Returns an iterator for analyzing input grouped in a predefined way
   */
  Iterator<List<ITestableInput>> getGroupingIterator( Iterator<ITestableInput> allInputs );

  /**
   * Cleans up the parser
   */
  void cleanUp();
}
