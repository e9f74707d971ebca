/*
 * Shows the details of a builder marker in an Eclipse view built around one SWT list. showMarker
 * opens the view on the active page and passes the marker to showInView. showInView picks a
 * SolvaNexDetailsData implementation from the builder class named on the marker text's first line,
 * and that object fills the list. The chosen object and the marker's project are kept in fields,
 * so a later row selection goes back to the same object through selectedLine.
 */
package org.solvanex.ui;

import org.solvanex.SolvaNexPlugin;
import org.solvanex.builder.SolvaNexDuplicateClasses;
import org.solvanex.builder.SolvaNexMissingClasses;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IStorage;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.List;
import org.eclipse.ui.IEditorDescriptor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPartSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ViewPart;

public class DetailsView extends ViewPart 
{
	/** Details view ID */
	public static final String DETAILS_VIEW_ID = "SolvaNexDetailsView"; //$NON-NLS-1$
	
	private SolvaNexDetailsData detailsData;
	private List detailsUIList;
	private IProject project;
	
	@Override
	public void createPartControl(Composite parent) 
	{
		detailsUIList = new List(parent, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
		detailsUIList.setFont(JFaceResources.getTextFont());
		detailsUIList.addSelectionListener(new SelectionListener() 
		{
			public void widgetDefaultSelected(SelectionEvent e)
			{
			}

			public void widgetSelected(SelectionEvent e)
			{
				// The selected row index is also the index into the data object's own line list,
				// so both lists must stay aligned.
				int selectedIndex = detailsUIList.getSelectionIndex();
				
				// Uses the detailsData and project set by the most recent showInView call.
				detailsData.selectedLine(project, getSite(), selectedIndex);
			}
		});
	}

	@Override
	public void setFocus() 
	{
		detailsUIList.setFocus();
	}
	
	/**
	 * Shows a marker in the DetailsView
	 */
	public static void showMarker(IMarker marker) 
	{
		IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		if (page != null) 
		{
			// If showView throws, the view already found here is still used below.
			IViewPart viewPart = page.findView(DETAILS_VIEW_ID);
			try 
			{
				viewPart = page.showView(DETAILS_VIEW_ID);
			} 
			catch (PartInitException exception) 
			{
				SolvaNexPlugin.error(exception);
			}
			// The instanceof test also skips a null view part.
			if (viewPart instanceof DetailsView) ((DetailsView)viewPart).showInView(marker);
		}
	}
	
	/**
	 * Shows a marker in the view
	 * @param marker
	 */
	private void showInView(IMarker marker) 
	{
		// The attribute text is expected to start with the builder's class name on its own line,
		// followed by the text the details object parses.
		String text = marker.getAttribute("org.eclipse.core.resources.textmarker", "");
		
		// Assumes the marker sits on a project resource; the cast fails otherwise.
		project = (IProject)marker.getResource();
		
		int firstLineIndex = text.indexOf("\n");
		
		String solvaNexClass = text.substring(0, firstLineIndex);
		
		text = text.substring(firstLineIndex + 1);
		
		// When the first line names neither builder class, detailsData and the list keep their
		// previous contents.
		if (solvaNexClass.equals(SolvaNexDuplicateClasses.class.getName()))
		{
			detailsData = new SolvaNexDuplicateDetailsData();
			detailsData.extractDataFromText(detailsUIList, text);
		}
		else if (solvaNexClass.equals(SolvaNexMissingClasses.class.getName()))
		{
			detailsData = new SolvaNexMissingDetailsData();
			detailsData.extractDataFromText(detailsUIList, text);
		}
		
		setFocus();
	}
	
	/**
	 * Opens an editor
	 * @param site Active site
	 * @param editorInput Editor input
	 * @param storageFile File to be associated with the editor
	 */
	static void openEditor(IWorkbenchPartSite site, IEditorInput editorInput, IStorage storageFile) 
	{ 
		try { 
			IWorkbenchPage page = site.getPage();
			// The default editor is chosen from the storage item's name.
			IEditorDescriptor desc = PlatformUI.getWorkbench().getEditorRegistry().getDefaultEditor(storageFile.getName());
			page.openEditor(editorInput, desc.getId());
		} catch (PartInitException exception) {
			SolvaNexPlugin.error(exception);
		} 
	}
}
