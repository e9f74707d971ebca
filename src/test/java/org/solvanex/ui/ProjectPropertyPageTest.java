/*
 * Exercises the SolvaNex project property page through its real dialog. Each test builds workspace
 * projects with the TestProjects helpers, opens the properties dialog, sets check boxes, the text
 * field or the library tree, and presses OK. It then waits for the checker and checks the
 * resulting markers, natures and build spec. The libraries selection dialog behind Edit is
 * answered by a timer callback queued before Edit is clicked. deleteAll runs after every test, so
 * each one starts without the previous test's projects.
 */
package org.solvanex.ui;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.solvanex.TestProjects.*;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.eclipse.core.resources.ICommand;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.runtime.Path;
import org.eclipse.jdt.core.IClasspathContainer;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.solvanex.Messages;
import org.solvanex.builder.ClasspathBuilder;

class ProjectPropertyPageTest {

    /**
     * Nature id that the page adds on activation; switchOnAndOff expects only the Java nature to
     * remain once the checker is switched off.
     */
    private static final String NATURE_ID = "org.solvanex.classpathNature";

    @AfterEach
    void deleteProjects() throws Exception {
        deleteAll();
    }

    /**
     * Walks the build spec and returns true on the first command whose builder name equals
     * ClasspathBuilder.BUILDER_ID; an empty spec gives false.
     */
    private static boolean hasBuilder(IProject project) throws Exception {
        for (ICommand command : project.getDescription().getBuildSpec()) {
            if (command.getBuilderName().equals(ClasspathBuilder.BUILDER_ID)) {
                return true;
            }
        }
        return false;
    }

    /** Opens the page, sets the given check boxes (text, value pairs), presses OK and waits. */
    private static void setOptions(IProject project, Object... checks) throws Exception {
        PreferenceDialog dialog = openProperties(project);
        // Steps by two because checks holds text, value pairs; an odd-length array would read past
        // its end at checks[i + 1]. With no pairs, OK is pressed on an unchanged page, as the
        // first call in switchOnAndOff does.
        for (int i = 0; i < checks.length; i += 2) {
            click(page(dialog), checks[i], (Boolean) checks[i + 1]);
        }
        pressOk(dialog.getShell());
        waitForChecker();
    }

    /**
     * Counts markers whose SEVERITY attribute equals severity. A marker without that attribute
     * reads -1, which matches no IMarker severity, so it is never counted.
     */
    private static int count(IProject project, int severity) throws Exception {
        int count = 0;
        for (IMarker marker : markers(project)) {
            count += marker.getAttribute(IMarker.SEVERITY, -1) == severity ? 1 : 0;
        }
        return count;
    }

    @Test
    void switchOnAndOff() throws Exception {
        IProject project = javaProject("OnOff").getProject();
        // activate switches the checker on; the page then reports it active, with a default
        // maximum of 50 errors.
        activate(project);
        assertTrue(project.hasNature(NATURE_ID));
        assertTrue(hasBuilder(project));
        assertTrue(ProjectPropertyPage.isSolvaNexActive(project));
        assertEquals(50, ProjectPropertyPage.getMaxErrorNumber(project));

        assertEquals(List.of(), loggedBy(() -> setOptions(project))); // OK again with the checker on
        // Unchecking Activate and pressing OK must take off both the nature and the builder.
        setOptions(project, Messages.ProjectPropertyPage_ActivateSolvaNexButton, false);
        assertFalse(project.hasNature(NATURE_ID));
        assertFalse(hasBuilder(project));
        assertArrayEquals(new String[] { JavaCore.NATURE_ID }, project.getDescription().getNatureIds());
    }

    @Test
    void optionsChooseWhatIsMarked() throws Exception {
        IProject project = sampleProject("Options").getProject();
        // With warnings ignored, only the sample project's two errors are marked.
        setOptions(project, Messages.ProjectPropertyPage_ActivateSolvaNexButton, true,
                Messages.ProjectPropertyPage_IgnoreWarningSolvaNexButton, true);
        assertEquals(0, count(project, IMarker.SEVERITY_WARNING));
        assertEquals(2, count(project, IMarker.SEVERITY_ERROR));

        PreferenceDialog dialog = openProperties(project);
        click(page(dialog), Messages.ProjectPropertyPage_IgnoreWarningSolvaNexButton, false);
        // The page's single Text holds the maximum number of errors; at 1 only one marker is left,
        // even though warnings are no longer ignored.
        find(page(dialog), Text.class, null).setText("1");
        pressOk(dialog.getShell());
        waitForChecker();
        assertEquals(1, markers(project).length);

        dialog = openProperties(project);
        // Back to 50, but with the duplicate check off, only the q.User.class marker remains. Step
        // 115 shows that this marker belongs to the missing-class check: once that check is off,
        // the marker is gone.
        find(page(dialog), Text.class, null).setText("50");
        click(page(dialog), Messages.ProjectPropertyPage_CheckForDuplicateClasses, false);
        pressOk(dialog.getShell());
        waitForChecker();
        assertEquals(1, markers(project).length);
        assertTrue(marker(project, "q.User.class") != null);

        setOptions(project, Messages.ProjectPropertyPage_CheckForDuplicateClasses, true,
                Messages.ProjectPropertyPage_CheckForMissingClasses, false);
        assertEquals(1, count(project, IMarker.SEVERITY_WARNING));
        assertEquals(1, count(project, IMarker.SEVERITY_ERROR));
        assertNull(marker(project, "q.User.class"));
    }

    /** Checks the given rows of the libraries dialog, once it opens, and presses the button. */
    private static void answerLibrariesDialog(List<String> rows, int buttonId) {
        // Retries every 50 ms until a shell titled with the libraries dialog title is open. Each
        // row is recorded as its text, with " checked" appended when checked, and then only rows
        // ending in b.jar are checked before buttonId is pressed. rows is never cleared, so
        // repeated calls append to the same list.
        Display.getCurrent().timerExec(50, () -> {
            for (Shell shell : Display.getCurrent().getShells()) {
                if (Messages.LibrariesSelectionDialog_ExcludeLibTitle.equals(shell.getText())) {
                    for (TableItem item : find(shell, Table.class, null).getItems()) {
                        rows.add(item.getText() + (item.getChecked() ? " checked" : ""));
                        item.setChecked(item.getText().endsWith("b.jar"));
                    }
                    click(shell, Integer.valueOf(buttonId), null);
                    return;
                }
            }
            answerLibrariesDialog(rows, buttonId); // not open yet
        });
    }

    /**
     * Collects checked labels two levels deep, each parent before its own children; deeper items
     * are not visited.
     */
    private static List<String> checkedItems(Tree tree) {
        List<String> checked = new ArrayList<>();
        for (TreeItem item : tree.getItems()) {
            if (item.getChecked()) {
                checked.add(item.getText());
            }
            for (TreeItem sub : item.getItems()) {
                if (sub.getChecked()) {
                    checked.add(sub.getText());
                }
            }
        }
        return checked;
    }

    @Test
    void excludedLibrariesAreLeftOut() throws Exception {
        IJavaProject javaProject = sampleProject("Exclude");
        IProject project = javaProject.getProject();
        // m.jar moves into a container, as the JRE library is one
        IClasspathEntry[] entries = javaProject.getRawClasspath();
        Path containerPath = new Path("org.solvanex.test.EXTRA");
        // The last raw entry is taken as m.jar; the anonymous container wraps it and supplies the
        // label Extra Libraries that the tree shows later.
        IClasspathEntry m = entries[entries.length - 1];
        JavaCore.setClasspathContainer(containerPath, new IJavaProject[] { javaProject },
                new IClasspathContainer[] { new IClasspathContainer() {
                    public IClasspathEntry[] getClasspathEntries() {
                        return new IClasspathEntry[] { m };
                    }

                    public String getDescription() {
                        return "Extra Libraries";
                    }

                    public int getKind() {
                        return K_APPLICATION;
                    }

                    public org.eclipse.core.runtime.IPath getPath() {
                        return containerPath;
                    }
                } }, null);
        // The raw entry is swapped for the container entry, so m.jar now reaches the project only
        // through the container.
        entries[entries.length - 1] = JavaCore.newContainerEntry(containerPath);
        javaProject.setRawClasspath(entries, null);
        activate(project);
        // Three markers before any library is excluded.
        assertEquals(3, markers(project).length);

        PreferenceDialog dialog = openProperties(project);
        Tree tree = find(page(dialog), Tree.class, null);
        // Only a.jar is checked, so Edit opens with a.jar as the single checked row.
        for (TreeItem item : tree.getItems()) {
            item.setChecked(item.getText().equals("/Exclude/a.jar"));
        }
        // Edit shows the checked libraries; Cancel changes nothing
        List<String> rows = new ArrayList<>();
        answerLibrariesDialog(rows, IDialogConstants.CANCEL_ID);
        click(page(dialog), Messages.ProjectPropertyPage_EditButton, null);
        // The rows list m.jar unchecked, so libraries inside containers are offered too. After
        // Cancel, the tree keeps a.jar alone.
        assertTrue(rows.contains("/Exclude/a.jar checked") && rows.contains("/Exclude/m.jar"), rows.toString());
        assertEquals(List.of("/Exclude/a.jar"), checkedItems(tree));
        // Edit, then OK with b.jar alone: the tree follows
        answerLibrariesDialog(rows, IDialogConstants.OK_ID);
        click(page(dialog), Messages.ProjectPropertyPage_EditButton, null);
        // The OK answer checked only b.jar, and the tree now shows the same choice.
        assertEquals(List.of("/Exclude/b.jar"), checkedItems(tree));
        // the container again, beside b.jar
        for (TreeItem item : tree.getItems()) {
            if (item.getText().equals("Extra Libraries")) {
                item.setChecked(true);
                item.getItems()[0].setChecked(true);
            }
        }
        pressOk(dialog.getShell());
        waitForChecker();
        // a.jar alone holds p.Code now, and q.User in the container is not checked
        assertEquals(1, markers(project).length);
        assertTrue(marker(project, Messages.Marker_JarConflictsBetween) != null);

        // read back, then Restore Defaults
        dialog = openProperties(project);
        tree = find(page(dialog), Tree.class, null);
        // Compared as sets, since only membership matters and not tree order.
        assertEquals(Set.of("/Exclude/b.jar", "Extra Libraries", "/Exclude/m.jar"), Set.copyOf(checkedItems(tree)));
        // Restore Defaults is found by JFace's own button label. It clears every check, and after
        // OK the nature is gone and no markers remain, so the defaults leave the checker off.
        click(dialog.getShell(), JFaceResources.getString("defaults"), null);
        assertEquals(List.of(), checkedItems(tree));
        pressOk(dialog.getShell());
        waitForChecker();
        assertFalse(project.hasNature(NATURE_ID));
        assertEquals(0, markers(project).length);
    }

    @Test
    void editListsTheLibrariesOfProjectsThatRequireEachOther() throws Exception {
        IJavaProject first = javaProject("First");
        IJavaProject second = javaProject("Second");
        // Each project gets a project entry to the other, so their classpaths require each other
        // in a cycle.
        for (IJavaProject[] pair : new IJavaProject[][] { { first, second }, { second, first } }) {
            List<IClasspathEntry> entries = new ArrayList<>(List.of(pair[0].getRawClasspath()));
            entries.add(JavaCore.newProjectEntry(pair[1].getPath()));
            pair[0].setRawClasspath(entries.toArray(new IClasspathEntry[0]), null);
        }
        PreferenceDialog dialog = openProperties(first.getProject());
        click(page(dialog), Messages.ProjectPropertyPage_ActivateSolvaNexButton, true);
        List<String> rows = new ArrayList<>();
        answerLibrariesDialog(rows, IDialogConstants.CANCEL_ID);
        click(page(dialog), Messages.ProjectPropertyPage_EditButton, null);
        dialog.close();
        // Edit lists the rt.jar of both projects and no row is checked. Comparing as a set ignores
        // row order and any repeated row.
        assertEquals(Set.of("/First/rt.jar", "/Second/rt.jar"), Set.copyOf(rows));
    }

    @Test
    void cleanRemovesMarkersAndFullBuildsCheckAgain() throws Exception {
        IProject project = sampleProject("Clean").getProject();
        activate(project);
        assertEquals(3, markers(project).length);

        // CLEAN_BUILD clears the markers; after a file is created and the checker is awaited, all
        // three are back.
        project.build(IncrementalProjectBuilder.CLEAN_BUILD, null);
        assertEquals(0, markers(project).length);
        project.getFile("touch1.txt").create(new byte[0], IResource.FORCE, null);
        waitForChecker();
        assertEquals(3, markers(project).length);

        // an unchanged classpath is not checked again by an incremental build
        project.deleteMarkers(MARKER_TYPE, false, 0);
        project.getFile("touch2.txt").create(new byte[0], IResource.FORCE, null);
        project.build(IncrementalProjectBuilder.INCREMENTAL_BUILD, null);
        waitForChecker();
        assertEquals(0, markers(project).length);

        // A full build checks the classpath again even though it has not changed, restoring the
        // three markers.
        project.build(IncrementalProjectBuilder.FULL_BUILD, null);
        waitForChecker();
        assertEquals(3, markers(project).length);
    }
}
