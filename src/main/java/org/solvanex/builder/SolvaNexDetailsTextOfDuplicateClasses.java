package org.solvanex.builder;

import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Hold the details of classes duplicates
 */
public class SolvaNexDetailsTextOfDuplicateClasses implements Serializable {

	public static final String CONFLICT_CLASSES = "Conflict Classes:"; //$NON-NLS-1$
	public static final String DUPLICATE_CLASSES = "Duplicate Classes:"; //$NON-NLS-1$
	public static final String JARS = "Jars:"; //$NON-NLS-1$

	private static final long serialVersionUID = -1962232496875253980L;

	/**
	 * The lists keep insertion order and accept repeated entries. getFullDescription prints them
	 * in that order, under the JARS, CONFLICT_CLASSES and DUPLICATE_CLASSES headings.
	 */
	List jarPathList = new LinkedList();
	List classesWithDifferentVersion = new LinkedList();
	List classesWithSameVersion = new LinkedList();

	/**
	 * Add jar path description to the list - do not add more than one time on
	 * this list.
	 * @param jarPath
	 */
	public void addJarInfo(String jarPath) {
		jarPathList.add(jarPath);
	}

	/**
	 * Add a class name to the list
	 * @param fullClassName
	 *            class name
	 */
	public void addClassesWithDifferentVersion(String fullClassName) {
		classesWithDifferentVersion.add(fullClassName);
	}

	/**
	 * Add a class name to the list
	 * @param fullClassName
	 *            class name
	 */
	public void addClassesWithSameVersion(String fullClassName) {
		classesWithSameVersion.add(fullClassName);
	}

	/**
	 * Get full description
	 * 
	 * Limits the message to 65520 characters.
	 * 
	 * @return get all the detail text
	 */
	public String getFullDescription() {
		// Build description text
		StringBuilder result = new StringBuilder(
				SolvaNexDuplicateClasses.class.getName()).append("\n"); //$NON-NLS-1$

		// Jars
		result.append(JARS).append("\n"); //$NON-NLS-1$
		for (Iterator iter = jarPathList.iterator(); iter.hasNext();) {
			String jarPath = (String) iter.next();
			result.append(jarPath).append("\n"); //$NON-NLS-1$
		}

		// Conflicts
		result.append(CONFLICT_CLASSES).append("\n"); //$NON-NLS-1$
		for (Iterator iter = classesWithDifferentVersion.iterator(); iter
				.hasNext();) {
			String className = (String) iter.next();
			result.append(className).append("\n"); //$NON-NLS-1$
		}

		// Duplicate
		result.append(DUPLICATE_CLASSES).append("\n"); //$NON-NLS-1$
		for (Iterator iter = classesWithSameVersion.iterator(); iter.hasNext();) {
			String className = (String) iter.next();
			result.append(className).append("\n"); //$NON-NLS-1$
		}

		// String format
		String fullDescription = result.toString();
		// For example, a 70000-character text keeps its first 65520 characters and gets "...\n"
		// appended, giving 65524 characters.
		if (fullDescription.length() >= 65520) {
			fullDescription = fullDescription.substring(0, 65520) + "...\n"; //$NON-NLS-1$
		}
		return fullDescription;
	}

	/**
	 * There are conflict classes?
	 * 
	 * @return true or false
	 */
	public boolean isThereConflicts() {
		// A single class with a different version turns the whole jar set into a conflict, which
		// Marker reports as an error rather than a warning.
		if (classesWithDifferentVersion.size() != 0) {
			return true;
		}

		return false;
	}

}
