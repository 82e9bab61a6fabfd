package com.ellelia.xtest.cpp.coverage.clog;

import java.util.Properties;

/**
 * Represents a function being started.
 */
public class FunctionEvent extends Event {
        
		private final int _staticDataFileId;
		private final int _funcDefId;
		
		public FunctionEvent(final int functionCallId, int pid, final int staticDataFileId, final int functionDefId) {
				// The function call id takes the place of the event id.
				super(functionCallId, pid);
				_staticDataFileId = staticDataFileId;
				_funcDefId = functionDefId;
		}
		
		/**
		 * Returns the static data file id.
		 * 
		 * @return the static data file id
		 */
		public int getStaticDataFileId() {
				return _staticDataFileId;
		}
		
		/**
		 * Returns the function definition id.
		 * 
		 * @return the function definition id
		 */
		public int getFuncDefId() {
				return _funcDefId;
		}

		@Override
		protected void debugGetFields(final Properties props) {
				super.debugGetFields(props);
				props.setProperty("MAP_LOCAL_ID", String.valueOf(_staticDataFileId));
				// The dump uses the same key names as member events, so the two can be matched up.
				props.setProperty("FUNC_DEF_ID", String.valueOf(_funcDefId));
		}

		
}
