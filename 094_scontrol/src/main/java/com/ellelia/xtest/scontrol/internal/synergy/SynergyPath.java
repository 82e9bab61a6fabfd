package com.ellelia.xtest.scontrol.internal.synergy;

import com.ellelia.xtest.common.PathUtil;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.scontrol.api.IRepositoryPath;

import java.io.File;

/**
 * Repository path kept as one full spec string plus the delimiter used to parse it back.
 */
public final class SynergyPath implements IRepositoryPath {

  private final String _sFullPath;
  private final String _sDelimiter;

  private static final long serialVersionUID = 1L;

  /**
   * Create Synergy repository path object based on full path string. Delimiter between object and
   * version is obtained manually from string.
   * 
   * @param sPath valid Synergy file path
   */
  public SynergyPath(String sPath) {
    // Delimiter detection runs before construction, so sPath must not be null here.
    this(sPath, null, SynergyObjectSpec.findDelimiter(sPath));
  }

  /**
   * Create Synergy repository path object based on full path string.
   * 
   * @param sPath valid Synergy file path
   * @param sDelimiter delimiter used between object and version
   */
  public SynergyPath(String sPath, String sDelimiter) {
    this(sPath, null, sDelimiter);
  }

  /**
   * Create Synergy repository path object.
   */
  public SynergyPath(SynergyObjectSpec spec, String sDelim) {
    this(null, spec, sDelim);
  }

  /**
   * Create Synergy repository path object based on Synergy full path string or separate Synergy
   * object path and specification.
   */
  public SynergyPath(String sPath, SynergyObjectSpec spec, String sDelim) {
    // When sPath is given it is used as the name as is, and any version inside it is kept
    // verbatim.
    _sFullPath = getFullPath(sPath, spec, sDelim);
    _sDelimiter = sDelim;
  }

  @Override
  public String toExternalForm() {
    return _sFullPath;
  }

  /**
   * Returns short display form of full object specification, e.g. instead of
   * <code>file-1:sh:1#42</code> simplified file name <code>file</code> is returned.
   */
  @Override
  public String toDisplayForm() {
    // Note: we assume path is always given with version spec
    final String[] segments = PathUtil.splitPath(_sFullPath);
    // Null segments give an empty form; otherwise the bare file name without version is returned.
    if (segments == null) {
      return ""; //$NON-NLS-1$
    }
    return getFileName();
  }

  /**
   * Return local Synergy object name built out of last component of repository file path
   * (everything between last path separator and version separator).
   *
   * @return simple file name that object spec applies to
   */
  public String getFileName() {
    // Only the last path component is parsed, so directory parts never become the name.
    String sFileSpec = new File(_sFullPath).getName();
    SynergyObjectSpec spec = SynergyObjectSpec.create(sFileSpec, _sDelimiter);
    return spec.getName();
  }

  /**
   * Tells if paths are equal ignoring any revision/version part.
   *
   * @param path path to be compared to
   * @return <code>true</code> if paths are equal ignoring version part
   */
  @Override
  public boolean equalsPath(IRepositoryPath path) {
    if (this == path) {
      return true;
    } else if (!(path instanceof SynergyPath)) {
      return false;
    }
    SynergyPath other = (SynergyPath)path;
    // Both sides get the same fixed version, so paths differing only in version compare equal.
    SynergyObjectSpec spec = getObjectSpec("1"); //$NON-NLS-1$
    SynergyObjectSpec otherSpec = other.getObjectSpec("1"); //$NON-NLS-1$
    return spec.equals(otherSpec);
  }

  /**
   * Parse full path to Synergy file to produce properly formatted Synergy object spec based on file
   * specification and available spec parts, even spec parts missing in full path can be filled.
   *
   * @param sVersion Synergy version to put into returned object spec (possibly <code>null</code>)
   * @return Synergy object specification
   */
  public SynergyObjectSpec getObjectSpec(String sVersion) {
    // for Synergy, version is always specified together with its objects (non-empty),
    // so simple use file name as Synergy object name
    String sFileName = getFileName();
    // get Synergy object specification from full path using default or given delim
    SynergyObjectSpec spec = SynergyObjectSpec.create(this.toExternalForm(), _sDelimiter);
    // override version only if a sensible value is given
    String sResultVersion = UString.isNonEmpty(sVersion) ? sVersion : spec.getVersion();
    // A complete spec takes the bare file name; otherwise the parsed name, which may still contain
    // directories.
    if (spec.isComplete()) {
      return new SynergyObjectSpec(
        sFileName, sResultVersion, spec.getType(), spec.getInstance());
    }
    return new SynergyObjectSpec(
      spec.getName(), sResultVersion, spec.getType(), spec.getInstance());
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    } else if (!(obj instanceof SynergyPath)) {
      return false;
    }
    SynergyPath path = (SynergyPath)obj;
    // Unlike equalsPath, this compares the full string, version included.
    return _sFullPath.equals(path._sFullPath);
  }

  @Override
  public int hashCode() {
    // file version is ignored in path hashcode computation
    return getObjectSpec("1").hashCode(); //$NON-NLS-1$
  }

  @Override
  public String toString() {
    return _sFullPath;
  }

  private static String getFullPath(String sPath, SynergyObjectSpec spec, String sDelim) {
    // Exactly one of sPath or spec must be non-null; with both null this throws.
    String sName = sPath != null ? sPath : spec.getName();
    SynergyObjectSpec fullSpec = new SynergyObjectSpec(
      sName,
      spec != null ? spec.getVersion() : null,
      spec != null ? spec.getType() : null,
      spec != null ? spec.getInstance() : null);
    return fullSpec.toString(sDelim);
  }

}
