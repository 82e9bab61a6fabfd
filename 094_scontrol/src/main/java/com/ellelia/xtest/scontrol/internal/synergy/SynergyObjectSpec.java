package com.ellelia.xtest.scontrol.internal.synergy;

import com.ellelia.xtest.common.text.UString;

import java.io.Serializable;

/**
 * Object spec of the form name, delimiter, version, then optional ":type:instance"; equality and
 * hashing go through the default string form.
 */
public final class SynergyObjectSpec implements Serializable {

  private static final String DEFAULT_DELIM = "-";

  public static String DIR_TYPE = "dir";
  public static String PROJECT_TYPE = "project";

  private static final long serialVersionUID = 1L;
  private final String _sName;
  private final String _sVersion;
  private final String _sType;
  private final String _sInstance;

  public SynergyObjectSpec(String sName, String sVersion, String sType, String sInstance) {
    _sName = sName;
    _sVersion = sVersion;
    _sType = sType;
    _sInstance = sInstance;
  }

  public String getName() {
    return _sName;
  }

  public String getVersion() {
    return _sVersion;
  }

  public String getType() {
    return _sType;
  }

  public String getInstance() {
    return _sInstance;
  }

  /**
   * Tells if spec is for file object (not for directory or project).
   *
   * @return <code>true</code> if spec is for file
   */
  public boolean isFile() {
    // A null type counts as a file.
    return !(DIR_TYPE.equals(_sType) || PROJECT_TYPE.equals(_sType));
  }

  /**
   * Tells if object spec is reasonably complete, i.e. it has not <code>null</code> version, type or
   * instance inside (this doesn't mean these values are valid).
   *
   * @return <code>true</code> if object spec seems complete enough
   */
  public boolean isComplete() {
    return _sVersion != null && _sType != null && _sInstance != null;
  }

  /**
   * Converts this object to string, appending version, type and instance when available.
   *
   * @param sVersionDelimiter non-empty string that delimits object name and version
   * @return a string representation of this object
   */
  public String toString(String sVersionDelimiter) {
    // A blank delimiter falls back to "-", so the name and version are never joined with nothing
    // between them.
    if (UString.isEmptyTrimmed(sVersionDelimiter)) {
      sVersionDelimiter = DEFAULT_DELIM;
    }
    StringBuffer sb = new StringBuffer(64);
    sb.append(_sName);
    // Type and instance are written only after a version, and only when both are present; a spec
    // missing either prints as "name-version".
    if (UString.isEmpty(_sVersion)) {
      return sb.toString();
    }
    sb.append(sVersionDelimiter);
    sb.append(_sVersion);
    if (UString.isEmpty(_sType) || UString.isEmpty(_sInstance)) {
      return sb.toString();
    }
    sb.append(':');
    sb.append(_sType);
    sb.append(':');
    sb.append(_sInstance);
    return sb.toString();
  }

  @Override
  public String toString() {
    return toString(DEFAULT_DELIM);
  }

  @Override
  public int hashCode() {
    // Hashing the same string that equals compares keeps the two consistent.
    return toString().hashCode();
  }

  @Override
  public boolean equals(Object obj) {
    if (obj == this) {
      return true;
    }
    if (!(obj instanceof SynergyObjectSpec)) {
      return false;
    }
    return this.toString().equals(((SynergyObjectSpec)obj).toString());
  }

  /**
   * Creates a synergy object specification with automatic determination of proper delimiter between
   * object name and its version.
   *
   * @param sFullSpec object full specification
   * @return created object specification
   */
  public static SynergyObjectSpec create(String sFullSpec) {
    String sDelim = findDelimiter(sFullSpec);
    return create(sFullSpec, sDelim);
  }

  /**
   * Creates object spec from its full specification.
   * 
   * @param sFullSpec proper string representing Synergy object full specification
   * @param sDelim delimiter used between object name and object version
   * @return constructed object spec
   */
  public static SynergyObjectSpec create(String sFullSpec, String sDelim) {
    if (UString.isEmpty(sDelim)) {
      sDelim = findDelimiter(sFullSpec);
    }
    // The last occurrence is used, so a name that itself contains the delimiter stays whole.
    int sep = sFullSpec.lastIndexOf(sDelim);
    // A delimiter at index 0 or absent yields a name-only spec, so "-1" gives name "-1" with no
    // version.
    if (sep <= 0) {
      return new SynergyObjectSpec(sFullSpec, null, null, null);
    }
    String sName = sFullSpec.substring(0, sep);
    String sSpec = sFullSpec.substring(sep + sDelim.length());
    // Split drops trailing empty parts, so "1::" yields just the version.
    String asSpecComponents[] = sSpec.split(":");
    String sVersion = null, sType = null, sInstance = null;
    if (asSpecComponents.length > 0) {
      sVersion = asSpecComponents[0];
    }
    if (asSpecComponents.length > 1) {
      sType = asSpecComponents[1];
    }
    if (asSpecComponents.length > 2) {
      sInstance = asSpecComponents[2];
    }
    return new SynergyObjectSpec(sName, sVersion, sType, sInstance);
  }

  /**
   * Walks back from the version to find the character before it; for "a.c-1:ascii:2" the version
   * "1" is preceded by "-". Returns "-" when no digits precede the second-to-last colon.
   */
  static String findDelimiter(String sObjectSpec) {
    // find first substring containing type and instance
    int ridx = sObjectSpec.lastIndexOf(':');
    // Without a colon the whole string is searched.
    if (ridx <= 0) {
      ridx = sObjectSpec.length();
    }
    // find first substring containing version and label
    ridx = sObjectSpec.lastIndexOf(':', ridx - 1);
    if (ridx <= 0) {
      ridx = sObjectSpec.length();
    }
    // now assert that this string is version followed by delimiter
    boolean bVersionFound = false;
    StringBuilder sbPath = new StringBuilder(sObjectSpec.substring(0, ridx));
    int pos = sbPath.length() - 1;
    // skip numbers and dots
    while (pos >= 0 && isVersion(sbPath.charAt(pos))) {
      bVersionFound = true;
      --pos;
    }
    // A string made only of digits and dots has no delimiter before it.
    if (!bVersionFound || pos < 0) {
      return DEFAULT_DELIM; // no version found
    }
    // char at pos should be the delimiter
    char delim = sbPath.charAt(pos);
    // A label like "1#abc" ends the version run at '#'; skip the label to reach the real
    // delimiter.
    if (delim == '#') {
      // try with label introduced with '#'
      --pos;
      while (pos >= 0 && isLabel(sbPath.charAt(pos))) {
        --pos;
      }
      if (pos < 0) {
        return DEFAULT_DELIM; // no delimiter found
      }
      delim = sbPath.charAt(pos);
    }
    return String.valueOf(delim);
  }

  private static boolean isVersion(char c) {
    return Character.isDigit(c) || c == '.';
  }

  private static boolean isLabel(char c) {
    return Character.isJavaIdentifierPart(c);
  }
}
