package com.ellelia.xtest.coverage;

public interface ICoverageConstants {
   /**
    * Version of line coverage stored in storage descriptor.
    */
   public static final String LINE_COVERAGE_STORAGE_VER1 = Integer.toString( 1 );

   /**
    * Version of decision coverage stored in storage descriptor.
    */
   public static final String DECISION_COVERAGE_STORAGE_VER1 = Integer.toString( 1 );

   /**
    * Name of the property that sets the VFS cleaning period.
    */
   public static final String VFS_CLEAN_PERIOD_PROPERTY_NAME = "parasoft.vfs.clean.period"; //$NON-NLS-1$
   
   /**
    * Name of the property that hides data for coverables marked as runtime.
    */
   public static final String HIDE_RUNTIME_DATA = "parasoft.coverage.hide.runtime.data"; //$NON-NLS-1$
   
   /**
    * Angle brackets mark these as pseudo project names.
    */
   public static final String BINARIES_PROJECT_NAME = "<binaries>"; //$NON-NLS-1$
   public static final String RUNTIME_BINARIES_PROJECT_NAME = "<runtime>"; //$NON-NLS-1$
   
   /**
    * Period of monitoring coverage results storage directory.
    */
   public static final long DEFAULT_MONITORING_PERIOD_IN_SECONDS = 60 * 60;

   /**
    * Constant representing attribute name of the location reference ID. This attribute may be
    * obtained from results like {@link ICoverageInfo} and from attributed testable inputs.
    */
   public static final String COVERAGE_LOCATION_REFERENCE_ATTR_NAME = "cvgLocRef"; //$NON-NLS-1$

}
