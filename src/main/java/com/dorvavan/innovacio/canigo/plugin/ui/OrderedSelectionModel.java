package com.dorvavan.innovacio.canigo.plugin.ui;

import java.util.List;

import org.eclipse.core.databinding.observable.list.IObservableList;

/**
 * Model per gestionar la manipulació de dos llistes d'objectes on la segona
 * llista es pot permutar.
 */
interface OrderedSelectionModel<T> {
	/**
	 * Each operation acts on the element identified by current. moveRight and moveLeft transfer it
	 * between the two lists.
	 */
	public void moveRight( final String current );

	public void moveLeft( final String current );

	/**
	 * up and down change its position, which the model allows only in the right list.
	 */
	public void down( final String current );

	public void up( final String current );

	/**
	 * La llista d'objectes del client no seleccionats i que no es poden
	 * seleccionar.
	 * 
	 * @return
	 */
	public IObservableList getLeftList();

	/**
	 * Llista d'objectes del client seleccionats, son un subconjunt del
	 * {@link OrderedSelectionModel#getLeftList()}. Se'ls hi pot modificar la
	 * posició dins la llista.
	 * 
	 * @return
	 */
	public IObservableList getRightList();

	/**
	 * Llista del tipus de dades encapsulat en el model.
	 * 
	 * @return
	 */
	public List<T> getSelected();

	/**
	 * Llista identificadora del model.
	 * 
	 * @return
	 */
	public List<String> getSelectedKeys();

	/**
	 * Indica si el model ha canviat.
	 * 
	 * @return
	 */
	public boolean isChanged();
}
