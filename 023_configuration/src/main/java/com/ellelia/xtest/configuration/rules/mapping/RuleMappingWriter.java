/*
 * Serializes an IRuleMap into a DOM document rooted at rulemap, writing category elements first,
 * then rule elements, then clone elements, to a stream or file. The attribute names match those
 * RuleMappingParser reads, so a written map can be parsed back. Any failure while building or
 * writing the document is rethrown as an IOException whose cause is the original exception.
 */
package com.ellelia.xtest.configuration.rules.mapping;

import com.ellelia.xtest.common.io.IOUtils;
import com.ellelia.xtest.common.xml.XMLException;
import com.ellelia.xtest.common.xml.XMLUtil;
import com.ellelia.xtest.common.xml.XMLWriteException;
import com.ellelia.xtest.configuration.api.rules.mapping.ICategoryMapping;
import com.ellelia.xtest.configuration.api.rules.mapping.IRuleClone;
import com.ellelia.xtest.configuration.api.rules.mapping.IRuleMap;
import com.ellelia.xtest.configuration.api.rules.mapping.IRuleMapping;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Writer of mapping files.
 */
public final class RuleMappingWriter {

  private RuleMappingWriter() {
    // disable creation of instances
  }

  /**
   * Produces a file that holds only an empty rulemap root.
   */
  public static void createRuleMap(File file) throws IOException {
    writeRuleMap(new DefaultRuleMap(), file);
  }

  /**
   * The file stream is closed in the finally block whether writing succeeds or throws.
   */
  public static void writeRuleMap(IRuleMap rm, File file) throws IOException {
    OutputStream fos = null;
    try {
      fos = new FileOutputStream(file);
      writeRuleMap(rm, fos);
    } finally {
      IOUtils.close(fos);
    }
  }

  /**
   * The parser keeps categories, rules and clones in separate lists, so the order they are written
   * in does not change what is read back.
   */
  public static void writeRuleMap(IRuleMap rm, OutputStream out) throws IOException {
    try {
      Document doc = XMLUtil.getCleanXmlDocument();
      Element root = XMLUtil.createChildElement(doc, doc, "rulemap");
      handleCategoryMap(rm, doc, root);
      handleRuleMap(rm, doc, root);
      handleRuleClones(rm, doc, root);
      XMLUtil.writeXmlDocument(doc, out);
    } catch(Exception exc) {
      IOException ioe = new IOException(exc.getMessage());
      ioe.initCause(exc);
      throw ioe;
    }
  }

  private static void handleRuleMap(IRuleMap rm, Document doc, Element root)
  throws XMLWriteException,
      XMLException {
    Iterator<IRuleMapping> iter = rm.getRuleMappings().iterator();
    while(iter.hasNext()) {
      IRuleMapping mapping = iter.next();
      String oldId = mapping.getOriginalId();
      String newId = mapping.getNewId();
      String header = mapping.getHeader();
      int sev = mapping.getSeverity();
      Element e = XMLUtil.createChildElement(doc, root, "rule");

      // newId is left out when null, so the parser reads it back as null.
      if (newId != null) {
        XMLUtil.setAttribute(e, "newId", newId);
      }
      XMLUtil.setAttribute(e, "id", oldId);
      XMLUtil.setAttribute(e, "header", header);
      // Negative severities, such as the unset value -1, are not written, so reading them back
      // gives -1 again.
      if(sev >= 0) {
        XMLUtil.setAttribute(e, "severity", String.valueOf(sev));
      }
    }
  }

  private static void handleRuleClones(IRuleMap rm, Document doc, Element root)
  throws XMLWriteException,
      XMLException {
    Iterator<IRuleClone> iter = rm.getRuleClones().iterator();
    while(iter.hasNext()) {
      IRuleClone clone = iter.next();
      String oldId = clone.getOriginalId();
      String newId = clone.getNewId();
      String header = clone.getHeader();
      int sev = clone.getSeverity();
      Element e = XMLUtil.createChildElement(doc, root, "clone");
      // newId is always written because the parser drops clones without it. header is optional
      // here.
      XMLUtil.setAttribute(e, "newId", newId);
      XMLUtil.setAttribute(e, "id", oldId);
      if (header != null) {
        XMLUtil.setAttribute(e, "header", header);
      }
      if(sev >= 0) {
        XMLUtil.setAttribute(e, "severity", String.valueOf(sev));
      }
    }
  }

  private static void handleCategoryMap(IRuleMap rm, Document doc, Element root)
  throws XMLWriteException,
      XMLException {
    Iterator<ICategoryMapping> iter = rm.getCategoryMappings().iterator();
    while(iter.hasNext()) {
      ICategoryMapping mapping = iter.next();
      String id = mapping.getCategoryId();
      String desc = mapping.getDescription();
      // Both attributes are written, since the parser skips categories lacking either id or
      // description.
      Element e = XMLUtil.createChildElement(doc, root, "category");
      XMLUtil.setAttribute(e, "id", id);
      XMLUtil.setAttribute(e, "description", desc);
    }
  }
}
