package com.ellelia.xtest.scontrol.internal.accurev.cmd;

/**
 * Lowercase attribute and tag names used by the stat-style XML output.
 */
interface IXMLConst {

  String ELEMENT_TAG = "element"; //$NON-NLS-1$
  String ID_ATTR = "id"; //$NON-NLS-1$
  String NAME_ATTR = "name"; //$NON-NLS-1$
  String DIR_ATTR = "dir"; //$NON-NLS-1$
  String TRANSACTION_TAG = "transaction"; //$NON-NLS-1$
  String TYPE_ATTR = "type"; //$NON-NLS-1$
  String TIME_ATTR = "time"; //$NON-NLS-1$
  String USER_ATTR = "user"; //$NON-NLS-1$
  String COMMENT_TAG = "comment"; //$NON-NLS-1$
  String VERSION_TAG = "version"; //$NON-NLS-1$
  String VIRTUAL_ATTR = "virtual"; //$NON-NLS-1$
  String VIRTUAL_NAMED_ATTR = "virtualNamedVersion"; //$NON-NLS-1$
  String REAL_ATTR = "real"; //$NON-NLS-1$
  String REAL_NAMED_ATTR = "realNamedVersion"; //$NON-NLS-1$
  String ANCESTOR_ATTR = "ancestor"; //$NON-NLS-1$
  String ANCESTOR_NAMED_ATTR = "ancestorNamedVersion"; //$NON-NLS-1$
  String BASIS_STREAM_NUMBER_ATTR = "basisStreamNumber"; //$NON-NLS-1$
  String STREAM_NUMBER_ATTR = "streamNumber"; //$NON-NLS-1$
  String STREAM_TAG = "stream"; //$NON-NLS-1$
  String STREAMS_TAG = "streams"; //$NON-NLS-1$
  String USER_NAME_ATTR = "user_name"; //$NON-NLS-1$

  String DEPOT_ATTR = "depot"; //$NON-NLS-1$
  String DEPOT_NAME_ATTR = "depotName"; //$NON-NLS-1$

  String STATUS_ATTR = "status"; //$NON-NLS-1$
  String LOCATION_ATTR = "location"; //$NON-NLS-1$
}
