/*
 * Wraps one Map.Entry (a property key and its string value) for editing, together with UI hints
 * such as editability, visibility, boolean or textarea form, dialog info, possible values and
 * fragment choices. setValue writes through to the entry, appending forcedSuffix when needed, and
 * fires a "value" change through PropertyChangeSupport, whose source is the entry. As a property
 * invalidation listener, it swaps in the entry carried by each event and refires the change.
 * Instances are ordered by key.
 */
package com.dorvavan.innovacio.canigo.plugin;

import com.dorvavan.innovacio.canigo.CanigoProperties;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.example.canigoSchema.LookupFragmentType;

/**
 * Classe utilitaria que emmagatzema una Property del projecte.
 *
 */
public class PropertyWrapper implements Comparable<PropertyWrapper>, ConfigFile.PropertyInvalidationListener {

    /**
     * Elimina un listener de canvi de propietat.
     * @param listener
     */
	public void removePropertyChangeListener(PropertyChangeListener listener) {
		// Listeners are held by propertyChangeSupport, so replacing it through
		// setPropertyChangeSupport also discards every listener registered on the old one.
		propertyChangeSupport.removePropertyChangeListener(listener);
	}
	
    public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener) {
    	propertyChangeSupport.removePropertyChangeListener(propertyName, listener);
    }
    
    private boolean editable = true;

    private boolean visible = true;
    /**
     * Permet obtenir si te dialeg
     */
    private SytaVikUtils.FileDialogInfo dialogInfo;

    private boolean classLookup;

    /**
     * Raw entry whose key and value are cast to String by getKey and getValue; propertyChange can
     * replace it.
     */
    private Map.Entry entry;

    private boolean booleanType;
    /**
     * Created in the constructor with the original entry as the event source; a later entry swap
     * keeps that source.
     */
    private PropertyChangeSupport propertyChangeSupport;

    private boolean identifier;

    private boolean textarea;

	private SytaVikUtils.ClassDialogInfo classDialogInfo; 

    private Logger logger = Logger.getLogger(getClass().getName());
    private FragmentWrapper fragmentWrapper;
    /**
     * Fragments possibles (agrupats per id) per el selector de fragments
     */
    private Set<FragmentWrapper> fragmentWrapperChoice;
	private LookupFragmentType lookupFragmentType;

	/**
	 * When set, setValue appends it to non-empty values that lack it.
	 */
	private String forcedSuffix = null;
	
    /**
     * Copied into the entry by FragmentWrapper.nou when non-null.
     */
    private String defaultValue = null; 
    
    private String helpContents = null;

    public String getHelpContents() {
		return helpContents;
	}

	public void setHelpContents(String helpContents) {
		this.helpContents = helpContents;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}

	public SytaVikUtils.ClassDialogInfo getClassDialogInfo() {
		return classDialogInfo;
	}

	public void setClassDialogInfo(SytaVikUtils.ClassDialogInfo classDialogInfo) {
		this.classDialogInfo = classDialogInfo;
	}

	public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
        propertyChangeSupport.addPropertyChangeListener(propertyName,listener);
    }
	
	/**
	 * Package-private and replaced by the constructor; the one-argument constructor installs an
	 * empty sorted TreeSet.
	 */
	Set<String>  possibleValues = new TreeSet<String>();

	public Set<String> getPossibleValues() {
		return possibleValues;
	}

    /**
     * PropertyChangeSupport rejects a null source, so entry must be non-null here; getValue's null
     * check only matters after propertyChange installs a null entry.
     */
    public PropertyWrapper(Map.Entry entry, Set<String> possibleValues) {
        this.entry = entry;
        this.possibleValues = possibleValues;
        propertyChangeSupport = new PropertyChangeSupport(entry);
    }

    public PropertyWrapper(Map.Entry entry) {
        this(entry, new TreeSet<String>());
    }

    public String getValue() {
        if (entry == null)
            return null;
        return (String)entry.getValue();
    }

    public void setValue(String value) {
    	
        // Unlike getValue, setValue has no null check on entry.
        Object oldValue = entry.getValue();
        
        // Example with forcedSuffix ".xml": "beans" becomes "beans.xml", while "beans.xml", "" and
        // null are stored as given.
        if (forcedSuffix != null && value != null && value.length() > 0 
                && !value.endsWith(forcedSuffix))
            value = value + forcedSuffix;
        entry.setValue(value);
        // PropertyChangeSupport fires nothing when the old and new values are equal and non-null.
        propertyChangeSupport.firePropertyChange("value", oldValue, value);

        // The property path is logged only for CanigoProperties.PropEntry entries, and only when
        // FINER is enabled.
        if (entry instanceof CanigoProperties.PropEntry && logger.isLoggable(Level.FINER)) {
            logger.log(Level.FINER, "Ha canviat la propietat \""+((CanigoProperties.PropEntry)entry).getPropertyPath() +
                        "\". Abans: '" + oldValue +"'. Despres: '" + value + "'.");
        }
    }

    public boolean isEditable() {
        return editable;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public SytaVikUtils.FileDialogInfo getDialogInfo() {
        return dialogInfo;
    }

    public void setDialogInfo(SytaVikUtils.FileDialogInfo dialogInfo) {
        this.dialogInfo = dialogInfo;
    }

    public boolean isClassLookup() {
        return classLookup;
    }

    public void setClassLookup(boolean classLookup) {
        this.classLookup = classLookup;
    }

    public String getKey() {
        return (String)entry.getKey();
    }

    public boolean isBooleanType() {
        return booleanType;
    }

    public void setBooleanType(boolean booleanType) {
        this.booleanType = booleanType;
    }

    public PropertyChangeSupport getPropertyChangeSupport() {
        return propertyChangeSupport;
    }

    public void setPropertyChangeSupport(PropertyChangeSupport propertyChangeSupport) {
        this.propertyChangeSupport = propertyChangeSupport;
    }

    /**
     * Orders by key string, consistent with the sorted sets these wrappers are kept in; a null key
     * throws NullPointerException.
     */
    public int compareTo(PropertyWrapper o) {
        return getKey().compareTo(o.getKey());
    }

    /**
     * An "invalidated" event is forwarded first. For every event, whatever its name, the entry is
     * then replaced by the event's new value, which must be a Map.Entry, and a "value" change is
     * fired comparing the old and new string values.
     */
    public void propertyChange(PropertyChangeEvent evt) {
        if (evt.getPropertyName().equals("invalidated")) {
            propertyChangeSupport.firePropertyChange("invalidated", evt.getOldValue(), evt.getNewValue());
        }
        String oldValue = getValue();
        entry = (Map.Entry)evt.getNewValue();
        propertyChangeSupport.firePropertyChange("value", oldValue, getValue());
    }

    public boolean isIdentifier() {
        return identifier;
    }

    public void setIdentifier(boolean identifier) {
        this.identifier = identifier;
    }

    public boolean isTextarea() {
        return textarea;
    }

    public void setTextarea(boolean textarea) {
        this.textarea = textarea;
    }

    @Override
    public String toString() {
        if (entry != null) {
            return this.entry.toString();
        }
        return super.toString();
    }

    public FragmentWrapper getFragmentWrapper() {
        return fragmentWrapper;
    }

    public void setFragmentWrapper(FragmentWrapper fragmentWrapper) {
        this.fragmentWrapper = fragmentWrapper;
    }

    public LookupFragmentType getLookupFragmentType() {
        return lookupFragmentType;
    }

    public void setLookupFragmentType(LookupFragmentType lookupFragmentType) {
        this.lookupFragmentType = lookupFragmentType;
    }

	public String getForcedSuffix() {
		return forcedSuffix;
	}

	public void setForcedSuffix(String forcedSuffix) {
		this.forcedSuffix = forcedSuffix;
	}

	public Set<FragmentWrapper> getFragmentWrapperChoice() {
		return fragmentWrapperChoice;
	}

	public void setFragmentWrapperChoice(Set<FragmentWrapper> fragmentWrapperChoice) {
		this.fragmentWrapperChoice = fragmentWrapperChoice;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

}
