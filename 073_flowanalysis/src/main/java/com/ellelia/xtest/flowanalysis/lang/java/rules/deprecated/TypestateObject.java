/*
 * Pairs an arbitrary object with a typestate string; both fields are set only in the constructor
 * and are read through the getters.
 */
package com.ellelia.xtest.flowanalysis.lang.java.rules.deprecated;

public class TypestateObject {
    private Object _object = null;
    private String _sTypestate = null;
    
    public TypestateObject(Object object, String sTypestate) {
        _object = object;
        _sTypestate = sTypestate;
    }
    
    public Object getObject() {
        return _object;
    }
    
    public String getTypestate() {
        return _sTypestate;
    }
    
}
