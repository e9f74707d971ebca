/*
 * Declares two callbacks: one receives a project, workbench site and line number, the other
 * receives a list widget and some text.
 */
package org.solvanex.ui;

import org.eclipse.core.resources.IProject;
import org.eclipse.swt.widgets.List;
import org.eclipse.ui.IWorkbenchPartSite;

public interface SolvaNexDetailsData {

    void selectedLine(IProject project, IWorkbenchPartSite site, int line);

    /**
     * List here is the SWT widget imported above, not java.util.List.
     */
    void extractDataFromText(List list, String text);

}
