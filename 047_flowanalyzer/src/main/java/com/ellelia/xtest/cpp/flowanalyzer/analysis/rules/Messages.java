package com.ellelia.xtest.cpp.flowanalyzer.analysis.rules;

import com.ellelia.xtest.flowanalysis.common.nls.ExternalNLS;

/**
 * Messages of the package, filled from the <code>res/messages.properties</code> bundle of the
 * package when the class loads; each field name is a key of the bundle.
 */
public final class Messages extends ExternalNLS {

  static {
    initExternalMessages( Messages.class );
  }

  private Messages() {}

  public static String PathStart_POINT;
  public static String MEMOPT_PointMessage;
  public static String MEMOPT_ViolationMessage;
  public static String THREAD_DESTROYES_SYNCHRONIZATION_OBJECTS_POINT;
  public static String THREAD_DATA_RACE_CAUSE;
  public static String THREAD_DESTROYES_SYNCHRONIZATION_OBJECTS_MESSAGE;
  public static String SIGNAL_HANDLER_NAME;
  public static String CAUSE_MESSAGE_HANDLER;
  public static String PATHBUF_PointMessage;
  public static String PATHBUF_ViolationMessage;
  public static String INVALID_MEMORY_DEALLOCATION_RULE_USAGE;
  public static String INVALID_MEMORY_DEALLOCATION_RULE_SOURCE;
  public static String INVALID_MEMORY_DEALLOCATION_RULE_VALUE;
  public static String INVALID_MEMORY_DEALLOCATION_RULE_MESSAGE;
  public static String INVALID_MEMORY_DEALLOCATION_ORIGIN_MESSAGE_CONSTANT;
  public static String INVALID_MEMORY_DEALLOCATION_ORIGIN_MESSAGE_POINTER_TO_STRING_CONSTANT;
  public static String INVALID_MEMORY_DEALLOCATION_ORIGIN_MESSAGE_POINTER_TO_CONSTANT;
  public static String INVALID_MEMORY_DEALLOCATION_ORIGIN_MESSAGE_POINTER_TO_LOCAL;
  public static String INVALID_MEMORY_DEALLOCATION_ORIGIN_MESSAGE_POINTER_TO_GLOBAL;
  public static String INVALID_MEMORY_DEALLOCATION_ORIGIN_MESSAGE_SHIFTED_POINTER;
  public static String NORETURN_DEFAULT_POINT_MESSAGE;
  public static String CAUSE_MESSAGE_SIGNAL;
  public static String SIGHAN_POINT_0;
  public static String SIGHAN_POINT_1;
  public static String SIGHAN_POINT_2;
  public static String STREAMINOUT_READ;
  public static String STREAMINOUT_WRITE;
  public static String THREAD_DATA_RACE_MESSAGE_0;
  public static String THREAD_DATA_RACE_MESSAGE_1;
  public static String BUFFER_WRITING_OVERFLOW_RULE_SOURCE_INDEX;
  public static String BUFFER_OVERFLOW_RULE_SOURCE_ARRAY_SIZE;
  public static String BUFFER_WRITING_OVERFLOW_RULE_SOURCE_TAINTED_INDEX;
  public static String THREAD_CREATES_SYNCHRONIZATION_OBJECTS_POINT;
  public static String THREAD_CREATES_SYNCHRONIZATION_OBJECTS_MESSAGE;
  public static String C_MEMORY_LEAKS_RULE_MESSAGE;
  public static String C_MEMORY_LEAKS_RULE_SOURCE;
  public static String C_MEMORY_LEAKS_RULE_POINT;
  public static String C_MEMORY_LEAKS_RULE_VALUE;
  public static String PTRSUB_MESSAGE;
  public static String PTRSUB_MESSAGE_AGGRESSIVE;
  public static String PTRSUB_POINT;
  public static String THREAD_CREATES_THREAD_POINT_MESSAGE;
  public static String THREAD_CREATES_THREAD_MESSAGE;
  public static String THREAD_CREATES_TSS_POINT_MESSAGE;
  public static String THREAD_CREATES_TSS_MESSAGE;
  public static String THREAD_DATA_RACE_POINT_0;
  public static String THREAD_DATA_RACE_POINT_1;
  public static String BUFFER_WRITING_OVERFLOW_RULE_INDEX_VALUE;
  public static String BUFFER_OVERFLOW_RULE_ARRAY_VALUE;
  public static String NON_ZERO_TERMINATED_STRING_MSG_1;
  public static String NON_ZERO_TERMINATED_STRING_MSG_2;
  public static String BUFFER_OVERFLOW_RULE_POINT;
  public static String PATH_NAME_SIGNALREGISTRATION;
  public static String SIGHAN_PATH_NAME_POINT_0;
  public static String SIGHAN_PATH_NAME_POINT_1;
  public static String SIGHAN_PATH_NAME_POINT_2;
  public static String INVALID_USAGE_OF_NZTS_RULE_VALUE;
  public static String INVALID_USAGE_OF_NZTS_RULE_USAGE;
  public static String INVALID_USAGE_OF_NZTS_RULE_SOURCE;
  public static String INVALID_USAGE_OF_NZTS_RULE_MESSAGE;
  public static String INVALID_USAGE_OF_NZTS_RULE_REASON_CONCAT;
  public static String INVALID_USAGE_OF_NZTS_RULE_REASON_UNINITIALIZED;
}
