/*
 * Holds one duplicate-class marker: a message listing jars, plus a details object whose conflict
 * state picks both the message prefix and the severity.
 */
package org.solvanex.builder;

import org.solvanex.Messages;
import org.eclipse.core.resources.IMarker;

public class Marker {
	private String message;
	private SolvaNexDetailsTextOfDuplicateClasses details;

	/**
	 * setDetails must be called first, because details is dereferenced here and in getSeverity.
	 */
	public String getFinalMessage() {
		String result = details.isThereConflicts() ? Messages.Marker_JarConflictsBetween
						: Messages.Marker_RedundantClassesInJar;
		return result + " " + message; //$NON-NLS-1$
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public SolvaNexDetailsTextOfDuplicateClasses getDetails() {
		return details;
	}

	public void setDetails(
			SolvaNexDetailsTextOfDuplicateClasses details) {
		this.details = details;
	}

	public int getSeverity() {
		return details.isThereConflicts() ? IMarker.SEVERITY_ERROR
				: IMarker.SEVERITY_WARNING;
	}
}
