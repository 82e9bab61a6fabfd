/*
 * Exposes the process environment as variables. The provider reads the native environment once,
 * when its createVariables runs, and turns each NAME=value pair into a static variable. After
 * those it appends one dynamic variable, env_var, whose resolver looks up a single name at
 * resolution time. That resolver reads the native environment live, unless it was built with a
 * fixed map, in which case it reads only that map. If the native call fails, the error is logged,
 * and the list holds no environment entries and contains only env_var.
 */
package com.ellelia.xtest.common.variables;

import com.ellelia.xtest.common.UArrays;
import com.ellelia.xtest.common.api.variables.IDynamicVariableResolver;
import com.ellelia.xtest.common.api.variables.IVariable;
import com.ellelia.xtest.common.nativecode.NativeCodeException;
import com.ellelia.xtest.common.nativecode.NativeEnvironment;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * EnvironmentVariablesResolver.
 */
public class EnvironmentVariablesResolver extends VariablesResolver {

        /**
         * The base class gets a new provider, so the variable list comes from
         * EnvironmentVariablesProvider.createVariables.
         */
        public EnvironmentVariablesResolver() {
                super( new EnvironmentVariablesProvider() );
        }

        //
        // Nested classes
        //

        private static final class EnvironmentVariablesProvider extends AbstractVariablesProvider {

                EnvironmentVariablesProvider() {
                }

                @Override
                protected synchronized List<IVariable> createVariables() {
                        List<IVariable> variables = new ArrayList<IVariable>();
                        // getEnv catches the native failure and returns a fallback array instead.
                        // Because of that, this step either yields the parsed pairs or an empty
                        // map when the array is empty.
                        Map<String, String> env = getVariablesMap( getEnv() );
                        for( Map.Entry<String, String> entry : env.entrySet() ) {
                                variables.add( new StaticVariable( entry.getKey(), entry.getValue() ) );
                        }
                        // env_var is appended after all static entries. Its resolver is built
                        // without a map, so it reads the current native environment on each lookup
                        // rather than this snapshot.
                        variables.add( new DynamicVariable(
                                        IVariablesConstants.ENVIRONMENT_VARIABLE,
                                        Messages.ENVIRONMENT_VARIABLE_DESC,
                                        null,
                                        new EnvironmentVariableResolver() ) );
                        return variables;
                }

                /**
                 * Gets environment variables map.
                 * 
                 * @param asEnvironment the asEnvironment
                 * @return the environment variables map
                 */
                public static Map<String, String> getVariablesMap( String[] asEnvironment ) {
                        // Returns the shared immutable empty map, so callers must not add to the
                        // result.
                        if( UArrays.isEmpty( asEnvironment ) ) {
                                return Collections.emptyMap();
                        }
                        Map<String, String> env = new HashMap<String, String>();
                        for( String sPair : asEnvironment ) {
                                // The split is at the first '=', so "A=b=c" gives key "A" and
                                // value "b=c", and "A=" gives value "". idx > 0 drops entries with
                                // no '=' and entries that start with '=' (an empty name). If a
                                // name repeats, the later value replaces the earlier one.
                                int idx = sPair.indexOf( '=' );
                                if( idx > 0 ) {
                                        env.put( sPair.substring( 0, idx ), sPair.substring( idx + 1 ) );
                                }
                        }
                        return env;
                }

                /**
                 * Logs the stack trace and returns UString.NO_LINES instead of throwing, so
                 * building the variable list never fails here.
                 */
                private static String[] getEnv() {
                        try {
                                return NativeEnvironment.getEnvironment();
                        } catch( NativeCodeException e ) {
                                Logger.getLogger().errorTrace( e );
                                return UString.NO_LINES;
                        }
                }
        }

        /**
         * EnvironmentVariableResolver.
         */
        public static final class EnvironmentVariableResolver extends AbstractDynamicVariableResolver
                        implements IDynamicVariableResolver {
                /**
                 * When null, values come from the native environment at each call. When non-null,
                 * only this map is consulted.
                 */
                private Map<String, String> _map = null;

                public EnvironmentVariableResolver() {
                        _map = null;
                }

                public EnvironmentVariableResolver( Map<String, String> env ) {
                        _map = env;
                }

                @Override
                public String resolveValue(
                        String sVariableName,
                        String sArgument,
                        IParasoftServiceContext context ) {
                        String sEnvVariable = sVariableName;
                        // For env_var itself, the argument carries the name, so env_var with
                        // argument HOME looks up HOME. Any other variable name is looked up as it
                        // stands.
                        if( IVariablesConstants.ENVIRONMENT_VARIABLE.equals( sVariableName ) ) {
                                sEnvVariable = sArgument;
                        }
                        // env_var with no argument has nothing to look up, so it resolves to null.
                        if( sEnvVariable == null ) {
                                return null;
                        }
                        String sResult = null;
                        // A native lookup failure is logged and gives null, the same result as a
                        // name missing from the map.
                        if( _map == null ) {
                                try {
                                        sResult = NativeEnvironment.getEnvironmentVariable( sEnvVariable );
                                } catch( NativeCodeException e ) {
                                        Logger.getLogger().error( e );
                                }
                        } else {
                                sResult = _map.get( sEnvVariable );
                        }
                        return sResult;
                }
        }
}
