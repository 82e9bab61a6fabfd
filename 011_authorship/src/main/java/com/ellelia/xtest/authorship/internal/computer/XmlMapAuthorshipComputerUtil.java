package com.ellelia.xtest.authorship.internal.computer;

import com.ellelia.xtest.authorship.internal.computer.XmlMapAuthorshipComputer.PathAuthorPair;
import com.ellelia.xtest.common.regex.PathMatcher;
import com.ellelia.xtest.common.xml.XMLUtil;
import com.ellelia.xtest.scope.api.authorship.IAuthorshipComputer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Utility class to write and read the xml authorship mapping used by {@link XmlMapAuthorshipComputer}.
 */
public class XmlMapAuthorshipComputerUtil {

	private final AuthorshipServiceComputers _computers;

	/* Constants */

	public static final String AUTHORSHIP_TAG = "authorship";
	public static final String FILE_TAG = "file";
	public static final String PATH_ATTR = "path";
	public static final String AUTHOR_ATTR = "author";

	/**
	 * Creates the utility for provided authorship computers.
	 */
	public XmlMapAuthorshipComputerUtil(AuthorshipServiceComputers computers) {
		_computers = computers;
	}

	/**
	 * Saves provided file-author pairs to xml file that can be used with {@code XmlMapAuthorshipComputer}.
	 * 
	 * @param authorship
	 *            list of {@link PathAuthorPair}
	 * @param outFile
	 *            the file to store pairs
	 * @throws ParserConfigurationException
	 * @throws TransformerException
	 */
	public void dumpAuthorshipSettings(List<PathAuthorPair> authorship, File outFile)
		throws ParserConfigurationException,
			TransformerException {
		DocumentBuilder documentBuilder = XMLUtil.getDocumentBuilderFactory().newDocumentBuilder();
		Document document = documentBuilder.newDocument();
		Element authorshipEl = document.createElement(AUTHORSHIP_TAG);
		document.appendChild(authorshipEl);

		for (PathAuthorPair pathAuthorPair : authorship) {
			Element fileElement = document.createElement(FILE_TAG);
			fileElement.setAttribute(PATH_ATTR, pathAuthorPair.sPath);
			fileElement.setAttribute(AUTHOR_ATTR, pathAuthorPair.sAuthor);
			authorshipEl.appendChild(fileElement);
		}

		TransformerFactory tf = XMLUtil.getTransformerFactory();
		Transformer serializer = tf.newTransformer();
		// Indented output keeps one file element per line so the mapping stays editable by hand.
		serializer.setOutputProperty(OutputKeys.INDENT, "yes");
		// An existing read-only file makes the dump a logged no-op: nothing is written and the
		// computer cache is not reset, so callers get no exception for this case.
		if (outFile.exists() && !outFile.canWrite()) {
			Logger.getLogger()
				.warn(MessageFormat.format("Cannot dump XML document to file:{0}", outFile.getAbsolutePath()));
			return;
		}
		File parentDir = outFile.getParentFile();
		if (parentDir != null) {
			parentDir.mkdirs();
		}
		FileOutputStream outStream = null;
		try {
			// Parent directories are created first because the stream cannot open a file in a
			// missing directory; a failure to open is logged rather than thrown.
			outStream = new FileOutputStream(outFile);
			serializer.transform(new DOMSource(document), new StreamResult(outStream));
		} catch (FileNotFoundException e) {
			Logger.getLogger().warn(e);
		} finally {
			if (outStream != null) {
				try {
					outStream.close();
				} catch (IOException e) {
					Logger.getLogger().warn(e);
				}
			}
		}

		// Runs even when opening the stream failed and was only logged, so the "scope.xmlmap"
		// computer drops cached mappings after every dump attempt that got past the write check.
		resetComputerCache();
	}
	
	/**
	 * Saves provided file-author pairs to xml file that can be used with {@code XmlMapAuthorshipComputer}.
	 * 
	 * @param authorship
	 *            list of {@link PathAuthorPair}
	 * @param sOutFilePath
	 *            path to file where provided data will be stored
	 * @throws ParserConfigurationException
	 * @throws TransformerException
	 */
	public void dumpAuthorshipSettings(List<PathAuthorPair> authorship, String sOutFilePath)
		throws ParserConfigurationException,
			TransformerException {
		dumpAuthorshipSettings(authorship, new File(sOutFilePath));
	}

	/**
	 * Resets cache of {@link XmlMapAuthorshipComputer}.
	 */
	protected void resetComputerCache() {
		// The key must match the key the XML map computer registers under; a null result just
		// skips the reset.
		IAuthorshipComputer xmlBasedScopeComputer = _computers.getComputer("scope.xmlmap");
		if (xmlBasedScopeComputer != null) {
			xmlBasedScopeComputer.resetCache();
		}
	}
	
	/**
	 * Reads list of {@link PathAuthorPair} from provided file.
	 * 
	 * @param sXmlFilePath
	 *            active file path
	 * @param bPrepareEntries
	 *            {@code true} - prepares paths in normalized form to speedup further author matching
	 * @return list of {@link PathAuthorPair}
	 */
	public List<PathAuthorPair> readXmlList(String sXmlFilePath, boolean bPrepareEntries) throws XmlReadFailedException {
		List<PathAuthorPair> result = new ArrayList<PathAuthorPair>();
		File xmlFile = new File(sXmlFilePath);
		// Checked up front so a missing or unreadable file gives a clear message instead of a
		// parser IO error.
		if (!xmlFile.canRead()) {
			throw new XmlReadFailedException("Specified file is not readable: " + xmlFile);
		}
		try {
			SAXParser parser = XMLUtil.createSAXParser();

			DefaultHandler handler = new XmlMappingFileHandler(result, bPrepareEntries);

			parser.parse(xmlFile, handler);
		} catch (ParserConfigurationException | SAXException | FactoryConfigurationError | IOException e) {
			throw new XmlReadFailedException(e);
		}
		return result;
	}

	private static final class XmlMappingFileHandler extends DefaultHandler {
		private final List<PathAuthorPair> _result;
		private final boolean _bPrepareEntries;

		private XmlMappingFileHandler(List<PathAuthorPair> result, boolean prepareEntries) {
			_result = result;
			_bPrepareEntries = prepareEntries;
		}

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) {
			// Elements are matched by qualified name, so a prefixed "file" element is not picked
			// up; nesting under the authorship root is not checked.
			if (FILE_TAG.equals(qName)) {
				String sPath = attributes.getValue(PATH_ATTR);
				String sAuthor = attributes.getValue(AUTHOR_ATTR);
			
				// A file element missing either attribute is skipped silently, so a partly
				// malformed mapping still yields its valid pairs.
				if (sPath != null && sAuthor != null) {
					addPathEntry(sPath, sAuthor, _result, _bPrepareEntries);
				}
			}
		}

		private static void addPathEntry(
			String sPath,
			String sAuthor,
			List<PathAuthorPair> authorshipList,
			boolean bPrepareEntries) {
			// Normalized paths are only useful for matching; when the list will be dumped again,
			// passing false keeps the paths as written.
			if (bPrepareEntries) {
				authorshipList.add(new PathAuthorPair(PathMatcher.normalizePath(sPath), sAuthor));
			} else {
				authorshipList.add(new PathAuthorPair(sPath, sAuthor));
			}
		}
	}

	/**
	 * Exception thrown when the authorship xml file cannot be read.
	 */
	public class XmlReadFailedException extends Exception {
		
		private static final long serialVersionUID = -7730879363945141935L;
	
		public XmlReadFailedException(String message) {
			super(message);
		}

		public XmlReadFailedException(Throwable cause) {
			super(cause);
		}
	}
}
