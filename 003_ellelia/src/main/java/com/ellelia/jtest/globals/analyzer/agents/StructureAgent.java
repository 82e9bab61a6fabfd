/*
 * Converts one parsed Java compilation unit into database entities: its project, its compilation,
 * its declared and anonymous types with their methods, fields and annotation markers, inheritance
 * links, imports and usages. These are buffered in per-instance sets until getEntitiesToSave()
 * returns them. collect() is the entry point. It drops a file already recorded by isParsed(), then
 * lets collectSingleCompilation() compare the stored footprint (timestamp and class hash) to skip,
 * refresh usages only, or rebuild. Supertypes outside the analysed context are built with their
 * own members and hierarchy and cached through EntityManager, while in-context supertypes are
 * referenced by id placeholders.
 */
package com.ellelia.jtest.globals.analyzer.agents;

import com.ellelia.jtest.context.api.IJavaFile;
import com.ellelia.jtest.context.api.IProject;
import com.ellelia.jtest.database.EntityManager;
import com.ellelia.jtest.database.IdCreator;
import com.ellelia.jtest.database.api.IDatabaseFacade;
import com.ellelia.jtest.database.api.entities.IGCompilation;
import com.ellelia.jtest.database.api.entities.IGMethod;
import com.ellelia.jtest.database.api.entities.IGType;
import com.ellelia.jtest.database.containers.FootprintContainer;
import com.ellelia.jtest.database.entities.GAnnotationMarker;
import com.ellelia.jtest.database.entities.GCompilation;
import com.ellelia.jtest.database.entities.GCompilationIdentifier;
import com.ellelia.jtest.database.entities.GField;
import com.ellelia.jtest.database.entities.GIdentifier;
import com.ellelia.jtest.database.entities.GImports;
import com.ellelia.jtest.database.entities.GInheritance;
import com.ellelia.jtest.database.entities.GMethod;
import com.ellelia.jtest.database.entities.GProject;
import com.ellelia.jtest.database.entities.GType;
import com.ellelia.jtest.database.entities.IGEntity;
import com.ellelia.jtest.database.exceptions.DAOException;
import com.ellelia.jtest.database.factories.GAnnotationMarkerFactory;
import com.ellelia.jtest.database.factories.GCompilationFactory;
import com.ellelia.jtest.database.factories.GFieldFactory;
import com.ellelia.jtest.database.factories.GMethodFactory;
import com.ellelia.jtest.database.factories.GProjectFactory;
import com.ellelia.jtest.database.factories.GTypeFactory;
import com.ellelia.jtest.globals.analyzer.FootprintUtil;
import com.ellelia.jtest.globals.utils.GlobalsServiceUtil;
import com.ellelia.jtest.globals.utils.UniqueIdBuilder;
import com.ellelia.jtest.parser.api.java.IXAbstractTypeDeclaration;
import com.ellelia.jtest.parser.api.java.IXAnonymousClassDeclaration;
import com.ellelia.jtest.parser.api.java.IXClassInstanceCreation;
import com.ellelia.jtest.parser.api.java.IXCompilationUnit;
import com.ellelia.jtest.parser.api.java.IXEnumConstantDeclaration;
import com.ellelia.jtest.parser.api.java.IXEnumDeclaration;
import com.ellelia.jtest.parser.api.java.IXMethodDeclaration;
import com.ellelia.jtest.parser.api.java.binding.IXAnnotationBinding;
import com.ellelia.jtest.parser.api.java.binding.IXMethodBinding;
import com.ellelia.jtest.parser.api.java.binding.IXPackageBinding;
import com.ellelia.jtest.parser.api.java.binding.IXTypeBinding;
import com.ellelia.jtest.parser.api.java.binding.IXVariableBinding;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class StructureAgent {
    /**
     * Maps the key of each compilation entry to the values already seen under it, and so outlives
     * every instance. isParsed() is the only method that mutates it, and it does so under the
     * class lock, so all instances exclude each other.
     */
    private static final Map<String, Set<String>> _CHECKED_COMPILATIONS = new HashMap<>();
    /**
     * Built in the constructor with a reference to this agent; it records the current compilation
     * and project names and which footprint branch each file took.
     */
    public final StructureAnalyzerLogger structureAnalyzerLogger;

    /**
     * Returns the static map itself rather than a copy, so callers see the same state that
     * isParsed() updates.
     */
    public static Map<String, Set<String>> getCheckedCompilation() {
        return _CHECKED_COMPILATIONS;
    }

    /**
     * Exposes the set of compilation ids that collectSingleCompilation() has already claimed in
     * any instance.
     */
    public static Set<String> getCheckedCompilations() {
        return _checkedCompilations;
    }

    /**
     * True when EntityManager reports the type's id as dumped; the filterOut methods use it to
     * drop such types and every member whose owning type qualifies.
     */
    private static boolean isSkipCandidate(final GType gType) {
        return EntityManager.getInstance().isMarkedAsDumped(gType.getId());
    }

    /**
     * Synchronized set of compilation ids; collectSingleCompilation() tests it and then adds to
     * it, and an id found there makes that method return null.
     */
    public static final Set<String> _checkedCompilations = Collections.synchronizedSet(new HashSet<>());
    private IDatabaseFacade _databaseFacade;
    final Set<GCompilation> _gCompilations;
    final Set<GField> _gFields;
    final Set<GAnnotationMarker> _gAnnotationMarker;
    final Set<GInheritance> _gInheritances;
    final Set<GMethod> _gMethods;
    private final Set<GProject> _gProjects;
    /**
     * Keyed by the type's identifier, so putting a type whose identifier is already present
     * replaces the earlier entry instead of adding a second one.
     */
    final Map<String, GType> _gTypes;
    final Set<IGEntity> _gUsages;
    final Set<GImports> _gImports;
    /**
     * Owned by the caller: the constructor keeps the given reference, and each newly built
     * compilation's id is added to it, so the caller sees every compilation this agent created.
     */
    private Set<Long> _processedCompilationIds;

    /**
     * All buffers start empty; the logger is created last because it receives this instance.
     */
    public StructureAgent(final Set<Long> processedCompilationIds) {
        this._databaseFacade = getDatabaseFacade();
        this._gCompilations = new HashSet<>();
        this._gFields = new HashSet<>();
        this._gAnnotationMarker = new HashSet<>();
        this._gInheritances = new HashSet<>();
        this._gMethods = new HashSet<>();
        this._gProjects = new HashSet<>();
        this._gTypes = new HashMap<>();
        this._gUsages = new HashSet<>();
        this._gImports = new HashSet<>();
        this._processedCompilationIds = processedCompilationIds;
        this.structureAnalyzerLogger = new StructureAnalyzerLogger(this);
    }

    /**
     * The id goes through IdCreator.checkAndCreateId before the factory call; the parameter
     * signature is the erased form, and isGeneric() compares it with the unerased one. The owner
     * type and the outside flag are set afterwards.
     */
    private void addAndCreateMethod(GType type, boolean isOutside, IXMethodBinding methodBinding, GIdentifier id) {
        GMethod method = GMethodFactory.newInstance(IdCreator.checkAndCreateId(id),
                methodBinding.isConstructor(),
                methodBinding.isDefaultConstructor(), isGeneric(methodBinding),
                methodBinding.getFullyQNErasure(), methodBinding.getName(),
                methodBinding.getParameterListSignatureErasure(true),
                methodBinding.getModifiers());
        method.setType(type);
        method.setOutside(isOutside);
        this._gMethods.add(method);
    }

    /**
     * The GType id joins the project name with the qualified name, so equal type names in two
     * projects get distinct ids. Local types use the binary name and other types the qualified
     * name. Without a package binding the package name stays empty. The method array starts empty.
     */
    private static GType createGType(final IGCompilation gCompilation, final IXTypeBinding typeBinding) {
        final boolean isLocal = typeBinding.isLocal();
        final boolean isInterface = typeBinding.isInterface();
        String packageName = "";
        final IXPackageBinding aPackage = typeBinding.getPackage();
        if (aPackage != null) {
            packageName = aPackage.getName();
        }
        String qualifiedName;
        if (isLocal) {
            qualifiedName = typeBinding.getBinaryName();
        } else {
            qualifiedName = typeBinding.getQualifiedName();
        }
        final GType gType = GTypeFactory.newInstance(IdCreator.checkAndCreateId(
                new GIdentifier(UniqueIdBuilder.createId(gCompilation.getProject().getProjectName(), qualifiedName), "T")),
                getKind(typeBinding), packageName, qualifiedName, isLocal, isInterface,
                typeBinding.isNested(), typeBinding.getModifiers(), new IGMethod[0]);
        gType.setCompilation(gCompilation);
        return gType;
    }

    /**
     * The first matching test wins, in the order interface, enum, annotation; a binding matching
     * none of them is "C".
     */
    private static String getKind(final IXTypeBinding typeBinding) {
        String kind = "C";
        if (typeBinding.isInterface()) {
            kind = "I";
        } else if (typeBinding.isEnum()) {
            kind = "E";
        } else if (typeBinding.isAnnotation()) {
            kind = "A";
        }
        return kind;
    }

    /**
     * True only when erasing changes the parameter-list signature; for example, a method whose
     * parameters are all int gives equal strings and is not generic.
     */
    private boolean isGeneric(final IXMethodBinding methodBinding) {
        return !methodBinding.getParameterListSignatureErasure(true)
                .equals(methodBinding.getParameterListSignature(true));
    }

    /**
     * Protected, so subclasses can change how a compilation id is resolved; it is called both
     * directly in collectSingleCompilation() and again inside createGCompilation() with the same
     * id string.
     */
    protected GCompilationIdentifier checkAndCreateCompilationId(String compilationId) {
        return IdCreator.checkAndCreateId(new GCompilationIdentifier(compilationId));
    }

    /**
     * The logger names are set before any early return, so a skipped file is still logged under
     * its own name.
     */
    public void collect(IXCompilationUnit javaNode) throws DAOException {
        IJavaFile sourceFile = (IJavaFile) javaNode.getResource();
        this.structureAnalyzerLogger.setCompilationName(javaNode.getFileName());
        this.structureAnalyzerLogger.setProjectName(javaNode.getResource().getProjectName());
        {
            // isParsed() records the file as a side effect, so the first call for a file proceeds
            // and every later one returns here.
            if (this.isParsed(sourceFile)) {
                this.structureAnalyzerLogger.setParsed(true);
                return;
            }
            this.structureAnalyzerLogger.setParsed(false);
            IGCompilation gCompilation = this.collectSingleCompilation(javaNode);
            // Null means the id was already claimed or an exception was caught; usages are then
            // skipped. A DummyGCompilation from an unchanged file is not null, so usages are still
            // collected against the stored id.
            if (gCompilation == null) {
                return;
            }
            this.collectUsages(gCompilation, javaNode);
        }
    }

    /**
     * Enum constants are skipped because collectTypes() records them separately with kind
     * "ENUM_CONSTANT". Each field id comes from the owning type plus the field name.
     */
    private void collectFields(GType gType, IXVariableBinding[] xFields, boolean isOutside) {
        for (IXVariableBinding xf : xFields) {
            if (!xf.isEnumConstant()) {
                String fieldTypeName = xf.getType().getQualifiedName();
                String fieldName = xf.getName();
                GField gField = GFieldFactory.newInstance(IdCreator.checkAndCreateId(
                        new GIdentifier(UniqueIdBuilder.getFieldId(gType, fieldName), "F")),
                        fieldName, fieldTypeName, "FIELD");
                gField.setType(gType);
                gField.setOutside(isOutside);
                _gFields.add(gField);
            }
        }
    }

    /**
     * Delegates to a fresh ImportsAgent and adds whatever it returns to this agent's import
     * buffer.
     */
    private void collectImports(IGCompilation gCompilation, IXCompilationUnit javaNode) throws DAOException {
        ImportsAgent agentImp = new ImportsAgent();
        agentImp.collect(gCompilation, javaNode);
        _gImports.addAll(agentImp.getEntitiesToSave());
    }

    /**
     * The key comes from the same builder used for field ids, with the annotation's qualified name
     * in place of a field name and "A" instead of "F" as the second argument.
     */
    private void collectAnnotationMarkers(GType gType, IXAnnotationBinding[] xAnnotationBindings, boolean isOutside) {
        for (IXAnnotationBinding xAnnotationBinding : xAnnotationBindings) {
            String annotationName = xAnnotationBinding.getAnnotationType().getQualifiedName();
            GAnnotationMarker gAnnotation = GAnnotationMarkerFactory.newInstance(
                    IdCreator.checkAndCreateId(new GIdentifier(UniqueIdBuilder.getFieldId(gType, annotationName), "A")), annotationName);
            gAnnotation.setType(gType);
            gAnnotation.setOutside(isOutside);
            _gAnnotationMarker.add(gAnnotation);
        }
    }

    /**
     * Ids here come from the method binding alone. getMethodId returns an Optional, and when it is
     * empty no method is recorded. Used for methods declared inside enum constant bodies.
     */
    private void collectMethod(GType gType, boolean isOutside, IXMethodDeclaration node) {
        IXMethodBinding method = node.resolveBinding();

        UniqueIdBuilder.getMethodId(method)
                .map(s -> new GIdentifier(s, "M"))
                .ifPresent(gi -> addAndCreateMethod(gType, isOutside, method, gi));
    }

    /**
     * Unlike collectMethod(), each id is built from the owning type together with the binding, and
     * every binding passed in is recorded.
     */
    private void collectMethods(GType gType, boolean isOutside, IXMethodBinding... xMethodBindings) {
        for (IXMethodBinding methodBinding : xMethodBindings) {
            addAndCreateMethod(gType, isOutside, methodBinding,
                    new GIdentifier(UniqueIdBuilder.getMethodId(gType, methodBinding), "M"));
        }
    }

    protected IGCompilation collectSingleCompilation(final IXCompilationUnit javaNode) {
        try {
            final IProject javaProject = javaNode.getJavaProject();
            final String projectId = javaProject.getProjectName();
            final IJavaFile sourceFile = (IJavaFile) javaNode.getResource();

            // Zero when the source file has no underlying resource; otherwise the resource's
            // lastModified value.
            final long timestamp = sourceFile.getResource() == null ? 0 : sourceFile.getResource().lastModified();
            final long hashSignature = ClassFootPrint.calculate(javaNode);

            // The project entity is added on every call, before the duplicate check, so a skipped
            // compilation still contributes its project.
            final GProject gProject = createGProject(projectId, projectId);
            this._gProjects.add(gProject);

            final String compilationId = UniqueIdBuilder.getCompilationId(sourceFile);

            // Returning null here makes collect() skip usages for an id another call has already
            // claimed.
            if (_checkedCompilations.contains(compilationId)) {
                return null;
            }
            _checkedCompilations.add(compilationId);

            FootprintContainer footprintContainer = this.getFootPrint(compilationId);

            // A null footprint means nothing is stored for this id, and the file is built as new.
            if (footprintContainer != null) {
                // Example: a stored timestamp of 100 with a current timestamp of 100 takes this
                // branch. Nothing is rebuilt, and a placeholder carrying the stored id and
                // identifier is returned.
                if (footprintContainer.timestamp == timestamp) {
                    this.structureAnalyzerLogger.isUntouched(true);
                    Logger.getLogger().info(new StringBuilder()
                            .append("File seems to be untouched, skipping compilation unit:")
                            .append(compilationId).toString());
                    return new DummyGCompilation(footprintContainer.id, footprintContainer.identifier);
                }
                // Stored timestamp 100 and hash 7, current timestamp 120 and hash 7: the timestamp
                // is updated and the stored usages deleted, and the placeholder lets collect()
                // gather usages again for the stored id.
                if (footprintContainer.classHash == hashSignature) {
                    this.structureAnalyzerLogger.isTouchedButNoChange(true);
                    Logger.getLogger().info(new StringBuilder()
                            .append("File seems to be touched, but signature looks the same, invalidating usages for compilaton unit:")
                            .append(footprintContainer.id).toString());
                    this._databaseFacade.updateCompilationTimestamp(footprintContainer.id, timestamp);
                    this._databaseFacade.deleteUsages(new Long[]{footprintContainer.id});
                    return new DummyGCompilation(footprintContainer.id, footprintContainer.identifier);
                }
                // Both values differ, for example stored hash 7 against current hash 9: the stored
                // compilation, its IdCreator entry and its footprint are removed, and control
                // falls through to build the file as new.
                this.structureAnalyzerLogger.hasChanged(true);
                Logger.getLogger().info(
                        new StringBuilder().append("Changes detected, recreating compilaton unit:").append(compilationId)
                                .toString());
                this._databaseFacade.deleteCompilations(new Long[]{footprintContainer.id});
                IdCreator.removeCompilationID(footprintContainer.id, footprintContainer.identifier);
                FootprintUtil.invalidate(footprintContainer);
            }

            // The footprint is registered with the new id before any type is collected, so a later
            // lookup for this compilation finds the current timestamp and hash.
            final GCompilationIdentifier gCompilationIdentifier = checkAndCreateCompilationId(compilationId);

            FootprintUtil
                    .addFootprint(new FootprintContainer(gCompilationIdentifier.getId(), compilationId, timestamp, hashSignature));

            final String pack = sourceFile.getNamespace();
            final String compilationName = sourceFile.getName();

            final GCompilation gCompilation = createGCompilation(gProject, compilationId,
                    pack, compilationName, timestamp, hashSignature);
            this._processedCompilationIds.add(gCompilation.getId());
            this._gCompilations.add(gCompilation);

            // Holds only the types declared in this unit. collectTypes() fills it and
            // processDeclaredTypes() reads it, so those two calls must keep this order. Anonymous
            // classes are handled last.
            final Map<GType, IXTypeBinding> gSingleCompilationTypesMap = new HashMap<>();
            this.collectImports(gCompilation, javaNode);
            this.collectTypes(javaNode, gCompilation, gSingleCompilationTypesMap);

            this.processDeclaredTypes(gSingleCompilationTypesMap);

            this.processAnonymousClasses(javaNode, gCompilation);

            return gCompilation;

        } catch (Exception e) {
            Logger.getLogger().error(e);
            return null;
        }

    }

    /**
     * Looks the stored footprint up through this agent's database facade;
     * collectSingleCompilation() treats null as no stored footprint.
     */
    public FootprintContainer getFootPrint(String compilationId) {
        return FootprintUtil.getCompilationFootPrint(_databaseFacade, compilationId);
    }

    private void collectTypes(IXCompilationUnit javaNode, GCompilation gCompilation,
                              Map<GType, IXTypeBinding> gSingleCompilationTypesMap) {
        // class/interface, enum and annotation type declarations
        List<IXAbstractTypeDeclaration> typeDeclarations = javaNode
                .findNodes(new int[]{55, 71, 81});
        // Each declared type is registered both in the per-compilation map and in _gTypes, and its
        // methods, non-constant fields and annotations are recorded with outside set to false.
        for (IXAbstractTypeDeclaration type : typeDeclarations) {
            IXTypeBinding typeBinding = type.resolveBinding();
            GType gType = createGType(gCompilation, typeBinding);
            gSingleCompilationTypesMap.put(gType, typeBinding);
            _gTypes.put(gType.getIdentifier(), gType);
            collectMethods(gType, false, typeBinding.getDeclaredMethods());
            collectFields(gType, typeBinding.getDeclaredFields(), false);
            collectAnnotationMarkers(gType, typeBinding.getAnnotations(), false);
            if (typeBinding.isEnum()) {
                // Enum constants become fields whose type name is the enum's own qualified name.
                String fieldsTypeQualifiedName = typeBinding.getQualifiedName();
                for (IXVariableBinding xf : typeBinding.getDeclaredFields()) {
                    if (xf.isEnumConstant()) {
                        String fieldName = xf.getName();
                        GField gEnum = GFieldFactory.newInstance(
                                IdCreator.checkAndCreateId(new GIdentifier(UniqueIdBuilder.getFieldId(gType, fieldName), "F")),
                                fieldName, fieldsTypeQualifiedName, "ENUM_CONSTANT");
                        gEnum.setType(gType);
                        _gFields.add(gEnum);
                    }
                }
                // The cast relies on isEnum() being true for this declaration, which the enclosing
                // check ensures.
                IXEnumDeclaration enumDecl = (IXEnumDeclaration) type;
                @SuppressWarnings("unchecked")
                List<IXEnumConstantDeclaration> enumConstants = enumDecl.enumConstants();
                for (IXEnumConstantDeclaration constant : enumConstants) {
                    // method declarations in enum constant bodies
                    List<IXMethodDeclaration> methodDeclarations = constant
                            .findNodes(new int[]{31});
                    // Methods inside constant bodies are attached to the enum type itself, using
                    // ids built from their bindings only.
                    for (IXMethodDeclaration methodDeclaration : methodDeclarations) {
                        this.collectMethod(gType, false, methodDeclaration);
                    }
                }
            }
        }
    }

    /**
     * Runs a fresh UsageAgent against the compilation, which may be a placeholder carrying a
     * stored id, and adds its results to the usage buffer.
     */
    private void collectUsages(IGCompilation gCompilation, IXCompilationUnit javaNode) throws DAOException {
        final UsageAgent agent = new UsageAgent();
        agent.collect(gCompilation, javaNode);
        this._gUsages.addAll(agent.getEntitiesToSave());
    }

    /**
     * Sums every buffer except projects; _gTypes counts map entries, so a type replaced under the
     * same identifier counts once.
     */
    int getNumberOfCollectedElements() {
        return this._gCompilations.size() + this._gAnnotationMarker.size() + this._gFields.size()
                + this._gImports.size() + this._gInheritances.size() + this._gMethods.size() + this._gTypes.size()
                + this._gUsages.size();
    }

    /**
     * The compilation starts with an empty type array and is linked to the given project.
     */
    private GCompilation createGCompilation(GProject gProject, String compilationId,
                                            String pkgName, String compilationName, long timestamp, long hashSignature) {
        GCompilation gCompilation = GCompilationFactory.newInstance(checkAndCreateCompilationId(compilationId),
                compilationName, timestamp, hashSignature, pkgName, new IGType[0]);
        gCompilation.setProject(gProject);
        return gCompilation;
    }

    /**
     * For a parent inside the context, no full entity is built. The parent is a DummyGType holding
     * only the id, type id and key resolved for the binding. Interfaces give "I" and any other
     * parent gives "E".
     */
    private void createGInheritance(IXTypeBinding parentBindings, IGType childGType) {
        GIdentifier gTypeIdentifier = new GIdentifier(UniqueIdBuilder.getTypeId(parentBindings), "T");
        GIdentifier gParentId = IdCreator.checkAndCreateId(gTypeIdentifier);
        GInheritance gInheritance = new GInheritance();

        gInheritance.setParent(new DummyGType(gParentId.getId(), gParentId.getTypeId(), gParentId.getKey()));

        gInheritance.setChild(childGType);
        if (parentBindings.isInterface()) {
            gInheritance.setTypeInheritance("I");
        } else {
            gInheritance.setTypeInheritance("E");
        }
        this._gInheritances.add(gInheritance);

    }

    /**
     * The inheritance kind follows the parent's kind string: "I" stays "I", and any other kind,
     * such as "C", "E" or "A", becomes "E".
     */
    private void createGInheritance(IGType parentGType, IGType childGType) {
        GInheritance gInheritance = new GInheritance();
        gInheritance.setParent(parentGType);
        gInheritance.setChild(childGType);
        if (parentGType.getKind().equals("I")) {
            gInheritance.setTypeInheritance("I");
        } else {
            gInheritance.setTypeInheritance("E");
        }
        this._gInheritances.add(gInheritance);
    }

    /**
     * At its only call the project id and name are the same value.
     */
    private static GProject createGProject(String projectId, String projectName) {
        return GProjectFactory.newInstance(projectId, projectName);
    }

    /**
     * Works on the erasure, so the id and names come from the erased binding. The id comes from
     * getTypeOutsideId without the project part that createGType() uses. No compilation is set,
     * and the type is flagged as outside.
     */
    private GType createGTypeOutside(IXTypeBinding typeBinding) {
        typeBinding = typeBinding.getErasure();
        final boolean isLocal = typeBinding.isLocal();
        final boolean isInterface = typeBinding.isInterface();
        String packageName = "";
        final IXPackageBinding aPackage = typeBinding.getPackage();
        if (aPackage != null) {
            packageName = aPackage.getName();
        }
        String qualifiedName;
        if (isLocal) {
            qualifiedName = typeBinding.getBinaryName();
        } else {
            qualifiedName = typeBinding.getQualifiedName();
        }
        final GType gType = GTypeFactory.newInstance(
                IdCreator.checkAndCreateId(new GIdentifier(UniqueIdBuilder.getTypeOutsideId(typeBinding), "T")),
                getKind(typeBinding), packageName, qualifiedName, isLocal, isInterface,
                typeBinding.isNested(), typeBinding.getModifiers(), new IGMethod[0]);
        gType.setOutside(true);
        return gType;
    }

    /**
     * Walks the full hierarchy of an outside type; parents also outside the context recurse
     * through createParentGTypeOutside(), so the walk stops at in-context parents or at ones
     * EntityManager already holds.
     */
    private void createOutsideTree(IXTypeBinding typeBinding, GType gParentType) throws Exception {
        List<IXTypeBinding> providersHierarchy = typeBinding.getTypeHierarchyList(IXTypeBinding.ALL_TYPES, false, false);
        this.structureAnalyzerLogger.addStructure("IXTypeBinding -> xParentBindings", providersHierarchy);
        for (IXTypeBinding xParentTypeBinding : providersHierarchy) {
            if (xParentTypeBinding.isInRangeOfContext()) {
                createGInheritance(xParentTypeBinding, gParentType);
            } else {
                GType parentGType = createParentGTypeOutside(xParentTypeBinding);
                createGInheritance(parentGType, gParentType);
            }
        }

    }

    /**
     * EntityManager acts as the cache: an outside type found there is returned without being
     * rebuilt or added to _gTypes again. Otherwise the new type and its members, all flagged
     * outside, are buffered. Its hierarchy is built before the type is appended to EntityManager.
     */
    private GType createParentGTypeOutside(IXTypeBinding typeBinding) throws Exception {
        typeBinding = typeBinding.getErasure();
        GIdentifier gIdentifierParent = new GIdentifier(UniqueIdBuilder.getTypeOutsideId(typeBinding), "T");
        GType parentType = EntityManager.getInstance().getOutsideType(gIdentifierParent);
        if (parentType != null) {
            return parentType;
        }

        GType gParentType = createGTypeOutside(typeBinding);

        collectMethods(gParentType, true, typeBinding.getDeclaredMethods());

        collectFields(gParentType, typeBinding.getDeclaredFields(), true);

        collectAnnotationMarkers(gParentType, typeBinding.getAnnotations(), true);
        this._gTypes.put(gParentType.getIdentifier(), gParentType);
        createOutsideTree(typeBinding, gParentType);
        EntityManager.getInstance().apppendOutsideType(gParentType);
        return gParentType;
    }

    /**
     * Removes matching fields from the collection passed in and returns that same collection; from
     * getEntitiesToSave() this shrinks the agent's own buffer.
     */
    static Collection<GField> filterOutFields(Collection<GField> fields) {
        fields.removeIf(gField -> isSkipCandidate((GType) gField.getType()));
        return fields;
    }

    /**
     * Same in-place removal as filterOutFields(), applied to annotation markers through their
     * owning type.
     */
    static Collection<GAnnotationMarker> filterOutAnnotations(Collection<GAnnotationMarker> annotations) {
        annotations.removeIf(annotation -> isSkipCandidate((GType) annotation.getType()));
        return annotations;
    }

    /**
     * Same in-place removal as filterOutFields(), applied to methods through their owning type.
     */
    static Collection<GMethod> filterOutMethods(Collection<GMethod> methods) {
        methods.removeIf(gMethod -> isSkipCandidate((GType) gMethod.getType()));
        return methods;
    }

    /**
     * Unlike the other filters, this one copies into a new list and leaves the given collection
     * unchanged; any dumped type is dropped, whether declared or outside.
     */
    static List<GType> filterOutOutsideTypes(Collection<GType> gTypes) {
        List<GType> result = new ArrayList<>();
        for (GType gType : gTypes) {
            if (!isSkipCandidate(gType)) {
                result.add(gType);
            }
        }
        return result;
    }

    /**
     * Protected so subclasses can supply another facade; by default it comes from
     * GlobalsServiceUtil.
     */
    protected IDatabaseFacade getDatabaseFacade() {
        return GlobalsServiceUtil.getDatabase();
    }

    /**
     * Returns projects, compilations, types, methods, fields, annotations, inheritances, usages
     * and imports in that order. The method, field and annotation filters remove entries from the
     * buffers themselves, so a second call returns no more of those than the first.
     */
    public List<IGEntity> getEntitiesToSave() {
        List<IGEntity> entitiesToSave = new LinkedList<>();
        entitiesToSave.addAll(this._gProjects);
        entitiesToSave.addAll(this._gCompilations);
        entitiesToSave.addAll(filterOutOutsideTypes(this._gTypes.values()));
        entitiesToSave.addAll(filterOutMethods(this._gMethods));
        entitiesToSave.addAll(filterOutFields(this._gFields));
        entitiesToSave.addAll(filterOutAnnotations(this._gAnnotationMarker));
        entitiesToSave.addAll(this._gInheritances);
        entitiesToSave.addAll(this._gUsages);
        entitiesToSave.addAll(this._gImports);
        return entitiesToSave;
    }

    /**
     * The entry gives an outer key and a value. The first call with the pair (k, v) adds v under k
     * and returns false; every later call with that pair returns true. Another value under the
     * same k is added to the existing set.
     */
    private static synchronized boolean isParsed(IJavaFile jsrcFile) {
        Map.Entry<String, String> cEntry = UniqueIdBuilder.getCompilationEntryId(jsrcFile);
        Set<String> projectSet = _CHECKED_COMPILATIONS.get(cEntry.getKey());

        if (projectSet != null && projectSet.contains(cEntry.getValue())) {
            return true;
        }

        if (projectSet == null) {
            projectSet = new HashSet<>();
            projectSet.add(cEntry.getValue());
            _CHECKED_COMPILATIONS.put(cEntry.getKey(), projectSet);
        } else {
            projectSet.add(cEntry.getValue());
        }
        return false;
    }

    /**
     * Only instance creations with an anonymous body are handled. Each becomes a type of kind "N"
     * flagged local, named by its binary name and tied to this compilation. Its members are
     * recorded with outside set to true.
     */
    private void processAnonymousClasses(IXCompilationUnit javaNode, GCompilation gCompilation) throws Exception {
        // class instance creation expressions
        List<IXClassInstanceCreation> classInstanceCreations = javaNode
                .findNodes(new int[]{14});
        for (IXClassInstanceCreation classInstanceCreation : classInstanceCreations) {
            IXAnonymousClassDeclaration anonDecl = classInstanceCreation.getAnonymousClassDeclaration();
            if (anonDecl == null) {
                continue;
            }

            GIdentifier gId = IdCreator.checkAndCreateId(
                    new GIdentifier(UniqueIdBuilder.getAnonymousId(anonDecl), "T"));

            IXTypeBinding anonymousClassBinding = anonDecl.resolveBinding();
            String binaryName = anonymousClassBinding.getBinaryName();
            boolean isInterface = anonymousClassBinding.isInterface();

            GType gType = GTypeFactory.newInstance(
                    gId, "N",
                    anonymousClassBinding.getPackage().getName(),
                    binaryName, true,
                    isInterface, anonymousClassBinding.isNested(),
                    anonymousClassBinding.getModifiers(), new IGMethod[0]);
            gType.setCompilation(gCompilation);
            _gTypes.put(gType.getIdentifier(), gType);

            IXTypeBinding xAnonymousBinding = anonDecl.resolveBinding();
            collectMethods(gType, true, xAnonymousBinding.getDeclaredMethods());
            collectFields(gType, xAnonymousBinding.getDeclaredFields(), true);
            collectAnnotationMarkers(gType, xAnonymousBinding.getAnnotations(), true);

            // create inheritance
            IXTypeBinding typeBinding = classInstanceCreation.getType().resolveBinding();

            // In-context parents are referenced by an id placeholder, as in createGInheritance();
            // other parents are built or fetched as outside types.
            if (typeBinding.isInRangeOfContext()) {
                GIdentifier gParentId = IdCreator
                        .checkAndCreateId(new GIdentifier(UniqueIdBuilder.getTypeId(typeBinding), "T"));

                IGType parentGType = new DummyGType(gParentId.getId(), gParentId.getTypeId(),
                        gParentId.getKey());

                GInheritance gInheritance = new GInheritance();
                gInheritance.setParent(parentGType);
                gInheritance.setChild(gType);
                gInheritance.setTypeInheritance("A");
                _gInheritances.add(gInheritance);
            } else {
                IGType parentGType = createParentGTypeOutside(typeBinding);
                GInheritance gInheritance = new GInheritance();
                gInheritance.setParent(parentGType);
                gInheritance.setChild(gType);
                gInheritance.setTypeInheritance("A");
                _gInheritances.add(gInheritance);
            }
        }
    }

    /**
     * Must run after collectTypes() has filled the map. Every type in each declared type's
     * hierarchy list becomes a parent link: in-context parents through an id placeholder, others
     * through a built or cached outside type, which is also logged.
     */
    private void processDeclaredTypes(Map<GType, IXTypeBinding> gSingleCompilationTypesMap) throws Exception {
        this.structureAnalyzerLogger.addStructure("processDeclaredTypes -> IXTypeBinding -> gSingleCompilationTypesMap",
                gSingleCompilationTypesMap.values());
        for (Map.Entry<GType, IXTypeBinding> entry : gSingleCompilationTypesMap.entrySet()) {
            GType gType = entry.getKey();
            IXTypeBinding typeBinding = entry.getValue();

            List<IXTypeBinding> providersHierarchy = typeBinding.getTypeHierarchyList(IXTypeBinding.ALL_TYPES, false,
                    false);
            for (IXTypeBinding xParentTypeBinding : providersHierarchy) {
                if (xParentTypeBinding.isInRangeOfContext()) {
                    createGInheritance(xParentTypeBinding, gType);
                } else {
                    IGType parentGType = createParentGTypeOutside(xParentTypeBinding);
                    this.structureAnalyzerLogger.addStructure(
                            "processDeclaredTypes -> createParentGTypeOutside -> IXAbstractTypeDeclaration -> gParentType",
                            Collections.singletonList(parentGType));
                    createGInheritance(parentGType, gType);
                }
            }
        }
    }

}
