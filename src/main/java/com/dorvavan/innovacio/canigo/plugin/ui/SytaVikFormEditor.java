/*
 * Multi-page form editor for a project's sytaVik file. init rejects inputs that aren't files,
 * creates this editor's undo context and fetches the project's API once. It refuses to open if
 * that API isn't initialized. addPages adds the General page and then one page per connected
 * operation, with creaPagina picking each page's type. createPages binds undo and redo to the
 * context. doSave writes the dirty files and then the API. dispose clears the undo history and
 * closes the API.
 */
package com.dorvavan.innovacio.canigo.plugin.ui;

import sytavik.Activator;

import com.dorvavan.innovacio.canigo.plugin.CanigoServiceOperation;
import com.dorvavan.innovacio.canigo.plugin.ConfigFile;
import com.dorvavan.innovacio.canigo.plugin.ServeisSytaVikApi;
import com.dorvavan.innovacio.canigo.plugin.ServiceConfigFileWrapper;
import com.dorvavan.innovacio.canigo.plugin.fileHandlers.ImportBeanConfigFile;
import com.dorvavan.innovacio.canigo.plugin.ui.help.CanigoContextProvider;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.core.commands.operations.ObjectUndoContext;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.help.IContextProvider;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.commands.ActionHandler;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IWorkbenchCommandConstants;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.forms.editor.IFormPage;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.operations.RedoActionHandler;
import org.eclipse.ui.operations.UndoActionHandler;

/**
 * Editor del sytaVik.xml d'un projecte: la pàgina General i una pàgina per servei connectat. Totes
 * les dades venen de l'API del projecte; desar escriu els fitxers canviats i tancar sense desar
 * descarta els canvis (l'API es torna a llegir del disc).
 */
public class SytaVikFormEditor extends FormEditor {

	public static final String ID = "sytaVik.editor";

	private static Logger logger = Logger.getLogger(SytaVikFormEditor.class.getName());

	/**
	 * Created in init and tied to this editor instance. The undo and redo handlers act only on
	 * this context, and dispose removes its history.
	 */
	private IUndoContext undoContext;
	/** L'API del projecte de quan s'obre l'editor: les pàgines i el desar treballen sempre amb aquesta. */
	private ServeisSytaVikApi canigoApi;

	@Override
	public void init(IEditorSite site, IEditorInput input) throws PartInitException {
		// This check must come before super.init, because getJavaProject casts the input to
		// IFileEditorInput.
		if (!(input instanceof IFileEditorInput)) {
			throw new PartInitException("L'editor SytaVik necessita un fitxer d'un projecte");
		}
		super.init(site, input);
		undoContext = new ObjectUndoContext(this, "SytaVik");
		// getJavaProject reads the input that super.init has just stored, so this line must come
		// after it.
		canigoApi = Activator.getDefault().getCanigoApi(getJavaProject());
		if (!canigoApi.isInitialized()) {
			throw new PartInitException("El projecte " + getJavaProject().getElementName() + " no té la configuració Canigó inicialitzada");
		}
		// For example, project "demo" and file "sytaVik.xml" give the part name "demo:
		// sytaVik.xml".
		setPartName(getJavaProject().getElementName() + ": " + input.getName());
	}

	/**
	 * General primer, i després una pàgina per cada servei connectat, per ordre de nom.
	 */
	@Override
	protected void addPages() {
		// A PartInitException from any addPage is logged. Pages added before the failure stay, and
		// the rest are skipped.
		try {
			addPage(new CanigoPomFormPage(this));
			List<CanigoServiceOperation> connectats = getOperacionsConnectades();
			// The list is a fresh copy, so sorting it leaves the API's map alone. Names compare as
			// plain strings, so "Web" sorts before "security".
			connectats.sort(Comparator.comparing((CanigoServiceOperation op) -> op.getServeiType().getNom()));
			for (CanigoServiceOperation operation : connectats) {
				addPage(creaPagina(operation));
			}
		} catch (PartInitException e) {
			logger.log(Level.SEVERE, "No s'han pogut crear les pàgines", e);
		}
	}

	/**
	 * La pàgina que correspon al servei, segons el que té configurat.
	 */
	private IFormPage creaPagina(CanigoServiceOperation operation) {
		// The first rule that matches wins, in this order: exact service name, an import-bean
		// action-servlet file, an exported web service template, then the default page.
		if ("canigo-services-configuration".equals(operation.getServeiType().getNom())) {
			return new MultiEntornFormPage(this, operation);
		}
		// A missing key gives null, which fails the instanceof test.
		if (operation.getDependentFiles() != null && operation.getDependentFiles().get("action-servlet") instanceof ImportBeanConfigFile) {
			return new ServiceWebCanigoFormPage(this, operation);
		}
		if (operation.getServeiContainer().getTemplateFragmentsMap().containsKey("exportedWebService")) {
			return new WebServicesPage(this, operation);
		}
		DefaultServiceCanigoFormPage page = new DefaultServiceCanigoFormPage(this, operation);
		// The default page is built just to count its fragments. With zero fragments and no
		// editable file it is replaced by the empty page. With zero fragments but one editable
		// wrapper file, it is kept.
		if (page.comptaFragments() == 0 && !teFitxersEditables(operation)) {
			return new EmptyConfigurationPage(this, operation);
		}
		return page;
	}

	/**
	 * Returns true at the first wrapper file whose type has editable properties. Other ConfigFile
	 * kinds are ignored, and a null map gives false.
	 */
	private boolean teFitxersEditables(CanigoServiceOperation operation) {
		if (operation.getDependentFiles() != null) {
			for (ConfigFile configFile : operation.getDependentFiles().values()) {
				if (configFile instanceof ServiceConfigFileWrapper
						&& ((ServiceConfigFileWrapper) configFile).getFitxerType().getEditableProperties()) {
					return true;
				}
			}
		}
		return false;
	}

	private List<CanigoServiceOperation> getOperacionsConnectades() {
		List<CanigoServiceOperation> connectats = new ArrayList<CanigoServiceOperation>();
		// Iteration follows the API map's order, which is why addPages sorts the result. doSave
		// uses the same filter.
		for (CanigoServiceOperation operation : getCanigoApi().getOperacions().values()) {
			if (CanigoServiceOperation.Estat.CONNECTAT.equals(operation.getEstat())) {
				connectats.add(operation);
			}
		}
		return connectats;
	}

	/**
	 * Desfer i refer de l'editor sobre el seu context (Ctrl+Z, Ctrl+Y i el menú Edita).
	 */
	@Override
	protected void createPages() {
		// super.createPages runs first so the pages exist. The handlers are activated through this
		// editor's site, so they apply while the editor is active.
		super.createPages();
		IHandlerService handlerService = getSite().getService(IHandlerService.class);
		IAction undo = new UndoActionHandler(getSite(), undoContext);
		IAction redo = new RedoActionHandler(getSite(), undoContext);
		handlerService.activateHandler(IWorkbenchCommandConstants.EDIT_UNDO, new ActionHandler(undo));
		handlerService.activateHandler(IWorkbenchCommandConstants.EDIT_REDO, new ActionHandler(redo));
	}

	/**
	 * Escriu els fitxers canviats dels serveis connectats (com l'operació MANTENIR) i desa el pom,
	 * canigo-services.xml i sytaVik.xml amb l'API.
	 */
	@Override
	public void doSave(IProgressMonitor monitor) {
		ServeisSytaVikApi api = getCanigoApi();
		try {
			// Each connected service's dirty files and file structure are written before the API
			// saves.
			for (CanigoServiceOperation operation : getOperacionsConnectades()) {
				operation.getServeiContainer().writeIfDirty();
				operation.writeFileStructureIfDirty();
			}
			api.save();
			// Only AbstractCanigoFormPage pages carry their own dirty flag, so only they are
			// cleared.
			for (Object page : pages) {
				if (page instanceof AbstractCanigoFormPage) {
					((AbstractCanigoFormPage) page).setDirty(false);
				}
			}
			// Pages are committed before editorDirtyStateChanged, so the workbench recomputes the
			// dirty state from updated pages.
			commitPages(true);
			editorDirtyStateChanged();
			// The refresh makes the workspace see the files written above.
			getJavaProject().getProject().refreshLocal(IResource.DEPTH_INFINITE, monitor);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "No s'ha pogut desar", e);
			ErrorDialog.openError(getSite().getShell(), "SytaVik", "No s'han pogut desar els canvis",
					new Status(IStatus.ERROR, Activator.PLUGIN_ID, e.toString(), e));
		}
	}

	@Override
	public void doSaveAs() {
	}

	@Override
	public boolean isSaveAsAllowed() {
		// Save As is not offered, and doSaveAs does nothing.
		return false;
	}

	/**
	 * Tancar descarta l'API del projecte (i els canvis no desats) i l'historial de desfer.
	 */
	@Override
	public void dispose() {
		// The context is null when init threw before creating it.
		if (undoContext != null) {
			PlatformUI.getWorkbench().getOperationSupport().getOperationHistory().dispose(undoContext, true, true, true);
		}
		super.dispose();
		// This step is skipped without a file input or an activator, since getJavaProject casts
		// the input.
		if (getEditorInput() instanceof IFileEditorInput && Activator.getDefault() != null) {
			Activator.getDefault().closeApi(getJavaProject());
		}
	}

	@Override
	public <T> T getAdapter(Class<T> adapter) {
		if (IContextProvider.class.equals(adapter)) {
			// A new help context provider is built on each request.
			return adapter.cast(new CanigoContextProvider(this));
		}
		return super.getAdapter(adapter);
	}

	public IUndoContext getUndoContext() {
		return undoContext;
	}

	public IJavaProject getJavaProject() {
		// The project is recomputed from the input file on each call, so this only works once init
		// has accepted a file input.
		return JavaCore.create(((IFileEditorInput) getEditorInput()).getFile().getProject());
	}

	public ServeisSytaVikApi getCanigoApi() {
		return canigoApi;
	}
}
