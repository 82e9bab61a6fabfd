/*
 * Implements XAResource without reaching any resource manager: every transaction callback only
 * writes a debug message through the provider, prepare always votes XA_OK and recover reports no
 * branches. The only state it keeps is the timeout.
 */
package com.ellelia.xtest.jdbc.virt.proxy.virtual;

import com.ellelia.virtualize.config.jdbc.IConfigurationProvider;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

public class VirtXAResource implements XAResource {

	protected final IConfigurationProvider provider;
	private int transactionTimeout = 0;

	public VirtXAResource(IConfigurationProvider provider) {
		this.provider = provider;
	}

	@Override
	public void commit(Xid xid, boolean onePhase) throws XAException {
		log(xid, "commit");
	}

	@Override
	public void end(Xid xid, int flags) throws XAException {
		log(xid, "end", flags);
	}

	@Override
	public void forget(Xid xid) throws XAException {
		log(xid, "forget");
	}

	@Override
	public int getTransactionTimeout() throws XAException {
		provider.debug("transactionTimeout=" + transactionTimeout, "getTransactionTimeout", this);
		return transactionTimeout;
	}

	@Override
	public boolean isSameRM(XAResource xares) throws XAException {
		provider.debug("xares=" + xares.getClass().getName(), "XAResource", this);
		// Any two VirtXAResource instances, such as those of two different VirtXAConnections,
		// report the same resource manager.
		if (xares == this || xares instanceof VirtXAResource){
			return true;
		}
		return false;
	}

	@Override
	public int prepare(Xid xid) throws XAException {
		log(xid, "prepare");
		return XA_OK;
	}

	@Override
	public Xid[] recover(int flag) throws XAException {
		provider.debug("flag=" + flag, "recover", this);
		// An empty array tells the transaction manager that no prepared branches await recovery,
		// whatever the flag.
		return new Xid[0];
	}

	@Override
	public void rollback(Xid xid) throws XAException {
		log(xid, "rollback");
	}

	@Override
	public boolean setTransactionTimeout(int seconds) throws XAException {
		provider.debug("seconds=" + seconds, "setTransactionTimeout", this);

		// A negative value is refused and leaves the stored timeout unchanged, while 0 is
		// accepted: setTransactionTimeout(30) then setTransactionTimeout(-1) returns false and
		// keeps 30.
		if (seconds < 0) {
			return false;
		}

		transactionTimeout = seconds;
		return true;
	}

	@Override
	public void start(Xid xid, int flags) throws XAException {
		log(xid, "start", flags);
	}

	private void log(Xid xid, String method) {
		log(xid, method, null);
	}

	/**
	 * A null xid logs only "null xid". Concatenating the byte arrays appends their default
	 * toString, not their contents, and a null flags leaves the flags part out.
	 */
	private void log(Xid xid, String method, Integer flags) {
		if (xid == null) {
			provider.debug("null xid", method, this);
			return;
		}

		String message = "Xid branchQualifier=" + xid.getBranchQualifier() + " globalTransactionId=" + xid.getGlobalTransactionId();

		if (flags != null) {
			message += " flags=" + flags;
		}

		provider.debug(message, method, this);
	}
}
