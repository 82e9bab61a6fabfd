package com.ellelia.jtest.context.api;

/**
 * A file holding a JVM type: a source or a class file.
 */
public interface IBaseJvmFile extends IFile {

  /**
   * @return qualified name of the type, e.g. <code>com.acme.Foo</code>
   */
  String getQualifiedName();
}
