/*
 * Declares the workspace queries used by coverage import: matching reference properties to a
 * testable input, classifying an input against a modification time, and reporting whether any
 * location is modified, missing or unsupported.
 */
package com.ellelia.xtest.coverage;

import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.locations.IImportLocationMatcher;
import com.ellelia.xtest.common.locations.LocationsException;

import java.util.Properties;

public interface IWorkspaceInfoProvider {
   enum Status {
      UpToDate,
      OutdatedImport,
      OutdatedNotImport;
   }
   ITestableInput matchLocation( Properties refProps ) throws LocationsException;

   Status getLocationStatus( ITestableInput input, long lastModified );

   boolean anyModifiedLocations();

   boolean anyMissingLocations();

   boolean anyUnsupportedLocations();

   IImportLocationMatcher getLocationMatcher();
}
