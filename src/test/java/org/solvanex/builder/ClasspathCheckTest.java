/*
 * Runs the classpath checker end to end on projects built by TestProjects. Each sample project is
 * activated through its property page, and the markers left by the checker's job are then found by
 * message prefix. The tests cover duplicate and conflict markers with their severities and text
 * attribute, and a missing-class marker that disappears once a jar supplies the class, even when
 * that jar is excluded. They also cover runs stopped by a build or a clean, the logging of a class
 * entry that cannot be read, and the key form DependencyVisitor gives to dependencies. After each
 * test every project is deleted.
 */
package org.solvanex.builder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;
import static org.solvanex.TestProjects.*;

import java.util.List;
import java.util.Set;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceDescription;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.solvanex.Messages;

class ClasspathCheckTest {

    /**
     * The attribute key under which the checker's markers carry the text compared below.
     */
    private static final String TEXT = "org.eclipse.core.resources.textmarker";

    @AfterEach
    void deleteProjects() throws Exception {
        // deleteAll also waits for the checker, so the next test does not start while a job from
        // this one is still running.
        deleteAll();
    }

    @Test
    void duplicateClassesAreMarkedPerJarSet() throws Exception {
        // The sample project gives three markers: one duplicate warning, one conflict error and
        // one missing-class error.
        IProject project = sampleProject("Dup").getProject();
        activate(project);

        IMarker warning = marker(project, Messages.Marker_RedundantClassesInJar);
        assertEquals(Messages.Marker_RedundantClassesInJar + " /Dup/a.jar" + Messages.ClasspathBuilder_LastJarSeparator
                + " /Dup/b.jar", warning.getAttribute(IMarker.MESSAGE));
        assertEquals(IMarker.SEVERITY_WARNING, warning.getAttribute(IMarker.SEVERITY, -1));
        String text = warning.getAttribute(TEXT, "");
        // p.Same is identical in both jars, so it is not listed. p.Code and p.Code2 differ only in
        // method code, which makes them duplicates, and the conflict section stays empty.
        assertTrue(text.startsWith(SolvaNexDuplicateClasses.class.getName()
                + "\nJars:\n/Dup/a.jar\n/Dup/b.jar\nConflict Classes:\nDuplicate Classes:\n"), text);
        assertTrue(text.contains("p.Code.class\n") && text.contains("p.Code2.class\n") && !text.contains("p.Same"), text);

        IMarker conflict = marker(project, Messages.Marker_JarConflictsBetween);
        assertEquals(IMarker.SEVERITY_ERROR, conflict.getAttribute(IMarker.SEVERITY, -1));
        // p.Shape has a field in d.jar but none in c.jar, so it is listed under conflicts and the
        // duplicate section after it is empty.
        assertTrue(conflict.getAttribute(TEXT, "").endsWith("Conflict Classes:\np.Shape.class\nDuplicate Classes:\n"));
        // The identical p.Same adds no marker of its own.
        assertEquals(3, markers(project).length);
    }

    @Test
    void missingClassesAreMarkedUntilTheirJarIsAdded() throws Exception {
        IJavaProject javaProject = sampleProject("Miss");
        IProject project = javaProject.getProject();
        activate(project);

        // A missing-class marker's message begins with the name of the class that has the missing
        // dependencies.
        IMarker missing = marker(project, "q.User.class");
        assertEquals("q.User.class" + Messages.SolvaNexMissingClasses_ErrorFromJarFile + "/Miss/m.jar"
                + Messages.SolvaNexMissingClasses_ErrorRequiredSomeClassesNotInCP,
                missing.getAttribute(IMarker.MESSAGE));
        assertEquals(IMarker.SEVERITY_ERROR, missing.getAttribute(IMarker.SEVERITY, -1));
        assertEquals(SolvaNexMissingClasses.class.getName()
                + "\nJar:\n/Miss/m.jar\nClass:\nq.User.class\nMissing Classes:\nq.Gone.class\n",
                missing.getAttribute(TEXT));

        // Adding g.jar changes the raw classpath, and waitForChecker joins the build this triggers
        // and the job that build schedules.
        addLibraries(javaProject, jar(project, "g.jar", "q/Gone", cls("q/Gone", null, 1)));
        waitForChecker();
        assertNull(marker(project, "q.User.class"));
        // Only the duplicate and conflict markers remain.
        assertEquals(2, markers(project).length);

        // excluded from the checks, g.jar's classes still count as present
        PreferenceDialog dialog = openProperties(project);
        // Only the g.jar item is checked and every other item is cleared, before OK stores the
        // choice.
        for (TreeItem item : find(page(dialog), Tree.class, null).getItems()) {
            item.setChecked(item.getText().equals("/Miss/g.jar"));
        }
        pressOk(dialog.getShell());
        // The full build is requested explicitly so that the checker runs again with the stored
        // choice.
        project.build(IncrementalProjectBuilder.FULL_BUILD, null);
        waitForChecker();
        assertNull(marker(project, "q.User.class"));
        assertEquals(2, markers(project).length);
    }

    /** Waits until the checker's job runs and has removed the markers of the run before. */
    private static void waitForRunningCheck(IProject project) throws Exception {
        // Polls every 5 ms for up to 20 seconds. A running job while the project has no markers
        // shows that the new run has cleared the old ones and has not yet finished.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(5)) {
            for (Job job : Job.getJobManager().find(null)) {
                if (job.getName().startsWith(Messages.ClasspathBuilder_SolvaNexFor) && job.getState() == Job.RUNNING
                        && markers(project).length == 0) {
                    return;
                }
            }
        }
        fail("the check did not run");
    }

    @Test
    void aBuildOrACleanDuringARunStopsIt() throws Exception {
        IJavaProject javaProject = sampleProject("Busy");
        IProject project = javaProject.getProject();
        // Entries alternate name and bytes, so this array describes 5000 classes; the large jar
        // keeps a run busy long enough for the next build to arrive while it is running.
        Object[] entries = new Object[2 * 5000];
        for (int i = 0; i < entries.length; i += 2) {
            entries[i] = "big/C" + i;
            entries[i + 1] = cls("big/C" + i, null, 1);
        }
        addLibraries(javaProject, jar(project, "big.jar", entries));
        activate(project);
        // The big jar's classes refer only to java.lang.Object, which rt.jar holds, so they add
        // nothing to the sample's three markers.
        assertEquals(3, markers(project).length);

        // the build that stops a run checks the same classpath again
        project.build(IncrementalProjectBuilder.FULL_BUILD, null);
        waitForRunningCheck(project);
        // The new file gives the incremental build a resource change to process while the check is
        // running.
        project.getFile("touch.txt").create(new byte[0], IResource.FORCE, null);
        project.build(IncrementalProjectBuilder.INCREMENTAL_BUILD, null);
        waitForChecker();
        // The count matches the first run, so the stopped run left neither extra nor missing
        // markers behind.
        assertEquals(3, markers(project).length);

        // a clean stops the run, which marks nothing afterwards (with no build to follow it)
        IWorkspaceDescription description = ResourcesPlugin.getWorkspace().getDescription();
        // Auto-building is switched off so that no build follows the clean; the finally block
        // switches it back on for later tests.
        description.setAutoBuilding(false);
        ResourcesPlugin.getWorkspace().setDescription(description);
        try {
            project.build(IncrementalProjectBuilder.FULL_BUILD, null);
            waitForRunningCheck(project);
            project.build(IncrementalProjectBuilder.CLEAN_BUILD, null);
            waitForChecker();
            // No markers remain: the stopped run had already cleared the old ones, and nothing ran
            // afterwards.
            assertEquals(0, markers(project).length);
        } finally {
            description.setAutoBuilding(true);
            ResourcesPlugin.getWorkspace().setDescription(description);
        }
    }

    @Test
    void unreadableClassIsLoggedAndTheCheckGoesOn() throws Exception {
        IJavaProject javaProject = sampleProject("Bad");
        IProject project = javaProject.getProject();
        // The class entry is truncated, so the class reader cannot parse it.
        addLibraries(javaProject, jar(project, "bad.jar", "r/Bad", new byte[] { (byte) 0xCA, (byte) 0xFE, 0, 0, 0, 0 }));
        List<IStatus> errors = loggedBy(() -> activate(project));
        // More than one status may be logged, so only the first is checked; it must be the
        // plug-in's error entry.
        assertTrue(errors.size() >= 1 && errors.get(0).getSeverity() == IStatus.ERROR
                && Messages.SolvaNexPlugin_ErrorTitle.equals(errors.get(0).getMessage()), errors.toString());
        // The missing-class marker still appears, so the unreadable entry did not end the check of
        // the other jars.
        assertTrue(marker(project, "q.User.class") != null);
    }

    @Test
    void dependenciesAreNamedAsTheClasspathKeys() throws Exception {
        ClassWriter writer = new ClassWriter(0);
        // The hand-built class reaches the visitor in every supported way: a supertype without a
        // package, array and primitive fields, a declared exception, an array type instruction, an
        // array method owner and an array class constant.
        writer.visit(Opcodes.V1_5, Opcodes.ACC_PUBLIC, "a/b/Outer$Inner", null, "java/lang/Object",
                new String[] { "Face" });
        writer.visitField(0, "values", "[[Lx/Elem;", null, null).visitEnd();
        writer.visitField(0, "count", "I", null, null).visitEnd();
        MethodVisitor method = writer.visitMethod(0, "run", "([IJ)Lr/Result;", null, new String[] { "e/Oops" });
        method.visitCode();
        method.visitTypeInsn(Opcodes.ANEWARRAY, "[Ly/Cell;");
        method.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "[Lz/Owner;", "clone", "()Ljava/lang/Object;");
        method.visitLdcInsn(org.objectweb.asm.Type.getType("[Lc/Constant;"));
        method.visitInsn(Opcodes.ARETURN);
        method.visitMaxs(2, 3);
        method.visitEnd();
        writer.visitEnd();

        DependencyVisitor visitor = new DependencyVisitor();
        new ClassReader(writer.toByteArray()).accept(visitor, 0);
        // The class's own name a/b/Outer$Inner is absent, int, long and int[] contribute nothing,
        // and each array becomes its element class.
        assertEquals(Set.of("java.lang.Object.class", "Face.class", "x.Elem.class", "r.Result.class",
                "e.Oops.class", "y.Cell.class", "z.Owner.class", "c.Constant.class"), visitor.getDependentClasses());
    }
}
