/*
 * Builds the ss.exe DIFF command line for one item, given either as a repository path or as a
 * local path. When the command runs, prepareCommand resolves the item with getVSSItem to get its
 * repository spec and, if one applies, its local folder. The folder becomes the run directory
 * unless a version argument containing VERSION_SEPARATOR was set or the item has no local spec; in
 * those two cases the log says repository versions are compared. setDiffVArg is optional, but it
 * has to be called before execution because prepareCommand reads its values only then.
 */
package com.ellelia.xtest.scontrol.internal.vss.cmd.ss;

import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.scontrol.internal.vss.VSSException;
import com.ellelia.xtest.scontrol.internal.vss.VSSSourceControl;
import com.ellelia.xtest.scontrol.internal.vss.VSSStringUtil;
import com.ellelia.xtest.scontrol.internal.vss.VSSUtil;
import com.ellelia.xtest.scontrol.internal.vss.cmd.VSSItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.jawin.COMException;

/**
 * Handle difference between repository path and local one using ss.exe
 *
 */
@SuppressWarnings("nls")
public class VSSDiffCommand extends VSSAbstractShellCommand {
  /**
   * Repository or local path; getVSSItem decides which one it is.
   */
  private String _sPath = null;
  private String _diffVArg = null;
  /**
   * Selects the prefix for _diffVArg; the default 0 is ARG_TYPE_RANGE.
   */
  private int _iType = 0;
  private static final String UNIX_FORMAT_FLAG = "-DU";
  private static final String RANGE_OPTION_FLAG = "-V";
  private static final String LABEL_KEYWORD = "L";
  private static final String DATE_KEYWORD = "d";

  /**
   * Range type
   */
  public static final int ARG_TYPE_RANGE = 0;
  /**
   * Date type
   */
  public static final int ARG_TYPE_DATE = 1;
  /**
   * Label type
   */
  public static final int ARG_TYPE_LABEL = 2;

  public VSSDiffCommand(VSSSourceControl scontrol, String sPath) throws VSSException {
    super(scontrol);
    _sPath = sPath;
  }

  /**
   * Only stores the values; nothing is checked here, and unknown types fall into the range branch.
   * For example, ("X", ARG_TYPE_LABEL) later yields "-VLX".
   */
  public void setDiffVArg(String sArg, int iType) {
    _iType = iType;
    _diffVArg = sArg;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected String[] prepareCommand() throws VSSException {
    // determine what to run
    String sName = null;
    VSSItem item = null;
    try {
      item = getVSSItem(_sPath);
      sName = item.getItem().getSpec();
      // Ties the diff to a local copy only when no VERSION_SEPARATOR appears in the argument and a
      // local spec exists.
      if ((_diffVArg == null || _diffVArg.indexOf(VERSION_SEPARATOR) < 0)
          && UString.isNonEmpty(item.getItem().getLocalSpec())) {
        // get local file path
        File file = new File(item.getItem().getLocalSpec());

        // run in the directory of the local item
        if (file.isFile()) {
          // For a file, ss runs in its parent folder; otherwise the path itself is used as the
          // folder.
          setRunDirectory(file.getParent());
        } else {
          setRunDirectory(file.getAbsolutePath());
        }
        Logger.getLogger().info(
          "compare " + item.getItem().getSpec() + " with local " + file.getAbsolutePath());
      } else {
        // compare remote versions
        Logger.getLogger().info("compare remote versions " + item.getItem().getSpec());
      }

    } catch (COMException come) {
      // Turns a COM failure into a VSSException that carries the Jawin error text.
      throw new VSSException(VSSStringUtil.getJawinErrorMessage(come), come, false);
    } finally {
      // Closes the item on both success and failure; sName was already copied out of it.
      VSSUtil.closeWrappedItem(item);
    }

    // add command part
    List<String> cmd = new ArrayList<String>();
    // Comes from the "vss" client setting, falling back to ss.exe.
    cmd.add(getExecutable());
    cmd.add("DIFF");
    cmd.add(UNIX_FORMAT_FLAG); // unix diff output format
    cmd.add(new StringBuilder()
        .append('"')
        .append(sName)
        .append('"')
        .toString());

    // add auto-refuse flag
    cmd.add(IVSSShellCommand.FLAG_AUTO_REFUSE);

    // add possible authentication info
    String authStr = getAuthCommandString(true);
    // getAuthCommandString returns null when there is no user, and the -Y flag is then left out.
    if (authStr != null) {
      cmd.add(authStr);
    }

    // add types of compare
    if (_diffVArg != null) {
      switch (_iType) {
        case ARG_TYPE_DATE:
          // For example, date argument "X" becomes "-VdX".
          cmd.add(RANGE_OPTION_FLAG + DATE_KEYWORD + _diffVArg);
          break;
        case ARG_TYPE_LABEL:
          cmd.add(RANGE_OPTION_FLAG + LABEL_KEYWORD + _diffVArg);
          break;
        case ARG_TYPE_RANGE:
        default:
          // Range arguments go straight after -V, for example "Y" becomes "-VY".
          cmd.add(RANGE_OPTION_FLAG + _diffVArg);
          break;
      }
    }

    return cmd.toArray(new String[cmd.size()]);
  }

}
