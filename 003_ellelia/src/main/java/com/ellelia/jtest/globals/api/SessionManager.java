/*
 * Hands out the entities held by GExternalContainers through execute and remembers those
 * containers, so that closing the manager, for example at the end of a try-with-resources block,
 * closes each container it remembered.
 */
package com.ellelia.jtest.globals.api;

import com.ellelia.jtest.database.api.entities.IGItem;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

public class SessionManager<G extends IGItem> implements AutoCloseable {

    /**
     * The container is recorded before its element is returned, so it is closed later even if the
     * caller keeps only the element.
     */
    public G execute( final GExternalContainer<G> container ) {
        gExternalContainers.add( container );
        return container.getGElement();
    }

    public List<G> execute( final Collection<GExternalContainer<G>> container ) {
        // only the first container is tracked; the containers share one session
        container.stream().findFirst().map( gExternalContainers::add );
        return container.stream().map( GExternalContainer::getGElement ).collect( Collectors.toList() );
    }

    @Override
    public void close() throws Exception {
        for (GExternalContainer<G> container : gExternalContainers) {
            container.close();
        }
    }


    /**
     * Kept in registration order; close walks this order, and an exception from one container
     * stops the remaining closes.
     */
    private final List<GExternalContainer<G>> gExternalContainers = new LinkedList<>();
}
