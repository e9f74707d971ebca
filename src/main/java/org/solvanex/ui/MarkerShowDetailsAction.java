/*
 * Remembers the latest workbench selection and, when run, passes the first selected marker to
 * DetailsView.showMarker; selectionChanged must come before run.
 */
package org.solvanex.ui;

import java.util.Iterator;

import org.eclipse.core.resources.IMarker;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;

public class MarkerShowDetailsAction implements IObjectActionDelegate {
    /**
     * Read by run, so it reflects the most recent selectionChanged call.
     */
    private ISelection selection;

    public MarkerShowDetailsAction() {
    }

    public final void setActivePart(IAction action, IWorkbenchPart targetPart) {
    }

    public final void selectionChanged(IAction action, ISelection newSelection) {
        selection = newSelection;
    }

    public final void run(IAction action) {
        if (!selection.isEmpty()) {
            if (selection instanceof IStructuredSelection) {
                IStructuredSelection structuredSelection = (IStructuredSelection) selection;
                for (Iterator iter = structuredSelection.iterator(); iter
                        .hasNext();) {
                    // The cast expects the selection to hold markers only.
                    IMarker marker = (IMarker) iter.next();
                    DetailsView.showMarker(marker);
                    // Returning here shows only the first marker; with three selected, the other
                    // two are ignored.
                    return;
                }
            }
        }
    }
}
