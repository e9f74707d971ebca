/*
 * Reads the bytecode of every non-excluded class file on the classpath with ASM and collects the
 * class names it depends on that are not keys of the classpath class map. Each class file with at
 * least one such name gets its own error marker. The marker has a title and a description text
 * with a heading for each section. Cancellation is checked before each class file. Any other
 * failure is logged, and that one class is skipped.
 */
package org.solvanex.builder;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.solvanex.SolvaNexPlugin;
import org.solvanex.Messages;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jdt.core.IClassFile;
import org.eclipse.jdt.core.JavaModelException;
import org.objectweb.asm.ClassReader;

/**
 * Searches for missing dependencies and generate a marker for them
 */
public class SolvaNexMissingClasses {

	/**
	 * These are section headings in the marker description, each on its own line and followed by
	 * its values, one per line.
	 */
	public static final String JAR = "Jar:"; //$NON-NLS-1$
	public static final String CLASS = "Class:"; //$NON-NLS-1$
	public static final String MISSING_CLASSES = "Missing Classes:"; //$NON-NLS-1$

	private final ClasspathBuilder classpathBuilder;

	SolvaNexMissingClasses(ClasspathBuilder classpathBuilder) {
		this.classpathBuilder = classpathBuilder;
	}

	void generateMissingClassesErrors(IProgressMonitor monitor) {

		// Progress has one unit per distinct class name, not per class file, so copies of one name
		// in several jars advance it once.
		int size = classpathBuilder.getAllClassesInClasspath().size();

		if (classpathBuilder.getAllClassesInClasspath().size() == 0) {
			// Nothing to do
			return;
		}

		SubMonitor progressSubMonitor = SubMonitor.convert(monitor,
				Messages.SolvaNexMissingClasses_MonitorSearchMissing,
				size);

		for (Iterator iter = classpathBuilder.getAllClassesInClasspath()
				.values().iterator(); iter.hasNext();) {
			List listOfClasses = (List) iter.next();
			for (Iterator iterByClass = listOfClasses.iterator(); iterByClass
					.hasNext();) {
				// Checking before each file lets a cancel stop partway through a list of
				// same-named classes.
				if (monitor.isCanceled()) {
					throw new OperationCanceledException();
				}
				IClassFile classFile = (IClassFile) iterByClass.next();
				// The containsKey lookup below uses the whole map, so a dependency found only in
				// an excluded class still counts as present.
				if (!classpathBuilder.isExcluded(classFile)) {
					// Only check for missing classes on non-excluded classes
					checkIfDependencyMissing(classFile);
				}
			}
			progressSubMonitor.worked(1);
		}
	}

	/**
	 * @param classFile
	 *            class to test
	 */
	private void checkIfDependencyMissing(IClassFile classFile) {
		// Using ASM
		try {
			byte[] codeContent = classFile.getBytes();
			DependencyVisitor visitor = new DependencyVisitor();
			ClassReader reader = new ClassReader(codeContent);
			// Flags 0 make ASM visit method bodies too, so references inside code reach the
			// visitor.
			reader.accept(visitor, 0);
			List allMissingClasses = new LinkedList();
			// Dependencies are matched as keys of the class map, so they must use the same full
			// class name form; a set yields each name at most once.
			Set classes = visitor.getDependentClasses();
			for (Iterator iter = classes.iterator(); iter.hasNext();) {
				String missingClass = (String) iter.next();
				if (!classpathBuilder.getAllClassesInClasspath()
						.containsKey(missingClass)) {
					// This missing class is not in the classpath
					allMissingClasses.add(missingClass);
				}
			}

			if (allMissingClasses.size() != 0) {
				generateDependencyMissingError(classFile, allMissingClasses);
			}
		} catch (OperationCanceledException e) {
			// Rethrown so the outer loop stops; otherwise the generic catch below would swallow
			// the cancel.
			throw e;
		} catch (JavaModelException e) {
			// A class whose bytes cannot be read or parsed gets no marker, and the scan goes on.
			SolvaNexPlugin.error(e);
		} catch (Exception e) {
			SolvaNexPlugin.error(e);
		}
	}

	private void generateDependencyMissingError(IClassFile classFile,
			List missingClasses) {
		// Build error message
		String title = ClasspathBuilder.getFullClassName(classFile)
				+ Messages.SolvaNexMissingClasses_ErrorFromJarFile
				+ ClasspathBuilder.getJarFilePath(classFile)
				+ Messages.SolvaNexMissingClasses_ErrorRequiredSomeClassesNotInCP;

		// The description starts with this class's own name, just as the duplicate details text
		// starts with the duplicate checker's name.
		StringBuilder description = new StringBuilder(getClass().getName())
				.append("\n"); //$NON-NLS-1$
		description.append(JAR).append("\n"); //$NON-NLS-1$
		description.append(ClasspathBuilder.getJarFilePath(classFile)).append(
				"\n"); //$NON-NLS-1$
		description.append(CLASS).append("\n"); //$NON-NLS-1$
		description.append(ClasspathBuilder.getFullClassName(classFile))
				.append("\n"); //$NON-NLS-1$
		description.append(MISSING_CLASSES).append("\n"); //$NON-NLS-1$
		for (Iterator iter = missingClasses.iterator(); iter.hasNext();) {
			String missingClass = (String) iter.next();
			description.append(missingClass).append("\n"); //$NON-NLS-1$
		}

		// Missing dependencies are always errors, while duplicates are warnings unless some class
		// version differs.
		classpathBuilder.addEclipseMarker(title, description.toString(),
				IMarker.SEVERITY_ERROR);

	}

}
