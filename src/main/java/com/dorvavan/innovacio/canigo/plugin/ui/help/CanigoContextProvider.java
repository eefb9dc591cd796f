/*
 * Supplies context help for the form editor. Each request returns a new context whose text, title
 * and related topics are worked out when the help system asks for them. The text comes from the
 * help contents of a PropertyWrapper that is currently selected. The title and topics come from
 * the editor's active page and, for service pages, from the operation's artifact id.
 */
package com.dorvavan.innovacio.canigo.plugin.ui.help;

import com.dorvavan.innovacio.canigo.plugin.CanigoServiceOperation;
import com.dorvavan.innovacio.canigo.plugin.PropertyWrapper;
import com.dorvavan.innovacio.canigo.plugin.ui.AbstractCanigoFormPage;
import com.dorvavan.innovacio.canigo.plugin.ui.SytaVikFormEditor;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.help.IContext;
import org.eclipse.help.IContext2;
import org.eclipse.help.IContextProvider;
import org.eclipse.help.IHelpResource;
import org.eclipse.help.internal.Topic;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.forms.editor.IFormPage;

public class CanigoContextProvider implements IContextProvider {

	private SytaVikFormEditor sytaVikFormEditor;
	
	public CanigoContextProvider(SytaVikFormEditor sytaVikFormEditor) {
		this.sytaVikFormEditor = sytaVikFormEditor;
	}

	
	/**
	 * The target is ignored; every call reads the editor's state at that moment.
	 */
	public IContext getContext(Object target) {
		
		return new IContext2() {

			public String getCategory(IHelpResource topic) {
				
				// Every related topic is grouped under the same category.
				return "Veieu...";
			}

			public String getStyledText() {
				
				return getMessage();
			}

			public String getTitle() {
				
				IFormPage activePage = sytaVikFormEditor.getActivePageInstance();
				if (activePage!=null) {
					return activePage.getTitle();
				} 
				
				return null;
				
			}

			// Yields no topics when there is no active page, one page topic otherwise, and a
			// second service topic when the page is an AbstractCanigoFormPage with an operation.
			public IHelpResource[] getRelatedTopics() {
				List<IHelpResource> resourcesList = new ArrayList<IHelpResource>();
				IFormPage activePage = sytaVikFormEditor.getActivePageInstance();
				if (activePage!=null)  {
					
					Topic topic = new Topic();
					String title = activePage.getTitle();
					topic.setLabel("Edició de la pàgina '"+ title+"'");		
					// The help page path comes from the page title, so a page titled "X" links to
					// /sytaVik/help/html/X.html.
					topic.setHref("/sytaVik/help/html/"+title+".html");

					resourcesList.add(topic);
					
					if (activePage instanceof AbstractCanigoFormPage) {
						AbstractCanigoFormPage abstractCanigoFormPage = (AbstractCanigoFormPage) activePage;
						
						CanigoServiceOperation operation = abstractCanigoFormPage.getOperation();
					
						if (operation!=null) {
							topic = new Topic();
							
							String artifactId = operation.getServeiType().getArtifactId();
							topic.setLabel("Documentació del Servei: "+ artifactId);		
							// For example, an artifact id "foo" links to
							// /sytaVik/help/html/confluence/foo/index.html.
							topic.setHref("/sytaVik/help/html/confluence/"+artifactId+"/"+"index.html");
	
	
							resourcesList.add(topic);
						}
					}
				}
				return resourcesList.toArray(new IHelpResource[resourcesList.size()]);
			}

			public String getText() {
				
				return getMessage();
			}
		};
	}

	public int getContextChangeMask() {
		
		// SELECTION makes the help view ask for a new context whenever the editor's selection
		// changes.
		return SELECTION;
	}

	public String getSearchExpression(Object target) {
		
		// Help searches always use the same fixed term.
		return "Canigo";
	}

	/**
	 * Casts the editor site's current selection to StructuredSelection.
	 */
	protected  StructuredSelection getStructuredSelection() {
        return (StructuredSelection)sytaVikFormEditor.getEditorSite().getSelectionProvider().getSelection();                
}
	
	private String getMessage() {
		sytaVikFormEditor.getEditorSite().getSelectionProvider().getSelection();
		
		StructuredSelection selection = getStructuredSelection();

		String message = "";
		
		// Only a selected PropertyWrapper with non-null help contents adds text; for anything else
		// the message stays empty.
		if (selection.getFirstElement() instanceof PropertyWrapper) {
			PropertyWrapper propertyWrapper = (PropertyWrapper)selection.getFirstElement();
			
			String helpContents = propertyWrapper.getHelpContents();
			if (helpContents!=null) {
				message = "<b>"+propertyWrapper.getKey()+"</b>"+": "+helpContents;
			}
		}
		
		// For example, key "timeout" with help "Temps" gives "<br><b>timeout</b>: Temps<br><br>";
		// with no help text the result is "<br><br><br>".
		return "<br>"+ message+ "<br><br>" ;
		
	}
	
}
