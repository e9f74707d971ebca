package org.solvanex.ui;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.solvanex.SolvaNexPlugin;
import org.solvanex.Messages;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IPackageFragmentRoot;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.dialogs.ListSelectionDialog;

public class LibrariesSelectionDialog {

    /**
     * Useful data providers for the LibrariesSelectionDialog
     * 
     */
    public static class LibraryContentProvider implements
            IStructuredContentProvider {
        public Object[] getElements(Object inputElement) {
            return (Object[]) inputElement;
        }

        public void dispose() {
        }

        public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
        }
    }

    public static class LibraryLabelProvider implements ILabelProvider {
        public Image getImage(Object element) {
            return null;
        }

        public String getText(Object element) {
            return element.toString();
        }

        public void addListener(ILabelProviderListener listener) {
        }

        public void dispose() {
        }

        public boolean isLabelProperty(Object element, String property) {
            return false;
        }

        public void removeListener(ILabelProviderListener listener) {
        }
    }

    /**
     * Choose a library (or a set of libraries to exclude from the checkings)
     * 
     * @param parent
     *            the parent shell
     * @param project
     *            the project whose libraries are listed
     * @param excludedLibraries
     *            the libraries initially selected
     * @return the selected library names or null if there is no library selection
     */
    public static String[] getLibrariesSelectionDialog(Shell parent,
            IProject project, String[] excludedLibraries) {
        String name = project.getName();
        Set allLibraries = getAllLibrariesFor(name, new HashSet());
        Object[] jars = allLibraries.toArray();
        // Paths are Strings, so the list is shown in alphabetical order. Initial selections are
        // taken from this same sorted array.
        Arrays.sort(jars);
        ListSelectionDialog dlg = new ListSelectionDialog(parent, jars,
                new LibraryContentProvider(), new LibraryLabelProvider(),
                Messages.LibrariesSelectionDialog_SelectLibToExclude);
        List initialSelection = new LinkedList();
        for (int i = 0; i < jars.length; i++) {
            // excludedLibraries must not be null whenever the project has at least one library.
            List list = Arrays.asList(excludedLibraries);
            // The match is exact String equality, so stored exclusions must use the same OS path
            // form that extractLibrariesFor produces.
            if (list.contains(jars[i])) {
                initialSelection.add(jars[i]);
            }
        }
        dlg.setInitialSelections(initialSelection.toArray());
        dlg.setTitle(Messages.LibrariesSelectionDialog_ExcludeLibTitle);
        dlg.open();
        // Returns the selected jar files
        Object[] result = dlg.getResult();
        // ListSelectionDialog leaves the result null when the user cancels. The null is passed on
        // so callers can tell a cancel apart from an empty selection.
        if (result == null) {
            return null;
        }
        String[] strResult = new String[result.length];
        for (int i = 0; i < result.length; i++) {
            // Every element is one of the path Strings put into jars, so the cast holds.
            strResult[i] = (String) result[i];
        }
        return strResult;
    }

    /**
     * Gathers libraries from every required project recursively, then from this project. The Set
     * removes duplicate paths shared between projects. The required projects of a project
     * already in visitedProjects are not followed again, so projects that require each other end.
     */
    private static Set getAllLibrariesFor(String projectName, Set visitedProjects) {
        IJavaProject javaproject = null;
        try {
            IWorkspaceRoot workspaceRoot = ResourcesPlugin.getWorkspace().getRoot();
            IProject project = workspaceRoot.getProject(projectName);
            // This yields null for a project without the Java nature. The CoreException path
            // also leaves null, so no required projects are followed.
            javaproject = JavaCore.create(project.hasNature(JavaCore.NATURE_ID) ? project : null);
        } catch (CoreException e) {
        }
        Set set = new HashSet();
        if (javaproject != null && visitedProjects.add(projectName)) {
            try {
                String[] allRequiredProjectNames = javaproject.getRequiredProjectNames();
                for (int i = 0; i < allRequiredProjectNames.length; i++) {
                    set.addAll(getAllLibrariesFor(allRequiredProjectNames[i], visitedProjects));
                }
            } catch (JavaModelException e) {
                SolvaNexPlugin.error(e);
            }
        }
        set.addAll(extractLibrariesFor(projectName));
        return set;
    }

    private static Set extractLibrariesFor(String projectName) {
        HashSet set = new HashSet();
        IWorkspaceRoot workspaceRoot = ResourcesPlugin.getWorkspace().getRoot();
        IProject project = workspaceRoot.getProject(projectName);
        IJavaProject javaproject = null;
        try {
            javaproject = JavaCore.create(project.hasNature(JavaCore.NATURE_ID) ? project : null);
        } catch (CoreException e) {
        }
        if (javaproject != null) {
            try {
                // All roots on the resolved classpath are returned, including container and
                // required-project entries, not only raw entries.
                IPackageFragmentRoot[] pkgFragmentRoot = javaproject.getAllPackageFragmentRoots();
                for (int i = 0; i < pkgFragmentRoot.length; i++) {
                    IPackageFragmentRoot pkg = pkgFragmentRoot[i];
                    // Source folders are skipped, so only binary roots such as jars and class
                    // folders become selectable.
                    if (pkg.getKind() != IPackageFragmentRoot.K_SOURCE) {
                        // Absolute workspace path in the platform's separator form, for example a
                        // jar under the project's lib folder.
                        String name = pkg.getPath().toOSString();
                        set.add(name);
                    }
                }
                return set;
            } catch (JavaModelException e) {
                SolvaNexPlugin.error(e);
            }
        }
        return set;
    }
}
