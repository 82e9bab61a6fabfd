/*
 * Builds complete placeholders for three suppression variables by wrapping each name in VAR_PREFIX
 * and VAR_POSTFIX, so file_name becomes ${file_name}.
 */
package com.ellelia.xtest.common.variables;

/**
 * Variables used by suppressions.
 */
public interface ISuppressionDynamicVariables {
        public static final String VAR_FILE_NAME = IVariablesConstants.VAR_PREFIX
                        + "file_name" + IVariablesConstants.VAR_POSTFIX;

        public static final String VAR_FILE_LOC = IVariablesConstants.VAR_PREFIX
                        + "file_loc" + IVariablesConstants.VAR_POSTFIX;

        public static final String VAR_PROJECT_LOC = IVariablesConstants.VAR_PREFIX
                        + "project_loc" + IVariablesConstants.VAR_POSTFIX;

        /**
         * Collects the three complete placeholders for callers that need to check or replace all
         * of them.
         */
        public static final String[] ALL_VARIABLES = new String[] { VAR_FILE_NAME, VAR_FILE_LOC,
                        VAR_PROJECT_LOC, };
}
