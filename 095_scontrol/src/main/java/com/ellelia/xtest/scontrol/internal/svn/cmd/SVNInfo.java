/*
 * Runs "svn info --xml" for one working-copy path or repository URL, or for a list of repository
 * URLs, and turns the XML output into Info records. getCommand builds the arguments: an optional
 * revision, then each target quoted, with URLs re-encoded by encodeURI. getInfos runs the command
 * through the base class and feeds the captured output to an InfoHandler, which builds one Info
 * per entry element. getInfo keeps only the first record, and Info just holds the parsed values.
 */
package com.ellelia.xtest.scontrol.internal.svn.cmd;

import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.scontrol.api.IScmPreferences;
import com.ellelia.xtest.scontrol.api.SourceControlException;
import com.ellelia.xtest.scontrol.internal.svn.SVNURL;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Utitlity class for getting info about specific file or directory in WC.
 */
public class SVNInfo extends SVNCommand {

  /**
   * Percent-encoded form of ';', applied in encodeURI after the URL has been rebuilt.
   */
  private static final String SEMI_COLON_CODE  = "%3B";                         //$NON-NLS-1$

  private static final String                 INFO     = "info";                         //$NON-NLS-1$
  /**
   * When null or empty, no -r option is added to the command.
   */
  private String _sRevision = null;
  /**
   * When non-null, every URL in this list becomes a command target and getPath is not used to
   * build the command.
   */
  private List<SVNURL> _urlList = null;

  /**
   * @param sPath target file
   * @param sUser username
   * @param sPassword password
   * @param prefs extension preferences
   */
  public SVNInfo(final String sPath, final String sUser, final String sPassword, final IScmPreferences prefs) {
    this(sPath, sUser, sPassword, null, prefs);
  }

  public SVNInfo(final String sPath, final String sUser, final String sPassword, final String sRevision, final IScmPreferences prefs) {
    super(sPath, sUser, sPassword, prefs);
    _sRevision = sRevision;
  }

  public SVNInfo(final List<SVNURL> urlList, final String sUser, final String sPassword, final IScmPreferences prefs) {
    // The first URL becomes the base-class path, so getPath and getInfo's error message refer to
    // it; an empty list makes get(0) throw IndexOutOfBoundsException.
    super(urlList.get(0).toString(), sUser, sPassword, prefs);
    _urlList = urlList;
  }

  /**
   * @see com.ellelia.xtest.scontrol.internal.svn.cmd.SVNCommand#getId()
   */
  protected String getId() {
    return INFO;
  }

  @Override
  protected String getCmdForProfiling(String[] asCommand) {
    return "svn info"; //$NON-NLS-1$
  }

  /**
   * Obtain information for single path specified in contstructor.
   */
  public Info getInfo() throws SourceControlException {
    final List<Info> infos = getInfos();
    // if command passed and no exceptions - then infos have at least one result
    if (infos.size() < 1) {
      throw new SourceControlException("Failed getting svn info for: " + getPath()); //$NON-NLS-1$
    }
    // With a URL list, only the record of the first entry in the output is returned and the rest
    // are dropped.
    return infos.get(0);
  }

  /**
   * Obtain info for all targets passed to constructor.
   */
  public List<Info> getInfos() throws SourceControlException {
    final InfoHandler handler = new InfoHandler();
    // The command must run first because parseXML reads the output buffer filled by
    // executeCommand, using only its first getOutputBufferLength() bytes.
    executeCommand();
    parseXML(new ByteArrayInputStream(getOutputBuffer(), 0, getOutputBufferLength()), handler);
    // Records appear in the order their entry elements close in the output.
    return handler._result;
  }

  /**
   * @see com.ellelia.xtest.scontrol.internal.svn.cmd.SVNCommand#getCommand()
   */
  protected String[] getCommand() {
    final List<String> cmd = new ArrayList<>();
    cmd.add(INFO);
    cmd.add("--xml"); //$NON-NLS-1$
    // For example, revision "120" yields the arguments info --xml -r 120 followed by the targets.
    if (UString.isNonEmpty(_sRevision)) {
      cmd.add("-r");
      cmd.add(_sRevision);
    }

    if (_urlList != null) {
      for (final SVNURL url : _urlList) {
        final String encoded = encodeURI(url.toString());
        cmd.add(quote(encoded));
      }
    } else {
      final String sPath = getPath();
      // Repository URLs are rebuilt and encoded before quoting, while local paths are only quoted.
      if (SVNURL.isURL(sPath)) {
        cmd.add(quote(encodeURI(sPath)));
      } else {
        cmd.add(quote(sPath));
      }
    }
    return createCommand(cmd.toArray(new String[cmd.size()]));
  }

  private static String encodeURI(final String sRepositoryPath)  {
    SVNURL url = new SVNURL(sRepositoryPath);
    // The URL is split into protocol, host, port and path and rebuilt by createURL with the flag
    // set to true, then every ';' becomes %3B, so a path "a;b" ends as "a%3Bb".
    return SVNURL.createURL(url.getProtocol(), url.getHost(), url.getPort(), url.getPath(), true).replaceAll(";", SEMI_COLON_CODE); //$NON-NLS-1$
  }

  /**
   * Read-only holder for one entry, with fields set once in the constructor.
   */
  public static class Info {
    private final String _sRevision;
    private final String _sURL;
    private final String _sRootUrl;
    private final String _sSchedule;
    private final String _sAuthor;
    private final boolean _bIsDir;
    /**
     * Value to compare with getSchedule().
     */
    public static final String SCHEDULE_ADD = "add";

    public Info(final String sRevision, final String sURL, final String sRootUrl, final String sSchedule, final String sAuthor) {
      // Leaves isDir false.
      this(sRevision, sURL, sRootUrl, sSchedule, sAuthor, false);
    }

    public Info(final String sRevision, final String sURL, final String sRootUrl, final String sSchedule, final String sAuthor, final boolean bIsDir) {
      _sRevision = sRevision;
      _sURL = sURL;
      _sRootUrl = sRootUrl;
      _sSchedule = sSchedule;
      _sAuthor = sAuthor;
      _bIsDir = bIsDir;
    }

    public String getRevision() {
      return _sRevision;
    }

    public String getURL() {
      return _sURL;
    }

    public String getRootUrl() {
      return _sRootUrl;
    }

    public String getSchedule() {
      return _sSchedule;
    }

    public String getAuthor() {
      return _sAuthor;
    }

    public boolean isDir() {
      return _bIsDir;
    }
  }

  /**
   * SAX handler whose per-entry fields are filled by child elements and turned into an Info when
   * the entry closes.
   */
  private static final class InfoHandler extends DefaultHandler {
    private String             _sRevision = null;
    private String             _sURL      = null;
    private String             _sRootUrl  = null;
    private String             _sSchedule = null;
    private String             _sAuthor   = null;
    private String             _sKind     = null;

    /**
     * The parser may deliver one element's text in several chunks, so text is collected here and
     * trimmed at the element's end.
     */
    private final StringBuffer _chars  = new StringBuffer();
    private final List<Info> _result = new ArrayList<>();

    private static final String ENTRY = "entry"; //$NON-NLS-1$
    private static final String COMMIT = "commit"; //$NON-NLS-1$
    private static final String REVISION = "revision"; //$NON-NLS-1$

    private static final String URL = "url"; //$NON-NLS-1$
    private static final String ROOT = "root"; //$NON-NLS-1$

    private static final String SCHEDULE = "schedule"; //$NON-NLS-1$
    private static final String AUTHOR = "author"; //$NON-NLS-1$
    private static final String KIND = "kind"; //$NON-NLS-1$
    private static final String KIND_DIR = "dir"; //$NON-NLS-1$

    public void characters(final char ch[], final int start, final int length) throws SAXException {
      super.characters(ch, start, length);
      _chars.append(new String(ch, start, length));
    }

    public void endElement(final String uri, final String localName, final String qName) throws SAXException {
      super.endElement(uri, localName, qName);

      final String sChars = _chars.toString().trim();
      if (URL.equals(qName)) {
        _sURL = sChars;
      } else if (ROOT.equals(qName)) {
        _sRootUrl = sChars;
      } else if (SCHEDULE.equals(qName)) {
        _sSchedule = sChars;
      } else if (AUTHOR.equals(qName)) {
        _sAuthor = sChars;
      } else if (ENTRY.equals(qName)) {
        // Builds a record from the fields set by the children of this entry.
        _result.add(getInfo());
      }

      // Cleared after every end tag, so text from one element never runs into the text of the
      // next.
      _chars.delete(0, _chars.length());
    }

    public void startElement(final String uri, final String localName, final String qName, final Attributes attributes)
                    throws SAXException {
      super.startElement(uri, localName, qName, attributes);
      if (COMMIT.equals(qName)) {
        // The revision comes from the commit element's revision attribute, not from the entry
        // element.
        _sRevision = attributes.getValue(REVISION);
      } else if (ENTRY.equals(qName)) {
        // Revision, URL, schedule and author are reset, so an entry that lacks one of them does
        // not inherit the previous entry's value.
        _sRevision = null;
        _sURL = null;
        _sSchedule = null;
        _sAuthor = null;
        _chars.delete(0, _chars.length());
        // A kind attribute of "dir" later makes isDir() true; any other value or a missing
        // attribute gives false.
        _sKind = attributes.getValue(KIND);
      }
    }

    private Info getInfo() {
      // A missing commit element gives an empty revision rather than null, while a missing URL,
      // root or author is only logged and stays null.
      if (_sRevision == null) {
        _sRevision = "";
      }
      if (_sURL == null) {
        Logger.getLogger().warn("Cannot get URL from svn info");
      }
      if (_sRootUrl == null) {
        Logger.getLogger().warn("Cannot get Root URL from svn info");
      }
      if (_sAuthor == null) {
        Logger.getLogger().warn("Cannot get last change author from svn info");
      }
      return new Info(_sRevision, _sURL, _sRootUrl, _sSchedule, _sAuthor, KIND_DIR.equals(_sKind));
    }
  }

}
