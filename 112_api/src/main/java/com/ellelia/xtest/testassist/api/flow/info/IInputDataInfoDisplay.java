/*
 * Turns class, method and instance records into display strings; the boolean flags choose whether
 * the package, owning class, parameters or return type appear in each result.
 */
package com.ellelia.xtest.testassist.api.flow.info;

public interface IInputDataInfoDisplay {

    String format( ClassInfo info, boolean withPackage );

    String format( MethodInfo info, boolean withClass, boolean withParams, boolean withReturnType );

    String formatType( InstanceInfo info, boolean withPackage );

    String formatReturnType( MethodInfo info, boolean withPackage );

    String formatParams( MethodInfo info, boolean withPackage );

    String[] formatParamTypes( MethodInfo info, boolean withPackage );

}
