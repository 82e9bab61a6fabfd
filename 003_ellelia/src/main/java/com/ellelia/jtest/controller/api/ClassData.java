/*
 * Holds an immutable class id, fully qualified class name and file, supplied once through the
 * constructor and read back through getters. Equality and hashing use only the id and the name, so
 * two instances that differ only in their file are equal and hash alike.
 */
package com.ellelia.jtest.controller.api;

import com.ellelia.jtest.context.api.IFile;

import java.util.Arrays;

/**
 * Contains basic information about class, so it can be identified on client side.
 *
 */
public class ClassData {
    private final Integer _classId;
    private final String _sFullQualifiedClassName;
    /**
     * Not compared in equals or hashed in hashCode.
     */
    private final IFile _file;

    public ClassData(Integer classId, String sFullQualifiedClassName, IFile file) {
        _classId = classId;
        _sFullQualifiedClassName = sFullQualifiedClassName;
        _file = file;
    }

    public Integer getClassId() {
        return _classId;
    }

    public String getFullQualifiedClassName() {
        return _sFullQualifiedClassName;
    }

    public IFile getFile() {
        return _file;
    }

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Comparing runtime classes means an instance of a subclass is never equal to a plain
        // ClassData.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        ClassData other = (ClassData) obj;
        if (checkEquals(_classId, other._classId) && checkEquals(_sFullQualifiedClassName, other._sFullQualifiedClassName)) {
            return true;
        }
        return false;
    }

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        return computeHashCode(_classId, _sFullQualifiedClassName);
    }

    private boolean checkEquals(Object obj1, Object obj2) {
        // Two nulls count as equal here, and a null never equals a non-null value.
        if (obj1 == obj2 || (obj1 != null && obj1.equals(obj2))) {
            return true;
        }
        return false;
    }

    private int computeHashCode(Object... objects) {
        // Hashes the same fields that equals compares, so equal instances get equal hashes, and
        // null fields contribute zero.
        return Arrays.hashCode(objects);
    }

}
