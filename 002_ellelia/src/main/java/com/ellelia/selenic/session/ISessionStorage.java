/*
 * Creates, finds and lists sessions. getPreviousSessions returns the sessions prior to a given id,
 * optionally bounded by a SessionLimit, and AvgExecTimeCalculator averages over such a list.
 */
package com.ellelia.selenic.session;

import com.ellelia.selenic.util.SessionLimit;

import java.io.IOException;
import java.util.List;

public interface ISessionStorage {

  ISession createSession() throws IOException;

  ISession createIfAbsent(String sessionId) throws IOException;

  ISession getSession(String sessionId) throws IOException;

  List<? extends ISession> getSessions() throws IOException;

  ISession getLastSession() throws IOException;

  List<ISession> getPreviousSessions(String sessionId) throws IOException;

  List<ISession> getPreviousSessions(String sessionId, SessionLimit sessionLimit) throws IOException;

  long totalSessionCount() throws IOException;

}
