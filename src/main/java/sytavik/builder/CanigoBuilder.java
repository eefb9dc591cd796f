package sytavik.builder;

import sytavik.Activator;

import com.dorvavan.innovacio.canigo.plugin.SytaVikUtils;
import com.dorvavan.innovacio.canigo.plugin.ConfigFile;
import com.dorvavan.innovacio.canigo.plugin.ServeisSytaVikApi;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceDeltaVisitor;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.WorkspaceJob;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.ui.PlatformUI;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

@SuppressWarnings({ "rawtypes" })
public class CanigoBuilder extends IncrementalProjectBuilder {

	private static Logger logger = Logger.getLogger(CanigoBuilder.class.getName());

	public static final String BUILDER_ID = Activator.PLUGIN_ID+".canigoBuilder";

	private static final String MARKER_TYPE = Activator.PLUGIN_ID+".xmlProblem";

	private SAXParserFactory parserFactory;

	/////////////////////
	// INNER CLASSES
	/////////////////////

	class SampleDeltaVisitor implements IResourceDeltaVisitor {
		@Override
		public boolean visit(final IResourceDelta delta) throws CoreException {
			final IResource resource = delta.getResource();
			switch (delta.getKind()) {
			case IResourceDelta.CHANGED:
				if(delta.getKind()==IResourceDelta.CHANGED) {
					// Changes with no content flag (for example marker-only changes) are ignored,
					// but true keeps the visit going into children.
					if((delta.getFlags() & IResourceDelta.CONTENT) == 0)
						return true;//Only if is changed the content of that resource
					//Logs the change if the resource is one of the config files
					Activator.getDefault().getCanigoApi(getJavaProject()).visitConfigFiles(new ServeisSytaVikApi.ConfigFileVisitor() {
						@Override
						public void visit(final ConfigFile file) {
							// Matches by absolute file path; config files with no file set are
							// skipped.
							if(file.getFitxerFile()!=null&&resource.getLocation().toFile().getAbsolutePath().equals(file.getFitxerFile().getAbsolutePath())) {
								logger.info("Changed: "+resource.getLocation().toFile().getAbsolutePath());
							}
						}
					});

				}		
			}
			//return true to continue visiting children.
			return true;
		}
	}

	class XMLErrorHandler extends DefaultHandler {

		/** The file to return for warning and error messages. */
		private IFile file;

		/**
		 * Constructs an error handler.
		 * 
		 * @param file
		 *            the file handle to be returned for warning and error
		 *            messages.
		 */
		public XMLErrorHandler(final IFile file) {
			this.file = file;
		}

		/**
		 * Adds a marker on the file for the parse exception.
		 */
		private void addMarker(final SAXParseException e, final int severity) {
			CanigoBuilder.this.addMarker(file, e.getMessage(), e
					.getLineNumber(), severity);
		}

		/**
		 * The province and duty of the <code>error</code> method is to receive notification of recoverable parser errors. The parser will continue to parse, as
		 * if the error had not occurred, however the document is no valid and the behaviour is not defined.
		 */
		@Override
		public void error(final SAXParseException exception) throws SAXException {
			addMarker(exception, IMarker.SEVERITY_ERROR);
		}

		/**
		 * The province and duty of the <code>fatalError</code> method is to receive notification of non-recoverable errors. The client application must assume that
		 * the document is unusable after the parser returns from this method.
		 */
		@Override
		public void fatalError(final SAXParseException exception) throws SAXException {
			addMarker(exception, IMarker.SEVERITY_ERROR);
		}

		/**
		 * The province and duty of the <code>warning</code> method is to receive notification of parser warnings.
		 */
		@Override
		public void warning(final SAXParseException exception) throws SAXException {
			addMarker(exception, IMarker.SEVERITY_WARNING);
		}
	}

	/////////////////////
	// METHODS
	/////////////////////   

	/**
	 * The constructor.
	 */
	public CanigoBuilder() {
		super();
	}

	@SuppressWarnings("unchecked")
	private void addMarker(final IFile file, final String message, int lineNumber, final int severity) {
		try {
			IMarker marker = file.createMarker(MARKER_TYPE);
			marker.setAttribute(IMarker.MESSAGE, message);
			marker.setAttribute(IMarker.SEVERITY, severity);
			// SAX reports -1 when the line is unknown, so the marker goes on line 1 instead.
			if (lineNumber == -1) {
				lineNumber = 1;
			}
			marker.setAttribute(IMarker.LINE_NUMBER, lineNumber);
		} catch (CoreException e) {
		}
	}

	// A full build initializes the API when it can; otherwise it schedules a refresh. Other build
	// kinds only walk the resource delta.
	@SuppressWarnings("unchecked")
	@Override
	protected IProject[] build(final int kind, final Map args, final IProgressMonitor monitor)
	throws CoreException {

		if (kind == FULL_BUILD) {
			final IJavaProject javaProject = getJavaProject();
			final List<IClasspathEntry> classpath = new ArrayList<IClasspathEntry>(Arrays.asList(javaProject.getRawClasspath()));
			final IFolder container = SytaVikUtils.resolveCanigoResourcesFolder(classpath, javaProject.getProject());		

			final ServeisSytaVikApi sytaVikApi = Activator.getDefault().getCanigoApi(getJavaProject());
			// Same init sequence as Activator.getCanigoApi, which may already have run it for this
			// project.
			if(!sytaVikApi.isInitialized() && container!=null) {

				sytaVikApi.init(PlatformUI.getPreferenceStore().getString(Activator.DEFAULT_GROUP_ID), getProject().getName(), 
						getProject().getLocation().toPortableString(), 
						container.getProjectRelativePath().toPortableString());

				URL resourceURL = Thread.currentThread().getContextClassLoader().getResource("repository/");
				if(resourceURL!=null) {
					try {
						resourceURL = FileLocator.toFileURL(resourceURL);
						sytaVikApi.setPluginRepoURL(resourceURL.toExternalForm());
					} catch (IOException e1) {
						e1.printStackTrace();
					} 
				} 
			} else {
				// Reached when the API is already initialized or when no resources folder was
				// resolved. The refresh runs outside the build as a workspace job.
				WorkspaceJob refreshJob = new WorkspaceJob("Refresh Canig\u00f3 ") {
					@Override
					public IStatus runInWorkspace(final IProgressMonitor monitor) {
						try {
							sytaVikApi.refresh();	
							return Status.OK_STATUS;
						} catch (Exception e) {
							e.printStackTrace();
							// A refresh failure is reported as cancelled, not as an error status.
							return Status.CANCEL_STATUS;							
						}
					}
				};
				// A user job shows progress in the UI; it is scheduled 10 ms from now.
				refreshJob.setUser(true);
				refreshJob.schedule(10L);			
			}
		} else {
			// The delta is null when the builder has no earlier state for the project, and then
			// nothing is done.
			IResourceDelta delta = getDelta(getProject());
			if (delta != null) {
				incrementalBuild(delta, monitor);
			}
		}
		// Null means the builder asks for no deltas of other projects.
		return null;
	}

	private boolean projectExists() {
		if(getProject()==null||getProject().findMember("src/main/resources/spring/canigo-services.xml")==null) return false;
		return getProject().findMember("src/main/resources/spring/canigo-services.xml").exists();
	}

	private String resolveRelativePath(final IClasspathEntry container) throws CoreException {
		// Strips the project path from the entry path. For example, "/p/src/main/resources" with
		// project "/p" gives "/src/main/resources". Every occurrence is removed, not only the
		// leading one.
		return container.getPath().toPortableString().replace(getJavaProject().getPath().toPortableString(), "");
	}

	protected String resolveAbsolutePath(final IClasspathEntry container) throws CoreException {
		// Joins the workspace location to the entry path. For example, location "/ws/p", project
		// "/p" and entry "/p/src" give "/ws/p/src".
		return getProject().getLocation().toPortableString().replace(getJavaProject().getPath().toPortableString(), "")+container.getPath().toPortableString();
	}

	public IJavaProject getJavaProject() throws CoreException {
		// The cast relies on the JDT nature object being the IJavaProject. The result is null when
		// the project lacks the Java nature.
		return (IJavaProject) getProject().getNature(JavaCore.NATURE_ID);
	}

	private void deleteMarkers(final IFile file) {
		try {
			// Removes only this plugin's marker type (subtypes excluded) and only on this file,
			// not its children.
			file.deleteMarkers(MARKER_TYPE, false, IResource.DEPTH_ZERO);
		} catch (CoreException ce) {
		}
	}

	private SAXParser getParser() throws ParserConfigurationException,
	SAXException {
		// The factory is created once and reused, but each call returns a new parser.
		if (parserFactory == null) {
			parserFactory = SAXParserFactory.newInstance();
		}
		return parserFactory.newSAXParser();
	}

	protected void incrementalBuild(final IResourceDelta delta, final IProgressMonitor monitor) throws CoreException {
		// the visitor does the work.
		delta.accept(new SampleDeltaVisitor());
	}
}
