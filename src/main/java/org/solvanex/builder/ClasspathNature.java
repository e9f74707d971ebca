/*
 * Adds the classpath builder's command to a project's build spec and takes it out again. Both
 * methods read the description of the project given to setProject, rewrite its build-spec array
 * and store the description back.
 */
package org.solvanex.builder;

import org.eclipse.core.resources.ICommand;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IProjectNature;
import org.eclipse.core.runtime.CoreException;

/**
 * Project nature that adds the classpath builder to a project's build spec.
 */
public class ClasspathNature implements IProjectNature {

	private IProject project;

	public void configure() throws CoreException {
		IProjectDescription desc = project.getDescription();
		ICommand[] commands = desc.getBuildSpec();
		for (int i = 0; i < commands.length; ++i) {
			// If the builder is already in the spec, the method returns early, so configuring
			// twice still leaves one command.
			if (commands[i].getBuilderName().equals(ClasspathBuilder.BUILDER_ID)) {
				return;
			}
		}
		// The array grows by one and the new command goes last; for example, a spec of two
		// commands becomes three with the builder at index 2.
		ICommand[] newCommands = new ICommand[commands.length + 1];
		System.arraycopy(commands, 0, newCommands, 0, commands.length);
		ICommand command = desc.newCommand();
		command.setBuilderName(ClasspathBuilder.BUILDER_ID);
		newCommands[commands.length] = command;
		desc.setBuildSpec(newCommands);
		project.setDescription(desc, null);
	}

	public void deconfigure() throws CoreException {
		IProjectDescription description = project.getDescription();
		ICommand[] commands = description.getBuildSpec();
		for (int i = 0; i < commands.length; ++i) {
			if (commands[i].getBuilderName().equals(ClasspathBuilder.BUILDER_ID)) {
				// Two copies skip index i. With three commands and the builder at index 1,
				// commands 0 and 2 remain. Only the first match is removed before returning.
				ICommand[] newCommands = new ICommand[commands.length - 1];
				System.arraycopy(commands, 0, newCommands, 0, i);
				System.arraycopy(commands, i + 1, newCommands, i, commands.length - i - 1);
				description.setBuildSpec(newCommands);
				project.setDescription(description, null);
				return;
			}
		}
	}

	public IProject getProject() {
		return project;
	}

	public void setProject(IProject project) {
		this.project = project;
	}
}
