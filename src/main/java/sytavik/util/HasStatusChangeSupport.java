package sytavik.util;

/**
 * Administra l'estat de missatges de feina dels processos.
 * 
 * <p>Gestiona els canvis d'estat dels processos i els missatges generats per esser
 * interceptats per qui pugui estar interessat.
 * @param <E> El tipus del Bean al que s'afegeixen els estat.
 *
 */
public interface HasStatusChangeSupport<E> {

	/**
	 * Afegeix una escolta dels stati.
	 * @param listener El listener que escolta.
	 */
	public void addStatusChangeListener(StatusChangeSupport.CanigoOperationStatusListener<E> listener);

	/**
	 * Elimina una escolta dels stati.
	 * @param listener El listener que escolta.
	 */

	public void removeStatusChangeListener(StatusChangeSupport.CanigoOperationStatusListener<E> listener);

}
