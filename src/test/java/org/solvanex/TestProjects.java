package org.solvanex;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

/**
 * Set-up shared by the tests: Java projects whose classpath holds jars made here, the checker's
 * property page driven as a user would, and waiting for the checker's job.
 */
public final class TestProjects {

    public static final String MARKER_TYPE = "org.solvanex.classpathProblem";

    public static final String PAGE_ID = "org.solvanex.ui.ProjectPropertyPage";

    private TestProjects() {
    }

    /** A Java project with no source folder whose classpath is rt.jar, holding java.lang.Object. */
    public static IJavaProject javaProject(String name) throws Exception {
        IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
        project.create(null);
        project.open(null);
        IProjectDescription description = project.getDescription();
        description.setNatureIds(new String[] { JavaCore.NATURE_ID });
        project.setDescription(description, null);
        IJavaProject javaProject = JavaCore.create(project);
        javaProject.setRawClasspath(new IClasspathEntry[0], project.getFullPath().append("bin"), null);
        addLibraries(javaProject, jar(project, "rt.jar", "java/lang/Object", cls("java/lang/Object", null, null, 0)));
        return javaProject;
    }

    /**
     * A project whose jars give one duplicate warning (a.jar and b.jar share p.Code and p.Code2,
     * which differ in method code, and p.Same, which is identical), one conflict error (c.jar and
     * d.jar hold p.Shape with different fields) and one missing-classes error (q.User in m.jar has
     * a field of type q.Gone, which no jar holds).
     */
    public static IJavaProject sampleProject(String name) throws Exception {
        IJavaProject javaProject = javaProject(name);
        IProject p = javaProject.getProject();
        addLibraries(javaProject,
                jar(p, "a.jar", "p/Same", cls("p/Same", null, 1), "p/Code", cls("p/Code", null, 1),
                        "p/Code2", cls("p/Code2", null, 1)),
                jar(p, "b.jar", "p/Same", cls("p/Same", null, 1), "p/Code", cls("p/Code", null, 2),
                        "p/Code2", cls("p/Code2", null, 3)),
                jar(p, "c.jar", "p/Shape", cls("p/Shape", null, 1)),
                jar(p, "d.jar", "p/Shape", cls("p/Shape", "I", 1)),
                jar(p, "m.jar", "q/User", cls("q/User", "Lq/Gone;", 1)));
        return javaProject;
    }

    /** The marker whose message starts with prefix. */
    public static IMarker marker(IProject project, String prefix) throws Exception {
        for (IMarker marker : markers(project)) {
            if (marker.getAttribute(IMarker.MESSAGE, "").startsWith(prefix)) {
                return marker;
            }
        }
        return null;
    }

    /**
     * A class with one method returning code, and a field of fieldDesc unless that is null.
     */
    public static byte[] cls(String name, String superName, String fieldDesc, int code) {
        ClassWriter writer = new ClassWriter(0);
        writer.visit(Opcodes.V1_5, Opcodes.ACC_PUBLIC, name, null, superName, null);
        if (fieldDesc != null) {
            writer.visitField(Opcodes.ACC_PUBLIC, "field", fieldDesc, null, null).visitEnd();
        }
        MethodVisitor method = writer.visitMethod(Opcodes.ACC_PUBLIC, "code", "()I", null, null);
        method.visitCode();
        method.visitIntInsn(Opcodes.BIPUSH, code);
        method.visitInsn(Opcodes.IRETURN);
        method.visitMaxs(1, 1);
        method.visitEnd();
        writer.visitEnd();
        return writer.toByteArray();
    }

    public static byte[] cls(String name, String fieldDesc, int code) {
        return cls(name, "java/lang/Object", fieldDesc, code);
    }

    /** Writes a jar with a manifest into the project; entries alternate class name and bytes. */
    public static IPath jar(IProject project, String fileName, Object... entries) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().putValue("Manifest-Version", "1.0");
        manifest.getMainAttributes().putValue("Implementation-Title", fileName);
        try (JarOutputStream out = new JarOutputStream(bytes, manifest)) {
            for (int i = 0; i < entries.length; i += 2) {
                out.putNextEntry(new JarEntry(entries[i] + ".class"));
                out.write((byte[]) entries[i + 1]);
            }
        }
        project.getFile(fileName).create(bytes.toByteArray(), IResource.FORCE, null);
        return project.getFile(fileName).getFullPath();
    }

    public static void addLibraries(IJavaProject javaProject, IPath... jars) throws Exception {
        List<IClasspathEntry> entries = new ArrayList<>(Arrays.asList(javaProject.getRawClasspath()));
        for (IPath jar : jars) {
            entries.add(JavaCore.newLibraryEntry(jar, null, null));
        }
        javaProject.setRawClasspath(entries.toArray(new IClasspathEntry[0]), null);
    }

    public static PreferenceDialog openProperties(IProject project) {
        PreferenceDialog dialog = PreferencesUtil.createPropertyDialogOn(null, project, PAGE_ID,
                new String[] { PAGE_ID }, null);
        dialog.setBlockOnOpen(false);
        dialog.open();
        return dialog;
    }

    public static Control page(PreferenceDialog dialog) {
        return ((PreferencePage) dialog.getSelectedPage()).getControl();
    }

    /** The first widget below root of the given type whose text, or button id, is key. */
    @SuppressWarnings("unchecked")
    public static <T extends Widget> T find(Control root, Class<T> type, Object key) {
        if (type.isInstance(root) && (key == null || key.equals(root.getData())
                || (root instanceof Button && key.equals(((Button) root).getText())))) {
            return (T) root;
        }
        if (root instanceof Composite) {
            for (Control child : ((Composite) root).getChildren()) {
                T found = find(child, type, key);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Sets a check box (null for a push button) and sends the selection event. */
    public static void click(Control root, Object key, Boolean checked) {
        Button button = find(root, Button.class, key);
        if (checked != null) {
            button.setSelection(checked);
        }
        button.notifyListeners(SWT.Selection, new Event());
    }

    /** Switches the checker on with its default options and waits for its first run. */
    public static void activate(IProject project) throws Exception {
        PreferenceDialog dialog = openProperties(project);
        click(dialog.getShell(), Messages.ProjectPropertyPage_ActivateSolvaNexButton, true);
        pressOk(dialog.getShell());
        waitForChecker();
    }

    public static void pressOk(Control root) {
        click(root, Integer.valueOf(org.eclipse.jface.dialogs.IDialogConstants.OK_ID), null);
    }

    /** Waits for the builds and then for the checker's job that they scheduled. */
    public static void waitForChecker() throws Exception {
        Job.getJobManager().join(ResourcesPlugin.FAMILY_AUTO_BUILD, null);
        Job.getJobManager().join(ResourcesPlugin.FAMILY_MANUAL_BUILD, null);
        for (Job job : Job.getJobManager().find(null)) {
            if (job.getName().startsWith(Messages.ClasspathBuilder_SolvaNexFor)) {
                job.join();
            }
        }
        while (Display.getCurrent().readAndDispatch()) {
        }
    }

    /**
     * Calls a public method by name and argument count. The tests name no type of the package
     * org.eclipse.ui: the test fragment would import it from the workbench alone, which hides the
     * part of it that org.eclipse.ui.ide holds from the plug-in.
     */
    public static Object call(Object target, String name, Object... args) throws Exception {
        Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
        for (java.lang.reflect.Method method : type.getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                return method.invoke(target instanceof Class ? null : target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** The active workbench page. */
    public static Object page() throws Exception {
        Object workbench = call(SolvaNexPlugin.getDefault(), "getWorkbench");
        return call(call(workbench, "getActiveWorkbenchWindow"), "getActivePage");
    }

    public interface Action {
        void run() throws Exception;
    }

    /** Runs the action and returns the statuses that the plug-in logged meanwhile. */
    public static List<IStatus> loggedBy(Action action) throws Exception {
        List<IStatus> logged = new ArrayList<>();
        ILogListener listener = (status, plugin) -> {
            if (status.getPlugin().equals(SolvaNexPlugin.PLUGIN_ID)) {
                logged.add(status);
            }
        };
        Platform.addLogListener(listener);
        try {
            action.run();
        } finally {
            Platform.removeLogListener(listener);
        }
        return logged;
    }

    public static IMarker[] markers(IProject project) throws Exception {
        return project.findMarkers(MARKER_TYPE, false, IResource.DEPTH_INFINITE);
    }

    public static void deleteAll() throws Exception {
        for (IProject project : ResourcesPlugin.getWorkspace().getRoot().getProjects()) {
            project.delete(true, true, null);
        }
        waitForChecker();
    }
}
