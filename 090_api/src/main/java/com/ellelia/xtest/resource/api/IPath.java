package com.ellelia.xtest.resource.api;

/**
 * An IPath represents a location in a resource hierarchy. A path can be either absolute or relative.
 */
public interface IPath {
  /**
   * Compares two objects for equality.
   * 
   * @param obj the object to be compared to this path
   * @return <codeph><i>true</i></codeph> if the objects are the same and
   * <codeph><i>false</i></codeph> if they are different.
   */
  boolean equals(Object obj);

  /**
   * Returns the last segment of this path, or
   * <code>null</code> if it doesn't have one.
   * 
   * @return the last segment of this path or <code>null</code>.
   */
  String lastSegment();

  /**
   * Returns an array of the segments in this path.
   * 
   * @return an array of string segments.
   */
  String[] segments();

  /**
   * Returns a copy of this path with the first <code>count</code> segments
   * removed.
   * 
   * @param count the number of segments to remove.
   * @return IPath a new path
   */
  IPath removeFirstSegments(int count);

  /**
   * Returns a copy of this path with the last <code>count</code> segments
   * removed.
   * 
   * @param count the number of segments to remove.
   * @return IPath a new path
   */
  IPath removeLastSegments(int count);

  /**
   * Returns an OS string representation of this path.
   * 
   * @return String the path as a string in OS format
   */
  String toOSString();

  /**
   * Returns a string representation of this path.
   * 
   * @return String the path as a string
   */
  String toExternalForm();

  /**
   * Appends the given string as a path to this path.
   * 
   * @param sValue The string to be appended
   * @return IPath the new path
   */
  IPath append(String sValue);
}
