/*
 * Holds the description strings for the dynamic variables as public static fields. The static
 * block passes this class to initMessages the first time the class is used, so that call runs
 * before any provider reads a field.
 */
package com.ellelia.xtest.common.variables;

import com.ellelia.xtest.common.nls.NLS;

/**
 * Messages.
 */
final class Messages extends NLS {
        static {
                initMessages( Messages.class );
        }

        private Messages() {}

        public static String CONFIG_NAME_VARIABLE_DESC;

        public static String ANALYSIS_TYPE_VARIABLE_DESC;

        public static String USER_NAME_VARIABLE_DESC;

        public static String TOOL_NAME_VARIABLE_DESC;

        public static String EXEC_ENV_VARIABLE_DESC;

        public static String JVM_PROPERTY_VARIABLE_DESC;

        public static String PROJECT_MODULE_VARIABLE_DESC;

        public static String SCONTROL_BRANCH_VARIABLE_DESC;

        public static String ENVIRONMENT_VARIABLE_DESC;

        public static String DTP_PROJECT_VARIABLE_DESC;

        public static String TIME_VARIABLE_DESC;
}
