/*
 * Defines, once at class load, a dynamic EMF metamodel for recorded test actions: an "actions"
 * root that contains an ordered list of "action" objects with five string attributes. It then
 * turns a list of test actions into an instance of that model for EMF comparison. The static
 * initializer builds the metamodel first, then registers ActionPostProcessor under the package's
 * namespace URI. buildDataModel first filters the list: it drops wait commands, and drops a
 * failing find-element that comes right before a passing one with equal metadata. It then skips
 * actions flagged as injected locators and records each source action against the EObject built
 * from it. All static accessors read the same metamodel fields that initMetaModel assigns.
 */
package com.ellelia.selenic.match.emf;

import com.ellelia.selenic.logger.ULogger;
import com.ellelia.selenic.session.CachingTestAction;
import com.ellelia.selenic.session.CommandsUtil;
import com.ellelia.selenic.session.Element;
import com.ellelia.selenic.session.ITestAction;
import com.ellelia.selenic.session.MetaData;
import com.ellelia.selenic.session.Parameters;
import com.ellelia.selenic.util.Pair;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.common.util.Monitor;
import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.ETypedElement;
import org.eclipse.emf.ecore.EcorePackage;
import org.eclipse.emf.ecore.impl.DynamicEObjectImpl;

/**
 * Class for defining EMF model of actions for comparison.
 */
public final class ActionMetaModel {
    private static final String NL_PACKAGE_NS_NAME = "ParasoftWebDriverAction"; //$NON-NLS-1$
    private static final String NL_PACKAGE_NS_PREFIX = "pact"; //$NON-NLS-1$
    private static final String NL_PACKAGE_NS_URI = "urn:parasoft:datamodel:webdriver:action:1.0"; //$NON-NLS-1$

    private static final String NL_ACTION = "action"; //$NON-NLS-1$
    private static final String NL_ACTIONS = "actions"; //$NON-NLS-1$
    private static final String NL_COMMAND = "comand"; //$NON-NLS-1$
    private static final String NL_USING = "using"; //$NON-NLS-1$
    private static final String NL_VALUE = "value"; //$NON-NLS-1$
    private static final String NL_LOCATOR = "locator"; //$NON-NLS-1$
    private static final String NL_TERM = "term"; //$NON-NLS-1$

    /**
     * Identifiers passed to the EmfUtil factory methods, one per class or feature; the eight
     * values are distinct.
     */
    private static final int ID_ACTION = 1001;
    private static final int ID_ACTIONS = 1002;
    private static final int ID_ACTIONS_ACTION_REF = 1003;
    private static final int ID_ACTION_COMMAND = 1004;
    private static final int ID_PARAMETER_USING = 1005;
    private static final int ID_PARAMETER_VALUE = 1006;
    private static final int ID_CONTEXT_LOCATOR = 1007;
    private static final int ID_CONTEXT_TERM = 1008;

    /**
     * Assigned only by initMetaModel, which the static initializer runs before any static method
     * of this class can execute.
     */
    private static EPackage _domPackage;
    private static EClass _actionClass;
    private static EClass _actionsClass;
    private static EReference _actionRef;
    private static EAttribute _actionCommand;
    private static EAttribute _parameterUsing;
    private static EAttribute _parameterValue;
    private static EAttribute _contextLocator;
    private static EAttribute _contextTerm;

    static {
        // The metamodel must exist before the post processor is registered, because registration
        // uses the same namespace URI that the package is created with.
        initMetaModel();

        // Add action post processor after creating the meta model
        EmfCompareUtil.addPostProcessor(new ActionPostProcessor(),
                ActionPostProcessor.class.getName(), NL_PACKAGE_NS_URI);
    }

    private ActionMetaModel() {
        // noop
    }

    /**
     * Reassigns every metamodel field, so objects built before a second call refer to the previous
     * classes and features.
     */
    protected static void initMetaModel() {
        _domPackage = EmfUtil.createPackage(NL_PACKAGE_NS_NAME, NL_PACKAGE_NS_PREFIX, NL_PACKAGE_NS_URI);

        _actionClass = EmfUtil.createClass(_domPackage, NL_ACTION, ID_ACTION);
        _actionsClass = EmfUtil.createClass(_domPackage, NL_ACTIONS, ID_ACTIONS);

        // Each attribute is an optional string; an action that lacks a value leaves it unset, and
        // the getters below then return null.
        _actionCommand = EmfUtil.createAttribute(_actionClass, NL_COMMAND, ID_ACTION_COMMAND, EcorePackage.Literals.ESTRING);
        _parameterUsing = EmfUtil.createAttribute(_actionClass, NL_USING, ID_PARAMETER_USING, EcorePackage.Literals.ESTRING);
        _parameterValue = EmfUtil.createAttribute(_actionClass, NL_VALUE, ID_PARAMETER_VALUE, EcorePackage.Literals.ESTRING);
        _contextLocator = EmfUtil.createAttribute(_actionClass, NL_LOCATOR, ID_CONTEXT_LOCATOR, EcorePackage.Literals.ESTRING);
        _contextTerm = EmfUtil.createAttribute(_actionClass, NL_TERM, ID_CONTEXT_TERM, EcorePackage.Literals.ESTRING);

        // Containment, ordered and 0..* so each action belongs to one root and keeps its recording
        // order; the post processor's index-based sequence matching relies on that order.
        _actionRef = EmfUtil.createReference(_actionsClass, NL_ACTION, ID_ACTIONS_ACTION_REF, _actionClass);
        _actionRef.setContainment(true);
        _actionRef.setLowerBound(0);
        _actionRef.setUpperBound(ETypedElement.UNBOUNDED_MULTIPLICITY);
        _actionRef.setOrdered(true);
    }

    public static EPackage getPackage() {
        return _domPackage;
    }

    @SuppressWarnings("unchecked")
    public static EList<EObject> getActions(EObject actions) {
        // The reference is many-valued, so eGet returns a list that is cast here; buildDataModel
        // adds to this returned list to populate the root.
        EList<EObject> eActions = (EList<EObject>) actions.eGet(_actionRef);
        return eActions;
    }

    /**
     * Returns null when the command was never set, for example when reading metadata failed in
     * buildAction.
     */
    public static String getCommand(EObject action) {
        return (String) action.eGet(_actionCommand);
    }

    public static String getParameterUsing(EObject action) {
        return (String) action.eGet(_parameterUsing);
    }

    public static String getParameterValue(EObject action) {
        return (String) action.eGet(_parameterValue);
    }

    /**
     * Cancellation stops the loop early and returns a root holding only the actions built so far;
     * the mapping receives the original ITestAction, not the caching wrapper.
     */
    public static EObject buildDataModel(Monitor monitor, List<ITestAction> actions,
            ModelMapping<ITestAction> mapping) {

        EObject ret = new DynamicEObjectImpl(_actionsClass);
        EList<EObject> eActions = getActions(ret);

        // filter processes the whole list before any cancellation check, so cancelling only
        // shortens the building phase.
        for (Pair<CachingTestAction, ITestAction> action : filter(actions)) {
            if (monitor.isCanceled()) {
                break;
            }
            if (!isInjected(action.getFirst())) {
                eActions.add(buildAction(action, mapping));
            }
        }

        return ret;
    }

    /**
     * A missing flag or an IOException both count as not injected, so the action is kept rather
     * than lost.
     */
    private static boolean isInjected(CachingTestAction action) {
        Boolean isInjected = null;
        try {
            isInjected = action.getMetaData().getInjectedLocator();
        } catch (IOException e) {
            ULogger.logThrowable(Logger.getLogger(), "Failed to read action", e); //$NON-NLS-1$
        }
        return isInjected != null && isInjected;
    }

    /**
     * For find-element commands failing A, passing A, then click, this yields passing A and click;
     * for failing A, failing B, passing B, it yields failing A and passing B.
     */
    private static List<Pair<CachingTestAction, ITestAction>> filter(List<ITestAction> actions) {
        // Each input action is added at most once, so the input size is an upper bound on the
        // output.
        List<Pair<CachingTestAction, ITestAction>> ret = new ArrayList<>(actions.size());

        Pair<CachingTestAction, ITestAction> currentAction = null;
        Pair<CachingTestAction, ITestAction> previousFailingFindElement = null;
        MetaData previousFailingFindElementMetadata = null;
        MetaData currentMetaData;
        boolean currentPassed;
        for (ITestAction action : actions) {
            // The pair keeps the original action so buildAction can map the source object, while
            // metadata is read through the caching wrapper.
            currentAction = Pair.create(CachingTestAction.create(action), action);
            try {
                currentMetaData = currentAction.getFirst().getMetaData();
            } catch (IOException e) {
                ULogger.logThrowable(Logger.getLogger(), "Failed to read action", e); //$NON-NLS-1$
                // An unreadable action is dropped and does not flush a pending failing
                // find-element, so that one can still be dropped by a later passing match.
                continue;
            }
            if (CommandsUtil.isGeneralFindElementCommand(currentMetaData.getCommand())) {
                /**
                 * Purge failing locators immediately before passing locator.
                 */
                currentPassed = Optional.ofNullable(currentMetaData.getPassed()).orElse(true);
                if (!currentPassed) {
                    /**
                     * Remember the failing element, but prepare to drop it if the next
                     * action passes with the same locator.
                     */
                    if (previousFailingFindElement != null) {
                        // Only one failing find-element is held back at a time; an earlier one is
                        // emitted as soon as another failure arrives, so only the last failure
                        // before a pass can be dropped.
                        ret.add(previousFailingFindElement);
                    }
                    previousFailingFindElement = currentAction;
                    previousFailingFindElementMetadata = currentMetaData;
                } else { // passed
                    /**
                     * If there is no previous failing action, then currentAction
                     * can be added immediately.
                     *
                     * Otherwise, add the previous failing action unless it has
                     * the same locator as currentAction.
                     */
                    if (previousFailingFindElement == null) {
                        ret.add(currentAction);
                    } else {
                        // Both branches add the current action and clear the pending failure; they
                        // differ only in whether the pending failure is emitted first, which keeps
                        // the original order.
                        if (!currentMetaData.equalsIgnorePassed(previousFailingFindElementMetadata)) {
                            ret.add(previousFailingFindElement);
                            previousFailingFindElement = null;
                            previousFailingFindElementMetadata = null;

                            ret.add(currentAction);
                        } else {
                            /**
                             * Keep currentAction and drop the failing action
                             * seen before.
                             */
                            Logger.getLogger().debug(
                                    "Dropping failing locator seen immediately before passing one: {}", //$NON-NLS-1$
                                    previousFailingFindElement.getFirst());
                            ret.add(currentAction);
                            previousFailingFindElement = null;
                            previousFailingFindElementMetadata = null;
                        }
                    }
                }
            } else {
                // Any other command flushes the pending failure first, so it stays ahead of the
                // current action.
                if (previousFailingFindElement != null) {
                    ret.add(previousFailingFindElement);
                    previousFailingFindElement = null;
                    previousFailingFindElementMetadata = null;
                }

                // Wait commands are omitted but still flush the pending failure, so a wait between
                // a failing and a passing find-element prevents the drop.
                if (!CommandsUtil.isWaitCommand(currentMetaData.getCommand())) {
                    ret.add(currentAction);
                }
            }
        }

        /**
         * If there is a dangling failing locator at the end of the list, add it.
         */
        if (previousFailingFindElement != null) {
            // Emitted last, matching its position at the end of the input.
            ret.add(previousFailingFindElement);
        }

        return ret;
    }

    private static EObject buildAction(Pair<CachingTestAction, ITestAction> action,
            ModelMapping<ITestAction> mapping) {
        // Mapped before any metadata is read, so when reading fails the action is still mapped and
        // returned with every attribute unset.
        EObject ret = new DynamicEObjectImpl(_actionClass);
        mapping.addMapping(action.getSecond(), ret);
        try {
            MetaData metaData = action.getFirst().getMetaData();
            Parameters parameters = metaData.getParameters();
            // The command is always set, even when it is null; the other attributes are set only
            // when present.
            ret.eSet(_actionCommand, metaData.getCommand());
            String using = parameters.getUsing();
            if (using != null) {
                ret.eSet(_parameterUsing, parameters.getUsing());
            }
            String value = parameters.getValue();
            if (value != null) {
                ret.eSet(_parameterValue, value);
            }
            Element contextElement = parameters.getContextElement();
            // The context locator and term are set together, and only when a context element
            // exists.
            if (contextElement != null) {
                ret.eSet(_contextLocator, contextElement.getLocator());
                ret.eSet(_contextTerm, contextElement.getTerm());
            }
        } catch (IOException e) {
            ULogger.logThrowable(Logger.getLogger(), "Failed to read action", e); //$NON-NLS-1$
        }
        return ret;
    }
}
