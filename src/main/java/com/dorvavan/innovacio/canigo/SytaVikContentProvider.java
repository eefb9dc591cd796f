/*
 * Supplies a JFace tree viewer with the children of config files, import files, service
 * operations, XML fragments and labelled grouping nodes. getChildren simply calls getElements, so
 * one type switch decides the children of every element, while hasChildren answers separately per
 * type and has to agree with it. The ExpandableNode subclasses are the grouping nodes: each holds
 * a label, the object it belongs to in node (which getParent returns), and the collection shown as
 * its children.
 */
package com.dorvavan.innovacio.canigo;

import com.dorvavan.innovacio.canigo.plugin.SytaVikUtils;
import com.dorvavan.innovacio.canigo.plugin.CanigoServiceOperation;
import com.dorvavan.innovacio.canigo.plugin.ConfigFile;
import com.dorvavan.innovacio.canigo.plugin.PropertyWrapper;
import com.dorvavan.innovacio.canigo.plugin.XMLFragment;
import com.dorvavan.innovacio.canigo.plugin.fileHandlers.ImportBeanConfigFile;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;
import org.example.canigoSchema.Fragment;
import org.example.canigoSchema.VariablesType;

/**
 * Implementà la part passiva dels editors
 *
 */
public class SytaVikContentProvider implements ITreeContentProvider {

	/**
	 * Node expansible.
	 * @param <E>
	 */
	public static class ExpandableNode<E,F>{
		/**
		 * The object this group hangs under; getParent returns it as the group's parent in the
		 * tree.
		 */
		private E node;

		private String descripcio;
		
		/**
		 * Returned as is, not copied: getElements turns it into the children array, and
		 * FragmentsTemplatesExpandableNode adds to it after construction.
		 */
		private Collection<F> children;
		
		/**
		 * @return the node
		 */
		public E getNode() {
			return node;
		}

		/**
		 * @param node the node to set
		 */
		public void setNode(E node) {
			this.node = node;
		}

		/**
		 * @return the descripcio
		 */
		public String getDescripcio() {
			return descripcio;
		}

		/**
		 * @param descripcio the descripcio to set
		 */
		public void setDescripcio(String descripcio) {
			this.descripcio = descripcio;
		}

		public Collection<F> getChildren() {
			return children;
		}
		
		public ExpandableNode(String descripcio,E node,Collection<F> children){
			this.descripcio = descripcio;
			this.node = node;
			this.children = children;
		}
		
		/**
		 * The label is the string form, so a null descripcio gives a null string.
		 */
		public String toString() {
			return getDescripcio();
		}
	}
	
	/**
	 * Node que conté totes les properties. Contenidor, serà el fills que
	 * representen les <i>properties</i> pròpiament dites.
	 * 
	 */
	static class FilePropertiesExpandableNode extends ExpandableNode<ConfigFile, PropertyWrapper>{
		
		public FilePropertiesExpandableNode(String descripcio,ConfigFile node,Collection<PropertyWrapper> children){
			super(descripcio,node,children);
		}
		
		
	}

	/**
	 * Node que conté tots els ficers. Ells es restansentan en els fills corresponents
	 * 
	 */
	public static class FitxersExpandableNode extends ExpandableNode<CanigoServiceOperation, ConfigFile>{
		
		public FitxersExpandableNode(String descripcio,CanigoServiceOperation node,Collection<ConfigFile> children){
			super(descripcio,node,children);
		}
		
		
	}
	
	/**
	 * Operacions del servei.
	 * 
	 */
	public static class OperacionsExpandableNode extends ExpandableNode<String, CanigoServiceOperation>{
		
		public OperacionsExpandableNode(String descripcio,String node,Collection<CanigoServiceOperation> children){
			super(descripcio,node,children);
		}
		
		
	}

	/**
	 * Node que conté totes les properties dependents de l'operació.
	 * 
	 */
	public static class PropertiesExpandableNode extends ExpandableNode<CanigoServiceOperation, PropertyWrapper>{
		
		public PropertiesExpandableNode(String descripcio,CanigoServiceOperation node,Collection<PropertyWrapper> children){
			super(descripcio,node,children);
		}
		
		
	}

	/**
	 * Node que conté les diferents plantilles. Els fills posseeixen cadascún un fragment
	 * 
	 */
	public static class FragmentsTemplatesExpandableNode extends ExpandableNode<ConfigFile, FragmentsExpandableNode>{
		private Collection<XMLFragment> fragments;

		/**
		 * Maps each template Fragment to the child node built for it, so setFragments can send
		 * each XMLFragment to the node of its template; lookups depend on Fragment's equals and
		 * hashCode.
		 */
		private HashMap<Fragment, FragmentsExpandableNode> childrenMap = new HashMap<Fragment, FragmentsExpandableNode>();

		/**
		 * One child per template, in the collection's order. If the same template occurs twice,
		 * both children are listed but the map keeps only the later one, so only that one receives
		 * XMLFragments.
		 */
		public FragmentsTemplatesExpandableNode(String descripcio,ConfigFile node,Collection<Fragment> fragments){
			super(descripcio,node,new ArrayList<FragmentsExpandableNode>());
			for(Fragment fragment : fragments){
				FragmentsExpandableNode child  = new FragmentsExpandableNode(fragment.getNom(),this,new ArrayList<XMLFragment>()); 
				child.setFragment(fragment);
				childrenMap.put(fragment,child);
				getChildren().add(child);
			}
		}

		/**
		 * @return the fragments
		 */
		public Collection<XMLFragment> getFragments() {
			// Stays null until setFragments is called.
			return fragments;
		}
		
		/**
		 * @param values the fragments to set
		 */
		public void setFragments(Collection<XMLFragment> values) {
			fragments = values;
			for(XMLFragment fragment : values){
				// An XMLFragment whose template is not among this node's templates is skipped.
				// Calling setFragments again appends the fragments a second time.
				FragmentsExpandableNode node = childrenMap.get(fragment.getFragment());
				if(node !=null){
					node.getChildren().add(fragment);
				}
			}
		}
	}

	/**
	 * Node d'una plantilla concreta. Els fills són els fragments XML d'aquesta plantilla
	 * 
	 */
	public static class FragmentsExpandableNode extends ExpandableNode<FragmentsTemplatesExpandableNode, XMLFragment>{
		private Fragment fragment;

		/**
		 * @return the fragment
		 */
		public Fragment getFragment() {
			return fragment;
		}

		/**
		 * @param fragment the fragment to set
		 */
		public void setFragment(Fragment fragment) {
			this.fragment = fragment;
		}
		
		/**
		 * The parent here is the templates group, so getParent on a template node returns that
		 * group.
		 */
		public FragmentsExpandableNode(String descripcio,FragmentsTemplatesExpandableNode node,Collection<XMLFragment> children){
			super(descripcio,node,children);
		}

	}

	@SuppressWarnings("unchecked")
	public Object[] getElements(Object inputElement) {
		// Branch order matters: ImportBeanConfigFile is tested before ConfigFile, so if an object
		// is both, its imported files become the children instead of the property and section
		// groups.
		if(inputElement instanceof List){
			return ( (List)inputElement ).toArray();
		}else if(inputElement instanceof ImportBeanConfigFile){
			ImportBeanConfigFile importBeanConfigFile =  (ImportBeanConfigFile)inputElement;
			return importBeanConfigFile.getImportFiles().values().toArray();
		}else if(inputElement instanceof ConfigFile){
			ConfigFile configFile =  (ConfigFile)inputElement;
			List<ExpandableNode> result = new ArrayList<ExpandableNode>();
			// Each group is added only when it has content, properties before sections; a file
			// with neither yields an empty array.
			if (configFile.getProperties() != null && configFile.getProperties().size()>0 ){
				FilePropertiesExpandableNode propertiesNode = new  FilePropertiesExpandableNode("Properties",configFile,SytaVikUtils.wrapProperties(configFile));
				result.add(propertiesNode);
			}
			
			if (configFile.getTemplateFragments()!=null && configFile.getTemplateFragments().size()>0 ){
				FragmentsTemplatesExpandableNode fragmentNode = new  FragmentsTemplatesExpandableNode("Seccions",configFile,configFile.getTemplateFragments());
				// Must run after the constructor has built one child per template, otherwise there
				// are no nodes to attach the XMLFragments to.
				fragmentNode.setFragments(configFile.getFragments().values());
				result.add(fragmentNode);
			}
			return result.toArray();
		}else if(inputElement instanceof Fragment){
		}else if(inputElement instanceof XMLFragment){
			XMLFragment fragment =  (XMLFragment)inputElement;
			// The children are property wrappers built from the fragment's values and the
			// variables its template declares.
			return SytaVikUtils.wrapProperties(fragment.getProperties(),fragment.getFragment().getVariables().getVariableArray(), null).toArray();
		}else if(inputElement instanceof ExpandableNode){
			// Any grouping node just exposes its stored children.
			return ( (ExpandableNode) inputElement).getChildren().toArray();
		}else if(inputElement instanceof CanigoServiceOperation){
			CanigoServiceOperation canigoServiceOperation =  (CanigoServiceOperation)inputElement;
			List<ExpandableNode> result = new ArrayList<ExpandableNode>();
			// An operation shows up to three groups, in this order, each only when non-empty: the
			// service container's properties, the dependent files and the container's template
			// sections.
			if (canigoServiceOperation.getServeiContainer().getProperties()!= null && canigoServiceOperation.getServeiContainer().getProperties().size()>0 ){
				PropertiesExpandableNode propertiesNode = new PropertiesExpandableNode("Properties",canigoServiceOperation,SytaVikUtils.wrapProperties(canigoServiceOperation.getServeiContainer()));
				result.add(propertiesNode);
			}
			if (canigoServiceOperation.getDependentFiles()!= null && canigoServiceOperation.getDependentFiles().size()>0 ){
				FitxersExpandableNode fitxersNode = new  FitxersExpandableNode("Fitxers",canigoServiceOperation,canigoServiceOperation.getDependentFiles().values());
				result.add(fitxersNode);
			}
			if (canigoServiceOperation.getServeiContainer().getTemplateFragments()!=null && canigoServiceOperation.getServeiContainer().getTemplateFragments().size()>0 ){
				FragmentsTemplatesExpandableNode fragmentNode = new  FragmentsTemplatesExpandableNode("Seccions",canigoServiceOperation.getServeiContainer(),canigoServiceOperation.getServeiContainer().getTemplateFragments());
				fragmentNode.setFragments(canigoServiceOperation.getServeiContainer().getFragments().values());
				result.add(fragmentNode);
			}
			return result.toArray();
		}
		// Any unmatched type, and a Fragment, ends here with no children.
		return new Object[0];
	}

	public void dispose() {
	}

	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
	}

	/**
	 * Same answer as getElements, so a new element type is added there and in hasChildren
	 * together.
	 */
	public Object[] getChildren(Object parentElement) {
		return getElements(parentElement);
	}

	public Object getParent(Object element) {
		// Operations count as roots and get null. Only grouping nodes know their parent; a
		// ConfigFile or PropertyWrapper listed inside a group also gets null, because it holds no
		// link back to that group.
		if(element !=null && !(element instanceof CanigoServiceOperation)){
			if (element instanceof ExpandableNode) {
				return ( (ExpandableNode) element).getNode();
			}
			return null;
		}
		return null;
	}

	public boolean hasChildren(Object element) {
		// Always true, even when none of the three groups would be created, in which case
		// expanding shows nothing.
		if(element instanceof CanigoServiceOperation){
			return true;
		}else if (element instanceof ExpandableNode) {
			ExpandableNode expandableNode = (ExpandableNode) element;
			return !expandableNode.getChildren().isEmpty();
		}else if (element instanceof ImportBeanConfigFile) {
			ImportBeanConfigFile importBeanConfigFile = (ImportBeanConfigFile) element;
			return !importBeanConfigFile.getImportFiles().isEmpty();
		}else if (element instanceof ConfigFile) {
			// Expandable when there is at least one property or template, matching the two groups
			// getElements can build.
			if(( (ConfigFile)element).getProperties().size()>0 || !((ConfigFile)element).getTemplateFragments().isEmpty()){
				return true;
			}else{
				return false;
			}
		}else if (element instanceof XMLFragment) {
			VariablesType variablesType = ((XMLFragment)element).getFragment().getVariables();
			// Expandable only when the template declares at least one variable; a missing
			// variables element gives false.
			if(variablesType!=null && variablesType.getVariableArray().length>0){
				return true;
			}else{
				return false;
			}
		}
		return false;
	}
}
