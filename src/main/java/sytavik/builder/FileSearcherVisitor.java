package sytavik.builder;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceVisitor;
import org.eclipse.core.runtime.CoreException;

public class FileSearcherVisitor implements IResourceVisitor {

	private boolean wasFound;
	private IResource result;
	private String fileName;
	
	//@param fileName is the name of the file to find
	public FileSearcherVisitor(String fileName) {
		this.fileName = fileName; 
	}	
	
	
	//@return the file instance
	public IResource getResult() {
		return result;
	}
	
	@Override
	public boolean visit(final IResource resource) throws CoreException {
		if(resource.getName().equals(fileName)) {
			result = resource; 
			wasFound = true;
		}
		// Returning false after a match stops descent into children only. Siblings are still
		// visited, and a later sibling with the same name replaces the result.
		return !wasFound;
	}

}
