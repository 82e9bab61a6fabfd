package com.ellelia.xtest.cbt.license;

import java.nio.file.Path;

/**
 * Creates licensing engines of one type.
 */
public interface EngineFactory {

  /**
   * @return the type of the engines this factory creates
   */
  EngineType getType();

  /**
   * Creates and starts an engine.
   *
   * @param installDir the installation directory the engine loads its libraries from
   * @param workingDir a writable directory for the engine's files
   * @return the running engine; the caller closes it
   * @throws EngineException if the engine cannot be started
   */
  Engine createEngine( Path installDir, Path workingDir ) throws EngineException;

}
