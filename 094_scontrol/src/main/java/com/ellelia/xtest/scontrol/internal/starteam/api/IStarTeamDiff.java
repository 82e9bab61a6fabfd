/*
 * Computes the edit list between a source stream and either a local file or another stream,
 * optionally ignoring white space; failures surface as StarTeamDiffException or IOException.
 */
package com.ellelia.xtest.scontrol.internal.starteam.api;

import com.ellelia.xtest.scontrol.internal.starteam.STOutputStream;

import java.io.File;
import java.io.IOException;

public interface IStarTeamDiff {

  public IEditList diff(
      STOutputStream sourceStream,
      File targetFile,
      boolean ignoreWhiteSpaces) throws StarTeamDiffException, IOException;

  public IEditList diff(
      STOutputStream sourceStream,
      STOutputStream targetStream,
      boolean ignoreWhiteSpaces) throws StarTeamDiffException, IOException;

}
