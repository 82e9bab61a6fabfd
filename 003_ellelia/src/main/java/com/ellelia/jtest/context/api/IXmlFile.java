package com.ellelia.jtest.context.api;

/**
 * An xml file of a tested project (e.g. a Spring configuration).
 */
public interface IXmlFile extends IFile {
}
