/*
 * Base class for the database query classes: it holds the facade and opens a new session for each
 * lookup.
 */
package com.ellelia.jtest.globals.api;

import com.ellelia.jtest.common.basic.function.BiFunctionExcept;
import com.ellelia.jtest.database.HibernateUtil;
import com.ellelia.jtest.database.api.IDatabaseFacade;
import com.ellelia.jtest.database.api.entities.IGItem;
import com.ellelia.jtest.database.exceptions.DAOException;

import java.util.Optional;

import org.hibernate.Session;

public class DatabaseAPI {

	protected final IDatabaseFacade _databaseFacade;
	
	DatabaseAPI( IDatabaseFacade databaseFacade ) {
		_databaseFacade = databaseFacade;
	}

	protected Session getSession() {
		// Each call opens a separate session, and whoever receives it must close it.
		return HibernateUtil.getSessionFactory().openSession();
	}
	
	/**
	 * Runs provider with a fresh session. A found item comes back in a container that keeps the
	 * session open. A null item or a DAOException closes the session in the finally block and
	 * yields an empty Optional.
	 */
	protected <T extends IGItem > Optional< GExternalContainer< T > > getOptionalGItem(BiFunctionExcept< Session, String, T, DAOException > provider, String id){
		Session session = getSession();
		T gItem = null;
		try {
			gItem = provider.apply( session, id );
			return Optional.ofNullable( gItem ).map( m -> new GExternalContainer< T > (session, m ) );
		}catch ( DAOException e) {
			Logger.getLogger().error( e );
		}finally {
			if (gItem == null) { //no used session
				session.close();
			}
		}
		return Optional.empty();
	}
}
