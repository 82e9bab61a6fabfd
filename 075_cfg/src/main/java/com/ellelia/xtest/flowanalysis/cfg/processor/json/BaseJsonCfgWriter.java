/*
 * Writes the frame of a JSON document that lists CFGs. startCfgs must be called first: it writes
 * the input file's path and opens the "cfgs" array. Subclasses then add entries to that array, and
 * endCfgs closes it.
 */
package com.ellelia.xtest.flowanalysis.cfg.processor.json;

import com.ellelia.xtest.common.api.IFileTestableInput;
import com.ellelia.xtest.flowanalysis.cfg.dumper.PathMapper;
import com.ellelia.xtest.flowanalysis.common.json.BaseJsonWriter;

import java.io.Writer;

public abstract class BaseJsonCfgWriter extends BaseJsonWriter {

  protected final void startCfgs(IFileTestableInput input, Writer out) {
    start(out);
    _json.key("input");
    _json.value(PathMapper.getInstance().unifyPath(input.getFileLocation().getAbsolutePath()));
    _json.key("cfgs");
    _json.array();
  }

  protected final void endCfgs() {
    // The array is closed before end is called, mirroring the order of start and array in
    // startCfgs.
    _json.endArray();
    end();
  }
}
