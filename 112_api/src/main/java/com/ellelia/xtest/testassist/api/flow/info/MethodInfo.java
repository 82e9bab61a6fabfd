/*
 * Immutable record of one method: its own id, the id of its owning class, a name, a descriptor
 * string, modifier flags and a line number. It refers to its class only by id, so linking it to a
 * ClassInfo goes through getClassId.
 */
package com.ellelia.xtest.testassist.api.flow.info;

public class MethodInfo {

    /**
     * JVM-internal method names for instance constructors and static initializers.
     */
    public static final String INIT_NAME = "<init>"; // $NON-NLS-1$
    public static final String STATIC_INIT_NAME = "<clinit>"; // $NON-NLS-1$

    private final long _id;
    private final long _classId;
    private final String _name;
    private final String _desc;
    private final int _flags;
    private final int _line;

    public MethodInfo( long id,
                       long classId,
                       String name,
                       String desc,
                       int flags,
                       int line ) {
        _id = id;
        _classId = classId;
        _desc = desc;
        _name = name;
        _flags = flags;
        _line = line;
    }

    public long getId() {
        return _id;
    }

    public long getClassId() {
        return _classId;
    }

    public String getName() {
        return _name;
    }

    public String getDesc() {
        return _desc;
    }

    public int getModifier() {
        return _flags;
    }

    public int getLine() {
        return _line;
    }

    @Override
    public String toString() {
        // Prints name, descriptor and line but not the ids, so two different methods can print the
        // same text.
        StringBuilder strBuf = new StringBuilder();
        strBuf.append( "MethodInfo [" ); // $NON-NLS-1$
        strBuf.append( "_name=" ).append( _name ).append( ", _desc=" ).append( _desc )
            .append( ", _line=" ).append( _line ).append( "]" ); // $NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        return strBuf.toString();
    }
}
