/*
 * Loads an XML configuration file into a DOM, reads named variables and repeated fragments out of
 * it according to template type definitions, lets callers edit both, and writes the result back. A
 * subclass supplies the template document and must call init() after construction; init builds the
 * DocumentBuilder, loads the template, then loadFile parses the file or seeds empty properties
 * from the template. Reading runs through extractProperties, which fills the properties object via
 * readProperties and a FragmentsMap keyed by fragment type plus id via extractFragments. Writing
 * runs through write: processVariables pushes properties into doc, processFragments removes stale
 * fragments, asks current ones to append themselves and clones the root without fragment elements,
 * and a callback calling saveNode is handed to DiffTemplate. Every XPath passes through a rewrite
 * that turns ends-with(a,b) into an XPath 1.0 substring test.
 */
package com.dorvavan.innovacio.canigo.plugin.fileHandlers;

import sytavik.util.DiffTemplate;
import sytavik.util.HasStatusChangeSupport;
import sytavik.util.StatusChangeSupport;

import com.dorvavan.innovacio.canigo.CanigoProperties;
import com.dorvavan.innovacio.canigo.plugin.SytaVikUtils;
import com.dorvavan.innovacio.canigo.plugin.ConfigFile;
import com.dorvavan.innovacio.canigo.plugin.XMLFragment;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;

import org.apache.xerces.jaxp.DocumentBuilderFactoryImpl;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlObject;
import org.apache.xmlbeans.XmlOptions;
import org.apache.xpath.jaxp.XPathFactoryImpl;
import org.example.canigoSchema.Fragment;
import org.example.canigoSchema.FragmentsType;
import org.example.canigoSchema.RepetirType;
import org.example.canigoSchema.VariableType;
import org.example.canigoSchema.VariablesType;
import org.w3c.dom.Attr;
import org.w3c.dom.Comment;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Subclasses implement getDocTemplate and must call init() before use; the constructor only
 * records paths and definitions, so doc and builder stay null until then.
 */
public abstract class ConfigFileImpl extends AbstractConfigImpl implements ConfigFile, HasStatusChangeSupport<ConfigFile> {

	/**
	 * Identity of an extracted fragment: its type definition plus its id string, so two types may
	 * share an id. Hashing uses the type's nom plus the id; for nom bean and id ds the hashed
	 * string is beands and toString gives <bean/ds>.
	 */
	public static class FragmentsKey implements Comparable<FragmentsKey> {

		private Fragment fragment;

		private String xmlFragmentKey;

		public Fragment getFragment() {
			return fragment;
		}

		public void setFragment(Fragment fragment) {
			this.fragment = fragment;
		}

		public String getXmlFragmentKey() {
			return xmlFragmentKey;
		}

		public void setXmlFragmentKey(String xmlFragmentKey) {
			this.xmlFragmentKey = xmlFragmentKey;
		}


		public FragmentsKey(Fragment fragment, String xmlFragmentKey) {
			this.fragment = fragment;
			this.xmlFragmentKey = xmlFragmentKey;
		}

		/**
		 * Keys sort grouped by type, with ids compared only within the same type; both the
		 * fragment and the id must be non-null or this throws.
		 */
		public int compareTo(FragmentsKey o) {
			if (getFragment().equals(o.getFragment()))
				return getXmlFragmentKey().compareTo(o.getXmlFragmentKey());
			else {
				return getFragment().compareTo(o.getFragment());
			}
		}

		@Override
		public boolean equals(Object obj) {
			if (obj instanceof FragmentsKey) {
				FragmentsKey other = (FragmentsKey) obj;
				if (getFragment().equals(other.getFragment()))
					return getXmlFragmentKey().equals(other.getXmlFragmentKey());
				else
					return false;
			} else {
				return false;
			}
		}

		@Override
		public String toString() {
			return new StringBuilder("<").append(getFragment().getNom()).append("/").append(getXmlFragmentKey()).append(">").toString();
		}
		
		@Override
		public int hashCode() {
			return (getFragment().getNom()+xmlFragmentKey).hashCode();
		}


	}

	/**
	 * A HashMap that also keeps its values in a list in insertion order, returned by values(), and
	 * announces each change of that list as a "changed" event carrying a copy of the previous list
	 * and the live list. Because PropertyChangeSupport skips events whose old and new values are
	 * equal, a put of a value already listed fires nothing. Several String overloads look keys up
	 * by id alone across all types and throw when two types share that id.
	 */
	public static class FragmentsMap extends HashMap<FragmentsKey, XMLFragment> {

		/**
		 * The map itself is the event source.
		 */
		private PropertyChangeSupport changeSupport = new PropertyChangeSupport(FragmentsMap.this);


		/**
		 * Entries are copied and the order is taken from the source's values(), so the copy lists
		 * fragments in the same order as the source.
		 */
		public FragmentsMap(FragmentsMap filteredFragmentsMap) {
			putAll(filteredFragmentsMap);
			orderedFragmentList.addAll(filteredFragmentsMap.values());
		}

		public FragmentsMap() {
			super();
		}

		@Override
		public XMLFragment put(FragmentsKey key, XMLFragment value) {
			// The value is appended only if not already listed, so re-putting a fragment keeps its
			// position. The event fires before super.put, so listeners see the map without the new
			// entry yet.
			List<XMLFragment> oldList = new ArrayList<XMLFragment> (orderedFragmentList);
			if (!orderedFragmentList.contains(value))
				orderedFragmentList.add(value);
			changeSupport.firePropertyChange("changed", oldList, orderedFragmentList);
			return super.put(key, value);
		}

		/**
		 * Unlike the FragmentsKey overload, this always appends, after dropping the fragment that
		 * the key held. The key is the fragment's own type plus the given string.
		 */
		public XMLFragment put(String key, XMLFragment value) {
			List<XMLFragment> oldList = new ArrayList<XMLFragment> (orderedFragmentList);
			// The lookup uses the type and this id, so replacing id ds of type bean moves that
			// fragment to the end of values().
			orderedFragmentList.remove(get(new FragmentsKey(value.getFragment(), key)));
			orderedFragmentList.add(value);
			changeSupport.firePropertyChange("changed", oldList, orderedFragmentList);
			return super.put(new FragmentsKey(value.getFragment(), key), value);
		}


		public XMLFragment get(XMLFragment xmlFragment) {
			// The key is built from the fragment's own type and getId, which must match how it was
			// stored.
			return get(new FragmentsKey(xmlFragment.getFragment(), xmlFragment.getId()));
		}

		public XMLFragment get(Fragment fragment, String key) {
			return get(new FragmentsKey(fragment, key));
		}

		/**
		 * Searches every key for this id regardless of type: null when none matches, the single
		 * match otherwise, and a RuntimeException when two types both hold the id. Java picks this
		 * overload over HashMap.get(Object) whenever the argument's static type is String.
		 */
		public XMLFragment get(String key) {
			XMLFragment result = null;
			for (FragmentsKey fragmentsKey : keySet()) {
				if (fragmentsKey.getXmlFragmentKey().equals(key)) {
					if (result != null) {
						throw new RuntimeException("us invalidx");
					} else {
						result = super.get(fragmentsKey);
					}
				}
			}
			return result;
		}


		public boolean containsKey(Fragment fragment, String key) {
			return containsKey(new FragmentsKey(fragment, key));
		}

		@Override
		public boolean containsKey(Object key) {
			// An exact key is tried first; failing that, the argument is compared with each id
			// string, so containsKey("ds") is true when any type holds id ds, and throws like
			// get(String) when two types do. A FragmentsKey absent from the map never equals an id
			// string, so it gives false.
			boolean contains = super.containsKey(key);
			if (!contains) {
				XMLFragment result = null;
				for (FragmentsKey fragmentsKey : keySet()) {
					if (fragmentsKey.getXmlFragmentKey().equals(key)) {
						if (result != null) {
							throw new RuntimeException("us invalid");
						} else {
							result = super.get(fragmentsKey);
						}
					}
				}
				if (result != null)
					return true;
				else
					return false;
			} else
				return true;
		}


		public XMLFragment remove(Object key) {
			// The map entry goes first and its value is then dropped from the order list; for an
			// absent key the lists stay equal and no event fires.
			XMLFragment removed = super.remove(key);
			List<XMLFragment> oldList = new ArrayList<XMLFragment> (orderedFragmentList);
			orderedFragmentList.remove(removed);
			changeSupport.firePropertyChange("changed", oldList, orderedFragmentList);
			return removed;
		}


		public XMLFragment remove(XMLFragment xmlFragment) {
			return remove(new FragmentsKey(xmlFragment.getFragment(), xmlFragment.getId()));
		}

		private List<XMLFragment> orderedFragmentList = new ArrayList<XMLFragment> ();


		@Override
		public Collection<XMLFragment> values() {
			// Returns the live order list, not a copy, so changes made through it bypass both the
			// map and the change events; iteration follows insertion order, not hash order.
			return orderedFragmentList;
		}

		public void clear() {
			// The event fires while the entries still exist, so listeners see an empty list but a
			// full map.
			List<XMLFragment> oldList = new ArrayList<XMLFragment> (orderedFragmentList);
			orderedFragmentList.clear();
			changeSupport.firePropertyChange("changed", oldList, orderedFragmentList);
			super.clear();
		}

		public void put(XMLFragment xmlFragment) {
			put(new FragmentsKey(xmlFragment.getFragment(), xmlFragment.getId()), xmlFragment);
		}

		public XMLFragment get(String fragmentRef, String value) {
			// Uses the Fragment object of the first key whose type nom equals fragmentRef, then
			// looks up value under that exact type. Example: with keys of type bean, get("bean",
			// "ds") returns the bean fragment with id ds; null when no key has that nom or the
			// type lacks the id.
			for (FragmentsKey fragmentsKey : keySet()) {
				if (fragmentsKey.getFragment().getNom().equals(fragmentRef)) {
					return super.get(new FragmentsKey(fragmentsKey.getFragment(), value));
				}
			}
			return null;
		}


		/**
		 * Retornen una llista de FragmentsKeys obtinguda a partir de una llista de Strings i un Fragment
		 * 
		 * @param fragment
		 * @param stringKeysSet
		 * @return
		 */
		public static Set<FragmentsKey> createFragmentsKeyList(Fragment fragment, Set<String> stringKeysSet) {
			// Ids that are equal collapse into one key, since the result is a set.
			Set<FragmentsKey> result = new HashSet<FragmentsKey> ();
			for (String id : stringKeysSet) {
				result.add(new FragmentsKey(fragment, id));
			}
			return result;
		}
		
		public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
			changeSupport.addPropertyChangeListener(propertyName, listener);
		}

		public void removePropertyChangeListener(PropertyChangeListener listener) {
			changeSupport.removePropertyChangeListener(listener);
		}

		public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener) {
			changeSupport.removePropertyChangeListener(propertyName, listener);
		}


	}

	/**
	 * Turns the two captured arguments of one matched function call into replacement XPath text;
	 * parseXPathExpression calls it once per match.
	 */
	private interface XpathPrepareFunction {
		String prepare(String xpathPart, String exprPart);
	}

	/**
	 * baseDir joined with fileName; replaced only by setFileName while the file is absent.
	 */
	protected File fitxerFile;
	/**
	 * Els properties com a clau-valor
	 */
	private CanigoProperties properties = new CanigoProperties(this);
	/**
	 * El document que representa el fitxer a processar.
	 */
	protected Document doc;
	/**
	 * El document XML amb les plantilles (templates) dels fragments i les variables a extreure
	 */
	protected Document docTemplate;
	/**
	 * Constructor de documents. S'inicialitza a init().
	 */
	DocumentBuilder builder;
	/**
	 * Objecte XPath per a extreure dades. Es crea i s'usa en aquesta classe.
	 */
	private XPath xpath = new XPathFactoryImpl().newXPath();
	/**
	 * Llistat de fragments que s'obté a partir de les definicions XML de Fragments del fitxer de definicions.
	 * S'indexa per FragmentsKey (tipus de Fragment (Fragment) + id (fragmentKey))
	 */
	private FragmentsMap fragments = new FragmentsMap();

	private List<XMLFragment> fragmentsList = new ArrayList<XMLFragment> ();

	/**
	 * Objecte XMLBeans que conté les variables plantilla extretes del fitxer de definicions.
	 */
	private VariablesType variables;
	/**
	 * Fragment types by nom, filled as extraction runs over the top-level types; nouFragment and
	 * processFragments take the known types from here, so it stays empty until the file has been
	 * read.
	 */
	private Map<String, Fragment> templateFragments = new HashMap<String, Fragment> ();
	/**
	 * Objecte xmlbeans que conté les definicions de Fragments extret del fitxer de definicions.
	 */
	private Fragment[] fragmentsTypes;
	private String fileName;
	private File baseDir;
	/**
	 * Receives the progress texts that write sets for its listeners.
	 */
	private StatusChangeSupport<ConfigFile> statusChangeSupport = new StatusChangeSupport<ConfigFile> (this);
	/**
	 * Group 1 is everything before the last ends-with( in the text, because the greedy head runs
	 * as far as it can; groups 2 and 3 are its two arguments and group 4 the rest. The first
	 * argument may not hold a comma and the second ends at its first closing parenthesis.
	 */
	public static Pattern endsWithPattern = Pattern.compile("(.*)?ends-with\\(([^,]*),([^\\)]*)\\)(.*)");
	private static Logger logger = Logger.getLogger(ConfigFileImpl.class.getName());

	public static String parseXPathEndsWithExpression(String expression) {
		return parseXPathExpression(endsWithPattern, expression, new XpathPrepareFunction() {
			public String prepare(String xpathPart, String exprPart) {
				return wrapAsEndsWith(xpathPart, exprPart);
			}});
	}

	/**
	 * Works from the last call backwards: each round pushes the tail and the rewritten call, then
	 * rematches on the head, and pushes the head only when it holds no further call. For a
	 * ends-with(x,y) b ends-with(p,q) c the stack becomes c, call(p,q), b, call(x,y), a, and
	 * popping restores a call(x,y) b call(p,q) c.
	 */
	public static String parseXPathExpression(Pattern pattern, String expression, XpathPrepareFunction functionPreparer) {

		Matcher matcher = pattern.matcher(expression);
		Stack<String> stack = new Stack<String>();
		while (matcher.find()) {
			stack.push(matcher.group(4));
			stack.push(functionPreparer.prepare(matcher.group(2), matcher.group(3)));
			Matcher headMatcher = pattern.matcher(matcher.group(1));
			if (!headMatcher.find()) {
				stack.push(matcher.group(1));
			}

			matcher = pattern.matcher(matcher.group(1));


		}
		// An empty stack means the pattern never matched.
		if (stack.isEmpty()) {
			return expression;
		} else {
			StringBuffer buffer = new StringBuffer();
			while (!stack.isEmpty()) {
				buffer.append(stack.pop());
			}
			return buffer.toString();
		}


	}

	/**
	 * XPath 1.0 has no ends-with, so the trailing substring is compared instead: for node text
	 * DataSource and suffix 'Source' the start is 10 - 6 + 1 = 5, giving Source. Both arguments
	 * are inserted as written, the node part twice.
	 */
	public static String wrapAsEndsWith(String nodePart, String exprPart) {
		StringBuffer sb = new StringBuffer();
		sb.append("substring(");
		sb.append(nodePart);
		sb.append(",");
		sb.append("string-length(");
		sb.append(nodePart);
		sb.append(")");
		sb.append(" - ");
		sb.append("string-length(");
		sb.append(exprPart);
		sb.append(")+1) = ");
		sb.append(exprPart);


		return sb.toString();
	}

	/**
	 * Returns the first match or null; unlike xpathNodeList, an invalid expression is rethrown as
	 * a RuntimeException after the trace is printed.
	 */
	public Node xpathFirstNode(String expression, Object doc) {
		Node result = null;
		try {
			NodeList nl = (NodeList) xpath.evaluate(parseXPathEndsWithExpression(expression), doc, XPathConstants.NODESET);
			if (nl.getLength() > 0) {
				for (int i = 0; i < nl.getLength(); i++) {
					result = nl.item(i);
					return result;
				}
			}
		} catch (XPathExpressionException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		return result;
	}

	/**
	 * Skips text and comment matches, such as whitespace between elements, returning the first
	 * match of another kind or null.
	 */
	public Node xpathFirstNonTextNode(String expression, Object doc) {
		List<Node> nodes = xpathNodeList(parseXPathEndsWithExpression(expression), doc);
		for (Node node : nodes) {
			if (!(node instanceof Text) && !(node instanceof Comment)) {
				return node;
			}
		}
		return null;
	}

	/**
	 * Never returns null: any failure, including an invalid expression, is printed and leaves the
	 * list empty, so callers cannot tell an error from no match.
	 */
	public List<Node> xpathNodeList(String expression, Object doc) {
		List<Node> result = new ArrayList<Node>();
		try {
			NodeList nl = (NodeList) xpath.evaluate(parseXPathEndsWithExpression(expression), doc, XPathConstants.NODESET);
			if (nl.getLength() > 0) {
				for (int i = 0; i < nl.getLength(); i++) {
					result.add(nl.item(i));
				}
			}
		} catch (XPathExpressionException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	public File getFitxerFile() {
		return fitxerFile;
	}

	/**
	 * Only records where the file lives and the definitions; nothing is parsed until init(). The
	 * assert runs only with assertions enabled.
	 */
	public ConfigFileImpl(File baseDir, String fileName, VariablesType variables, Fragment[] fragmentsTypes) {
		assert baseDir != null;
		this.fileName = fileName;
		this.baseDir = baseDir;
		this.variables = variables;
		this.fitxerFile = new File(baseDir, fileName);
		this.fragmentsTypes = fragmentsTypes;
		this.invalidationSupport = new PropertyChangeSupport(this);

	}

	/**
	 * The builder comes first because both the subclass's getDocTemplate and readFile parse
	 * through it. Failures here are only printed and loadFile still runs, with docTemplate left
	 * unset.
	 */
	protected ConfigFileImpl init() {
		try {
			DocumentBuilderFactory builderFactory = DocumentBuilderFactoryImpl.newInstance();
			builder = builderFactory.newDocumentBuilder();
			docTemplate = getDocTemplate(builder);
		}
		catch (ParserConfigurationException e1) {
			e1.printStackTrace();
		}
		catch (SAXException e1) {
			e1.printStackTrace();
		}
		catch (IOException e1) {
			e1.printStackTrace();
		}
		loadFile();
		return this;
	}

	/**
	 * For an existing file, doc is parsed and variables and fragments are extracted. For a missing
	 * file doc stays null, no fragments are extracted, and each defined variable starts empty and
	 * is then overwritten from the template at its xpath; a variable with no template match stays
	 * empty.
	 */
	protected void loadFile() {
		if (fitxerFile.exists()) {
			doc = readFile();
			extractProperties();
		} else {
			properties = new CanigoProperties(this);
			// cal omplir els properties amb els noms de les variables
			if (getVariables() != null) {
				for (VariableType variableType : getVariables().getVariableArray()) {
					properties.put(variableType.getNom(), "");
				}
				if (docTemplate != null) {
					readProperties(getVariables(), docTemplate, properties);
				}
			} else
				return;
		}
	}

	/**
	 * Parses twice: XmlBeans reads the file with the project's XML options, then its text is
	 * parsed into a DOM by builder. Any failure, including a null builder, is printed and gives
	 * null.
	 */
	public Document readFile() {
		try {
			XmlObject parsed = parseFitxerFile();
			return builder.parse(new InputSource(new StringReader(parsed.xmlText())));
		}
		catch (Exception e) {
			e.printStackTrace();
			return null;
		}

	}

	protected void extractProperties() {
		extractProperties(doc, properties, fragments);
	}

	/**
	 * Unsaved edits in doc, properties and fragments are lost. clear() fires its change event
	 * before the new fragments are stored.
	 */
	public void reload() {
		doc = readFile();
		fragments.clear();
		properties = new CanigoProperties(this);
		extractProperties();
	}

	/**
	 * Variables are read from the doc argument, while the protected extractFragments reads the
	 * field through getDoc(); that call also registers every top-level type in templateFragments.
	 */
	private void extractProperties(Document doc, CanigoProperties properties, FragmentsMap fragments) {
		if (getVariables() != null)
			try {

				properties.putAll(readProperties(getVariables(), doc));

			}
			catch (DOMException e) {
				e.printStackTrace();
			}

		if (fragmentsTypes != null) {
			extractFragments(fragmentsTypes, fragments, templateFragments);
		}
	}

	/**
	 * readFile takes whatever XmlObject this returns and reparses its text.
	 */
	protected XmlObject parseFitxerFile() throws XmlException, IOException {
		return XmlObject.Factory.parse(fitxerFile, SytaVikUtils.getXMLOpts());
	}

	private String buildFragmentPath(XMLFragment fragment, String path) {
		String result = path;
		Fragment fragmentsType = fragment.getFragment();

		if (fragmentsType.getRepetir().equals(RepetirType.ZERO_O_MES)) {
			if (fragmentsType.getIdAttribute() != null)
				result += "[@" + fragmentsType.getIdAttribute() + "]";
		} else if (fragmentsType.getRepetir().equals(RepetirType.ZERO_O_UN) ||
					fragmentsType.getRepetir().equals(RepetirType.UN_I_PROU)) {
			if (fragmentsType.getSelectPath() != null)
				result += "/" + fragmentsType.getSelectPath();
		}
		return result;
	}

	/**
	 * ZERO_O_MES with an id attribute adds a predicate requiring that attribute; ZERO_O_UN and
	 * UN_I_PROU append the select path; every other combination returns path unchanged.
	 * getRepetir() must not be null.
	 */
	public String getXPathForFragment(Fragment fragmentsType, String path) {
		String idAttribute = fragmentsType.getIdAttribute();
		String selectPath = fragmentsType.getSelectPath();

		if (fragmentsType.getRepetir().equals(RepetirType.ZERO_O_MES)) {
			if (idAttribute != null) {
				return path + "[@" + fragmentsType.getIdAttribute() + "]";
			} else if (selectPath != null) {
				return path;
			} else {
				return path;
			}
		} else if (fragmentsType.getRepetir().equals(RepetirType.ZERO_O_UN) ||
					fragmentsType.getRepetir().equals(RepetirType.UN_I_PROU)) {
			if (fragmentsType.getSelectPath() != null)
				return path + "/" + fragmentsType.getSelectPath();
			else
				return path;
		}
		return path;
	}

	/**
	 * Finds the nodes for one type under node, derives an id for each, and stores one XMLFragment
	 * per id, with its own variables and sub-fragments, into fragments. A repetition other than
	 * the three handled leaves nodeList null, so no fragments.
	 */
	public void extractFragments(Node node, Fragment fragmentsType, String path, FragmentsMap fragments) {
		List<Node> nodeList = null;

		String idAttribute = fragmentsType.getIdAttribute();
		String selectPath = fragmentsType.getSelectPath();
		// With path ./bean and id attribute name the query is ./bean[@name], so beans without name
		// are not fragments of this type.
		if (fragmentsType.getRepetir().equals(RepetirType.ZERO_O_MES)) {
			if (idAttribute != null) {
				nodeList = xpathNodeList(path + "[@" + fragmentsType.getIdAttribute() + "]", node);
			} else if (selectPath != null) {
				nodeList = xpathNodeList(path, node);
			} else {
				// Sense selectPath ni idAttribute s'usa l'atribut "id"
				idAttribute = "id";
				nodeList = xpathNodeList(path, node);
			}
		} else if (fragmentsType.getRepetir().equals(RepetirType.ZERO_O_UN) ||
					fragmentsType.getRepetir().equals(RepetirType.UN_I_PROU)) {
			if (fragmentsType.getSelectPath() != null)
				nodeList = xpathNodeList(path + "/" + fragmentsType.getSelectPath(), node);
			else
				nodeList = xpathNodeList(path, node);
			// A UN_I_PROU type that found nothing gets its template inserted here and the query
			// rerun.
			nodeList = checkMandatoryFragment(node, fragmentsType, path, nodeList);
			// With nothing found the configured id attribute is tried as a predicate; once nodes
			// are found the id attribute becomes id, which matters only when there is no select
			// path.
			if (nodeList.size() == 0) {
				if (idAttribute != null) {
					nodeList = xpathNodeList(path + "[@" + idAttribute + "]", node);
				} else if (selectPath != null) {
					idAttribute = "id";
				}
			} else {
				idAttribute = "id";
			}
		}

		if (nodeList != null) {
			for (Node childNode : nodeList) {
				String id = null;
				// Without a select path the id is read from the attribute; an element lacking it
				// falls through to the cases below and is skipped when neither applies.
				if (selectPath == null && childNode.getAttributes() != null && childNode.getAttributes().getNamedItem(idAttribute) != null) {
					id = childNode.getAttributes().getNamedItem(idAttribute).getNodeValue();
				} else {
					// Attribute results come from queries like ./bean/@name: the value is the id,
					// and since an Attr has no DOM parent its owner element is taken and climbed
					// to the direct child of node, which then holds the fragment's variables.
					if (childNode instanceof Attr) {
						id = childNode.getNodeValue();
						childNode = ((Attr) childNode).getOwnerElement();
						childNode = climbUpToParent(node, childNode);
					} else if (selectPath != null) {
						// The select path is tried relative to the child, then again with a ./
						// prefix.
						Node valueNode = xpathFirstNode(selectPath, childNode);
						if (valueNode == null) {
							valueNode = xpathFirstNode("./" + selectPath, childNode);
						}
						if (valueNode != null)
							id = extractId(valueNode);
					} else
						continue;

				}
				if (id != null) {
					// put(String, …) replaces an earlier fragment of this type with the same id
					// and moves it to the end of values(); sub-fragments are read after the
					// fragment is stored.
					XMLFragment xmlFragment = new XMLFragment(this, path, fragmentsType, id);
					if (xmlFragment.getFragment().getVariables() != null) {
						readProperties(xmlFragment.getFragment().getVariables(), childNode, xmlFragment.getProperties());
					}
					fragments.put(xmlFragment.getId(), xmlFragment);
					checkSubFragments(childNode, fragmentsType, path, xmlFragment);
				}
			}
		}
	}

	/**
	 * Only a UN_I_PROU type with no dependsOnService and no match is handled. The type is copied
	 * before its namespaces are reset so the shared definition is left as it was; its content is
	 * serialized, parsed by builder, moved into doc, appended under node, and the query rerun with
	 * the select path. setDirty(true) makes writeIfDirty save the inserted content; parse failures
	 * are printed and the empty list is returned.
	 */
	private List<Node> checkMandatoryFragment(Node node, Fragment fragmentsType, String path, List<Node> nodeList) {
		if (fragmentsType.getRepetir().equals(RepetirType.UN_I_PROU) && fragmentsType.getDependsOnService() == null && nodeList.size() == 0) {
			String realPath = path;
			if (fragmentsType.getSelectPath() != null)
				realPath += "/" + fragmentsType.getSelectPath();
			try {
				Fragment clone = (Fragment) fragmentsType.copy();
				SytaVikUtils.resetNamespaces(clone);
				String xmlText = clone.getXmlContent().xmlText(SytaVikUtils.getSpringOpts());
				Document buildFragmentsDoc = builder.parse(new InputSource(new StringReader(xmlText)));
				Node valueNode = buildFragmentsDoc.getFirstChild();
				Node adoptedNode = getDoc().adoptNode(valueNode.cloneNode(true));
				node.appendChild(adoptedNode);
				nodeList = xpathNodeList(realPath, node);
				setDirty(true);
			}
			catch (DOMException e) {
				e.printStackTrace();
			}
			catch (SAXException e) {
				e.printStackTrace();
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		return nodeList;
	}

	/**
	 * Attribute and text nodes give their value; an element gives the value of its first direct
	 * text child, so it is expected to have one.
	 */
	private String extractId(Node valueNode) {
		String id;
		if (valueNode instanceof Attr || valueNode instanceof Text) {
			id = valueNode.getNodeValue();
		} else {
			id = xpathFirstNode("./text()", valueNode).getNodeValue();
		}
		return id;
	}

	/**
	 * Nested types are read relative to the fragment's node into the fragment's own map, then each
	 * gets its parent link; a type without nested definitions leaves the fragment as it is.
	 */
	private void checkSubFragments(Node node, Fragment fragmentsTypeBase, String path, XMLFragment xmlFragment) {
		if (fragmentsTypeBase.getFragments() == null || fragmentsTypeBase.getFragments().getFragmentArray().length == 0) {
		} else {
			Fragment[] subFragments = fragmentsTypeBase.getFragments().getFragmentArray();
			extractFragments(node, subFragments, path, xmlFragment.getFragments());
			for (XMLFragment fragment : xmlFragment.getFragments().values()) {
				fragment.setParentFragment(xmlFragment);
			}
		}
	}

	/**
	 * Each node matching a type's parent path under document is a container. Its children named
	 * like the template's first element, or any non-text children without a template, or failing
	 * both the container itself, supply the name; only the first such name is used, prefix
	 * stripped, so beans:bean gives ./bean, queried under the container.
	 */
	public void extractFragments(Node document, Fragment[] fragmentsTypes, String parentPath, FragmentsMap fragments) {
		for (Fragment fragmentsType : fragmentsTypes) {
			String path = fragmentsType.getParentPath();
			List<Node> nodeList = xpathNodeList(path, document);
			for (Node node : nodeList) {
				List<Node> nonTextChildren;
				if (fragmentsType.getXmlContent() != null) {
					String templateChildPath = "./" + getTemplateNodeName(fragmentsType);
					nonTextChildren = xpathNodeList(templateChildPath, node);
				} else {
					nonTextChildren = SytaVikUtils.getNonTextChildren(node);
				}
				if (nonTextChildren == null || nonTextChildren.size() == 0) {
					nonTextChildren = xpathNodeList(".", node);
				}
				if (nonTextChildren != null && nonTextChildren.size() > 0) {
					String subparentPath = "./" + nonTextChildren.get(0).getNodeName().replaceAll(".*:", "");
					extractFragments(node, fragmentsType, subparentPath, fragments);
				}
			}
		}
	}

	/**
	 * init() calls this with the freshly built builder; the result may be null, which loadFile and
	 * nouFragment check.
	 */
	public abstract Document getDocTemplate(DocumentBuilder docBuilder) throws SAXException, IOException;

	public VariablesType getVariables() {
		return variables;
	}

	/**
	 * Writes each variable's property value into every node its rewritten xpath matches under doc:
	 * attributes get the value, other nodes have their whole content replaced by it as text. A
	 * null variables argument does nothing; an invalid xpath is printed and the other variables
	 * still run.
	 */
	public void setProperties(VariablesType variables, Object doc, CanigoProperties properties) {
		if (variables != null)
		for (VariableType variableType : variables.getVariableArray()) {
			try {
				NodeList nl = (NodeList)xpath.evaluate(parseXPathEndsWithExpression(variableType.getXpath()), doc, XPathConstants.NODESET);
				if (nl.getLength() > 0) {
					for (int i = 0; i < nl.getLength(); i++) {
						Node node = nl.item(i);
						if (node instanceof Attr) {
							node.setNodeValue(properties.getProperty(variableType.getNom()));
						} else {
							node.setTextContent(properties.getProperty(variableType.getNom()));
						}
					}
				}
			}
			catch (XPathExpressionException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * One entry per variable: the text of the last matching node when several match, an empty
	 * string when none does. An invalid xpath is only logged at fine level and leaves that
	 * variable without an entry. variables must not be null.
	 */
	public CanigoProperties readProperties(VariablesType variables, Object doc) {
		CanigoProperties properties = new CanigoProperties(this);
		for (VariableType variableType : variables.getVariableArray()) {
			String parsedNameXpath = parseXPathEndsWithExpression(variableType.getXpath());
			try {
				
				NodeList nl = (NodeList)xpath.evaluate(parsedNameXpath, doc, XPathConstants.NODESET);
				if (nl.getLength() > 0) {
					for (int i = 0; i < nl.getLength(); i++) {
						properties.put(variableType.getNom(), nl.item(i).getTextContent());
					}
				} else {
					properties.put(variableType.getNom(), "");
				}
			}
			catch (XPathExpressionException e) {
				logger.fine(variableType + "\n" + parsedNameXpath);
			}
		}
		return properties;
	}

	/**
	 * Entries for these variables overwrite existing ones; other entries are kept.
	 */
	public void readProperties(VariablesType variables, Object doc, CanigoProperties properties) {
		assert properties != null;
		properties.putAll(readProperties(variables, doc));
	}

	/**
	 * Creates and registers a fragment of the named type with id value, or returns null when no
	 * template document is loaded or no definition matches. Known types come from
	 * templateFragments; otherwise the template is searched for a fragment element with that nom,
	 * taking its parent-path attribute or the location found by getPath as path.
	 */
	public XMLFragment nouFragment(String fragmentNom, String value) {
		if (docTemplate != null) {
			try {
				Fragment fragmentType = templateFragments.get(fragmentNom);
				if (fragmentType != null) {
					XMLFragment xmlFragment = new XMLFragment(this, fragmentType.getParentPath() != null ? fragmentType.getParentPath() : "", fragmentType, value);
					fragments.put(xmlFragment.getId(), xmlFragment);
					return xmlFragment;
				} else {
					// The name goes into the XPath literal as is; a name holding an apostrophe
					// makes the expression invalid, which is printed and ends in null.
					NodeList nl = (NodeList) xpath.evaluate("//fragment[@nom='" + fragmentNom + "']", docTemplate, XPathConstants.NODESET);
					if (nl.getLength() > 0) {
						for (int i = 0; i < nl.getLength(); i++) {
							Node fragment = nl.item(i);
							Attr attributePath = ((Attr) fragment.getAttributes().getNamedItem("parent-path"));
							String path;
							if (attributePath != null) {
								path = attributePath.getNodeValue();
							} else {
								// For a template
								// <plantilla><beans><fragment/></beans></plantilla>, getPath
								// returns /plantilla/beans and the path becomes //plantilla/beans;
								// the document's first child is taken as the root.
								path = "/" + getPath("", docTemplate.getFirstChild(), fragment);
							}
							try {
								// A failed parse moves on to the next element with the same nom.
								FragmentsType parsedFragments = FragmentsType.Factory.parse(fragment, SytaVikUtils.getCanigoOpts());
								XMLFragment xmlFragment = new XMLFragment(this, path, parsedFragments.getFragmentArray(0), value);
								this.fragments.put(value, xmlFragment);
								return xmlFragment;
							}
							catch (XmlException xmle) {
								xmle.printStackTrace();
								continue;
							}
						}
					}
				}
			}
			catch (XPathExpressionException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * The fragment is stored under value for its type, replacing any earlier one with the same
	 * type and id.
	 */
	public XMLFragment nouFragment(String parentPath, Fragment fragment, String value) {
		XMLFragment xmlFragment = new XMLFragment(this, parentPath, fragment, value);
		fragments.put(value, xmlFragment);
		return xmlFragment;

	}

	/**
	 * Both calls take the String overloads, so the id is looked up across all types and two types
	 * sharing it make containsKey throw; an unknown id is ignored.
	 */
	public void setFragmentProperty(String fragmentId, String propertyName, String value) {
		if (fragments.containsKey(fragmentId)) {
			fragments.get(fragmentId).getProperties().setProperty(propertyName, value);
		}
	}

	/**
	 * Depth-first search below node; returns the slash-joined element names from the starting node
	 * down to fragment's parent, or null when fragment is not below node.
	 */
	private String getPath(String path, Node node, Node fragment) {
		for (int i = 0; i < node.getChildNodes().getLength(); i++) {
			Node item = node.getChildNodes().item(i);
			if (item.equals(fragment)) {
				return path + "/" + node.getNodeName();
			} else {
				String foundPath = getPath(path + "/" + node.getNodeName(), item, fragment);
				if (foundPath != null)
					return foundPath;
			}
		}
		return null;
	}

	public String getProperty(String key) {
		// A non-String value under the key throws ClassCastException.
		return (String) properties.get(key);
	}

	public void setProperty(String key, String value) {
		properties.setProperty(key, value);
	}


	public CanigoProperties getProperties() {
		return properties;
	}


	public FragmentsMap getFragments() {
		return fragments;
	}



	/**
	 * Only the file on disk is removed and the result is ignored; the in-memory state stays, and
	 * writeIfDirty writes it again because the file no longer exists.
	 */
	public void delete() {
		fitxerFile.delete();
	}

	public File getBaseDir() {
		return baseDir;
	}

	/**
	 * Getter de la propietat @see doc
	 * @return
	 */

	public Document getDoc() {
		return doc;
	}

	public Document getDocTemplate() {
		return docTemplate;
	}

	public DocumentBuilder getBuilder() {
		return builder;
	}

	public XPath getXpath() {
		return xpath;
	}

	/**
	 * Setter per a @see doc
	 */

	public void setDoc(Document doc) {
		this.doc = doc;
	}

	public void setDocTemplate(Document docTemplate) {
		this.docTemplate = docTemplate;
	}


	/**
	 * A missing file counts as dirty, so a configuration never saved is written on the first call.
	 */
	public void writeIfDirty() {
		if (dirty || !fitxerFile.exists()) {
			write();
		}
	}

	/**
	 * Variables come before fragments because processFragments clones the document root, and the
	 * values must be in doc before that copy. dirty is cleared even when no root node was
	 * produced; an exception leaves it set and is only printed.
	 */
	public void write() {
		try {
			statusChangeSupport.setCurrentStatus("Escrivint fitxer " + getFilename() + ". Comprovant carpetes...");
			prepareFolders();

			statusChangeSupport.setCurrentStatus("Escrivint fitxer " + getFilename() + ". Processant variables...");
			processVariables();

			statusChangeSupport.setCurrentStatus("Escrivint fitxer " + getFilename() + ". Processant Fragments...");
			//- Eliminem els Fragments que estan associats a una plantilla pero no al document respecte dels fragments
			// El resultat d'aquesta execucio resta al node "node"
			final Node node = processFragments();
			if (node != null) {
				new DiffTemplate(getFilename(), new DiffTemplate.DiffPart() {

					public void doInTemplate() throws Exception {
						saveNode(node);
					}

					public Reader getReader() {
						return getReaderForFile();
					}
				}).execute();
			} else {
				logger.fine("errx2");
				statusChangeSupport.setCurrentStatus("Escrivint fitxer " + getFilename() + ". Error");
			}
			dirty = false;
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 *
	 * @param node
	 * @throws XmlException 
	 * @throws IOException 
	 */
	protected void saveNode(Node node) throws XmlException, IOException {
		// Converts the DOM node to XmlBeans with default options, resets its namespaces in
		// parseNode, and saves over fitxerFile.
		parseNode(node, new XmlOptions()).save(fitxerFile);

	}

	/**
	 * Creates every missing parent directory so saveNode has a folder to write into.
	 */
	protected void prepareFolders() {
		if (!fitxerFile.getParentFile().exists()) {
			fitxerFile.getParentFile().mkdirs();
		}
	}


	/**
	 * Fragments now in doc are re-read with the template types into a throwaway map, and each one
	 * the model no longer holds, by type and id, is removed from doc. Each saveable model fragment
	 * then appends itself, and a deep copy of the root element is returned with descendant
	 * fragment elements stripped; null without a doc or root element.
	 */
	protected Node processFragments() {
		Node node = null;
		FragmentsMap oldXMLFrags = new FragmentsMap();
		extractFragments(getDoc(), getTemplateFragments().toArray(new Fragment[getTemplateFragments().size()]), "", oldXMLFrags);
		for (XMLFragment oldFrag : oldXMLFrags.values()) {
			if (getFragments().get(oldFrag) == null) {
				removeFragment(oldFrag);
			}
		}
		// Anyadim tots els fragments que es pugui
		for (XMLFragment fragment : getFragments().values()) {
			if (fragment.isSaveable())
				fragment.append();
		}

		// esborrem els fragments de la copia del document
		if (getDoc() != null) {
			List<Node> nonTextChildren = SytaVikUtils.getNonTextChildren(getDoc());
			if (nonTextChildren != null && nonTextChildren.size() > 0) {
				node = nonTextChildren.get(0).cloneNode(true);
				removeFragments(node);
			}
		}
		return node;
	}

	protected void processVariables() {
		processVariablesForDocument(getVariables(), getDoc(), properties);
	}

	/**
	 * Processa les variables del document tomant les dades de l'objecte CanigoProperties
	 * @param variables
	 * @param root
	 * @param properties
	 */
	public static void processVariablesForDocument(VariablesType variables, Node root, CanigoProperties properties) {
		// Being static, it builds its own XPath instead of using the field; values are written as
		// in setProperties, so a variable port with xpath //server/@port sets that attribute to
		// the port property.
		XPath localXpath = new XPathFactoryImpl().newXPath();
		if (variables != null)
			for (VariableType variableType : variables.getVariableArray()) {
				try {
					NodeList nl = (NodeList)localXpath.evaluate(parseXPathEndsWithExpression(variableType.getXpath()), root, XPathConstants.NODESET);
					if (nl.getLength() > 0) {
						for (int i = 0; i < nl.getLength(); i++) {
							Node node = nl.item(i);
							if (node instanceof Attr) {
								node.setNodeValue(properties.getProperty(variableType.getNom()));
							} else {
								node.setTextContent(properties.getProperty(variableType.getNom()));
							}
						}
					}
				}
				catch (XPathExpressionException e) {
					e.printStackTrace();
				}
			}
	}

	/**
	 * Matches descendants named fragment only, never root itself. The match list is complete before
	 * removal starts.
	 */
	private void removeFragments(Node root) {
		List<Node> fragmentNodes = xpathNodeList(".//fragment", root);
		for (Node node : fragmentNodes) {
			node.getParentNode().removeChild(node);
		}
	}

	/**
	 * Does nothing without a doc or when no parent node is found; getParentNode handles nested
	 * fragments itself.
	 */
	public void append(XMLFragment xmlFragment) {
		if (xmlFragment.getParentFragment() != null) {
			if (doc != null) {
				Node parentNodeFromFragment = getParentNode(xmlFragment);
				if (parentNodeFromFragment != null)
					appendFragment(xmlFragment, parentNodeFromFragment);
			}
		} else {
			if (doc != null) {
				Node parentNode = getParentNode(xmlFragment);
				if (parentNode != null)
					appendFragment(xmlFragment, parentNode);
			}
		}
	}

	/**
	 * Removes the nested fragments currently inside an existing fragment element, found by
	 * re-reading it with the nested templates; appendFragment then appends the model's
	 * sub-fragments afresh, so updates replace rather than merge them.
	 */
	private void removeSubFrags(Node selectedNode, XMLFragment fragment) {
		FragmentsMap oldXMLFrags = new FragmentsMap();
		extractFragments(selectedNode, fragment.getFragmentTemplates(), "", oldXMLFrags);
		for (XMLFragment oldFrag : oldXMLFrags.values()) {
			String parentPath = oldFrag.getFragment().getParentPath();
			Node parentNode = xpathFirstNode(parentPath, selectedNode);
			removeFragmentFromParent(oldFrag, parentNode);
		}
	}

	/**
	 * First element child of the type's XML content, skipping text and comments; null when there
	 * is none.
	 */
	private Node getChildNodeFromFragment(XMLFragment xmlFragment) {
		Node childNode = null;
		NodeList childNodes = xmlFragment.getFragment().getXmlContent().getDomNode().getChildNodes();
		if (childNodes.getLength() > 0) {
			for (int i = 0; i < childNodes.getLength(); i++) {
				if (childNodes.item(i) instanceof Element) {
					childNode = childNodes.item(i);
					break;
				}
			}
		}
		return childNode;
	}

	/**
	 * Nested fragments resolve recursively: the parent fragment's container is found first, then
	 * the parent's own element inside it by the template element name and the parent's id.
	 */
	private Node getParentNode(XMLFragment xmlFragment) {
		if (xmlFragment.getParentFragment() != null) {
			Node parentContainer = getParentNode(xmlFragment.getParentFragment());
			Node childNodeFromParentFragment = getChildNodeFromFragment(xmlFragment.getParentFragment());
			return selectChildNode(xmlFragment.getParentFragment(), parentContainer, childNodeFromParentFragment.getNodeName());
		} else {
			return getParentNode(xmlFragment, doc, docTemplate);
		}
	}

	/**
	 * Tries the fragment's path in doc, then the type's parent path in doc, then in the template,
	 * so the last fallback can return a node of the template document rather than of doc.
	 */
	private Node getParentNode(XMLFragment xmlFragment, Node doc, Node docTemplate) {
		Node candidateParentNode = xpathFirstNode(xmlFragment.getPath(), doc);
		if ((candidateParentNode == null) && (docTemplate != null)) {
			Node templateParent = xpathFirstNode(xmlFragment.getPath(), docTemplate);
			if (templateParent != null) {
				synchronizeParent(this.doc, templateParent);
			}
		}
		if (candidateParentNode == null) {
			candidateParentNode = xpathFirstNode(xmlFragment.getFragment().getParentPath(), doc);
		}
		if (candidateParentNode == null)
			candidateParentNode = xpathFirstNode(xmlFragment.getFragment().getParentPath(), docTemplate);
		return candidateParentNode;
	}

	private void synchronizeParent(Document docTemplate, Node parentNode) {

	}

	/**
	 * For each non-text node of the template content, the matching element under parent is
	 * updated, or a deep copy of the template node is imported and appended. A new element without
	 * select path gets the fragment's id attribute so selectChildNode finds it next time.
	 * Sub-fragments are then linked and appended under the node their parent path selects inside
	 * the element, skipped when it matches nothing.
	 */
	public void appendFragment(XMLFragment fragment, Node parent) {
		Node templateContent = fragment.getFragment().getXmlContent().getDomNode();
		// per a cada node fill de la plantilla, s'actualitza o s'afegeix el node corresponent al document
		for (int i = 0; i < templateContent.getChildNodes().getLength(); i++) {
			Node node = templateContent.getChildNodes().item(i);
			if (node instanceof Text)
				continue;
			Node selectedNode = selectChildNode(fragment, parent, node.getNodeName());
			if (selectedNode == null) {
				try {
					selectedNode = parent.getOwnerDocument().importNode(node, true);
				}
				catch (NullPointerException nex) {
					nex.printStackTrace();
				}
				parent.appendChild(selectedNode);
				if (fragment.getFragment().getSelectPath() == null) {
					Attr att = parent.getOwnerDocument().createAttribute(fragment.getIdAttribute());
					att.setNodeValue(fragment.getId());
					selectedNode.getAttributes().setNamedItem(att);
				}
				setProperties(fragment.getFragment().getVariables(), selectedNode, fragment.getProperties());
			} else {
				setProperties(fragment.getFragment().getVariables(), selectedNode, fragment.getProperties());
				removeSubFrags(selectedNode, fragment);
			}
			for (XMLFragment subfragment : fragment.getFragments().values()) {
				subfragment.setParentFragment(fragment);
				String parentPath = subfragment.getFragment().getParentPath();
				Node parentNode = xpathFirstNode(parentPath, selectedNode);
				if (parentNode != null)
					appendFragment(subfragment, parentNode);
			}
		}
	}


	/**
	 * @param fragment
	 * @param parentNode
	 * @param nodeName
	 */
	private Node selectChildNode(XMLFragment fragment, Node parentNode, String nodeName) {
		// Returns null, after a fine log, when parentNode is null or no candidate matches.
		Node result = null;
		if (parentNode == null)
			logger.fine("ATENCIO: null parent a selectChildNode");
		else {
			// With nodeName "bean", select path "@name" and id "ds", "./bean[@name='ds']" is tried
			// first, then any such descendant of parentNode's parent. If neither matches,
			// "./bean[@id='ds']" is tried when idAttribute is "id".
			if (fragment.getFragment().getSelectPath() != null) {
				String selectPath = "./" + nodeName + "["+fragment.getFragment().getSelectPath()+"='"+fragment.getId() +"']";
				result = xpathFirstNode(selectPath, parentNode);
				if (result == null && parentNode.getParentNode() != null) {
					String subSelectPath = ".//" + nodeName + "["+fragment.getFragment().getSelectPath()+"='"+fragment.getId() +"']";
					result = xpathFirstNode(subSelectPath, parentNode.getParentNode());
				}
			}
			if (result == null) {
				result = xpathFirstNode("./" + nodeName + "[@" + fragment.getIdAttribute() + "='" + fragment.getId() +"']", parentNode);
			}
			if (result == null)
				logger.fine("ATENCIO: null Node a selectChildNode");
		}
		return result;
	}

	public void removeFragment(XMLFragment fragment) {
		removeFragment(fragment, getDoc());
	}

	/**
	 * The fragment leaves the model before its element is searched. Both steps are skipped when
	 * doc is null, even if root is given. parentPath is taken relative to root.
	 */
	public void removeFragment(XMLFragment fragment, Node root) {
		if (doc != null) {
			if (fragment != null) {
				getFragments().remove(fragment);
				String parentPath = fragment.getFragment().getParentPath();
				// With root the Document and parent path beans, ./beans selects the root element
				// beans.
				Node parentNode = xpathFirstNode("./" + parentPath, root);
				if (parentNode != null) {
					removeFragmentFromParent(fragment, parentNode);
				}
			}
		}
	}


	/**
	 * @param fragment
	 * @param parentNode
	 */
	private void removeFragmentFromParent(XMLFragment fragment, Node parentNode) {
		// Tries selectChildNode first; failing that, the select path, mapping an attribute or text
		// match to its element, or the id attribute on the template's first element name. Only the
		// ancestor that is a direct child of parentNode is removed; otherwise a fine message is
		// logged.
		String selectPath = fragment.getFragment().getSelectPath();
		Node selectedNode = null;
		String templateNodeName = getTemplateNodeName(fragment.getFragment());
		selectedNode = selectChildNode(fragment, parentNode, templateNodeName);
		if (selectedNode == null) {
			if (selectPath != null) {
				selectedNode = xpathFirstNode(templateNodeName + "/" + selectPath, parentNode);
				if (selectedNode instanceof Attr)
					selectedNode = ((Attr) selectedNode).getOwnerElement();
				if (selectedNode instanceof Text)
					selectedNode = ((Text) selectedNode).getParentNode();
			} else {
				selectedNode = xpathFirstNode("./"+SytaVikUtils.getNonTextChildren(fragment.getFragment().getXmlContent().getDomNode()).get(0).getNodeName()+"["+
						"@"+fragment.getIdAttribute()+"='"+fragment.getId()+"']", parentNode);
			}
		}
		Node directChild = climbUpToParent(parentNode, selectedNode);
		if (directChild != null && directChild.getParentNode() == parentNode)
			parentNode.removeChild(directChild);
		else
			logger.fine("ATENCIO: no s'ha esborrat");

	}

	/**
	 * Returns selectedNode or its ancestor whose parent is parentNode, or null when selectedNode
	 * is null or not below it. Attr nodes have no DOM parent and climb straight to null, so
	 * callers pass the owner element.
	 */
	private Node climbUpToParent(Node parentNode, Node selectedNode) {
		Node n = selectedNode;
		while (n != null && n.getParentNode() != parentNode) {
			n = n.getParentNode();
		}
		return n;
	}


	/**
	 * @param key
	 */
	public void removeFragment(FragmentsKey key) {
		// An unknown key gives null, which removeFragment ignores.
		removeFragment(getFragments().get(key));
	}

	public Set<Fragment> getTemplateFragments() {
		// A copy, so changes to the returned set leave templateFragments as it is.
		return new HashSet<Fragment> (templateFragments.values());
	}


	/**
	 * Registers each type by nom, a later type with the same nom replacing an earlier one, and
	 * queries its parent path from the document root, so beans becomes /beans. Unlike the Node
	 * form, a container with no matching children is skipped rather than used itself.
	 */
	protected void extractFragments(Fragment[] fragmentsTypes, FragmentsMap fragments, Map<String, Fragment> templateFragments) {
		for (Fragment fragmentsType : fragmentsTypes) {
			templateFragments.put(fragmentsType.getNom(), fragmentsType);
			String path = fragmentsType.getParentPath();
			List<Node> nodeList = xpathNodeList("/" + path, getDoc());
			for (Node node : nodeList) {
				List<Node> nonTextChildren;
				if (fragmentsType.getXmlContent() != null) {
					String templateChildPath = "./" + getTemplateNodeName(fragmentsType);
					nonTextChildren = xpathNodeList(templateChildPath, node);
				} else {
					nonTextChildren = SytaVikUtils.getNonTextChildren(node);
				}

				if (nonTextChildren != null && nonTextChildren.size() > 0) {
					String subparentPath = "./" + nonTextChildren.get(0).getNodeName().replaceAll(".*:", "");
					extractFragments(node, fragmentsType, subparentPath, fragments);
				}
			}


		}
	}

	/**
	 * @param fragmentsType
	 * @return
	 */
	private String getTemplateNodeName(Fragment fragmentsType) {
		// Name of the first non-text node of the type's XML content, prefix included; the type
		// must have XML content.
		return SytaVikUtils.getNonTextChildren(fragmentsType.getXmlContent().getDomNode()).get(0).getNodeName();
	}


	/**
	 * Reads a classpath resource through the context class loader, removes its DTD and reparses
	 * the text with builder, so init() must have set builder. An XmlBeans parse error is printed
	 * and gives null; the stream is closed either way.
	 */
	protected Document parseResource(String resourceFilename) throws SAXException, IOException {
		// Carreguem les dades per defecte del recurs
		try (InputStream runtimeRes = Thread.currentThread().getContextClassLoader().getResourceAsStream(resourceFilename)) {
			XmlObject parsed = XmlObject.Factory.parse(runtimeRes, SytaVikUtils.getXMLOpts());
			SytaVikUtils.removeDTD(parsed);
			return builder.parse(new InputSource(new StringReader(parsed.xmlText())));

		}
		catch (XmlException e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * @param node
	 */
	protected XmlObject parseNode(Node node, XmlOptions opts) throws XmlException {
		XmlObject parseNode = XmlObject.Factory.parse(node, opts);
		SytaVikUtils.resetNamespaces(parseNode);
		return parseNode;
	}

	public String getFilename() {
		return fileName;
	}

	/**
	 * Ignored once the file exists on disk; otherwise fitxerFile follows the new name under the
	 * same baseDir.
	 */
	public void setFileName(String filename) {
		if (!fitxerFile.exists()) {
			this.fileName = filename;
			this.fitxerFile = new File(baseDir, fileName);
		}
	}


	/**
	 * Linear scan returning the live entry, so setValue on it changes the properties; null when
	 * absent.
	 */
	public Map.Entry<Object, Object> getPropertyEntry(String variableNom) {
		for (Map.Entry<Object, Object> entry : properties.entrySet()) {
			if (variableNom.equals(entry.getKey())) {
				return entry;
			}
		}
		return null;
	}

	public Map<String, Fragment> getTemplateFragmentsMap() {
		return templateFragments;
	}

	/**
	 * A new map of the model's fragments whose type nom equals the id, in model order; empty for
	 * an unknown type. The fragments themselves are shared with the model.
	 */
	public FragmentsMap getXMLFragmentsFromTemplate(String fragmentTemplateId) {
		Map<String, Fragment> templateFragmentsMap = getTemplateFragmentsMap();
		FragmentsMap result = new FragmentsMap();
		if (templateFragmentsMap.containsKey(fragmentTemplateId)) {
			for (XMLFragment xmlFragment : getFragments().values()) {
				if (xmlFragment.getFragment().getNom().equals(fragmentTemplateId)) {
					result.put(xmlFragment);
				}
			}
			return result;
		} else {
			return result;
		}

	}

	/**
	 * First child of the parsed document, normally the root element; null when parsing fails.
	 */
	public Node convertToNode(String xmlText) {
		try {
			return builder.parse(new InputSource(new StringReader(xmlText))).getFirstChild();
		}
		catch (SAXException e) {
			e.printStackTrace();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Reads the file from disk again rather than using doc; any failure, including a missing file,
	 * gives an empty reader.
	 */
	protected Reader getReaderForFile() {
		Reader result = new StringReader("");
		try {
			XmlObject parsed = XmlObject.Factory.parse(readFile());
			result = new StringReader(parsed.xmlText());
		}
		catch (Exception xex) {
		}
		return result;
	}

	public void addStatusChangeListener(StatusChangeSupport.CanigoOperationStatusListener<ConfigFile> listener) {
		statusChangeSupport.addStatusChangeListener(listener);
	}

	public void removeStatusChangeListener(StatusChangeSupport.CanigoOperationStatusListener<ConfigFile> listener) {
		statusChangeSupport.removeStatusChangeListener(listener);
	}

	public ConfigFile getConfigFile() {
		return this;
	}


}
