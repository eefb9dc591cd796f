package sytavik.util;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

/**
 * Administra l'estat de missatges de feina dels processos.
 * 
 * <p>Gestiona els canvis d'estat dels processos i els missatges generats per esser
 * interceptats per qui pugui estar interessat.
 * @param <E> El tipus del Bean al que s'afegeixen els estat.
 *
 */
public class StatusChangeSupport<E> extends PropertyChangeSupport implements HasStatusChangeSupport<E> {
	
	/** El Bean original. */
	private E sourceBean;
	/**
	 * Define la importància del missatge.
	 *
	 */
	public enum Importancia {
		/**
		 * No ordering or threshold logic over these levels appears in this class.
		 */
		MOLTA, NORMAL, BAIXA, ESCASA;
	}
	/**
	 * El stat del procés, que conté una notícia i una importància.
	 *
	 */
	public static class CanigoStatus {
		
		/** La importancia. */
		private Importancia importancia;
		/** El missatge. */
		private String missatge;
		
		public CanigoStatus(Importancia importancia , String missatge) {
			this.importancia = importancia;
			this.missatge = missatge;
		}
		
		/**
		 * @return the importancia
		 */
		public Importancia getImportancia() {
			return importancia;
		}
		
		/**
		 * @return the missatge
		 */
		public String getMissatge() {
			return missatge;
		}
		
		@Override
		public String toString() {
			return "["+importancia+"]" + ":" + missatge;
		}
	}
	
	/** El stat actual, per si convé fer pollling. */
	private CanigoStatus currentStatus;
	private PropertyChangeSupport support = new PropertyChangeSupport(this);
	/**
	 * El tipus d'events que canvien.
	 *
	 * @param <E> the element type
	 */
	public static class CanigoStatusEvent<E> extends PropertyChangeEvent{
		
		/** El stat del esdeveniment. */
		private CanigoStatus status;

		/**
		 * Constructor.
		 * @param source El origen del esdeveniment.
		 * @param oldStatus El estatus anterior.
		 * @param newStatus El nou stat.
		 */
		public CanigoStatusEvent(E source, CanigoStatus oldStatus, CanigoStatus newStatus) {
			// The property name is always "status". PropertyChangeSupport skips an event whose old
			// and new values are equal and non-null; CanigoStatus does not override equals, so
			// only passing the same instance again is suppressed.
			super(source, "status", oldStatus, newStatus);
			this.status = newStatus;
		}

		/**
		 * El stat de l'esdeveniment.
		 * @return El stat del esdeveniment.
		 */
		public CanigoStatus getStatus() {
			return status;
		}
		
		@Override
		public E getSource(){
			// Unchecked cast. The source is the bean passed to the constructor, typed as E.
			return (E)super.getSource();
		}
		
	}
	
	/**
	 * Un {@link CanigoOperationStatusListener} facilitat, sense implementació de les operacions.
	 *
	 * @param <E> the element type
	 */
	public static class CanigoStatusAdapter<E> implements CanigoOperationStatusListener<E>{
		public void onStatusChanged(CanigoStatusEvent<E> statusEvent) {
			//Implementació buida
		}
		public void propertyChange(PropertyChangeEvent evt) {
			// Every event is cast to CanigoStatusEvent, so a plain PropertyChangeEvent fired on
			// the same support would throw ClassCastException here.
			onStatusChanged((CanigoStatusEvent<E>)evt );
		}
		
	}
	
	/**
	 * El listener del stat.
	 *
	 * @param <E> the element type
	 */
	public interface CanigoOperationStatusListener<E> extends PropertyChangeListener{
		
		/**
		 * Mètode que s'invoca cada vegada que canvia el stat d'una classe que
		 * suporti aquesta interfície.
		 * @param statusEvent l'esdeveniment.
		 */
		public void onStatusChanged(CanigoStatusEvent<E> statusEvent);
		
	}
	
	/**
	 * Constructor de suport.
	 * @param sourceBean El Bean original.
	 */
	public StatusChangeSupport(E sourceBean) {
		// Listeners are registered on this superclass instance with sourceBean as its source.
		super(sourceBean);
		this.sourceBean = sourceBean;
	}
	
	/**
	 * @return the currentStatus
	 */
	public CanigoStatus getCurrentStatus() {
		return currentStatus;
	}
	
	/**
	 * @param currentStatus the currentStatus to set
	 */
	public void setCurrentStatus(CanigoStatus currentStatus) {
		CanigoStatus oldStatus = this.currentStatus;
		this.currentStatus = currentStatus;
		// Listeners are notified on the calling thread after the field has been updated, so
		// getCurrentStatus() from inside a listener already returns the new status.
		firePropertyChange(new CanigoStatusEvent<E>(sourceBean,oldStatus,currentStatus));
	}

	/* (non-Javadoc)
	 * @see sytavik.util.HasStatusChangeSupport#addStatusChangeListener
	 */
	public synchronized void addStatusChangeListener(CanigoOperationStatusListener<E> listener){
		super.addPropertyChangeListener(listener);
	}
	
	/* (non-Javadoc)
	 * @see sytavik.util.HasStatusChangeSupport#removeStatusChangeListener
	 */
	public synchronized void removeStatusChangeListener(CanigoOperationStatusListener<E> listener){
		super.removePropertyChangeListener(listener);
	}

	/**
	 * Estableix el current stat amb una notícia normal.
	 *
	 * @param missatge el missatge
	 */
	public void setCurrentStatus(String missatge) {
		// Plain messages get NORMAL importance.
		setCurrentStatus(new CanigoStatus(Importancia.NORMAL, missatge));
	}

	/**
	 * Estableix el current stat amb una notícia amb la importància
	 * passada.
	 * @param importancia La importancia de la notícia.
	 * @param mensaje El mensatge.
	 */
	public void setCurrentStatus(Importancia importancia , String mensaje) {
		setCurrentStatus(new CanigoStatus(importancia, mensaje));
		
	}
}
