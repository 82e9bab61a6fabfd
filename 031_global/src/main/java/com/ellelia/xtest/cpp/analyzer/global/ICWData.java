/*
 * One collected finding: its rule id, testable, message, and the line and column of its source
 * position.
 */
package com.ellelia.xtest.cpp.analyzer.global;

import com.ellelia.xtest.common.api.ITestableInput;

public interface ICWData {

   public String getMessage();

   public ITestableInput getTestable();

   public String getRuleId();

   public int getLine();

   public int getColumn();
}
