package com.ellelia.xtest.scontrol.internal.svn.cmd;

import com.ellelia.xtest.scontrol.api.IScmPreferences;
import com.ellelia.xtest.scontrol.api.SourceControlException;
import com.ellelia.xtest.scontrol.api.extensions.ListFilesResult;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SVN list command
 * 
 */
public class SVNList extends SVNCommand {

  /**
   * Recursive by default; the constructor always sets it explicitly.
   */
  private boolean _bRecursive = true;

  /**
   * @param sBaseDir list all files from this dir
   * @param bRecursive if recursive check needed
   * @param sUser name of SVN user, @c null if none
   * @param sPassword @c null
   * @param prefs extension preferences
   */
  public SVNList(final String sBaseDir, final boolean bRecursive, final String sUser, final String sPassword, final IScmPreferences prefs) {
    super(sBaseDir, sUser, sPassword, prefs);
    _bRecursive = bRecursive;
  }

  /**
   * List all files.
   * 
   * @return list of all files
   */
  public String[] list() throws SourceControlException {
    return doList().getFiles();
  }

  /**
   * List all files with detailed info
   * 
   * @return list of all files with detailed info
   */
  public ListFilesResult[] listFull() throws SourceControlException {
    return doList().getResult();
  }

  /**
   * Runs svn list and parses its XML; the returned handler holds both files and directories.
   */
  protected ListHandler doList() throws SourceControlException {
    executeCommand();

    final ListHandler handler = new ListHandler();
    parseXML(new ByteArrayInputStream(getOutputBuffer(), 0, getOutputBufferLength()), handler);
    return handler;
  }

  protected String[] getCommand() {
    if (_bRecursive) {
      // Both forms list at HEAD, so results reflect the repository, not the working copy revision.
      return createCommand(new String[] {"list", "-R", "--xml", "-r", "HEAD", quotedPath()}); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
    } else {
      return createCommand(new String[] {"list", "--xml", "-r", "HEAD", quotedPath()}); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
    }
  }

  protected String getId() {
    return "list"; //$NON-NLS-1$
  }

  /**
   * SAX handler for "svn list --xml". The kind attribute of the current entry decides whether a
   * name is a file or directory.
   */
  private static final class ListHandler extends DefaultHandler {

    private final List<ListFilesResult> _files = new ArrayList<ListFilesResult>();
    private String             _sType  = null;

    private final StringBuffer _chars  = new StringBuffer();

    private static final String NAME = "name"; //$NON-NLS-1$
    private static final String ENTRY = "entry"; //$NON-NLS-1$
    private static final String KIND = "kind"; //$NON-NLS-1$
    private static final String FILE = "file"; //$NON-NLS-1$
    private static final String DIR = "dir"; //$NON-NLS-1$

    public void startElement(final String uri, final String localName, final String qName, final Attributes attributes) throws SAXException {
      super.startElement(uri, localName, qName, attributes);
      if (ENTRY.equals(qName)) {
        _sType = attributes.getValue(KIND);
      }
    }

    /**
     * @return listed files and directories
     */
    public ListFilesResult[] getResult() {
      return _files.toArray(new ListFilesResult[_files.size()]);
    }

    public void endElement(final String uri, final String localName, final String qName) throws SAXException {
      super.endElement(uri, localName, qName);
      // Names under entries of any other kind are skipped.
      if (NAME.equals(qName) && FILE.equals(_sType)) {
        _files.add(ListFilesResult.createFile(_chars.toString().trim()));
      } else if (NAME.equals(qName) && DIR.equals(_sType)) {
        _files.add(ListFilesResult.createDir(_chars.toString().trim()));
      }
      // Cleared after every end tag so only the text of the closing element is read.
      _chars.delete(0, _chars.length());
    }

    public void characters(final char ch[], final int start, final int length) throws SAXException {
      super.characters(ch, start, length);
      final String sValue = new String(ch, start, length);
      _chars.append(sValue);
    }

    /**
     * Filters out directories, keeping only file paths in listing order.
     */
    private String[] getFiles() {
      final ArrayList<String> files = new ArrayList<String>();
      for (final ListFilesResult item : _files) {
        if (item.isFile()) {
          files.add(item.getPath());
        }
      }
      return files.toArray(new String[files.size()]);
    }
  }
}
