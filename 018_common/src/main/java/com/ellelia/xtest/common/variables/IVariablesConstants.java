package com.ellelia.xtest.common.variables;

/**
 * IVariablesConstants.
 */
public interface IVariablesConstants {
        /**
         * A reference is written as VAR_PREFIX + name + VAR_POSTFIX, for example "${env_var}".
         */
        public static final String VAR_PREFIX = "${"; //$NON-NLS-1$

        public static final String VAR_POSTFIX = "}"; //$NON-NLS-1$

        /**
         * The dynamic variable names below are written without the "${" and "}" delimiters.
         */
        public static final String ENVIRONMENT_VARIABLE = "env_var"; //$NON-NLS-1$

        public static final String ANALYSIS_TYPE_VARIABLE = "analysis_type"; //$NON-NLS-1$

        public static final String CONFIG_NAME_VARIABLE = "config_name"; //$NON-NLS-1$

        public static final String DTP_PROJECT_VARIABLE = "dtp_project"; //$NON-NLS-1$

        public static final String GENERAL_PROJECT_VARIABLE = "general_project"; //$NON-NLS-1$

        public static final String HOST_NAME_VARIABLE = "host_name"; //$NON-NLS-1$

        public static final String USER_NAME_VARIABLE = "user_name"; //$NON-NLS-1$

        public static final String TOOL_NAME_VARIABLE = "tool_name"; //$NON-NLS-1$

        public static final String PROJECT_MODULE_VARIABLE = "project_module"; //$NON-NLS-1$

        public static final String SCONTROL_BRANCH_VARIABLE = "scontrol_branch"; //$NON-NLS-1$

        public static final String SETTING_VARIABLE = "setting"; //$NON-NLS-1$

        public static final String OS_VARIABLE = "os"; //$NON-NLS-1$

        public static final String ARCH_VARIABLE = "arch"; //$NON-NLS-1$

        public static final String EXEC_ENV_VARIABLE = "exec_env"; //$NON-NLS-1$

        public static final String JVM_PROPERTY_VARIABLE = "jvm_prop"; //$NON-NLS-1$

        public static final String TIME_VARIABLE = "time"; //$NON-NLS-1$

        /**
         * This property key holds one of the resolver ids declared below.
         */
        public static final String VARIABLES_RESOLVER_ID_PROPERTY = "resolver.id"; //$NON-NLS-1$

        public static final String ENVIRONMENT_VARIABLES_RESOLVER_ID = "xtest.environment.resolver"; //$NON-NLS-1$

        public static final String DYNAMIC_VARIABLES_RESOLVER_ID = "xtest.dynamic.resolver"; //$NON-NLS-1$

        public static final String STATIC_VARIABLES_RESOLVER_ID = "xtest.static.resolver"; //$NON-NLS-1$

        // the context data projects is used to get the module name variable: ${project_module}
        public static final String PROJECTS_IN_SCOPE_CONTEXT_DATA = "projects.in.scope.context.data"; //$NON-NLS-1$

        // the context data branches is used to get the code branch variable: ${scontrol_branch}
        public static final String BRANCHES_IN_SCOPE_CONTEXT_DATA = "branches.in.scope.context.data"; //$NON-NLS-1$
}
