/*
 * Builds IArgValue instances through three static factories: a shared null value, a reference
 * carrying an object id, or a plain string. Callers should test isNull rather than compare
 * getValue, because a string value can hold any text, including the same literal the null value
 * returns.
 */
package com.ellelia.xtest.testassist.api.flow.info;

public final class ArgValues {

    public static final String NULL_LITERAL = "null"; // $NON-NLS-1$

    private ArgValues() {}

    public static IArgValue getNull() {
        return NULL;
    }

    /**
     * Ids of zero or below mean no object, so getRefValue(0) or getRefValue(-5) both return the
     * shared null instance and never a RefValue.
     */
    public static IArgValue getRefValue( long curObjId ) {
        if (curObjId <= 0) {
            return getNull();
        }
        return new RefValue( curObjId );
    }

    public static IArgValue getValue( String sVal ) {
        return new StrValue( sVal );
    }

    /**
     * Shared singleton whose getValue returns the null literal and whose getObjectId returns -1.
     */
    private static final IArgValue NULL = new IArgValue() {
        @Override
        public boolean isNull() {
            return true;
        }

        @Override
        public String getValue() {
            return NULL_LITERAL;
        }

        @Override
        public long getObjectId() {
            return -1;
        }
    };

    private static class StrValue implements IArgValue {

        private final String _str;

        StrValue( String str ) {
            _str = str;
        }

        @Override
        public boolean isNull() {
            return false;
        }

        @Override
        public long getObjectId() {
            return -1;
        }

        @Override
        public String getValue() {
            return _str;
        }
    }

    private static class RefValue implements IArgValue {

        private final long _refId;

        RefValue( long refId ) {
            _refId = refId;
        }

        @Override
        public boolean isNull() {
            return false;
        }

        @Override
        public long getObjectId() {
            return _refId;
        }

        /**
         * A reference carries only an id, so its text value is null and getObjectId must be read
         * instead.
         */
        @Override
        public String getValue() {
            return null;
        }
    }
}
