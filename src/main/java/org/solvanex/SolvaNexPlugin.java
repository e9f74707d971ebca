package org.solvanex;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The activator class controls the plug-in life cycle.
 */
public class SolvaNexPlugin extends AbstractUIPlugin {

    /** The plug-in ID */
    public static final String PLUGIN_ID = "org.solvanex"; //$NON-NLS-1$

    private static SolvaNexPlugin plugin;

    @Override
    public void start(BundleContext context) throws Exception {
        super.start(context);
        plugin = this;
    }

    @Override
    public void stop(BundleContext context) throws Exception {
        plugin = null;
        super.stop(context);
    }

    /**
     * Returns the shared instance
     */
    public static SolvaNexPlugin getDefault() {
        return plugin;
    }

    /**
     * Writes the throwable to the plug-in's log. It is called from the builder's background job,
     * so it opens no dialog.
     */
    public static void error(Throwable e) {
        getDefault().getLog().log(new Status(IStatus.ERROR, PLUGIN_ID, Messages.SolvaNexPlugin_ErrorTitle, e));
    }
}
