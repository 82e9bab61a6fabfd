/*
 * Answers whether a type, method, field or enum constant is referenced, by turning its parser
 * binding into a qualified name or field id and checking whether the database facade returns any
 * usage records for it. Each isUsed query opens a Hibernate session from getSession() and closes
 * it with try-with-resources; a DAOException is logged and reported as false. The two getters
 * instead wrap each usage in a GExternalContainer together with the session and leave that session
 * open whenever they return a non-empty list, so callers close the containers themselves, for
 * example through SessionManager.
 */
package com.ellelia.jtest.globals.api;

import com.ellelia.jtest.database.api.IDatabaseFacade;
import com.ellelia.jtest.database.api.entities.IGField;
import com.ellelia.jtest.database.api.entities.IGFieldUsage;
import com.ellelia.jtest.database.entities.GField;
import com.ellelia.jtest.database.entities.GFieldUsage;
import com.ellelia.jtest.database.entities.GMethodUsage;
import com.ellelia.jtest.database.entities.GTypeUsage;
import com.ellelia.jtest.database.exceptions.DAOException;
import com.ellelia.jtest.globals.exceptions.UnrecognizedQNameException;
import com.ellelia.jtest.globals.utils.UniqueIdBuilder;
import com.ellelia.jtest.parser.api.java.IXAbstractTypeDeclaration;
import com.ellelia.jtest.parser.api.java.IXEnumConstantDeclaration;
import com.ellelia.jtest.parser.api.java.IXMethodDeclaration;
import com.ellelia.jtest.parser.api.java.IXVariableDeclarationFragment;
import com.ellelia.jtest.parser.api.java.binding.IXMethodBinding;
import com.ellelia.jtest.parser.api.java.binding.IXTypeBinding;
import com.ellelia.jtest.parser.api.java.binding.IXVariableBinding;

import java.util.ArrayList;
import java.util.List;

import org.hibernate.Session;

class GlobalsUsagesAPI extends DatabaseAPI {
    GlobalsUsagesAPI( IDatabaseFacade databaseFacade ) {
        super( databaseFacade );
    }

    boolean isUsed( final IXAbstractTypeDeclaration xOriginalType )
        throws UnrecognizedQNameException {
        IXTypeBinding xOriginalBinding = xOriginalType.resolveBinding();
        if (xOriginalBinding == null) {
            throw new UnrecognizedQNameException(
                "Cannot resolve binding for type " + xOriginalType.getName().getFullyQualifiedName() );
        }

        String sQualifiedName = null;
        // Local types are keyed by binary name and all others by qualified name; the chosen name
        // must be non-empty or UnrecognizedQNameException is thrown below instead of querying.
        if (xOriginalBinding.isLocal()) {
            sQualifiedName = xOriginalBinding.getBinaryName();
        } else {
            sQualifiedName = xOriginalBinding.getQualifiedName();
        }

        if (sQualifiedName != null && sQualifiedName.length() >= 1) {
            try (Session session = getSession()) {
                List<GTypeUsage> typeUsages = _databaseFacade.findTypeUsages( session, sQualifiedName );
                // One or more stored type usages counts as used; an empty list means unused.
                return typeUsages.size() >= 1;
            } catch (DAOException e) {
                Logger.getLogger().error( e );
                return false;
            }
        } else {
            throw new UnrecognizedQNameException(
                "Qualified name is empty for type " + xOriginalType.getName().getFullyQualifiedName() );
        }
    }

    boolean isUsed( IXMethodDeclaration xMethodDeclaration ) throws UnrecognizedQNameException {
        IXMethodBinding xOriginalBinding = xMethodDeclaration.resolveBinding();
        if (xOriginalBinding == null) {
            throw new UnrecognizedQNameException(
                "Cannot resolve binding for method " + xMethodDeclaration.getName().getFullyQualifiedName() );
        }
        // The method is looked up by the string from getFullyQNErasure, through the string
        // overload, so both overloads query the same key.
        String sMethodQualifiedName = xOriginalBinding.getFullyQNErasure();
        return isUsed( sMethodQualifiedName );
    }

    /**
     * Callers that already hold a method name can query directly; findMethodUsagesWithExcluded
     * decides which records count, and any non-empty result means used.
     */
    boolean isUsed( final String sMethodQualifiedName ) {
        try (Session session = getSession()) {
            List<GMethodUsage> gMethodUsages = _databaseFacade.findMethodUsagesWithExcluded( session,
                sMethodQualifiedName );
            return gMethodUsages.size() > 0;
        } catch (DAOException e) {
            Logger.getLogger().error( e );
            return false;
        }
    }

    boolean isUsed( final IXVariableDeclarationFragment xVariableDeclarationFragment )
        throws UnrecognizedQNameException {
        IXVariableBinding xOriginalBinding = xVariableDeclarationFragment.resolveBinding();
        if (xOriginalBinding == null) {
            throw new UnrecognizedQNameException(
                "Cannot resolve binding for type " + xVariableDeclarationFragment.getName() );
        }

        // Field usages are keyed by the declaring class name, chosen by the same local/binary rule
        // as types, combined with the field name through UniqueIdBuilder.createId.
        IXTypeBinding xDeclaringClass = xOriginalBinding.getDeclaringClass();
        String sQualifiedName = null;
        if (xDeclaringClass.isLocal()) {
            sQualifiedName = xDeclaringClass.getBinaryName();
        } else {
            sQualifiedName = xDeclaringClass.getQualifiedName();
        }
        String sFieldQId = UniqueIdBuilder.createId( sQualifiedName, xOriginalBinding.getName() );
        try (Session session = getSession()) {
            return _databaseFacade.findFieldUsages( session, sFieldQId ).size() > 0;
        } catch (DAOException e) {
            Logger.getLogger().error( e );
            return false;
        }
    }

    /**
     * Enum constants are looked up among field usages, with an id built from the enclosing enum
     * type's name and the constant's name in the same format used for fields.
     */
    boolean isUsed( final IXEnumConstantDeclaration xEnumConstant ) {
        IXAbstractTypeDeclaration xEnumType = xEnumConstant.getEnclosingType2();
        IXTypeBinding xEnumBinding = xEnumType.resolveBinding();
        String sQualifiedName = null;
        if (xEnumBinding.isLocal()) {
            sQualifiedName = xEnumBinding.getBinaryName();
        } else {
            sQualifiedName = xEnumBinding.getQualifiedName();
        }
        String sEnumQId = UniqueIdBuilder.createId( sQualifiedName, xEnumConstant.getName().getFullyQualifiedName() );
        try (Session session = getSession()) {
            return _databaseFacade.findFieldUsages( session, sEnumQId ).size() > 0;
        } catch (DAOException e) {
            Logger.getLogger().error( e );
            return false;
        }
    }

    /**
     * Every returned container shares this one session.
     */
    List<GExternalContainer<GTypeUsage>> getTypeUsage( final String sQualifiedName ) {
        Session session = getSession();
        List<GExternalContainer<GTypeUsage>> result = new ArrayList<>();
        List<GTypeUsage> typeUsages = null;
        try {
            typeUsages = _databaseFacade.findTypeUsages( session, sQualifiedName );
            for (GTypeUsage typeUsage : typeUsages) {
                result.add( new GExternalContainer<>( session, typeUsage ) );
            }
        } catch (DAOException e) {
            Logger.getLogger().error( e );
        } finally {
            // the session stays open while containers hold it
            if (typeUsages == null || typeUsages.size() < 1) {
                // Closed only when nothing was found or the lookup failed before returning a list,
                // because then no container holds the session.
                session.close();
            }
        }
        return result;
    }

    /**
     * Needed because the raw GExternalContainer constructor is used in the loop below.
     */
    @SuppressWarnings( "unchecked" )
    List<GExternalContainer<IGFieldUsage>> getGFieldUsages(
        IXVariableDeclarationFragment xVariableDeclarationFragment ) {
        Session session = getSession();
        List<GExternalContainer<IGFieldUsage>> gExternalFieldUsages = new ArrayList<>();
        try {
            // A null field means it is not stored, so an empty list is returned and the finally
            // block closes the session.
            GField field = _databaseFacade.getField( session, UniqueIdBuilder.getFieldId( xVariableDeclarationFragment ) );

            if (field == null) {
                return gExternalFieldUsages;
            }

            // The usage id is rebuilt from the qualified name of the stored field's getType() and
            // its name, matching the createId key format used by isUsed.
            String sFieldQId = UniqueIdBuilder.createId(
                ((IGField)field).getType().getQualifiedName(),
                ((IGField)field).getName()
            );

            List<GFieldUsage> gFieldUsages = _databaseFacade.findFieldUsages( session, sFieldQId );

            if (gFieldUsages.size() < 1) {
                return gExternalFieldUsages;
            }

            for (GFieldUsage gFieldUsage : gFieldUsages) {
                gExternalFieldUsages.add( new GExternalContainer( session, gFieldUsage ) );
            }
        } catch (DAOException e) {
            Logger.getLogger().error( e );
        } finally {
            // the session stays open while containers hold it
            if (gExternalFieldUsages.isEmpty()) {
                session.close();
            }
        }

        return gExternalFieldUsages;
    }
}
