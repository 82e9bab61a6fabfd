/*
 * Parses an XML file or stream into a DOM document once, at construction, and then answers queries
 * against it. The queries are space-separated tag paths resolved level by level into element
 * lists, plus static helpers that read an element's leading text and its attributes. Parse
 * failures are logged, not thrown, and leave the document null. Later path queries then return
 * empty lists and record a message that getErrorMessage exposes. Each constructor assigns the
 * optional entity resolver before parsing, because the parse methods read it.
 */
package com.ellelia.xtest.common.xml;

import com.ellelia.xtest.logging.api.ParasoftLogger;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.SAXException;

public class DomTreeUtil {
	
    /**
     * Stays null when parsing failed; findElement checks it before any lookup.
     */
    private Document _document = null; 
    /**
     * Set only on findElement's failure paths and never cleared, so it can describe an earlier
     * call.
     */
    private String _msg = null;
    private final EntityResolver _entityResolver;
    
    public DomTreeUtil(String xmlFilePath){
        this(new File(xmlFilePath));
    }
	
    public DomTreeUtil(File xml_file){
        this(xml_file, null);
    }
    
    public DomTreeUtil(File xml_file, EntityResolver resolver){
        _entityResolver = resolver;
		createDocumentFromXml(xml_file);
    }
    
    public DomTreeUtil(InputStream input_stream){
        this(input_stream, null);
    }
	
    public DomTreeUtil(InputStream input_stream, EntityResolver resolver){
        _entityResolver = resolver;
		createDocumentFromXml(input_stream);
    }
    
	private void createDocumentFromXml(File xml_file) {        
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// no external entities
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false); //$NON-NLS-1$
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false); //$NON-NLS-1$
			DocumentBuilder builder = factory.newDocumentBuilder();
            // When no resolver is given, the builder keeps its default entity resolution.
            if(_entityResolver != null){
                builder.setEntityResolver(_entityResolver);
            }
			_document = builder.parse(xml_file);
		} catch (SAXException sxe) {
			LOGGER.warn(sxe);
		} catch (ParserConfigurationException pce) {
			LOGGER.warn(pce);
		} catch (IOException ioe) {
			LOGGER.warn(ioe);
		}			
	}
	
	private void createDocumentFromXml(InputStream input_stream) {        
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			XMLUtil.disableValidationDTDandNamespaces(factory);
			DocumentBuilder builder = factory.newDocumentBuilder();	
           if(_entityResolver != null){
               builder.setEntityResolver(_entityResolver);
           }
		    _document = builder.parse(input_stream);
		} catch (SAXException sxe) {
			LOGGER.warn(sxe);
		} catch (ParserConfigurationException pce) {
			LOGGER.warn(pce);
		} catch (IOException ioe) {
			LOGGER.warn(ioe);
		} catch (Throwable e) {
            LOGGER.error(e);
        }
	}
	
	public List<Element> findElement(String tag_name){
		if(_document == null){
			_msg = "dom tree has not been created...";
			return new ArrayList<Element> ();
		}
		return findElement(tag_name, null);
	}
	
	public List<Element> findElement(String tag_name, Element elm){
		Element curr_elm = null;
		if(elm == null){
			if(_document == null){
				_msg = "dom tree has not been created";
				return new ArrayList<Element> ();
			}
			curr_elm = _document.getDocumentElement();
		}else{
			curr_elm = elm;
		}
		if(tag_name == null || curr_elm == null){
			_msg = "name of tag is null or dom tree has not been created";
			return new ArrayList<Element> ();
		}
		// A path such as "a b c" is searched level by level, starting from the start element.
		StringTokenizer tokens = new StringTokenizer(tag_name, " ");
		int token_size = tokens.countTokens();
		// A string of only spaces yields no tokens, so this returns an empty list without setting
		// a message.
		if(token_size == 0){
			return new ArrayList<Element> ();
		}
		List<Element> curr_list;
		// getElementsByTagName matches descendants at any depth, not only direct children.
		NodeList list = curr_elm.getElementsByTagName(tokens.nextToken());
		curr_list = getListFromNodeList(list, null);
		// Example: for "item name", with two item elements each holding one name, this loop
		// gathers two name elements. If item elements nest, the inner one's names are found again
		// under the outer one, so the result can hold duplicates.
		while(tokens.hasMoreElements()){
			List<Element> array_list = new ArrayList<Element>();
			String curr_tag_name = tokens.nextToken();
			int curListSize = curr_list.size();
			// If a level matched nothing, later levels loop zero times and the result stays empty.
			for(int j = 0; j < curListSize; j++){
				list = curr_list.get(j).getElementsByTagName(curr_tag_name);
			    array_list = getListFromNodeList(list, array_list);
			}
			curr_list = array_list;
		}		
		printList(curr_list);
		
		return curr_list;
	}

	public String getErrorMessage(){
		return _msg;
	}	
	
	public static String getValueOfElement(Element elm) {
		if (elm != null) {
			// Only the first child is checked, so text that follows a leading element or comment
			// yields "". A null element also yields "".
			Node text_node = elm.getFirstChild();
			if (text_node != null && text_node.getNodeType() == Node.TEXT_NODE) {
				return text_node.getNodeValue();
			}
		}
		return "";
	}	
	
	public static Map<String, String> getAttributes(Element node) {
		Map<String, String> table = new HashMap<String, String>();
		if (node != null) {
			NamedNodeMap map = node.getAttributes();
			int size = map.getLength();
			LOGGER.debug("map size=" + size);
			for (int i = 0; i < size; i++) {
				// The cast holds because an element's attribute map holds only Attr nodes; the
				// keys are the qualified names.
				Attr attr = (Attr) map.item(i);
				table.put(attr.getName(), attr.getValue());
			}
			return table;
		}
		return table;
	}
	
	public static Attr getAttribute(Element node, String name){
		if(node != null){
			NamedNodeMap map = node.getAttributes();
			// Returns null when the attribute is absent or the element is null.
			return (Attr) map.getNamedItem(name);
		}
		return null;
	}
	
	private static void printList(List<Element> list){
		int size = list.size();
		LOGGER.debug("size of list =" + size);
		for(int i = 0; i < size; i++){
			LOGGER.debug("[" + i + ']' + list.get(i).toString());
		}
	}
	
	private static List<Element> getListFromNodeList(NodeList node_list, List<Element> array_list){
		// Appends to the caller's list when one is given, which is how findElement gathers matches
		// from several parents into one list.
		List<Element> list = array_list;
		if(list == null){
			list = new ArrayList<Element>();
		}
		for(int i = 0, size = node_list.getLength(); i < size; i++){
			// The cast relies on getElementsByTagName returning only elements.
			list.add((Element)node_list.item(i));
		}
		return list;
	}
	
	private static final ParasoftLogger LOGGER = ParasoftLogger.getLogger(DomTreeUtil.class);
}
