/*
 * Looks up classpath entries by qualified name and wraps each one in a GExternalContainer, all
 * sharing one open session.
 */
package com.ellelia.jtest.globals.api;

import com.ellelia.jtest.database.api.IDatabaseFacade;
import com.ellelia.jtest.database.api.entities.IGClasspath;
import com.ellelia.jtest.database.entities.GClasspath;
import com.ellelia.jtest.database.exceptions.DAOException;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

import org.hibernate.Session;

public class ClasspathAPI extends DatabaseAPI {


	public ClasspathAPI( IDatabaseFacade databaseFacade ) {
		super( databaseFacade );
	}
	
	/**
	 * Returns an empty list when nothing matches and null when the lookup throws DAOException; in
	 * both cases the finally block closes the session. When entries are found, every container
	 * holds the same session, so calling close on any one of them closes it for the rest.
	 */
	public List<GExternalContainer <IGClasspath>> getGClasspath(@Nonnull String ... sClasspaths){
		Session session = getSession();
		List< GClasspath > gClasspaths = null;
		List<GExternalContainer <IGClasspath>> result = new ArrayList<>();
		try {
			gClasspaths = _databaseFacade.findClasspathsByQName( session, sClasspaths );
			for(GClasspath gClasspath : gClasspaths) {
				result.add(new GExternalContainer <IGClasspath>(session, gClasspath));
			}
			return result;
		} catch( DAOException e ) {
			Logger.getLogger().error( e );
		} finally {
			if( gClasspaths == null || gClasspaths.size() < 1 ) {
				session.close(); //no used session
			}
		}
		return null;
	}
	
}
