/*
 * Creates a JSON revision for a file testable input and checks a stored revision against the
 * current file.
 */
package com.ellelia.xtest.flowanalysis.cfg.repository;

import com.ellelia.xtest.common.api.IFileTestableInput;
import com.ellelia.xtest.common.json.JSONObject;

public interface IJsonRevisionHandler {

  public boolean isFileMatchRevision(JSONObject jsonFileContent);

  public JSONObject createJsonRevision(IFileTestableInput testableInput);

}
