package sytavik.util;

import java.util.logging.Logger;

import org.eclipse.core.runtime.IProgressMonitor;

public class LoggerUtils {
 
	/**
	 * Each separator is 120 characters long and is built once, when the class is initialised.
	 */
	public static final String SEPARADOR_1 = creaSeparador(120,'=');
	public static final String SEPARADOR_2 = creaSeparador(120,'-');
	/**
	 * The middle dot is not ASCII, so how this separator appears depends on the encoding of the
	 * log output.
	 */
	public static final String SEPARADOR_3 = creaSeparador(120,'·');
 
	/**
	 * Crea un String format únicament per el caràcter passat, repetit
	 * el nombre de vegades que es passa.
	 * @param numRepetits
	 * @param separaChar
	 * @return
	 */
	private static String creaSeparador(int numRepetits, char separaChar){
		StringBuilder text = new StringBuilder();
		for(int i = 0 ; i < numRepetits ; i++){
			text.append(separaChar);
		}
		return text.toString();
	}
 
	/**
	 * Genera un missatge formatejat amb el separador 1.
	 * @param missatge
	 * @return El missatge formatejat amb el separador.
	 */
	public static String decoraAmbSeparador1(String missatge){
		// The result starts with a newline and ends with the separator, with no trailing newline.
		// Levels 1, 2 and 3 indent the message with one, two or three tabs.
		return "\n"+SEPARADOR_1+"\n\t" + missatge + "\n"+SEPARADOR_1;
	}
 
	/**
	 * Genera un missatge formatejat amb el separador 2.
	 * @param missatge
	 * @return El missatge formatejat amb el separador.
	 */
	public static String decoraAmbSeparador2(String missatge){
		return "\n"+SEPARADOR_2+"\n\t\t" + missatge + "\n"+SEPARADOR_2;
	}
 
	/**
	 * Genera un missatge formatejat amb el separador 3.
	 * @param missatge
	 * @return El missatge formatejat amb el separador.
	 */
	public static String decoraAmbSeparador3(String missatge){
		return "\n"+SEPARADOR_3+"\n\t\t\t" + missatge + "\n"+SEPARADOR_3;
	}
 
	/**
	 * Genera les traces de log a nivell FINER amb separador 1 i la marca INICI
	 * @param logger
	 * @param missatge
	 */
	public static void logFinerInici1(Logger logger, String missatge){
		// The decorated string is built even when FINER is disabled, because the level is checked
		// only inside logger.finer.
		logger.finer(decoraAmbSeparador1("INICI: "+missatge));
	}
 
	/**
	 * Genera les traces de log a nivell FINER amb separador 1 i la marca FINAL
	 * @param logger
	 * @param missatge
	 */
	public static void logFinerFinal1(Logger logger, String missatge){
		logger.finer(decoraAmbSeparador1("FINAL: "+missatge));
	}
 
	/**
	 * Genera les traces de log a nivell FINER amb separador 2 i la marca INICI
	 * @param logger
	 * @param missatge
	 */
	public static void logFinerInici2(Logger logger, String missatge){
		logger.finer(decoraAmbSeparador2("INICI: "+missatge));
	}
 
	/**
	 * Genera les traces de log a nivell FINER amb separador 2 i la marca FINAL
	 * @param logger
	 * @param missatge
	 */
	public static void logFinerFinal2(Logger logger, String missatge){
		logger.finer(decoraAmbSeparador2("FINAL: "+missatge));
	}
 
	/**
	 * Genera les traces de log a nivell FINER amb separador 3 i la marca INICI
	 * @param logger
	 * @param missatge
	 */
	public static void logFinerInici3(Logger logger, String missatge){
		logger.finer(decoraAmbSeparador3("INICI: "+missatge));
	}
 
	/**
	 * Genera les traces de log a nivell FINER amb separador 3 i la marca FINAL
	 * @param logger
	 * @param missatge
	 */
	public static void logFinerFinal3(Logger logger, String missatge){
		logger.finer(decoraAmbSeparador3("FINAL: "+missatge));
	}

	/**
	 * Genera les traces de log a nivell FINER i permet actualizat el subtask de la barra del IDE.
	 * @param logger El canal de logging el tipus d'espai...
	 * @param monitor El control de la barra del progés secundera.
	 * @param missatge El missatge que es fa servir.
	 */
	public static void logIniciSubtask(Logger logger, IProgressMonitor monitor, String missatge) {
		// monitor must not be null. The progress subtask is updated before the log line is
		// written.
		monitor.subTask(missatge);
		logger.finer("\t" + missatge);
	}
	/**
	 * Genera les traces de log a nivell FINER amb separador 2 i la marca FINAL.
	 * Cridar al final. El monitor no s'actualitza.
	 * @param logger El canal de logging el tipus d'espai...
	 * @param monitor El control de la barra del progés secundera.
	 * @param missatge El missatge que es fa servir.
	 */
	public static void logFinalSubtask(Logger logger, IProgressMonitor monitor, String missatge) {
		// The monitor argument is not used; only the FINER closing banner at separator 2 is
		// logged.
		logFinerFinal2(logger,missatge);
	}
}
