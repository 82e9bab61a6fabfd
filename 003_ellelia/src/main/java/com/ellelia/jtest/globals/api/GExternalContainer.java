/*
 * Pairs a loaded item with the session it came from; the session stays open until close is called.
 */
package com.ellelia.jtest.globals.api;

import com.ellelia.jtest.database.api.entities.IGItem;

import org.hibernate.Session;

public class GExternalContainer<G extends IGItem> {

	private G _gItem = null;
	private Session _session = null;

	public GExternalContainer(Session session, G gItem) {
		_gItem = gItem;
		_session = session;
	}

	public G getGElement() {
		return _gItem;
	}

	public void close() {
		_session.close();
	}

}
