/*
 * Plans and runs one chosen operation on a single service and on the files that come with it. The
 * constructor reads the service's folder descriptors. For each classpath resource tree it records
 * a copy job per file, and for each declared configuration file it keeps a wrapper whose
 * properties can be read or edited through getPropertyValue and setPropertyValue. executa then
 * writes, deletes or updates the service's import in the shared beans document, depending on the
 * operation. Status messages from the service container and every config wrapper are relayed
 * through one StatusChangeSupport to listeners registered here.
 */
package com.dorvavan.innovacio.canigo.plugin;

import sytavik.util.LoggerUtils;
import sytavik.util.StatusChangeSupport;
import sytavik.util.StatusChangeSupport.CanigoOperationStatusListener;
import sytavik.util.StatusChangeSupport.CanigoStatusAdapter;
import sytavik.util.StatusChangeSupport.CanigoStatusEvent;

import com.dorvavan.innovacio.canigo.plugin.SytaVikUtils.CanigoServiceOperacions;
import com.dorvavan.innovacio.canigo.plugin.fileHandlers.ImportBeanConfigFile;
import com.dorvavan.innovacio.canigo.plugin.fileHandlers.ServeiContainer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.FileLocator;
import org.example.canigoSchema.CarpetesType;
import org.example.canigoSchema.FitxerType;
import org.example.canigoSchema.ServeiType;
import org.springframework.schema.beans.BeansDocument;
import org.springframework.util.Assert;

public class CanigoServiceOperation {

	/**
	 * Forwards each status change from the container and the config wrappers to this operation's
	 * own listeners. It reads statusChangeSupport only when an event arrives, and by then every
	 * field initializer has run.
	 */
	private CanigoStatusAdapter<ConfigFile> canigoStatusAdapter = new CanigoStatusAdapter<ConfigFile>() {
		@Override
		public void onStatusChanged(CanigoStatusEvent<ConfigFile> statusEvent) {
			statusChangeSupport.setCurrentStatus(statusEvent.getStatus());
		}
	};
	
	private StatusChangeSupport<CanigoServiceOperation> statusChangeSupport = new StatusChangeSupport<CanigoServiceOperation>(this);
	
	public static final int BUFFER_SIZE = 4096;

	private CanigoServiceOperacions operacio;
	private ServeiContainer serveiContainer;
	/**
	 * Keyed by file name for bean-import files and by folder-and-filename for all others. A second
	 * descriptor with the same key replaces the earlier wrapper.
	 */
	private Map<String, ConfigFile> dependentFiles = new HashMap<String, ConfigFile>();
	/**
	 * Filled once by prepareFileStructure. The same list drives both copying and deleting.
	 */
	private List<CopyFileOperation> filesToCopy = new ArrayList<CopyFileOperation>();

	private File targetDir;
	private File webappDir;


	/**
	 * Returns null when either the file key or the property is unknown, so callers cannot tell
	 * those two cases apart.
	 */
	public String getPropertyValue(String dependentFileName, String propertyName) {
		if (!dependentFiles.containsKey(dependentFileName)) {
			return (null);
		}

		ConfigFile configFile = dependentFiles.get(dependentFileName);
		if (!configFile.getProperties().containsKey(propertyName)) {
			return (null);
		}
		return ((String) configFile.getProperties().get(propertyName));
	}

	/**
	 * Only overwrites a property that already exists. Unknown files or keys are ignored silently,
	 * so this never adds a new property.
	 */
	public void setPropertyValue(String dependentFileName, String propertyName,	String value) {
		if (!dependentFiles.containsKey(dependentFileName)) {
			return;
		}

		ConfigFile configFile = dependentFiles.get(dependentFileName);
		if (!configFile.getProperties().containsKey(propertyName)) {
			return;
		}
		configFile.getProperties().setProperty(propertyName, value);
	}

	private Estat estat;
	private Boolean enabled = false;
	private HasServeisDocument hasServeisDocument;

	/**
	 * The constructor builds the whole file plan at once, so the service descriptor must already
	 * be complete. A later change to the descriptor is not seen unless prepareFileStructure is
	 * called again.
	 */
	public CanigoServiceOperation(HasServeisDocument hasServeisDocument, Estat estat, CanigoServiceOperacions operacio, ServeiType serveiType, File targetDir, File webappDir) {
		assert (hasServeisDocument != null);
		this.hasServeisDocument = hasServeisDocument;
		this.targetDir = targetDir;
		this.webappDir = webappDir;
		this.estat = estat;
		serveiContainer = new ServeiContainer(serveiType, targetDir);
		serveiContainer.addStatusChangeListener(canigoStatusAdapter);
		// A mandatory service is always maintained, whatever operation the caller asked for.
		// setOperacio keeps the same rule.
		if (serveiType.isSetObligatori()) {
			this.operacio = CanigoServiceOperacions.MANTENIR;
		} else {
			this.operacio = operacio;
		}

		prepareFileStructure();
	}

	/**
	 * Walks the tree depth-first and queues one copy per regular file. An excluded name is matched
	 * against the simple name of a directory at any depth, including the root itself. An excluded
	 * directory is skipped together with everything under it.
	 */
	private void visitFilesToCopy(File file, Collection<String> excludedDirs, File baseSourceDir, File baseTargetDir) {
		if (file.isDirectory() && !excludedDirs.contains(file.getName())) {
			for (File subFile : file.listFiles()) {
				visitFilesToCopy(subFile, excludedDirs, baseSourceDir, baseTargetDir);
			}
		} else {
			if (!file.isDirectory()) {
				// The target is the file's absolute path with the source base removed, placed
				// under the target base. For example, base /r/est and file /r/est/WEB-INF/a.xml
				// map to baseTargetDir/WEB-INF/a.xml.
				filesToCopy.add(new CopyFileOperation(file, new File(baseTargetDir, file
						.getAbsolutePath().replace(baseSourceDir.getAbsolutePath(), ""))));
			}
		}
	}

	/**
	 * The result depends on the constructor having set serveiContainer, targetDir and webappDir. A
	 * service with no folders produces no copies and no dependent files.
	 */
	public void prepareFileStructure() {
		CarpetesType carpetes = getServeiType().getCarpetes();
		if (carpetes == null) {
			return;
		}

		for (CarpetesType.Carpeta carpeta : carpetes.getCarpetaArray()) {
			if (carpeta.getEstructura() != null) {
				if (carpeta.getEstructura() != null) {
					try {
						URL url = Thread.currentThread().getContextClassLoader()
								.getResource(carpeta.getEstructura().getResource());
						// A non-file URL, such as one inside a bundle, is turned into a file: URL
						// here so that a java.io.File can list it.
						if (!url.getProtocol().equals("file")) {
							url = FileLocator.toFileURL(url);
						}

						// Without an exclusion list, the whole resource tree is copied.
						Collection<String> excludedDirs = carpeta.getEstructura().getExcludedDirs() == null ? Collections.<String>emptyList()
								: Arrays.asList(carpeta.getEstructura().getExcludedDirs().getDirArray());
						File folder = new File(url.getFile());
						if (folder.isDirectory()) {
							// Copied files go under the web application directory or the target
							// directory, depending on the folder's flag.
							if (carpeta.getWebappRelative()) {
								visitFilesToCopy(folder, excludedDirs, folder, webappDir);
							} else {
								visitFilesToCopy(folder, excludedDirs, folder, targetDir);
							}
						}
					} catch (Exception e) {
						// A failure on one folder's tree is printed and skipped, so later folders
						// are still processed.
						e.printStackTrace();
					}
				}
			}

			if (carpeta.getFitxers() != null) {
				File carpetaDir;
				if (carpeta.getWebappRelative()) {
					carpetaDir = webappDir;
				} else {
					carpetaDir = targetDir;
				}
				for (FitxerType fitxer : carpeta.getFitxers().getFitxerArray()) {
					// tipus 4: fitxer d'imports de beans
					if (fitxer.getTipus().intValue() == FitxerType.Tipus.INT_IMPORT) {
						// Bean-import files get their own handler. Every other file type goes
						// through the generic service config wrapper.
						ImportBeanConfigFile importBeanConfigFile = new ImportBeanConfigFile(carpetaDir, carpeta.getPath(), fitxer.getNom(), fitxer);
						importBeanConfigFile.addStatusChangeListener(canigoStatusAdapter);
						dependentFiles.put(fitxer.getNom(), importBeanConfigFile);
					} else {
						ServiceConfigFileWrapper serviceConfigFile = new ServiceConfigFileWrapper(carpetaDir, carpeta.getPath(), fitxer);
						serviceConfigFile.addStatusChangeListener(canigoStatusAdapter);
						dependentFiles.put(serviceConfigFile
								.getFolderAndFilename(), serviceConfigFile);
					}
				}
			}
		}
	}

	/**
	 * Copy jobs always run, because doCopy only writes files that are missing. Config files are
	 * written only when marked dirty.
	 */
	public void writeFileStructureIfDirty() {

		statusChangeSupport.setCurrentStatus(LoggerUtils.decoraAmbSeparador3("INICI: Copia de Fitxers Modificats."));

		for (CopyFileOperation copyFile : filesToCopy) {
			copyFile.doCopy();
		}

		// Each file is written separately, so a runtime failure in one does not stop the remaining
		// files.
		for (ConfigFile configFile : dependentFiles.values()) {
			try {
				configFile.writeIfDirty();
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
		}

		statusChangeSupport.setCurrentStatus(LoggerUtils.decoraAmbSeparador3("FINAL: Copia de Fitxers Modificats."));
	}

	/**
	 * Same as writeFileStructureIfDirty, except that every config file is rewritten whether or not
	 * it is dirty.
	 */
	public void writeFileStructure() {

		statusChangeSupport.setCurrentStatus(LoggerUtils.decoraAmbSeparador3("INICI: Copia de Fitxers."));

		for (CopyFileOperation copyFile : filesToCopy) {
			copyFile.doCopy();
		}

		for (ConfigFile configFile : dependentFiles.values()) {
			try {
				configFile.write();
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
		}

		statusChangeSupport.setCurrentStatus(LoggerUtils.decoraAmbSeparador3("FINAL: Copia de Fitxers."));
	}

	
	/**
	 * Unlike the write methods, this catches nothing, so an exception from one config file's
	 * delete stops the remaining deletions.
	 */
	public void deleteFileStructure() {
		for (CopyFileOperation copyFile : filesToCopy) {
			copyFile.delete();
		}

		for (ConfigFile configFile : dependentFiles.values()) {
			configFile.delete();
		}
	}

	public CanigoServiceOperacions getOperacio() {
		return operacio;
	}

	/**
	 * Applies the constructor's rule again, so a mandatory service cannot be switched away from
	 * MANTENIR.
	 */
	public void setOperacio(CanigoServiceOperacions operacio) {
		if ((serveiContainer != null)
				&& serveiContainer.getServeiType().isSetObligatori()) {
			this.operacio = CanigoServiceOperacions.MANTENIR;
		} else {
			this.operacio = operacio;
		}
	}

	public ServeiType getServeiType() {
		return serveiContainer.getServeiType();
	}

	/**
	 * True only for MANTENIR, GENERAR and RECONNECTAR. Every other operation, or none at all,
	 * counts as not selected.
	 */
	public Boolean isSelected() {
		if ((operacio == CanigoServiceOperacions.MANTENIR) || (operacio == CanigoServiceOperacions.GENERAR) || (operacio == CanigoServiceOperacions.RECONNECTAR)) {
			return (true);
		}
		return (false);
	}

	public ServeiContainer getServeiContainer() {
		return serveiContainer;
	}

	/**
	 * MANTENIR and GENERAR both make sure the import exists before writing. They differ only in
	 * whether writes are limited to dirty files.
	 */
	public void executa() {
		switch (operacio) {
		case MANTENIR:
			statusChangeSupport.setCurrentStatus("executant " + this.toString());
			comprovaImport();

			getServeiContainer().writeIfDirty();
			writeFileStructureIfDirty();

			break;
		case GENERAR:
			statusChangeSupport.setCurrentStatus("executant " + this.toString());
			comprovaImport();

			getServeiContainer().write();
			writeFileStructure();

			break;
		// There is no break here, so after deleting the files execution continues into the
		// DESCONNECTAR case and also removes the service's import.
		case ELIMINAR:
			statusChangeSupport.setCurrentStatus("executant " + this.toString());
			getServeiContainer().deleteFile();
			deleteFileStructure();

		case DESCONNECTAR:
			
			statusChangeSupport.setCurrentStatus("executant " + this.toString());
			SytaVikUtils.removeImport(hasServeisDocument.getServeisDocument(), SytaVikUtils.extreuImportServei(
					hasServeisDocument.getServeisDocument(), getServeiType()));
			break;
		// Only restores the import entry. No files are written.
		case RECONNECTAR:
			statusChangeSupport.setCurrentStatus("executant " + this.toString());
			comprovaImport();
			break;
		}

	}

	/**
	 * Adds the import only when none is found, so calling this again does not create duplicate
	 * entries.
	 */
	private void comprovaImport() {
		statusChangeSupport.setCurrentStatus(LoggerUtils.decoraAmbSeparador3("INICI: Comprova Import del servei ."));

		if (SytaVikUtils.extreuImportServei(hasServeisDocument.getServeisDocument(), getServeiType()) == null) {
			SytaVikUtils.addImportServei(hasServeisDocument.getServeisDocument(), getServeiType());
			statusChangeSupport.setCurrentStatus("Afegit el Servei '"+ getServeiType().getNom() + "' a canigo-services.xml");
		}

		statusChangeSupport.setCurrentStatus(LoggerUtils.decoraAmbSeparador3("FINAL: Comprova Import del servei ."));
	}

	public Map<String, ConfigFile> getDependentFiles() {
		return dependentFiles;
	}

	@Override
	public String toString() {
		// Produces text such as "GENERAR:name", which executa uses in its status messages.
		return getOperacio().toString() + ":"
				+ getServeiType().getNom();
	}

	public Estat getEstat() {
		return estat;
	}

	public void setEstat(Estat estat) {
		this.estat = estat;
	}

	public Boolean getEnabled() {
		return enabled;
	}

	public void setEnabled(Boolean enabled) {
		this.enabled = enabled;
	}

	/**
	 * Copy the contents of the given input stream to the given output stream.
	 * Closes both streams when done.
	 * 
	 * @param in
	 *            the stream to copy from
	 * @param out
	 *            the stream to copy to
	 * @return the number of bytes copied
	 * @throws IOException
	 *             in case of I/O errors
	 */
	public static int copy(InputStream in, OutputStream out) throws IOException {
		// Copies in chunks of at most BUFFER_SIZE bytes and returns the total. For 10000 bytes,
		// reads that each return a full buffer give 4096, 4096 and 1808, and the method returns
		// 10000.
		Assert.notNull(in, "No InputStream specified");
		Assert.notNull(out, "No OutputStream specified");
		try {
			int byteCount = 0;
			byte[] buffer = new byte[BUFFER_SIZE];
			int bytesRead = -1;
			while ((bytesRead = in.read(buffer)) != -1) {
				out.write(buffer, 0, bytesRead);
				byteCount += bytesRead;
			}
			out.flush();
			return byteCount;
		} finally {
			// Both streams are closed even if the copy fails. Errors while closing are ignored, so
			// they never hide the original exception.
			try {
				in.close();
			} catch (IOException ex) {
			}
			try {
				out.close();
			} catch (IOException ex) {
			}
		}
	}
	
	public void addStatusChangeListener(CanigoOperationStatusListener<CanigoServiceOperation> listener) {
		statusChangeSupport.addStatusChangeListener(listener);
	}
	
	public void removeStatusChangeListener(CanigoOperationStatusListener<CanigoServiceOperation> listener) {
		statusChangeSupport.removeStatusChangeListener(listener);
	}
	
	/**
	 * A pending copy of one source file to its computed destination, which can later be undone by
	 * deleting the destination.
	 */
	private class CopyFileOperation {
		private File sourceFile;
		private File destFile;
		
		public CopyFileOperation(File sourceFile, File destFile) {
			this.sourceFile = sourceFile;
			this.destFile = destFile;
		}
		
		public void doCopy() {
			
			// An existing destination is never overwritten, so user edits survive repeated runs.
			// Missing parent directories are created first.
			if (sourceFile.exists() && !destFile.exists()) {
				try {
					if (!destFile.getParentFile().exists()) {
						destFile.getParentFile().mkdirs();
					}
					statusChangeSupport.setCurrentStatus(StatusChangeSupport.Importancia.BAIXA, "Copiant " + sourceFile.getAbsolutePath() + " a " + destFile.getAbsolutePath() );
					SytaVikUtils.copy(sourceFile, destFile);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		private void deleteFile(File file) {
			// Deletes only paths that lie under the target or webapp directory, as checked by
			// substring match on absolute paths.
			if (file.exists() && (file.getAbsolutePath().contains(targetDir.getAbsolutePath()) ||
								  file.getAbsolutePath().contains(webappDir.getAbsolutePath())) ){
				File parentFile = file.getParentFile();
				
				statusChangeSupport.setCurrentStatus("Esborrant " + file.getAbsolutePath());
				file.delete();
				
				// After a deletion, an emptied parent directory is removed as well, climbing
				// upward until a directory still has entries or falls outside both roots.
				if (parentFile.list().length == 0){
					statusChangeSupport.setCurrentStatus("Esborrant " + parentFile.getAbsolutePath());
					deleteFile(parentFile);
				}
			}
		}
		
		public void delete() {
			deleteFile(destFile);
		}
	}

	public static enum Estat {
		CONNECTAT, DESCONNECTAT, INEXISTENT;

		/**
		 * Returns a new mutable set on each call: four operations for a connected service, two for
		 * a disconnected one, and two for one that does not exist yet.
		 */
		public Set<CanigoServiceOperacions> getOperacions() {
			if (this.equals(CONNECTAT)) {
				return (new HashSet<SytaVikUtils.CanigoServiceOperacions>(Arrays.asList(
						CanigoServiceOperacions.MANTENIR,CanigoServiceOperacions.GENERAR,
						CanigoServiceOperacions.DESCONNECTAR, CanigoServiceOperacions.ELIMINAR)));
			} else if (this.equals(DESCONNECTAT)) {
				return (new HashSet<SytaVikUtils.CanigoServiceOperacions>(Arrays.asList(
						CanigoServiceOperacions.RECONNECTAR, CanigoServiceOperacions.ELIMINAR)));
			} else if (this.equals(INEXISTENT)) {
				return (new HashSet<SytaVikUtils.CanigoServiceOperacions>(Arrays.asList(
						CanigoServiceOperacions.GENERAR, CanigoServiceOperacions.IGNORAR)));
			}

			return(Collections.<CanigoServiceOperacions>emptySet());
		}
	}

	public static interface HasServeisDocument {
		public BeansDocument getServeisDocument();
	}

	public BeansDocument getServeisDocument() {
		return this.hasServeisDocument.getServeisDocument();
	}
}
