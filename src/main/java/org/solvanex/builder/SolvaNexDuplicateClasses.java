package org.solvanex.builder;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeSet;
import java.util.zip.CRC32;

import org.solvanex.SolvaNexPlugin;
import org.solvanex.Messages;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jdt.core.IClassFile;

/**
 * Generate markers for duplicate classes
 */
public class SolvaNexDuplicateClasses {

	private final ClasspathBuilder classpathBuilder;
	private final List allMarkers = new LinkedList();
	/**
	 * Keyed by genKey of the sorted jar set. All classes duplicated across the same jars share one
	 * details object and one Marker.
	 */
	private final HashMap detailsTextForJarsConflict = new HashMap();

	SolvaNexDuplicateClasses(ClasspathBuilder classpathBuilder) {
		this.classpathBuilder = classpathBuilder;
	}

	void generateDuplicateClassesErrorsOrWarnings(IProgressMonitor monitor) {
		try {
			int size = classpathBuilder.getAllDuplicateClasses().size();
			if (classpathBuilder.getAllDuplicateClasses().size() == 0) {
				// Nothing to do
				return;
			}

			SubMonitor progressSubMonitor = SubMonitor.convert(monitor,
					Messages.SolvaNexDuplicateClasses_MonitorSearchDuplicateClasses,
					size);

			// Each duplicate name is used unchecked as a key of getAllClassesInClasspath, so it
			// must be present there.
			for (Iterator iter = classpathBuilder.getAllDuplicateClasses()
					.iterator(); iter.hasNext();) {
				String fullClassName = (String) iter.next();
				List multipleClasses = ((List) classpathBuilder
						.getAllClassesInClasspath().get(fullClassName));
				int differentVersion = isDifferentClassVersion(monitor,
						multipleClasses);
				// -1 means every non-excluded copy has identical bytes, or every copy is excluded,
				// and no marker is made. 0 adds the class as a duplicate and 1 adds it as a
				// conflict.
				if (differentVersion != -1) {
					generateDuplicateErrorsAndWarnings(monitor, fullClassName,
							multipleClasses, differentVersion != 0);
				}

				if (monitor.isCanceled()) {
					throw new OperationCanceledException();
				}
				progressSubMonitor.worked(1);
			}// for

			// Put all markers at Eclipse framework
			for (Iterator iter = allMarkers.iterator(); iter.hasNext();) {
				Marker marker = (Marker) iter.next();
				classpathBuilder.addEclipseMarker(marker.getFinalMessage(),
						marker.getDetails().getFullDescription(),
						marker.getSeverity());
				if (monitor.isCanceled()) {
					throw new OperationCanceledException();
				}
			}

		} finally {
			// Runs on return, cancel or exception, so no markers or grouping carry over into the
			// next call.
			allMarkers.clear();
			detailsTextForJarsConflict.clear();
		}
	}

	private void addMarker(String message,
			SolvaNexDetailsTextOfDuplicateClasses details) {
		Marker marker = new Marker();
		marker.setDetails(details);
		marker.setMessage(message);
		allMarkers.add(marker);
	}

	/**
	 * @param existingClasses
	 *            classes with the same full class name
	 * @return -1 if all classes are excluded or their byte codes are
	 *         identical - 0 if only the byte codes differ - 1 for different
	 *         decompiled class versions
	 */
	private int isDifferentClassVersion(IProgressMonitor monitor,
			List existingClasses) {
		int result = -1;
		try {
			// -1 marks "not set yet". CRC32 values lie in 0..2^32-1, so a real checksum never
			// equals -1.
			long firstCodeContentCRC = -1;
			boolean crcIdentical = true;
			{
				for (Iterator iter = existingClasses.iterator(); iter.hasNext();) {
					IClassFile existingClassFile = (IClassFile) iter.next();
					if (classpathBuilder.isExcluded(existingClassFile)) {
						continue; // Skip excluded classes
					}
					byte[] codeContent = existingClassFile.getBytes();
					existingClassFile = null;
					if (firstCodeContentCRC == -1) {
						firstCodeContentCRC = computeChecksum(codeContent);
					} else {
						long codeContentCRC = computeChecksum(codeContent);
						if (codeContentCRC != firstCodeContentCRC) {
							// It is the same file name but has different byte
							// codes contents
							crcIdentical = false;
							result = 0;
							break;// for
						}
					}
				}
			}// for
			// This is still true when fewer than two copies are non-excluded, and result then
			// stays -1.
			if (crcIdentical) {
				// All class versions are the same, no need to do other tests
				return result;
			}
			long firstSrcContentCRC = -1;
			{
				for (Iterator iter = existingClasses.iterator(); iter.hasNext();) {
					IClassFile existingClassFile = (IClassFile) iter.next();
					if (classpathBuilder.isExcluded(existingClassFile)) {
						continue; // Skip excluded classes
					}
					byte[] codeContent = existingClassFile.getBytes();
					existingClassFile = null;
					if (firstSrcContentCRC == -1) {
						firstSrcContentCRC = ClassDecompiler
								.getClassChecksum(codeContent);
						codeContent = null;
					} else {
						long srcContentCRC = ClassDecompiler
								.getClassChecksum(codeContent);
						codeContent = null;
						if (firstSrcContentCRC != srcContentCRC) {
							// Decompiled source code is different
							result = 1;
							break;// for
						}
					}
				}
			}// for
			return result;
		} catch (Exception e) {
			// Unable to access getBytes or unable to decompile class
			// so lets assume that it is not the same class
			SolvaNexPlugin.error(e);
			// Any failure while reading bytes or computing a checksum is treated as a conflict and
			// ends as an error marker.
			return 1; // Consider a conflict (the worst scenario)
		}
	}

	private static long computeChecksum(byte[] fileContent) {
		CRC32 crc = new CRC32();
		crc.update(fileContent);
		return crc.getValue();
	}

	/**
	 * For example, {"a.jar", "b.jar"} gives "|a.jar|b.jar". Because the set is sorted, the key
	 * does not depend on classpath order.
	 */
	private static String genKey(TreeSet jars) {
		StringBuilder key = new StringBuilder();
		for (Iterator iter = jars.iterator(); iter.hasNext();) {
			String jar = (String) iter.next();
			key.append("|").append(jar); //$NON-NLS-1$
		}
		return key.toString();
	}

	/**
	 * Generates the appropriate error or warning
	 * 
	 * @param monitor
	 * 
	 * @param fullClassName
	 * @param multipleClasses
	 *            a list with at least one item
	 * @param differentVersion
	 */
	private void generateDuplicateErrorsAndWarnings(IProgressMonitor monitor,
			String fullClassName, List multipleClasses, boolean differentVersion) {
		// Group them by jar file names
		TreeSet jars = getJars(multipleClasses);
		String jarsKey = genKey(jars); // In sorted order

		// Reuse details for the same set of jars
		SolvaNexDetailsTextOfDuplicateClasses details = (SolvaNexDetailsTextOfDuplicateClasses) detailsTextForJarsConflict
				.get(jarsKey);

		if (details == null) {
			details = newJarConflicts((TreeSet) jars.clone(), jarsKey);
		}

		// Update the details text of conflicts or duplicates
		if (differentVersion) {
			details.addClassesWithDifferentVersion(fullClassName);
		} else {
			details.addClassesWithSameVersion(fullClassName);
		}
	}

	/**
	 * Collect the jar paths of the given classes
	 * 
	 * @param multipleClasses
	 *            classes
	 * @return all jar paths in sorted order
	 */
	private static TreeSet getJars(List multipleClasses) {
		// The TreeSet sorts the paths and drops repeats, so two copies inside the same jar
		// collapse to one entry.
		TreeSet jars = new TreeSet();
		for (Iterator iter = multipleClasses.iterator(); iter.hasNext();) {
			IClassFile classFile = (IClassFile) iter.next();
			String jarFilePath = ClasspathBuilder.getJarFilePath(classFile);
			jars.add(jarFilePath);
		}
		return jars;
	}

	private SolvaNexDetailsTextOfDuplicateClasses newJarConflicts(
			TreeSet jars, String jarsKey) {
		// Build description text
		SolvaNexDetailsTextOfDuplicateClasses details = new SolvaNexDetailsTextOfDuplicateClasses();
		StringBuilder msg = new StringBuilder();
		boolean first = true;
		for (Iterator iter = jars.iterator(); iter.hasNext();) {
			String jar = (String) iter.next();
			details.addJarInfo(jar);
			// With a.jar, b.jar and c.jar the message becomes "a.jar, b.jar", then
			// LastJarSeparator, then " c.jar".
			if (!iter.hasNext()) {
				msg.append(Messages.ClasspathBuilder_LastJarSeparator).append(" "); //$NON-NLS-1$
			} else if (!first) {
				msg.append(", "); //$NON-NLS-1$
			}
			msg.append(jar);
			first = false;
		}
		String msgStr = msg.toString();
		// The marker is created once per jar set. Classes added to details later still change its
		// final message and severity.
		addMarker(msgStr, details);

		detailsTextForJarsConflict.put(jarsKey, details);
		return details;
	}

}
