/*
 * Turns a report text into the rows of a details list and opens an editor when a row is selected.
 * extractDataFromText cuts the text into three sections (jars, conflict classes, duplicate
 * classes) and adds each row to the SWT list and to detailsListData, a parallel list that holds
 * what a selection means; jar paths are also kept in allJarsFile. selectedLine looks up the chosen
 * index in detailsListData. A class row is searched for in every stored jar and opened with
 * JavaUI, and a jar row opens that jar's manifest through an EditorInput. extractDataFromText must
 * run first, because selectedLine reads only the state it builds.
 */
package org.solvanex.ui;

import java.util.Iterator;
import java.util.LinkedList;

import org.solvanex.SolvaNexPlugin;
import org.solvanex.Messages;
import org.solvanex.builder.SolvaNexDetailsTextOfDuplicateClasses;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IStorage;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.PlatformObject;
import org.eclipse.jdt.core.IClassFile;
import org.eclipse.jdt.core.IJarEntryResource;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IPackageFragment;
import org.eclipse.jdt.core.IPackageFragmentRoot;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.ui.JavaUI;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.widgets.List;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IPersistableElement;
import org.eclipse.ui.IStorageEditorInput;
import org.eclipse.ui.IWorkbenchPartSite;

/**
 * Keeps one data entry per widget row, so a list index means the same row in both; "" marks a row
 * that does nothing when selected.
 */
public class SolvaNexDuplicateDetailsData implements
        SolvaNexDetailsData {
    /** First list data. */
    private final LinkedList detailsListData = new LinkedList();

    /** All the Jar files. It is used for detecting Class files */
    private final LinkedList allJarsFile = new LinkedList();

    /**
     * It extracts the text that the Reporter found and it fills the list in
     * order to recognize the selection and the action for selection. It
     * organizes the view between Jars, Conflict Classes and Duplicated classes.
     * 
     * @param detailsUIList
     *            details list.
     * @param text
     *            text read by the Reporter
     * @see org.solvanex.ui.SolvaNexDetailsData#extractDataFromText(org.eclipse.swt.widgets.List,
     *      java.lang.String)
     */
    public void extractDataFromText(List detailsUIList, String text) {
        // Clearing all three lists first makes a repeated call replace the previous report instead
        // of appending to it, and keeps the widget and detailsListData aligned from index zero.
        detailsUIList.removeAll();
        detailsListData.clear();
        allJarsFile.clear();

        // The jar section runs from the end of the JARS marker to the start of the
        // CONFLICT_CLASSES marker; for example, a 5-character marker at index 0 and the next
        // marker at index 20 give characters 5 to 19. The text must hold all three markers in this
        // order.
        String jarFilesPart = text.substring(text
                .indexOf(SolvaNexDetailsTextOfDuplicateClasses.JARS)
                + SolvaNexDetailsTextOfDuplicateClasses.JARS.length(), text
                .indexOf(SolvaNexDetailsTextOfDuplicateClasses.CONFLICT_CLASSES));
        String conflictClassesPart = text.substring(text
                .indexOf(SolvaNexDetailsTextOfDuplicateClasses.CONFLICT_CLASSES)
                + SolvaNexDetailsTextOfDuplicateClasses.CONFLICT_CLASSES
                        .length(), text
                .indexOf(SolvaNexDetailsTextOfDuplicateClasses.DUPLICATE_CLASSES));
        // The duplicate section has no closing marker and runs to the end of the text.
        String duplicateClassesPart = text
                .substring(text
                        .indexOf(SolvaNexDetailsTextOfDuplicateClasses.DUPLICATE_CLASSES)
                        + SolvaNexDetailsTextOfDuplicateClasses.DUPLICATE_CLASSES
                                .length());

        // String.split drops trailing empty strings but keeps a leading one, so a newline right
        // after a marker gives an empty first element.
        String[] jars = jarFilesPart.split("\n");
        String[] conflictClasses = conflictClassesPart.split("\n");
        String[] duplicateClasses = duplicateClassesPart.split("\n");
        // Spacing, title and underline rows are paired with "" in detailsListData so that every
        // index still matches and selecting them is ignored.
        detailsUIList.add("");
        detailsListData.add("");
        detailsUIList.add(Messages.DetailsView_ImpactedJarsTitle);
        detailsListData.add("");
        detailsUIList.add(Messages.DetailsView_UnderlineImpactedJarsTitle);
        detailsListData.add("");
        // Jar lines are not filtered for empties, so an empty element becomes a blank row with ""
        // data, which selectedLine skips. Each jar also goes into allJarsFile, the set of jars
        // searched for a selected class.
        for (int i = 0; i < jars.length; i++) {
            detailsUIList.add(jars[i]);
            detailsListData.add(jars[i]);
            allJarsFile.add(jars[i]);
        }
        detailsUIList.add("");
        detailsListData.add("");

        detailsUIList.add("");
        detailsListData.add("");
        detailsUIList.add(Messages.DetailsView_ConflictClassesTitle);
        detailsListData.add("");
        detailsUIList.add(Messages.DetailsView_UnderlineConflictClassesTitle);
        detailsListData.add("");
        for (int i = 0; i < conflictClasses.length; i++) {
            // Empty class lines are dropped from both lists together, which keeps the indexes
            // aligned.
            if (!conflictClasses[i].equals("")) {
                detailsUIList.add(conflictClasses[i]);
                detailsListData.add(conflictClasses[i]);
            }
        }

        detailsUIList.add("");
        detailsListData.add("");

        detailsUIList.add("");
        detailsListData.add("");
        detailsUIList.add(Messages.DetailsView_DuplicatedClassesTitle);
        detailsListData.add("");
        detailsUIList
                .add(Messages.DetailsView_UnderlineDuplicatedClassesTitle);
        detailsListData.add("");
        for (int i = 0; i < duplicateClasses.length; i++) {
            if (!duplicateClasses[i].equals("")) {
                detailsUIList.add(duplicateClasses[i]);
                detailsListData.add(duplicateClasses[i]);
            }
        }
    }

    /**
     * It obtains the manifest file for the current Jar file selected.
     * 
     * @param project
     *            the project to be analyzed.
     * @param jarFile
     *            the jar file Name.
     * @return storage of the manifest file, or null if none is found.
     * @throws CoreException
     *             If an error occurs.
     */
    private IStorage getManifestFile(IProject project, String jarFile)
            throws CoreException {
        // The project must have the Java nature.
        IJavaProject javaproject = JavaCore.create(project);
        // Package fragment roots include the project's own folders and its classpath libraries; a
        // root matches only when its OS path string equals the list text exactly.
        IPackageFragmentRoot[] pkgFragmentRoots = javaproject
                .getAllPackageFragmentRoots();
        for (int i = 0; i < pkgFragmentRoots.length; i++) {
            IPackageFragmentRoot element = pkgFragmentRoots[i];
            if (element.getPath().toOSString().equals(jarFile)) {
                // A root's non-Java resources hold META-INF. In a workspace folder it is an
                // IFolder, and inside an archive it is an IJarEntryResource, so both cases are
                // checked.
                Object[] nonJavaResources = element.getNonJavaResources();
                for (int j = 0; j < nonJavaResources.length; j++) {
                    Object o = nonJavaResources[j];

                    if (o instanceof IFolder) {
                        IFolder entry = (IFolder) o;
                        if (entry.getName().equals("META-INF")) {
                            // Returns the first META-INF folder found; getFile gives a handle to
                            // MANIFEST.MF inside it.
                            return entry.getFile("MANIFEST.MF");
                        }
                    }
                    if (o instanceof IJarEntryResource) {
                        IJarEntryResource entry = (IJarEntryResource) o;
                        if (entry.getName().equals("META-INF")) {
                            // Only the direct children of META-INF are checked, and the first one
                            // named MANIFEST.MF is returned.
                            for (int k = 0; k < entry.getChildren().length; k++) {
                                IJarEntryResource resource = entry
                                        .getChildren()[k];
                                if (resource.getName().equals("MANIFEST.MF")) {
                                    return resource;
                                }
                            }
                        }
                    }
                }
            }
        }
        // Reached when no root has this path or the root has no META-INF with a MANIFEST.MF; the
        // caller then opens nothing.
        return null;
    }

    /**
     * It obtains a IClassFile element for a selected class.
     * 
     * @param project
     *            the Project Reference.
     * @param jarFile
     *            the Jar File representation.
     * @param selectedClass
     *            the current selected class.
     * @return IClassFile element, or null if the jar does not contain it.
     * @throws CoreException
     *             If an error occurs.
     */
    protected IClassFile getClassFile(IProject project, String jarFile,
            String selectedClass) throws CoreException {
        // Looks up the class by the same path match as getManifestFile, then walks packages and
        // their class files.
        IJavaProject javaproject = JavaCore.create(project);
        IPackageFragmentRoot[] pkgFragmentRoots = javaproject
                .getAllPackageFragmentRoots();
        for (int i = 0; i < pkgFragmentRoots.length; i++) {
            IPackageFragmentRoot element = pkgFragmentRoots[i];
            if (element.getPath().toOSString().equals(jarFile)) {
                IJavaElement[] javaElements = element.getChildren();
                for (int j = 0; j < javaElements.length; j++) {
                    IJavaElement javaElement = javaElements[j];
                    // Only package fragment children contain class files; other child types are
                    // skipped.
                    if (javaElement.getElementType() == IJavaElement.PACKAGE_FRAGMENT) {
                        IPackageFragment packageFragment = (IPackageFragment) javaElement;
                        IClassFile[] classes = packageFragment.getClassFiles();
                        for (int k = 0; k < classes.length; k++) {
                            IClassFile classFile = classes[k];
                            String pkg = classFile.getParent().getElementName();

                            // Builds the name to match a report line: package "org.a" and class
                            // file "B.class" give "org.a.B.class", and the default package ""
                            // gives "B.class" with no leading dot.
                            final StringBuffer fullClassName = new StringBuffer(
                                    pkg).append(pkg.equals("") ? ""
                                    : ".").append(
                                    classFile.getElementName());
                            if (fullClassName.toString().equals(selectedClass)) {
                                return classFile;
                            }
                        }
                    }
                }
            }
        }
        // null means this jar does not hold the class; selectedLine then moves on to the next jar.
        return null;
    }

    /**
     * It handles the events after the selection of the details list. It opens
     * in Eclipse the manifest of the selected jar or the selected class.
     * 
     * @param project
     *            the current Project Reference.
     * @param site
     *            the page site for the details view.
     * @param selectedIndex
     *            index of the current selected element.
     * @see org.solvanex.ui.SolvaNexDetailsData#selectedLine(org.eclipse.core.resources.IProject,
     *      org.eclipse.ui.IWorkbenchPartSite, int)
     */
    public void selectedLine(IProject project, IWorkbenchPartSite site,
            int selectedIndex) {
        // selectedIndex must be a valid index of the widget; detailsListData received exactly one
        // entry per widget row, so the same index finds that row's data.
        String lineDataSelected = (String) detailsListData.get(selectedIndex);
        if (!lineDataSelected.equals("")) {
            // A row is treated as a class if it ends in ".class" in any letter case; any other
            // non-empty data is taken as a jar path.
            if (lineDataSelected.toLowerCase().endsWith(".class")) {
                String selectedClass = lineDataSelected;
                // Every stored jar is searched and openInEditor is called for each jar that holds
                // the class, so a duplicated class is opened from each of its jars.
                Iterator iter = allJarsFile.iterator();
                while (iter.hasNext()) {
                    String jarFile = (String) iter.next();
                    try {
                        IClassFile classFile = getClassFile(project, jarFile,
                                selectedClass);
                        if (classFile != null) {
                            JavaUI.openInEditor(classFile);
                        }
                    } catch (CoreException exception) {
                        SolvaNexPlugin.error(exception);
                    }
                }
            } else {
                try {
                    String selectedJarfile = lineDataSelected;
                    IStorage storageFile = getManifestFile(project,
                            selectedJarfile);
                    if (storageFile != null) {
                        // Wraps the manifest storage so the editor shows it under the jar path
                        // followed by /META-INF/MANIFEST.MF.
                        IEditorInput editorInput = new EditorInput(selectedJarfile,
                                storageFile);
                        DetailsView.openEditor(site, editorInput, storageFile);
                    }
                } catch (CoreException exception) {
                    SolvaNexPlugin.error(exception);
                }
            }
        }
    }

    /**
     * Editor input for a jar's manifest. exists always returns true, getImageDescriptor gives no
     * image, and getPersistable returns null, so the input is not saved for restoring. Identity
     * depends only on the jar path.
     */
    class EditorInput extends PlatformObject implements IStorageEditorInput {
        private final String jarFile;

        private final IStorage storage;

        EditorInput(String jarFile, IStorage storage) {
            this.storage = storage;
            this.jarFile = jarFile;
        }

        public boolean exists() {
            return true;
        }

        public ImageDescriptor getImageDescriptor() {
            return null;
        }

        public String getName() {
            return this.jarFile + "/META-INF/MANIFEST.MF";
        }

        public IPersistableElement getPersistable() {
            return null;
        }

        public IStorage getStorage() {
            return storage;
        }

        public String getToolTipText() {
            return this.jarFile + "/META-INF/MANIFEST.MF";
        }

        @Override
        public boolean equals(Object obj) {
            // Equality compares jarFile only and ignores storage, so two inputs for the same jar
            // are equal even if they wrap different storage objects.
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (!(obj instanceof EditorInput)) {
                return false;
            }
            EditorInput other = (EditorInput) obj;
            if (jarFile == null) {
                if (other.jarFile != null) {
                    return false;
                }
            } else if (!jarFile.equals(other.jarFile)) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            // Hashes only jarFile, matching equals; a null path hashes to 0.
            return jarFile == null ? 0 : jarFile.hashCode();
        }
    }
}
