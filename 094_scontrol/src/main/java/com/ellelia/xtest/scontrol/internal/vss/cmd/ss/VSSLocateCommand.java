/*
 * Lists VSS items under the repository root whose name, repository spec or local spec fits a
 * pattern. The constructor turns ILookupOptions bits into the item-type mask given to
 * VSSFileListCommand: 4 for files and 2 for projects, ORed together. It installs SimpleFilter when
 * EXACT_MATCH is set. Because REGEXP_MATCH is zero, any flags without EXACT_MATCH select
 * RegExpFilter. Each filter checks only the properties whose MATCH_ flags are set.
 */
package com.ellelia.xtest.scontrol.internal.vss.cmd.ss;

import com.ellelia.xtest.scontrol.internal.vss.VSSRepositoryCredentials;
import com.ellelia.xtest.scontrol.internal.vss.VSSRepositoryProperties;
import com.ellelia.xtest.scontrol.internal.vss.cmd.VSSFileListCommand;
import com.ellelia.xtest.scontrol.internal.vss.cmd.VSSServerOption;
import com.ellelia.xtest.scontrol.internal.vss.cmd.jawin.IVSSItem;

import java.util.Set;
import java.util.regex.Pattern;

import org.jawin.COMException;

/**
 *
 * Locate command for VSS
 *
 */
public final class VSSLocateCommand extends VSSFileListCommand {

  /**
   * Case-insensitive equality test. accept returns 2 on a match, and 1 otherwise or when reading
   * the item throws COMException.
   */
  protected static class SimpleFilter implements IListFilter {

    private final String _sValue;
    private final boolean _bMatchLocalSpec;
    private final boolean _bMatchSpec;
    private final boolean _bMatchName;
    /**
     * A null set means nothing is excluded.
     */
    private Set _ignoredPaths;

    /**
     * Filter for complete matching
     *
     * @param sValue
     * @param flags
     *          properties to match
     */
    public SimpleFilter(String sValue, int flags, Set ignoredResources) {
      _sValue = sValue;
      // For example, flags 0x0024 (EXACT_MATCH with MATCH_VSS_NAME) set only _bMatchName.
      _bMatchLocalSpec = (flags & ILookupOptions.MATCH_LOCAL_PATH) != 0x00;
      _bMatchSpec = (flags & ILookupOptions.MATCH_VSS_PATH) != 0x00;
      _bMatchName = (flags & ILookupOptions.MATCH_VSS_NAME) != 0x00;
      _ignoredPaths = ignoredResources;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int accept(IVSSItem item) {
      try {
        // The ignored set applies only to the spec test and is looked up with the lowercased spec,
        // so entries must be lowercase to exclude anything. An item matching by name or local spec
        // is accepted even if its spec is ignored.
        if ((_bMatchName && _sValue.equalsIgnoreCase(item.getName())) ||
            (_bMatchSpec && _sValue.equalsIgnoreCase(item.getSpec())
                && (_ignoredPaths == null || !_ignoredPaths
                    .contains(item.getSpec().toLowerCase()))) ||
            (_bMatchLocalSpec && _sValue.equalsIgnoreCase(item.getLocalSpec()))) {
          // matched
          return 2;
        }
      } catch (COMException e) { // $JL-EXC$
        // ignore wrong parameters
        return 1;
      }

      return 1;
    }

  }

  /**
   * Case-insensitive regular-expression test over the selected properties. accept returns 0 on a
   * match, and 1 otherwise or on COMException.
   */
  protected static class RegExpFilter implements IListFilter {

    private final Pattern _matcher;
    private final boolean _bMatchLocalSpec;
    private final boolean _bMatchSpec;
    private final boolean _bMatchName;

    /**
     * Filter for regular expression matching
     *
     * @param sRegexp
     * @param flags
     *          properties to match
     */
    public RegExpFilter(String sRegexp, int flags) {
      // An invalid expression throws PatternSyntaxException here, while the command is being
      // built.
      _matcher = Pattern.compile(sRegexp, Pattern.CASE_INSENSITIVE);

      _bMatchLocalSpec = (flags & ILookupOptions.MATCH_LOCAL_PATH) != 0x00;
      _bMatchSpec = (flags & ILookupOptions.MATCH_VSS_PATH) != 0x00;
      _bMatchName = (flags & ILookupOptions.MATCH_VSS_NAME) != 0x00;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int accept(IVSSItem item) {
      try {
        // matches() requires the whole value to fit, so "foo" does not accept "foo.txt" but
        // "foo.*" does.
        if ((_bMatchName && _matcher.matcher(item.getName()).matches()) ||
            (_bMatchSpec && _matcher.matcher(item.getSpec()).matches()) ||
            (_bMatchLocalSpec && _matcher.matcher(item.getLocalSpec()).matches())) {
          // matched
          return 0;
        }
      } catch (COMException e) { // $JL-EXC$
        // ignore wrong parameters
        return 1;
      }

      return 1;
    }

  }

  /**
   *
   * @param props
   * @param creds
   * @param sPattern
   * @param flags
   *          combination of ILookupOptions flags
   */
  public VSSLocateCommand(VSSRepositoryProperties props, VSSRepositoryCredentials creds,
    String sPattern, int flags, Set ignoredPaths) {
    // item types to list: 4 for files, 2 for projects
    super(new VSSServerOption(props, creds),
        ((flags & ILookupOptions.LOCATE_FILE) != 0x00 ? 4
            : 0x00) |
            ((flags & ILookupOptions.LOCATE_PROJECT) != 0x00 ? 2
                : 0x00),
        true);
    // Only the exact filter receives ignoredPaths. For example, flags 0x0009 (LOCATE_FILE with
    // MATCH_VSS_PATH) give type mask 4 and a regexp test against the spec.
    if ((flags & ILookupOptions.EXACT_MATCH) != 0x00) {
      // exact match
      setFilter(new SimpleFilter(sPattern, flags, ignoredPaths));
    } else {
      // regexp match
      setFilter(new RegExpFilter(sPattern, flags));
    }
    // The search always starts from the repository root in the properties.
    setRepositoryPath(props.getRepositoryRoot());
  }

}
