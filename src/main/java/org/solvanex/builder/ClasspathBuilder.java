/*
 * Indexes every class file on a project's classpath by full class name and reports problems as
 * Eclipse markers. Each build schedules a background Job that may skip the check when a stored
 * hash of the project's library list is unchanged. The job loads the project options, walks the
 * package fragment roots into the shared maps, then passes this builder to SolvaNexMissingClasses
 * and SolvaNexDuplicateClasses, which read the maps and call addEclipseMarker. The maps, exclusion
 * list and marker counter are instance state shared by the job and those checkers. build and clean
 * are synchronized and stop any running job before that state is reset.
 */
package org.solvanex.builder;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solvanex.SolvaNexPlugin;
import org.solvanex.Messages;
import org.solvanex.ui.ProjectPropertyPage;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jdt.core.IClassFile;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IPackageFragment;
import org.eclipse.jdt.core.IPackageFragmentRoot;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;

public class ClasspathBuilder extends IncrementalProjectBuilder {
	public static final String BUILDER_ID = "org.solvanex.classpathBuilder"; //$NON-NLS-1$

	/**
	 * Persistent project property holding the library-list hash from the last checked build; the
	 * value "-1" forces the next build to check.
	 */
	private static final String PROJECT_CP_HASHCODE_PROPERTY = "ClasspathHashcode"; //$NON-NLS-1$
	private static final String MARKER_TYPE = "org.solvanex.classpathProblem"; //$NON-NLS-1$
	/**
	 * Read from the project settings in loadAllProjectOptions; once more markers than this are
	 * requested, addEclipseMarker aborts the run.
	 */
	private int maxNumberOfErrorsOrWarnings;
	private boolean ignoreWarnings;
	boolean checkForMissingClasses;
	boolean checkForDuplicateClasses;

	//Note: the key of the map is the full class name (a class name contains the package name). The value is the list of class files with that name, at most one per jar file
	private final HashMap allClassesInClasspath=new HashMap();
	/**
	 * Full class names found under more than one distinct root path, filled by checkClassFile.
	 */
	private final Set allDuplicateClasses=new HashSet();
	/**
	 * Holds plain jar path strings that isExcluded compares with equals, not wildcard patterns.
	 */
	private final List allExclusionStringMatchers=new LinkedList();
	/**
	 * The last scheduled check; build and clean stop it so that two runs never fill or empty the
	 * maps at the same time.
	 */
	private Job currentJob;
	private int numOfFoundErrorOrWarning = 0;
	
    Set getAllDuplicateClasses() {
		return allDuplicateClasses;
	}

	HashMap getAllClassesInClasspath() {
		return allClassesInClasspath;
	}

	/**
	 * Ignored warnings do not count toward the limit, and the counter rises before the test: with
	 * a limit of 3, the fourth counted marker throws OperationCanceledException instead of being
	 * created. That exception ends the job through its finally block.
	 */
	void addEclipseMarker(String message, String description, int severity){
        if (severity == IMarker.SEVERITY_WARNING && this.ignoreWarnings)
            return;
        
    	numOfFoundErrorOrWarning++;
    	if(numOfFoundErrorOrWarning > maxNumberOfErrorsOrWarnings)
            throw new OperationCanceledException();
    	
		try {
			IMarker marker = getProject().createMarker(MARKER_TYPE);
			marker.setAttribute(IMarker.MESSAGE, message);
			marker.setAttribute(IMarker.SEVERITY, severity);
			marker.setAttribute("org.eclipse.core.resources.textmarker", description); //$NON-NLS-1$
		} catch (CoreException e) {
            SolvaNexPlugin.error(e);
		} 
	}

    /**
     * Resetting the counter here makes the marker limit apply to each run rather than to the
     * builder's lifetime.
     */
    final void releaseMemory() {
        numOfFoundErrorOrWarning = 0;
        this.allClassesInClasspath.clear();
        this.allDuplicateClasses.clear();
        this.allExclusionStringMatchers.clear();
    }
    
	/**
	 * Stored as a string so the next build's comparison with the current hash fails, unless the
	 * library list itself happens to hash to -1.
	 */
	public static void setFullBuildRequired(IProject project){
		ProjectPropertyPage.setPersistentValue(project, PROJECT_CP_HASHCODE_PROPERTY, "-1");		 //$NON-NLS-1$
	}

	public static void cleanAllMarkers(IProject project) {
	    try
	    {
	        project.deleteMarkers(MARKER_TYPE, true, IResource.DEPTH_INFINITE);
	    } catch(CoreException e){
            SolvaNexPlugin.error(e);
	    }
	}
	
    public void cleanAllMarkers() {
        cleanAllMarkers(getProject());
    }

	@Override
	protected synchronized void clean(IProgressMonitor monitor) throws CoreException{
		// A running check shares the maps and markers emptied here, so it is stopped first.
		if(this.currentJob != null && !this.currentJob.cancel()){
			try {
				this.currentJob.join();
			} catch (InterruptedException e) {
			}
		}
	    this.releaseMemory();
		cleanAllMarkers();
		setFullBuildRequired(getProject());
	}

	@Override
	protected synchronized IProject[] build(int kind, Map args, IProgressMonitor monitor) throws CoreException {
		// The join is unconditional here, so the new job starts only after the old job's finally
		// block has emptied the maps.
		if(this.currentJob != null){
			this.currentJob.cancel();
			
			try {
				this.currentJob.join();
			} catch (InterruptedException e) {
				//if current thread interrupted while joining on the job
			}
		}
		
		// The job runs outside this synchronized method, and build returns at once, so the markers
		// appear some time after the build itself completes.
		currentJob = new Job(Messages.ClasspathBuilder_SolvaNexFor + " " + getProject().getName()) { //$NON-NLS-1$
			@Override
			public IStatus run(IProgressMonitor monitor) {
				// Check if we should rebuild the classpath issue
				try {
					IProject project = getProject();
					String currentHashcode = String.valueOf(ProjectLibrariesExtractor.getAllLibrariesFor(project.getName()).hashCode());
					String previousHashcode = ProjectPropertyPage.getPersistentValue(project, PROJECT_CP_HASHCODE_PROPERTY, "-1"); //$NON-NLS-1$
	
					boolean buildNeeded = true;
					// A missing or different stored hash counts as a classpath change. The new
					// hash is saved so the next non-full build can skip an unchanged classpath; a
					// cancelled run stores "-1" again below.
					if(previousHashcode == null || !previousHashcode.equals(currentHashcode)) {
						ProjectPropertyPage.setPersistentValue(project, PROJECT_CP_HASHCODE_PROPERTY, currentHashcode);
					}else{
						buildNeeded = false;
					}
					
					// A full build checks even when the hash matched, and the hash is still saved
					// above either way.
					if(kind == IncrementalProjectBuilder.FULL_BUILD){
						buildNeeded = true;
					}
					
					if(buildNeeded){
						try{
							//Do the real work
							releaseMemory();
							cleanAllMarkers();
							loadAllProjectOptions();
							// With both checks off, the project's markers have already been
							// cleared and no class files are indexed.
							if(checkForMissingClasses || checkForDuplicateClasses){
								checkFullClasspath(monitor);
								// This catches a cancellation that arrives after the last root was
								// scanned, so the checkers never run on a partial index.
								if(monitor.isCanceled()) {
									throw new OperationCanceledException();
								}
								if(checkForMissingClasses){
									SolvaNexMissingClasses missingClasses = new SolvaNexMissingClasses(ClasspathBuilder.this);
									missingClasses.generateMissingClassesErrors(monitor);
								}
								if(checkForDuplicateClasses) {
					                SolvaNexDuplicateClasses duplicateClasses = new SolvaNexDuplicateClasses(ClasspathBuilder.this);
					                duplicateClasses.generateDuplicateClassesErrorsOrWarnings(monitor);
					            }
							}
						}finally{
							// This runs on every exit, including OperationCanceledException, which
							// no catch below handles, so the maps are always emptied when a run
							// ends. A cancelled run has not checked the classpath whose hash it saved.
							if(monitor.isCanceled()) {
								setFullBuildRequired(project);
							}
							monitor.done();
	                        releaseMemory();
						}
					}
				} catch (CoreException ce) {
                    SolvaNexPlugin.error(ce);
				}
				// OK is returned even after a cancellation or a CoreException; failures are only
				// logged.
				return Status.OK_STATUS;
			}
		};
		this.currentJob.setPriority(Job.BUILD);
		this.currentJob.schedule();
		
		// Returning null requests no deltas from other projects for the next build.
		return null;
	}
	
    /**
     * Joins the package name and the class file's element name with a dot, so package "a.b" with
     * element "X" gives "a.b.X"; in the default package the empty name adds no dot.
     */
    static String getFullClassName(IClassFile classFile) {
        String pkg = classFile.getParent().getElementName();
        StringBuffer fullClassName= new StringBuffer(pkg).append(pkg.equals("")?"":".").append(classFile.getElementName());
        
        return fullClassName.toString();
    }
    
	/**
	 * A class file's parent is its package fragment and that fragment's parent is the root, so the
	 * path is that of the root, such as a jar file.
	 */
	static String getJarFilePath(IClassFile classFile) {
        return classFile.getParent().getParent().getPath().toOSString();
    }
	
    /**
	 * Do a full build: retrieve all the jar files included both as external jars or
	 * as internal ones (internal project dependencies), then extract and build the full class path
	 *  		
	 * @param monitor a progress monitor
	 * @exception CoreException if the Java nature of the project cannot be retrieved
	 *    or its package fragment roots cannot be listed
	 */
	protected void checkFullClasspath(IProgressMonitor monitor) throws CoreException {		
		IProject project = getProject();
		
		IJavaProject javaproject= JavaCore.create(project);
		checkFullClasspathFor(javaproject, monitor);
	}
	
	protected void checkFullClasspathFor(IJavaProject javaproject, IProgressMonitor monitor) throws CoreException {
		// JDT returns the roots of the whole resolved classpath here, including libraries and
		// required projects, not only this project's source folders.
		IPackageFragmentRoot[] pkgFragmentRoots= javaproject.getAllPackageFragmentRoots();
        for (int i = 0; i < pkgFragmentRoots.length; i++) {
            IPackageFragmentRoot element = pkgFragmentRoots[i];
            
            if(monitor.isCanceled()){
                throw new OperationCanceledException();
            }
            
            checkPackageFragmentRoot(monitor, element);
        }
	}

	private void checkPackageFragmentRoot(IProgressMonitor monitor, IPackageFragmentRoot pkgFragmentRoot) {
		IJavaElement[] javaElements;
				
		try {
			javaElements = pkgFragmentRoot.getChildren();
			for (int i = 0; i < javaElements.length; i++) {
				IJavaElement element = javaElements[i];
				
                if(monitor.isCanceled()){
                    throw new OperationCanceledException();
                }

                checkJavaElement(monitor, element);
			}
		} catch (JavaModelException e) {
			SolvaNexPlugin.error(e);
		}
	}

	/**
	 * Only package fragments are scanned; children of any other type are ignored.
	 */
	private void checkJavaElement(IProgressMonitor monitor, IJavaElement javaElement) {
		int elementType = javaElement.getElementType();

		switch(elementType){
			case IJavaElement.PACKAGE_FRAGMENT:{
				IPackageFragment packageFragment = (IPackageFragment) javaElement;
				checkPackageFragment(monitor, packageFragment);
				break;
			}
		}
	}
	
	/**
	 * Delegates directly to checkClassFiles; only class files are collected, not compilation
	 * units.
	 */
	private void checkPackageFragment(IProgressMonitor monitor, IPackageFragment packageFragment) {
		checkClassFiles(monitor, packageFragment);
	}

	private void checkClassFiles(IProgressMonitor monitor, IPackageFragment packageFragment) {
		IClassFile[] classes;
		
		try {
			classes = packageFragment.getClassFiles();
			for(int i=0;i < classes.length;i++){
				IClassFile classFile = classes[i];
				
				if(monitor.isCanceled()){
				    throw new OperationCanceledException();
				}
				
				checkClassFile(monitor, classFile);
			}
		} catch (JavaModelException e) {
            SolvaNexPlugin.error(e);
		}
	}
	
	/**
	 * Example: "a.X" first seen in jar1 gets a new list [jar1]; seen again in jar2, the list
	 * becomes [jar1, jar2] and "a.X" enters the duplicate set; seen once more in jar1, nothing
	 * changes, because copies under the same root path are never counted as duplicates.
	 */
	private void checkClassFile(IProgressMonitor monitor, IClassFile classFile) {
		String fullClassNameStr = getFullClassName(classFile);
		
		List existingClasses = (List) allClassesInClasspath.get(fullClassNameStr);
		
		if(existingClasses != null){
			String jarPath = getJarFilePath(classFile);
			boolean jarAlreadyInTheList = false;
			
			for (Iterator iter = existingClasses.iterator(); iter.hasNext();) {
				IClassFile existingClassFile = (IClassFile) iter.next();
				String existingJarFile = getJarFilePath(existingClassFile);
				if(existingJarFile.equals(jarPath)){
					jarAlreadyInTheList = true;
					break;
				}
			}
			
			if(!jarAlreadyInTheList){
				existingClasses.add(classFile);
				allDuplicateClasses.add(fullClassNameStr);
			}
		}else{
			existingClasses = new LinkedList();
			existingClasses.add(classFile);
			allClassesInClasspath.put(fullClassNameStr, existingClasses);
		}
	}
	
	/**
	 * Patterns are appended, not replaced, so releaseMemory must run first to keep them from
	 * piling up across runs, as the job does.
	 */
	final void loadAllProjectOptions(){
        this.maxNumberOfErrorsOrWarnings = ProjectPropertyPage.getMaxErrorNumber(getProject());
        this.ignoreWarnings = ProjectPropertyPage.isIgnoreWarningActive(getProject());
		this.checkForMissingClasses = ProjectPropertyPage.isCheckForMissingClassesActive(getProject());
		this.checkForDuplicateClasses = ProjectPropertyPage.isCheckForDuplicateClassesActive(getProject());
		List exclusionPatterns = ProjectPropertyPage.getPersistentExclusionPatternExpanded(getProject());
		for (Iterator iter = exclusionPatterns.iterator(); iter.hasNext();) {
			String element = (String) iter.next();
			this.allExclusionStringMatchers.add(element);
		}
	}
	
	/**
	 * Recomputes the class file's jar path for each entry; an empty exclusion list excludes
	 * nothing.
	 */
	public boolean isExcluded(IClassFile classFile){
	    for (Iterator iter = this.allExclusionStringMatchers.iterator(); iter.hasNext();) {
            String excludedJarPath = (String) iter.next();
            if(excludedJarPath.equals(getJarFilePath(classFile))) return true;
        }
	    
	    return false;
	}
}
