package com.ellelia.xtest.scontrol.internal.ccase.cmd;

import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.scontrol.api.IScmPreferences;
import com.ellelia.xtest.scontrol.api.SourceControlException;
import com.ellelia.xtest.scontrol.internal.ccase.CCaseRepositoryProperties;
import com.ellelia.xtest.scontrol.internal.ccase.CCaseUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds and runs cleartool lsstream commands; all results are trimmed or parsed from standard
 * output.
 */
public final class ClearLsStream {
  private ClearLsStream() {
  }

  /**
   * Runs lsstream with no stream name, so the stream comes from the VOB root directory used as the
   * working directory.
   */
  public static String getStreamSelector(final CCaseRepositoryProperties props, final IScmPreferences preferences)
  throws SourceControlException {
    final String[] asCmd = getCommand(null, false);
    final String sSelector = CleartoolCommand.execute(preferences, asCmd, props.getVobRootDirectory());
    Logger.getLogger().info(MessageFormat.format("getStreamSelector({0}): {1}", props.getVobRootDirectory(), sSelector));//$NON-NLS-1$
    return sSelector.trim();
  }

  /**
   * Gets the stream selector for the given stream name.
   * @param props
   * @param preferences
   * @param sStreamName
   * @throws SourceControlException
   * @return the stream selector
   */
  public static String getStreamSelector(final CCaseRepositoryProperties props,
                                         final IScmPreferences preferences,
                                         final String sStreamName)
  throws SourceControlException {
    final String[] asCmd = getCommand(sStreamName, false);
    final String sSelector = CleartoolCommand.execute(preferences, asCmd, props.getVobRootDirectory());
    Logger.getLogger().info(MessageFormat.format("getStreamSelector({0}, {1}): {2}",
                                                 props.getVobRootDirectory(),
                                                 sStreamName,
                                                 sSelector));//$NON-NLS-1$
    return sSelector.trim();
  }

  /**
   * Gets the default delivery stream in the ancestor streams of the given stream name.
   * The last line of the command output is skipped.
   * @param props
   * @param preferences
   * @param sStreamName name of the stream to check, if null default stream will be checked
   * @return stream name or null if there is no parent stream
   * @throws SourceControlException
   */
  public static String getDefaultDeliverStream(final CCaseRepositoryProperties props,
                                               final IScmPreferences preferences,
                                               final String sStreamName)
    throws SourceControlException {
    final String[] asCmd = getCommand(sStreamName, true);
    final String sOutput = CleartoolCommand.execute(preferences, asCmd, props.getVobRootDirectory());
    final List<String> lines = CCaseUtil.getNonEmptyLines(sOutput, true);
    // The loop starts at the second-to-last line, so the last line of the ancestor listing is
    // never taken as the answer; the nearest ancestor above it is searched bottom-up.
    for (int i = lines.size() - 2;  i >= 0; --i) {
      final String sLine = lines.get(i);
      if (sLine.startsWith(STREAM_PREFIX)) {
        String sName = sLine.substring(STREAM_PREFIX.length()); // remove stream: prefix
        final int index = sName.indexOf('@');
        // Index 0 is excluded so a name that starts with '@' stays whole rather than collapsing to
        // an empty string.
        if (index > 0) {
          sName = sName.substring(0, index); // remove vob selector
        }
        Logger.getLogger().debug(MessageFormat.format("Default delivery stream for {0}: {1}", sStreamName, sName));//$NON-NLS-1$
        return sName;
      }
    }

    // Also reached when the output has fewer than two non-empty lines.
    return null;
  }

  /**
   * With a null or empty name the stream argument is left out, and the current directory decides
   * the stream. The format prints one extended name per line.
   */
  private static String[] getCommand(final String sStreamName, final boolean bAncestor) {
    final List<String> cmd = new ArrayList<String>(5);
    cmd.add("lsstream");

    if (bAncestor) {
      cmd.add("-ancestor");
    }

    cmd.add(CleartoolCommand.FMT_FLAG);
    // The format is quoted because it contains a newline escape that must reach the tool as one
    // argument.
    cmd.add(CCaseUtil.quote("%Xn\n"));
    if (UString.isNonEmpty(sStreamName)) {
      cmd.add(sStreamName);
    }
    return cmd.toArray(new String[cmd.size()]);
  }

  private static final String STREAM_PREFIX = "stream:"; //$NON-NLS-1$
}
