/*
 * Immutable record of one class: a numeric id, a fully qualified name, a source file, modifier
 * flags and an optional id of a mocked class. The short name and the package are derived on each
 * call by splitting the name at its last dot.
 */
package com.ellelia.xtest.testassist.api.flow.info;

import com.ellelia.xtest.resource.api.IFile;

public class ClassInfo {

    private static final String DEFAULT = "";

    private final long _id;
    private final String _name;
    private final IFile _file;
    private final int _flags;
    /**
     * Stays null when the four-argument constructor is used; it is boxed so that absence is told
     * apart from any id.
     */
    private final Long _mockedId;

    public ClassInfo( long classId,
                      String sClassName,
                      IFile file,
                      int flags ) {
        this( classId, sClassName, file, flags, null );
    }

    public ClassInfo( long classId,
                      String sClassName,
                      IFile file,
                      int flags,
                      Long mockedClassId ) {
        _id = classId;
        _name = sClassName;
        _file = file;
        _flags = flags;
        _mockedId = mockedClassId;
    }

    public long getId() {
        return _id;
    }

    public String getName() {
        return _name;
    }

    public IFile getFile() {
        return _file;
    }

    public Long getMockedId() {
        return _mockedId;
    }

    public String getShortName() {
        // For "a.b.Foo" the last dot is at 3, giving "Foo"; a name with no dot, or one whose only
        // dot is at index 0, is returned unchanged.
        int index = _name.lastIndexOf( '.' );
        return index > 0 ? _name.substring( index + 1 ) : _name;
    }

    public String getPackage() {
        // Unlike getShortName this tests index < 0, so "a.b.Foo" yields "a.b", a dotless name
        // yields the empty default, and ".Foo" yields an empty prefix.
        int index = _name.lastIndexOf( '.' );
        if (index < 0) {
            return DEFAULT;
        }

        return _name.substring( 0, index );
    }

    public int getModifier() {
        return _flags;
    }

    @Override
    public String toString() {
        StringBuilder strBuf = new StringBuilder();
        strBuf.append( "ClassInfo [" ); // $NON-NLS-1$
        strBuf.append( "_name=" ).append( _name ).append( "]" ); // $NON-NLS-1$ //$NON-NLS-2$
        return strBuf.toString();
    }
}
