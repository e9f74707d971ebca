package org.solvanex.builder;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.solvanex.SolvaNexPlugin;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jdt.core.IClasspathContainer;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IPackageFragmentRoot;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;

/**
 * An utility class to extract libraries' jar used by a given project.
 * Hence, you can extract all libraries (lib folder, container, etc...) used by
 * a given project.
 * */
public class ProjectLibrariesExtractor {

    /**
     * Extract all libraries used by a given project.
     * 
     * @param projectName
     *           the name of the project where to extract its libraries.
     * @return an <code>HashMap</code> instance containing all libraries for this project. Libraries are grouped by root unresolved containers.
     * */
    public static HashMap getAllLibrariesFor(String projectName) {
        // Each call fills a fresh map, so results from different projects never mix.
        HashMap libs = new HashMap();
        getAllLibrariesFor(libs, projectName);
        return libs;
    }

    /**
     * Extract all libraries used by a given project.
     * 
     * @param libs an HashMap to store result.
     * @param projectName
     *            the name of the project where to extract its libraries.
     * */
    public static void getAllLibrariesFor(HashMap libs, String projectName) {
        extractLibrariesFor(libs, projectName);
    }

    /**
     * Adds the libraries of every package fragment root of the project to libs.
     * 
     * @param libs
     *            an hashmap of classified libs.
     * @param projectName
     *            the name of the project.
     */
    private static void extractLibrariesFor(HashMap libs, String projectName) {
        IWorkspaceRoot workspaceRoot = ResourcesPlugin.getWorkspace()
                .getRoot();
        IProject project = workspaceRoot.getProject(projectName);
        IJavaProject javaproject = null;
        try {
            javaproject = JavaCore.create(project
                    .hasNature(JavaCore.NATURE_ID) ? project : null);
        }
        catch (CoreException e) { }
        // If the project has no Java nature or the nature lookup throws, libs is left unchanged.
        if (javaproject != null) {
            try {
                IPackageFragmentRoot[] pkgFragmentRoot = javaproject
                        .getAllPackageFragmentRoots();
                for(int i = 0;i < pkgFragmentRoot.length;i++) {
                    getLibraryFrom(libs, pkgFragmentRoot[i], javaproject);
                }
            }
            catch (JavaModelException e) {
                // A model error ends the loop, but roots already added stay in libs.
                SolvaNexPlugin.error(e);
            }
        }
    }

    /**
     * Add a packageFragmentRoot into the appropriate library list.
     * 
     * @param libs
     *            an hashmap of classified libs.
     * @param packageFragmentRoot
     *            the package fragment root to classify.
     * @param project
     *            the project used to resolve classpath containers.
     */
    private static void getLibraryFrom(HashMap libs,
            IPackageFragmentRoot packageFragmentRoot, IJavaProject project)
            throws JavaModelException {
        IClasspathEntry entry = packageFragmentRoot.getRawClasspathEntry();

        IPath path = entry.getPath();
        String libpath = null;
        String libroot = null;
        // The map key is the group: an empty string for plain libraries, the unresolved variable
        // path for variables, and the container description for containers. Project and source
        // entries leave libroot null and are never recorded.
        switch (entry.getEntryKind()) {
        case IClasspathEntry.CPE_LIBRARY:
            libroot = ""; //$NON-NLS-1$
            libpath = path.toOSString();
            break;
        case IClasspathEntry.CPE_VARIABLE:
            libroot = path.toOSString();
            libpath = JavaCore.getResolvedVariablePath(path).toOSString();
            break;
        case IClasspathEntry.CPE_PROJECT:
            libpath = null;
            break;
        case IClasspathEntry.CPE_CONTAINER:
            IClasspathContainer container = JavaCore.getClasspathContainer(
                    path, project);
            libroot = container.getDescription();
            // Each root of a container is stored under the same description key, so one container
            // yields one list of jar paths.
            libpath = packageFragmentRoot.getPath().toOSString();
            break;
        case IClasspathEntry.CPE_SOURCE:
            libpath = null;
        }
        // Paths are appended in root order; a path reached twice under the same key appears twice.
        if (libroot != null) {
            List list = (List) libs.get(libroot);
            if (list == null) {
                list = new LinkedList();
                list.add(libpath);
                libs.put(libroot, list);
            } else {
                list.add(libpath);
            }
        }
    }
}
