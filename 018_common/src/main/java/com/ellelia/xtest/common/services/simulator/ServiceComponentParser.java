/*
 * Finds bundle directories, meaning subdirectories that contain an OSGI-INF folder, in each plugin
 * location, and parses every .xml file in that folder for scr:component elements. Each element
 * becomes a ServiceComponent tagged with its bundle directory name and filled with its property
 * name/value pairs. A file that fails to parse is logged and skipped, so one bad file does not
 * stop the scan.
 */
package com.ellelia.xtest.common.services.simulator;

import com.ellelia.xtest.common.filters.ITypedFilter;
import com.ellelia.xtest.common.xml.XMLException;
import com.ellelia.xtest.common.xml.XMLUtil;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class ServiceComponentParser {

  private ServiceComponentParser() {
  }

  public static List<ServiceComponent> getAllServiceComponents(File[] pluginsLoc,
      final ITypedFilter<String> bundleFilter) {
    // Adapts a name filter to a directory filter: a null filter accepts everything, a null
    // directory is rejected, and otherwise the directory's file name is tested.
    return getServiceComponents(pluginsLoc, new ITypedFilter<File>() {
      @Override
      public boolean accepts(File file) {
        if (bundleFilter == null) {
          return true;
        }
        if (file == null) {
          return false;
        }
        return bundleFilter.accepts(file.getName());
      }
    });
  }

  public static List<ServiceComponent> getServiceComponents(File[] pluginsLoc,
      ITypedFilter<File> bundleFilter) {
    List<ServiceComponent> result = new ArrayList<>();
    // Results follow the order of the locations, then the directory listing order within each,
    // which File.listFiles does not fix.
    for (File loc : pluginsLoc) {
      List<File> dirs = findBundles(loc, bundleFilter);
      for (File dir : dirs) {
        File infDir = getOSGiInfDir(dir);
        File[] listFiles = infDir.listFiles();
        if (listFiles == null) {
          continue;
        }
        for (File file : listFiles) {
          // Component files are chosen by extension alone; other files under OSGI-INF are ignored.
          if (file.getName().endsWith(".xml")) { //$NON-NLS-1$
            // parse
            try {
              List<ServiceComponent> components = parseComponents(file, dir);
              result.addAll(components);
            } catch (XMLException e) {
              String sMsg =
                  MessageFormat.format("Error parsing: {0} Reason: {1}", file.getAbsolutePath(), //$NON-NLS-1$
                      e.toString());
              Logger.getLogger().error(sMsg);
            }
          }
        }
      }
    }
    return result;
  }

  private static List<ServiceComponent> parseComponents(File componentFile, File bundleDir)
      throws XMLException {
    List<ServiceComponent> result = new ArrayList<>();
    final DocumentBuilderFactory factory = XMLUtil.getDocumentBuilderFactory();

    try {
      DocumentBuilder builder = factory.newDocumentBuilder();
      Document doc = builder.parse(componentFile);
      // Elements are matched on the literal tag name with its scr prefix, so a component declared
      // under another prefix, or with none, is not found.
      NodeList nodeList = doc.getElementsByTagName("scr:component");
      for (int i = 0, nodeLength = nodeList.getLength(); i < nodeLength; i++) {
        final Element /* scr:component */element = (Element)nodeList.item(i);

        final String name = element.getAttribute("name");
        // Any exception while building a component ends parsing of the whole file and discards the
        // components already read from it, because the catch wraps everything in an XMLException.
        final String impl = XMLUtil.findNodeByName(element, "implementation").getAttribute("class");
        final String service =
            XMLUtil.extractFirstElement(XMLUtil.findNodeByName(element, "service")).getAttribute(
                "interface");

        final ServiceComponent comp = new ServiceComponent(name, service, impl, bundleDir.getName());
        final List<Node> propNodes = XMLUtil.findListNodesByName2(element, "property");
        if (propNodes != null) {
          for (Object propNode : propNodes) {
            final Element propElement = (Element)propNode;
            comp.addProperty(propElement.getAttribute("name"), propElement.getAttribute("value"));
          }
        }

        result.add(comp);
      }
      return result;
    } catch (Exception e) {
      throw new XMLException(e.getMessage(), e);
    }
  }

  private static List<File> findBundles(File workspaceDir, ITypedFilter<File> bundleFilter) {
    List<File> result = new ArrayList<>();

    File[] listFiles = workspaceDir.listFiles();
    if (listFiles == null) {
      return result;
    }
    for (File file : listFiles) {
      if (!file.isDirectory()) {
        continue;
      }
      // The filter runs before the OSGI-INF check, so rejected directories are never probed.
      if (bundleFilter != null && !bundleFilter.accepts(file)) {
        continue;
      }
      File infDir = getOSGiInfDir(file);
      if (infDir.isDirectory()) {
        /**
         * It is bundle directory
         */
        result.add(file);
      }
    }
    return result;
  }

  private static File getOSGiInfDir(File projectDir) {
    return new File(projectDir, "OSGI-INF"); //$NON-NLS-1$
  }

}
