/*
 * Checks the details view opened for a checker marker from the Problems view's context menu: the
 * lines it lists for duplicate and missing-class markers, and the editors that selecting a line
 * opens. Each test starts from an activated sample project and reaches workbench types only
 * through TestProjects.call. Afterwards it closes all editors and deletes the projects.
 * showDetails retries until the marker shows up selected in a tree, runs the Show Details menu
 * item and reads the view's private list by reflection. select then picks a line so that the view
 * receives exactly one selection event.
 */
package org.solvanex.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.solvanex.TestProjects.*;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Set;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.Adapters;
import org.eclipse.jdt.core.IClassFile;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.views.markers.MarkerViewUtil;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.solvanex.Messages;

class DetailsViewTest {

    /**
     * The active workbench page, held as an Object and used only through reflective calls.
     */
    private Object page;

    private IProject project;

    @BeforeEach
    void markedProject() throws Exception {
        page = page();
        project = sampleProject("Details").getProject();
        activate(project);
    }

    @AfterEach
    void deleteProjects() throws Exception {
        // The argument false closes the editors without saving them.
        call(page, "closeAllEditors", false);
        deleteAll();
    }

    /** Selects the marker in the Problems view and chooses Show Details in its context menu. */
    private org.eclipse.swt.widgets.List showDetails(IMarker marker) throws Exception {
        Tree tree = null;
        // the view lists new markers after a while, and selects only those it lists
        for (long end = System.currentTimeMillis() + 20000; tree == null && System.currentTimeMillis() < end;) {
            // A static call on the class itself: the marker is revealed, and the false-free third
            // argument true also brings its view to the front.
            call(MarkerViewUtil.class, "showMarker", page, marker, true);
            while (Display.getCurrent().readAndDispatch()) {
            }
            // Searches the whole workbench window for a tree whose single selected item adapts to
            // this marker.
            tree = selectedMarkerTree((Control) call(call(page, "getWorkbenchWindow"), "getShell"), marker);
            Thread.sleep(100);
        }
        Menu menu = tree.getMenu();
        // Sending Show lets listeners that fill the menu on Show add their items before the items
        // are read; Hide afterwards ends that cycle.
        menu.notifyListeners(SWT.Show, new Event());
        boolean shown = false;
        for (MenuItem item : menu.getItems()) {
            if (item.getText().equals("Show Details")) {
                item.notifyListeners(SWT.Selection, new Event());
                shown = true;
            }
        }
        menu.notifyListeners(SWT.Hide, new Event());
        assertTrue(shown);
        // The list field is private, so reflection reads it from the view instance that findView
        // returns.
        Field list = DetailsView.class.getDeclaredField("detailsUIList");
        list.setAccessible(true);
        return (org.eclipse.swt.widgets.List) list.get(call(page, "findView", DetailsView.DETAILS_VIEW_ID));
    }

    private static Tree selectedMarkerTree(Control control, IMarker marker) {
        // Only a tree with exactly one selected item is accepted, so a selection of several items
        // including the marker does not count.
        if (control instanceof Tree && ((Tree) control).getSelectionCount() == 1
                && marker.equals(Adapters.adapt(((Tree) control).getSelection()[0].getData(), IMarker.class))) {
            return (Tree) control;
        }
        if (control instanceof org.eclipse.swt.widgets.Composite) {
            for (Control child : ((org.eclipse.swt.widgets.Composite) control).getChildren()) {
                Tree tree = selectedMarkerTree(child, marker);
                if (tree != null) {
                    return tree;
                }
            }
        }
        return null;
    }

    private static void select(org.eclipse.swt.widgets.List list, String line) {
        list.setSelection(List.of(list.getItems()).indexOf(line));
        // GTK may report the change itself, later; then the view must not get it twice
        boolean[] reported = { false };
        org.eclipse.swt.widgets.Listener listener = event -> reported[0] = true;
        list.addListener(SWT.Selection, listener);
        // Dispatching pending events lets a selection event raised by the platform arrive while
        // the temporary listener records it.
        while (Display.getCurrent().readAndDispatch()) {
        }
        list.removeListener(SWT.Selection, listener);
        // An event is sent by hand only when none arrived, so the view handles this selection once
        // in either case.
        if (!reported[0]) {
            list.notifyListeners(SWT.Selection, new Event());
        }
    }

    private Object[] editors() throws Exception {
        return (Object[]) call(page, "getEditorReferences");
    }

    private List<Object> editorNames() throws Exception {
        List<Object> names = new java.util.ArrayList<>();
        for (Object editor : editors()) {
            names.add(call(editor, "getTitleToolTip"));
        }
        return names;
    }

    private static IClassFile classFile(Object editor) throws Exception {
        return Adapters.adapt(call(editor, "getEditorInput"), IClassFile.class);
    }

    @Test
    void duplicateDetailsListJarsAndClasses() throws Exception {
        List<String> lines = List.of(showDetails(marker(project, Messages.Marker_RedundantClassesInJar)).getItems());
        // The first fourteen lines are fixed: blank spacer lines, each section title with its
        // underline, the two jar paths and an empty conflict section.
        assertEquals(List.of("", Messages.DetailsView_ImpactedJarsTitle, Messages.DetailsView_UnderlineImpactedJarsTitle,
                "", "/Details/a.jar", "/Details/b.jar", "", "", Messages.DetailsView_ConflictClassesTitle,
                Messages.DetailsView_UnderlineConflictClassesTitle, "", "", Messages.DetailsView_DuplicatedClassesTitle,
                Messages.DetailsView_UnderlineDuplicatedClassesTitle), lines.subList(0, 14));
        // The duplicated classes are compared as a set, so their order is not asserted.
        assertEquals(Set.of("p.Code.class", "p.Code2.class"), Set.copyOf(lines.subList(14, lines.size())));
    }

    @Test
    void missingDetailsNameTheClassAndWhatItLacks() throws Exception {
        List<String> lines = List.of(showDetails(marker(project, "q.User.class")).getItems());
        // A missing-class marker yields a header naming the class and its jar, then the list of
        // classes that are not on the classpath.
        assertEquals(List.of("", Messages.SolvaNexMissingDetailsData_DetailsFor + " q.User.class "
                + Messages.SolvaNexMissingDetailsData_In + " /Details/m.jar", "",
                Messages.SolvaNexMissingDetailsData_MissingClasses, "q.Gone.class"), lines);
    }

    @Test
    void linesOpenManifestsAndClasses() throws Exception {
        org.eclipse.swt.widgets.List list = showDetails(marker(project, Messages.Marker_RedundantClassesInJar));
        select(list, Messages.DetailsView_ImpactedJarsTitle);
        // A title line opens no editor.
        assertEquals(List.of(), editorNames());
        select(list, "/Details/b.jar");
        // A jar line opens that jar's manifest, whose tooltip is the jar path followed by its path
        // inside the jar.
        assertEquals(List.of("/Details/b.jar/META-INF/MANIFEST.MF"), editorNames());
        select(list, "p.Code.class");
        // one class file editor for each jar that holds the class
        Object[] editors = editors();
        // Three editors: the manifest that is still open, then one class file editor for a.jar and
        // one for b.jar.
        assertEquals(3, editors.length);
        // Two getParent calls go from the class file to its package p and then to the package
        // fragment root, whose path is the jar's.
        assertEquals("/Details/a.jar", classFile(editors[1]).getParent().getParent().getPath().toString());
        assertEquals("/Details/b.jar", classFile(editors[2]).getParent().getParent().getPath().toString());
        assertEquals("Code.class", classFile(editors[2]).getElementName());

        call(page, "closeAllEditors", false);
        list = showDetails(marker(project, "q.User.class"));
        assertEquals(List.of(), editorNames());
        // Item 1 is the header naming q.User.class and m.jar, and choosing it opens only that
        // class.
        select(list, list.getItem(1));
        assertEquals(1, editors().length, editorNames().toString());
        assertEquals("User.class", classFile(editors()[0]).getElementName());
    }
}
