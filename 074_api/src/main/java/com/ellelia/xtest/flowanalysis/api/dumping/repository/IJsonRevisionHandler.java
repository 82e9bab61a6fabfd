package com.ellelia.xtest.flowanalysis.api.dumping.repository;

import com.ellelia.xtest.common.api.IFileTestableInput;
import com.ellelia.xtest.common.json.JSONObject;

/**
 * Decides whether a stored JSON record for a source file is still current, and builds such records
 * for newly stored files.
 */
public interface IJsonRevisionHandler {

   /**
    * Checks if json file matches revision of testable input.
    *
    * @return <code>true</code> if files match
    */
   public boolean isFileMatchRevision( JSONObject jsonFileContent );

   /**
    * Generates Json revision based on given file.
    *
    * @param testableInput testable input
    * @return Revision as json object
    */
   public JSONObject createJsonRevision( IFileTestableInput testableInput );
}
