package sytavik.util;

import bmsi.util.Diff;
import bmsi.util.DiffPrint;

import com.dorvavan.innovacio.canigo.plugin.fileHandlers.ConfigFileImpl;

import java.io.LineNumberReader;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Logs through the logger named after ConfigFileImpl, so whether the diff is produced depends on
 * that logger's level, not on one for this class.
 */
public class DiffTemplate {
	private Logger logger = Logger.getLogger(ConfigFileImpl.class.getName());
	private DiffPart part;
	private String nomPart;
	
	/**
	 * Si el Logger de sytavik està en nivell FINEST, ensenya un
	 * diff (que es finalment equivalent a fer un <i>merge</i>) de les
	 * línies del Reader de la part passada com a paràmetre.
	 * 
	 * @param nomPart
	 * @param part
	 * @see DiffPart
	 */
	public DiffTemplate(String nomPart, DiffPart part) {
		this.part = part;
		this.nomPart = nomPart;
	}
	/**
	 * Always runs part.doInTemplate() and lets its exceptions propagate; the before and after
	 * snapshots and the diff are built only when FINEST is enabled.
	 */
	public void execute() throws Exception {
		List<String> before = new ArrayList<String>();
		List<String> after  = new ArrayList<String>();
		// The before snapshot has to be taken ahead of doInTemplate(), or both lists would hold
		// the merged content and the diff would be empty.
		if ( logger.isLoggable(Level.FINEST) ) {
			LineNumberReader lineNumberReader = new LineNumberReader(getReaderFromPart());
			String line = "";
			while ((line = lineNumberReader.readLine()) != null) {
				before.add(line);
			}
		}
		//Apliquem el merge
		part.doInTemplate();
		// The level is checked again here; if FINEST becomes enabled only between the two checks,
		// before is empty and every line is reported as inserted.
		if ( logger.isLoggable(Level.FINEST) ) {
			LineNumberReader lineNumberReader = new LineNumberReader(getReaderFromPart());
			String line = "";
			while ((line = lineNumberReader.readLine()) != null) {
				after.add(line);
			}
			//Tenim tots els Strings que formen el before i l'after. Calculem les diferències
			final StringBuffer stringBuffer = new StringBuffer();
			
			Object [] beforeArray = before.toArray();
			Object [] afterArray = after.toArray();
			Diff diff = new Diff(beforeArray, afterArray);
			// De les diferències el llistat "estàndard":
			stringBuffer.append("\n" + LoggerUtils.decoraAmbSeparador2("INICI: Diferències al fitxer: " + nomPart) + "\n");
			// Hunk line numbers are zero-based indexes. Both headers print line0, the position in
			// the before list, while inserted text is read from afterArray at line1. Example:
			// replacing before index 3 with two lines prints "Línia 3: Esborrades 1" and then
			// "Línia 3: Inserides 2".
			DiffPrint.Base diffPrint = new DiffPrint.Base(beforeArray,afterArray) {
				/**
				 * Printing hook
				 * Per si necessitem personalitzar la impressió
				 * @param hunk
				 */
				protected void print_hunk(Diff.change hunk) {
					if (hunk.deleted>0) {
						stringBuffer.append("\nLínia " + hunk.line0 + ": Esborrades " + hunk.deleted + " linies:\n");
						for (int i = 0; i < hunk.deleted; i++) {
							stringBuffer.append(beforeArray[hunk.line0+i] + "\n");
						}
					}
					if (hunk.inserted>0) {						
						stringBuffer.append("\nLínia " + hunk.line0 + ": Inserides " + hunk.inserted + " linies:\n");
						for (int i = 0; i < hunk.inserted; i++) {
							stringBuffer.append(afterArray[hunk.line1+i] + "\n");
						}
					}
				}
			};
			// the script of diffs
			Diff.change script = diff.diff_2(false);

			//Amb aquest invoquem al hook
			diffPrint.print_script(script);
			
			stringBuffer.append("\n" + LoggerUtils.decoraAmbSeparador2("FI: Diferències al fitxer: " + nomPart) + "\n");
			// dump it
			logger.log(Level.FINEST, stringBuffer.toString());
		}
	}
	/**
	 * Called once before and once after the merge, so part.getReader() must return a fresh reader
	 * over the current content on each call. Any exception is printed and replaced by an empty
	 * reader, so that snapshot counts as zero lines.
	 */
	private Reader getReaderFromPart() {
		try {
			return part.getReader();
		} catch (Exception e) {
			e.printStackTrace();
			return new StringReader("");
		}
	}
	/**
	 * La interfície que estableix el contracte que la classe
	 * ha de complir.
	 * <p>Aquesta interfície estableix el sistema de patró de disseny
	 * <b>TemplateMethod</b>: n'hi ha un senyor que, a {@link #getReader()}
	 * obté un reader d'una part (per exemple de tot el fitxer, o 
	 * d'una part concreta...). I a {@link #doInTemplate()} s'apliquen
	 * els canvis o merges que es volen fer.
	 * @see sytavik.util.DiffTemplate#execute()
	 */
	public interface DiffPart {
		/**
		 * Aquest és el mètode que s'ha d'implementar. Ha de fer els canvis que 
		 * es vulguin (merges, etc...).
		 */
		public void doInTemplate() throws Exception ;
		/**
		 * Aquest mètode retorna el Reader del contingut sobre el qual 
		 * es vol fer el canvi o el merge.
		 * @return
		 */
		public Reader getReader() ;
	}
}
