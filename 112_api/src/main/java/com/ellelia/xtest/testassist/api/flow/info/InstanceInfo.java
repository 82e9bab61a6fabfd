/*
 * Immutable record of one object instance: its id, type name, string form and a name. The
 * isShortened flag is only stored beside the string value as given; this class never alters or
 * checks the text itself.
 */
package com.ellelia.xtest.testassist.api.flow.info;

public class InstanceInfo {

    private final long _id;
    private final String _type;
    private final String _stringValue;
    private final String _name;
    private final boolean _isShortened;

    public InstanceInfo( long id, String type, String stringValue, boolean isShortened, String name ) {
        _id = id;
        _type = type;
        _stringValue = stringValue;
        _isShortened = isShortened;
        _name = name;
    }

    public long getId() {
        return _id;
    }

    public String getType() {
        return _type;
    }

    public String getStringValue() {
        return _stringValue;
    }

    public boolean isShortened() {
        return _isShortened;
    }

    public String getName() {
        return _name;
    }
}
