/*
 * Writes the identifiers of an array of method graphs as a JSON list under "cfgID", each entry
 * being an object with a single "id" string taken from the identifier's toString.
 */
package com.ellelia.xtest.flowanalysis.cfg.processor.json;

import com.ellelia.xtest.common.profiler.PerformanceMeter;
import com.ellelia.xtest.flowanalysis.cfg.IMethodCfg;
import com.ellelia.xtest.flowanalysis.cfg.Logger;
import com.ellelia.xtest.flowanalysis.common.dev.UProfiler;

import java.io.Writer;

public class JsonIdsWriter extends BaseJsonCfgWriter {
  
  public void writeCfg( IMethodCfg[] aCfgs, Writer writer ) {
    _WRITE_CFG_AND_LANGS_ID.start();
    try {
      start( writer );
      
      _json.key( "cfgID" );
      _json.array();
      for (int i = 0; i < aCfgs.length; i++) {
        _json.object();
        _json.key( "id" ).value( aCfgs[i].getIdentifier().toString() );
        _json.endObject();
      }
      _json.endArray();
      
      end();
    } catch(Exception e) {
      // Any exception is logged as a warning with its message only and is not rethrown; the
      // finally block still stops the meter.
      Logger.INSTANCE.warn(e.getMessage());
    } finally {
      _WRITE_CFG_AND_LANGS_ID.stop();
    }
  }
  
  private static final PerformanceMeter _WRITE_CFG_AND_LANGS_ID = UProfiler.getMeter("JsonCfgWriter.writeCfgAndLangsId()");
}
