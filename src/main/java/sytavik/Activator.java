/*
 * Holds the plug-in's shared instance, its console and one cached ServeisSytaVikApi per Java
 * project. start registers the console and sets the static instance that getDefault returns, and
 * stop clears it again. getCanigoApi builds a project's API the first time it is asked for. It
 * finds the web app folder, prepares the local repository once per plug-in instance, and
 * initializes the API from the classpath's resources folder and the bundled repository. It then
 * caches the API. closeApi maps the project to null, so the next request builds a fresh API.
 */
package sytavik;

import sytavik.builder.FileSearcherVisitor;

import com.dorvavan.innovacio.canigo.plugin.SytaVikUtils;
import com.dorvavan.innovacio.canigo.plugin.ServeisSytaVikApi;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.MessageConsole;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

public class Activator extends AbstractUIPlugin {

	/**
	 * Cache filled by getCanigoApi. A key mapped to null counts as absent, so the API is rebuilt
	 * on the next request.
	 */
	private HashMap<IJavaProject,ServeisSytaVikApi> canigoApiMap = new HashMap<IJavaProject, ServeisSytaVikApi>();

	// The plugin ID
	public static final String PLUGIN_ID = "sytaVik";

	// The shared instance
	private static Activator plugin;
	/**
	 * Makes initLocalRepo run only for the first API created, whichever project that is.
	 */
	private boolean wasInited = false;
	private MessageConsole canigoConsole; 
	public final static String DEFAULT_GROUP_ID = "defaultGroupdId";

	/**
	 * The constructor
	 */
	public Activator() {
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.core.runtime.Plugin#start(org.osgi.framework.BundleContext)
	 */
	@Override
	public void start(final BundleContext context) throws Exception {
		super.start(context);
		plugin = this;

		canigoConsole = new MessageConsole("Canigo Plugin Console", null);
		// Adds the console to the console manager so it appears among the workbench consoles.
		ConsolePlugin.getDefault().getConsoleManager().addConsoles(new IConsole[]{canigoConsole});
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.core.runtime.Plugin#stop(org.osgi.framework.BundleContext)
	 */
	@Override
	public void stop(final BundleContext context) throws Exception {
		plugin = null;
		super.stop(context);
	}

	/**
	 * Returns the shared instance.
	 * 
	 * @return the shared instance
	 */
	public static Activator getDefault() {
		return plugin;
	}

	/**
	 * Returns an image descriptor for the image file at the given
	 * plug-in relative path.
	 * 
	 * @param path the path
	 * @return the image descriptor
	 */
	public static ImageDescriptor getImageDescriptor(final String path) {
		return imageDescriptorFromPlugin(PLUGIN_ID, path);
	}

	/**
	 * @return the canigoConsole
	 */
	public MessageConsole getCanigoConsole() {
		return canigoConsole;
	}

	/**
	 * @param canigoConsole the canigoConsole to set
	 */
	public void setCanigoConsole(final MessageConsole canigoConsole) {
		this.canigoConsole = canigoConsole;
	}

	/**
	 * @return the canigoApiMap
	 */
	public HashMap<IJavaProject,ServeisSytaVikApi> getCanigoApiMap() {
		return canigoApiMap;
	}

	public ServeisSytaVikApi getCanigoApi(final IJavaProject javaProject) {
		ServeisSytaVikApi sytaVikApi = getCanigoApiMap().get(javaProject);
		if(sytaVikApi==null) {
			sytaVikApi = new ServeisSytaVikApi();

			//Creates a visitor to search the WEB-INF folder
			final IProject project = javaProject.getProject();
			FileSearcherVisitor searcher = new FileSearcherVisitor("WEB-INF");

			try {
				// The visitor stops descending once a resource named WEB-INF is found, so the
				// first match in traversal order wins.
				project.accept(searcher);//Set the folder as the webapp.dir
				IFolder canigoWebapp = null;
				// With no existing WEB-INF, the project's canigoResources folder becomes the web
				// app directory instead.
				if(searcher.getResult()==null || !searcher.getResult().exists()){
					canigoWebapp = project.getFolder("canigoResources");
				} else {
					// Uses the parent of WEB-INF as the web app directory; for example,
					// src/main/webapp/WEB-INF gives src/main/webapp.
					canigoWebapp = project.getFolder(searcher.getResult().getParent().getProjectRelativePath());
				}
				sytaVikApi.setWebappDir(new File(canigoWebapp.getLocation().toPortableString()));
			} catch (CoreException e) {
				// On failure the web app directory stays unset, but the API is still cached and
				// returned below.
				e.printStackTrace();
			}
			if(!wasInited) {
				sytaVikApi.initLocalRepo();
				wasInited = true;
			}
			try {
				List<IClasspathEntry> classpath = new ArrayList<IClasspathEntry>(Arrays.asList(javaProject.getRawClasspath()));

				IFolder container = SytaVikUtils.resolveCanigoResourcesFolder(classpath, project.getProject());	
				// init runs only for an API that isn't yet initialized, and only when the
				// classpath resolves a resources folder; otherwise the API is cached without this
				// setup.
				if(!sytaVikApi.isInitialized() && container!=null) {
					sytaVikApi.init(PlatformUI.getPreferenceStore().getString(DEFAULT_GROUP_ID), javaProject.getElementName(),
							javaProject.getProject().getLocation().toPortableString(), 
							container.getProjectRelativePath().toPortableString()
							);

					//Load plugin repository path
					URL resourceURL = Thread.currentThread().getContextClassLoader().getResource("repository/");
					// The plugin repository URL is set only when the context class loader finds a
					// repository/ resource; it is first converted to a file URL.
					if(resourceURL!=null) {
						try {
							resourceURL = FileLocator.toFileURL(resourceURL);
							sytaVikApi.setPluginRepoURL(resourceURL.toExternalForm());
						} catch (IOException e) {
							e.printStackTrace();
						} 
					} 			
				}
			} catch (JavaModelException e) {
				e.printStackTrace();
			}
			getCanigoApiMap().put(javaProject, sytaVikApi);
		}
		return sytaVikApi;		
	}

	public void closeApi(final IJavaProject javaProject) {
		// Storing null instead of removing the key still makes getCanigoApi build a new API next
		// time.
		getCanigoApiMap().put(javaProject, null);		
	}


}
