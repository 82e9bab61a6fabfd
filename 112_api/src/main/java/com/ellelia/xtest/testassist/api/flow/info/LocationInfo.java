/*
 * Pairs a file with an optional source range; the one-argument constructor leaves the range null,
 * so callers of getSourceRange must handle a location with a file but no range.
 */
package com.ellelia.xtest.testassist.api.flow.info;

import com.ellelia.xtest.common.api.ISourceRange;
import com.ellelia.xtest.resource.api.IFile;

public class LocationInfo {

    private final IFile _file;
    private final ISourceRange _sourceRange;

    public LocationInfo( IFile file ) {
        this( file, null );
    }

    public LocationInfo( IFile file, ISourceRange range ) {
        _file = file;
        _sourceRange = range;
    }

    public IFile getFile() {
        return _file;
    }

    public ISourceRange getSourceRange() {
        return _sourceRange;
    }

}
