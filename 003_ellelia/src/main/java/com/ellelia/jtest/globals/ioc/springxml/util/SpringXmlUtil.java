package com.ellelia.jtest.globals.ioc.springxml.util;

import com.ellelia.jtest.database.entities.GSpringBean;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Reads the beans of Spring XML configuration files.
 */
public final class SpringXmlUtil {

  private SpringXmlUtil() {}

  /**
   * Reads the beans (<code>bean</code> elements with a class) of the file and of the files it
   * imports; a file already read (listed in <code>cycleProtection</code>) is skipped.
   *
   * @param sProjectId id of the project of the file
   * @param file the configuration file
   * @param cycleProtection canonical paths of the files read so far; the read files are added
   * @return the beans, empty if the file is not a Spring configuration or cannot be read
   */
  public static List<GSpringBean> loadBeans( String sProjectId, File file, List<String> cycleProtection ) {
    List<GSpringBean> beans = new ArrayList<GSpringBean>();
    String sPath;
    try {
      // The canonical path makes a file reached through different relative paths, such as
      // "../conf/beans.xml", give the same key in cycleProtection.
      sPath = file.getCanonicalPath();
    } catch( IOException e ) {
      // If the path cannot be made canonical, the absolute path is the key instead.
      sPath = file.getAbsolutePath();
    }
    // A file already read gives no beans, so an import cycle or a file imported twice ends the
    // recursion here. A missing file or a directory also gives an empty list.
    if( cycleProtection.contains( sPath ) || !file.isFile() ) {
      return beans;
    }
    // The path is listed before parsing, so a file that imports itself stops at the check above. A
    // file that fails to parse also stays listed.
    cycleProtection.add( sPath );
    Document document;
    try {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      factory.setFeature( XMLConstants.FEATURE_SECURE_PROCESSING, true );
      // A file with a DOCTYPE declaration makes parse throw, so it gives no beans.
      factory.setFeature( "http://apache.org/xml/features/disallow-doctype-decl", true ); //$NON-NLS-1$
      // Without namespace awareness, getLocalName returns null for every element, and no root or
      // child would match.
      factory.setNamespaceAware( true );
      DocumentBuilder builder = factory.newDocumentBuilder();
      document = builder.parse( file );
    } catch( ParserConfigurationException | SAXException | IOException e ) {
      Logger.getLogger().debug( "Not a readable XML file: " + sPath, e ); //$NON-NLS-1$
      return beans;
    }
    Element root = document.getDocumentElement();
    if( root == null || !"beans".equals( root.getLocalName() ) ) { //$NON-NLS-1$
      return beans;
    }
    NodeList children = root.getChildNodes();
    // Only direct children of the root are read; beans nested deeper are not collected.
    for( int i = 0; i < children.getLength(); i++ ) {
      Node node = children.item( i );
      if( !(node instanceof Element) ) {
        continue;
      }
      Element element = (Element)node;
      // getAttribute returns an empty string for a missing attribute, so bean elements without a
      // class are skipped.
      if( "bean".equals( element.getLocalName() ) && !element.getAttribute( "class" ).isEmpty() ) { //$NON-NLS-1$ //$NON-NLS-2$
        GSpringBean bean = new GSpringBean();
        bean.setProjectId( sProjectId );
        String sId = element.getAttribute( "id" ); //$NON-NLS-1$
        // The id is preferred. Without one, the name is used, and it may itself be empty.
        bean.setBeanId( sId.isEmpty() ? element.getAttribute( "name" ) : sId ); //$NON-NLS-1$
        bean.setClassName( element.getAttribute( "class" ) ); //$NON-NLS-1$
        bean.setFilePath( sPath );
        beans.add( bean );
      } else if( "import".equals( element.getLocalName() ) ) { //$NON-NLS-1$
        String sResource = element.getAttribute( "resource" ); //$NON-NLS-1$
        // Resources with a colon, such as "classpath:other.xml", are not followed. Only paths
        // relative to this file's directory are read.
        if( !sResource.isEmpty() && !sResource.contains( ":" ) ) { //$NON-NLS-1$
          // The recursion shares cycleProtection, so each file is read at most once per top-level
          // call.
          beans.addAll( loadBeans( sProjectId, new File( file.getParentFile(), sResource ), cycleProtection ) );
        }
      }
    }
    return beans;
  }
}
