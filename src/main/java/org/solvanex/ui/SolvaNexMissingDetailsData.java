/*
 * Turns missing-classes marker text into rows for the details list and handles selections in it.
 * extractDataFromText cuts the jar path, class name and missing classes out of the text. It fills
 * two parallel lists, the visible SWT rows and detailsListData, so a row index picked in the view
 * maps to the same index here. Only the header row, tagged with SHOW_CLASS_STR, opens anything: it
 * finds the class file through getClassFile and shows it in a Java editor.
 */
package org.solvanex.ui;

import java.util.LinkedList;

import org.solvanex.SolvaNexPlugin;
import org.solvanex.Messages;
import org.solvanex.builder.SolvaNexMissingClasses;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jdt.core.IClassFile;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IPackageFragment;
import org.eclipse.jdt.core.IPackageFragmentRoot;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.ui.JavaUI;
import org.eclipse.swt.widgets.List;
import org.eclipse.ui.IWorkbenchPartSite;

public class SolvaNexMissingDetailsData implements SolvaNexDetailsData 
{
	private static final String SHOW_CLASS_STR = "Show this class";
	
	/**
	 * Holds one action tag per visible row, at the same index; an empty string marks a row with no
	 * action.
	 */
	private final LinkedList detailsListData = new LinkedList();
	
	private String jarFile;
	private String className;
	
	/* (non-Javadoc)
	 * @see org.solvanex.ui.SolvaNexDetailsData#extractDataFromText(org.eclipse.swt.widgets.List, java.lang.String)
	 */
	public void extractDataFromText(List detailsUIList, String text)
	{
		detailsUIList.removeAll();
		detailsListData.clear();
		
		// Each value starts one character after its label and ends one character before the next
		// label. The text must therefore hold JAR, CLASS and MISSING_CLASSES in that order.
		jarFile = text.substring(text.indexOf(SolvaNexMissingClasses.JAR) 
							+ SolvaNexMissingClasses.JAR.length() + 1, 
							text.indexOf(SolvaNexMissingClasses.CLASS) - 1);
		
		className = text.substring(text.indexOf(SolvaNexMissingClasses.CLASS) 
				+ SolvaNexMissingClasses.CLASS.length() + 1, 
				text.indexOf(SolvaNexMissingClasses.MISSING_CLASSES) - 1);
		
		String missingClassesPart = text.substring(text.indexOf(SolvaNexMissingClasses.MISSING_CLASSES) 
									+ SolvaNexMissingClasses.MISSING_CLASSES.length() + 1);
			
		String missingClasses[] = missingClassesPart.split("\n");
		
		// Resulting rows: 0 blank, 1 header, 2 blank, 3 caption, then the missing classes from
		// index 4. A missing part of "a.B\nc.D" puts them at rows 4 and 5.
		detailsUIList.add("");
		detailsListData.add("");
		detailsUIList.add(Messages.SolvaNexMissingDetailsData_DetailsFor + " " + className + " " + Messages.SolvaNexMissingDetailsData_In + " " + jarFile);
		detailsListData.add(SHOW_CLASS_STR);
		detailsUIList.add("");
		detailsListData.add("");
		detailsUIList.add(Messages.SolvaNexMissingDetailsData_MissingClasses);
		detailsListData.add("");
		for (int i = 0; i < missingClasses.length; i++) {
			detailsUIList.add(missingClasses[i]);
			detailsListData.add(missingClasses[i]);
		}
	}
	
	/**
	 * Gets the class file
	 * @param project to get it from
	 * @param jarFile jar file name
	 * @param selectedClass Class name
	 * @return IClassFile instance
	 * @throws CoreException
	 */
	protected IClassFile getClassFile(IProject project, String jarFile, String selectedClass) throws CoreException
	{
		IJavaProject javaproject = JavaCore.create(project);

		// A root matches only when its OS path string equals the stored jar path exactly.
		IPackageFragmentRoot [] pkgFragmentRoots = javaproject.getAllPackageFragmentRoots();
		for(int i = 0; i < pkgFragmentRoots.length; i++) {
			IPackageFragmentRoot element = pkgFragmentRoots[i];
			if(element.getPath().toOSString().equals(jarFile)) { 
				IJavaElement[] javaElements = element.getChildren();
				for (int j = 0; j < javaElements.length; j++) {
					IJavaElement javaElement = javaElements[j];
					if (javaElement.getElementType() == IJavaElement.PACKAGE_FRAGMENT) {
						IPackageFragment packageFragment = (IPackageFragment)javaElement;
						IClassFile[] classes = packageFragment.getClassFiles();
						for (int k = 0; k < classes.length; k++) {
							IClassFile classFile = classes[k];
							String pkg = classFile.getParent().getElementName();
							// Joins the package and element names with a dot, except in the
							// default package; package a.b with element name N gives a.b.N.
							StringBuffer fullClassName = new StringBuffer(pkg).append(pkg.equals("") ? "" : ".").append(classFile.getElementName());
							if (fullClassName.toString().equals(selectedClass)) {
								return classFile;
							}
						}
					} 
				}
			}
		}
		
		// Null when no root or class file matches.
		return null;
	}
	
	public void selectedLine(IProject project, IWorkbenchPartSite site, int selectedIndex)
	{
		String lineDataSelected = (String)detailsListData.get(selectedIndex);
		
		// Blank and caption rows carry an empty tag and do nothing.
		if (!lineDataSelected.equals("")) {
			if (lineDataSelected.equals(SHOW_CLASS_STR)) {
				try {
					IClassFile classFile = getClassFile(project, jarFile, className);
					JavaUI.openInEditor(classFile);
				} catch (CoreException exception) {
					SolvaNexPlugin.error(exception);
				}
			}
		}
	}
}
