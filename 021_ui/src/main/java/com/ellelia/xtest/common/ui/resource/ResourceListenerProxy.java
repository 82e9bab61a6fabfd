/*
 * Passes workspace and resource events on to registered listeners. The two listener lists are
 * copy-on-write, so a notify loop walks a fixed snapshot while listeners are added or removed on
 * other threads. Adding a listener while its list is empty first calls the initialize hook, which
 * subclasses can override to start the event source. Each notify method logs the event at debug
 * level, then calls every listener in turn.
 */
package com.ellelia.xtest.common.ui.resource;

import com.ellelia.xtest.common.IStringConstants;
import com.ellelia.xtest.common.nls.NLS;
import com.ellelia.xtest.resource.api.IProject;
import com.ellelia.xtest.resource.api.IResource;
import com.ellelia.xtest.resource.api.IResourceListener;
import com.ellelia.xtest.resource.api.IWorkspace;
import com.ellelia.xtest.resource.api.IWorkspaceListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ResourceListenerProxy {
	/**
	 * Copy-on-write lets the notify loops iterate without locking; a listener added or removed
	 * during a loop is seen only by later notifications.
	 */
	private final List<IResourceListener> _resourceListeners = new CopyOnWriteArrayList<IResourceListener>();
	private final List<IWorkspaceListener> _workspaceListeners = new CopyOnWriteArrayList<IWorkspaceListener>();

	protected ResourceListenerProxy() {
	}

	protected void initialize() {
	}

	/**
	 * Synchronized so the empty check, initialize and add happen together; initialize runs again
	 * whenever this list has become empty and gets a new listener.
	 */
	public synchronized void addResourceListener(IResourceListener listener) {
		if (_resourceListeners.isEmpty()) {
			initialize();
		}
		_resourceListeners.add(listener);
	}

	public synchronized void addWorkspaceListener(IWorkspaceListener listener) {
		if (_workspaceListeners.isEmpty()) {
			initialize();
		}
		_workspaceListeners.add(listener);
	}

	public void removeResourceListener(IResourceListener listener) {
		_resourceListeners.remove(listener);
	}

	public void removeWorkspaceListener(IWorkspaceListener listener) {
		_workspaceListeners.remove(listener);
	}

	protected void notifyWorkspaceOpened(IWorkspace workspace) {
		Logger.getLogger().debug("Workspace opened"); //$NON-NLS-1$
		for (IWorkspaceListener listener : _workspaceListeners) {
			// Any Throwable is logged rather than rethrown, so one failing listener does not stop
			// the rest from being notified.
			try {
				listener.workspaceOpened(workspace);
			} catch (Throwable thr) {
				Logger.getLogger().error(thr);
			}
		}
	}

	protected void notifyWorkspaceClosed(IWorkspace workspace) {
		Logger.getLogger().debug("Workspace closed"); //$NON-NLS-1$
		for (IWorkspaceListener listener : _workspaceListeners) {
			try {
				listener.workspaceClosed(workspace);
			} catch (Throwable thr) {
				Logger.getLogger().error(thr);
			}
		}
	}

	protected void notifyProjectOpened(IProject project) {
		Logger.getLogger().debug("Project opened: " + (project != null ? project.getName() : null)); //$NON-NLS-1$
		for (IResourceListener listener : _resourceListeners) {
			try {
				listener.projectOpened(project);
			} catch (Throwable thr) {
				Logger.getLogger().error(thr);
			}
		}

	}

	protected void notifyProjectClosed(IProject project) {
		Logger.getLogger().debug("Project closed: " + (project != null ? project.getName() : null)); //$NON-NLS-1$
		for (IResourceListener listener : _resourceListeners) {
			try {
				listener.projectClosed(project);
			} catch (Throwable thr) {
				Logger.getLogger().error(thr);
			}
		}
	}

	protected void notifyResourceChanged(final IResource[] resources, final IResourceListener.ChangeType changeType) {
		Logger.getLogger().debug(toString(resources, changeType));
		for (IResourceListener listener : _resourceListeners) {
			try {
				listener.resourceChanged(resources, changeType);
			} catch (Throwable thr) {
				Logger.getLogger().error(thr);
			}
		}
	}

	/**
	 * Builds the debug message; resources must not be null, since its length is read.
	 */
	private static String toString(IResource[] resources, IResourceListener.ChangeType changeType) {
		StringBuilder sb = new StringBuilder();
		sb.append(NLS.getFormatted("Resources {0}:", new Object[] { changeType })); //$NON-NLS-1$
		sb.append(IStringConstants.LINE_SEPARATOR);

		// Caps the listed paths: with 25 resources, 20 paths are written followed by a "..." line.
		final int max = 20;
		int count = Math.min(max, resources.length);
		for (int i = 0; i < count; i++) {
			sb.append("   ").append(resources[i].getPath().toExternalForm()); //$NON-NLS-1$
			sb.append(IStringConstants.LINE_SEPARATOR);
		}

		if (resources.length > max) {
			sb.append("...").append(IStringConstants.LINE_SEPARATOR); //$NON-NLS-1$
		}

		return sb.toString();
	}
}
