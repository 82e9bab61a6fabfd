/*
 * Resolves a variable by looking up its argument in the map given at construction and returning
 * the value's toString. Unlike the other resolvers here, a miss yields an empty string, not null.
 */
package com.ellelia.xtest.common.variables;

import com.ellelia.xtest.common.api.variables.IDynamicVariableResolver;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.util.Map;

public class MapDynamicVariableResolver extends AbstractDynamicVariableResolver
                implements IDynamicVariableResolver {
        private Map<String, ? extends Object> _resolvingMap = null;

        public MapDynamicVariableResolver(Map<String, ? extends Object> map ) {
                _resolvingMap = map;
        }

        @Override
        public String resolveValue( String sVariableName, String sArgument,
                        IParasoftServiceContext context ) {
                // A null argument returns "" without touching the map.
                if( sArgument == null ) {
                        return "";
                }
                // The variable name is ignored. The map given to the constructor must be non-null
                // by this point.
                Object result = _resolvingMap.get( sArgument );
                if( result == null ) {
                        return "";
                }
                return result.toString();
        }
}
