package net.brirono.ctti.canigo.version.scanner;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.apache.maven.model.Model;
import org.apache.maven.model.io.xpp3.MavenXpp3Reader;
import org.codehaus.plexus.util.xml.pull.XmlPullParserException;

/**
 * utilitat per llegir la versió de Canigo utilitzada a partir d'un pom.xml
 * 
 *
 */
public class VersionScanner {

	
	/**
	 * @param file
	 * @return versió de canigo
	 */
	public static  String readVersion(final JarFile file){

		
		try {
			final JarEntry pomEntry =findPom(file);
			if(pomEntry==null){
				Manifest m = file.getManifest();
				return m == null ? null : m.getMainAttributes().getValue("Implementation-Version");
			}
			final InputStreamReader reader = new InputStreamReader(file.getInputStream(pomEntry));
			final  MavenXpp3Reader mReader = new MavenXpp3Reader();
			
			try (reader) {
				
				final Model model = mReader.read(reader);			
				// A declared parent's version takes precedence over the module's own.
				if(model.getParent() != null)
					return model.getParent().getVersion();

				return model.getVersion();

			} catch (XmlPullParserException xExc) {
				xExc.printStackTrace();
			}
			// XML parse and I/O failures are printed and yield an empty string.
			return "";
		} catch (IOException iExc) {
			iExc.printStackTrace();
		}
		return "";
	}
	
	/**
	 * @param file
	 * @return versió de canigo
	 */
	public  String readCanigoVersion(final JarFile file){
		
		String versio = readVersion(file);
		// Versions starting with "1." need the net/opentrends/openframe/ package; any other value,
		// including null or empty, needs net/brirono/ctti/canigo/, otherwise an exception is
		// thrown.
		if(versio!=null && versio.startsWith("1.")){
			if(file.getEntry("net/opentrends/openframe/")!=null){
				return versio;
			}else{
			throw new RuntimeException("versi\u00f3 desconeguda");
			}
		}else{
			if(file.getEntry("net/brirono/ctti/canigo/")!=null){
				return versio;
			}else{
				throw new RuntimeException("versi\u00f3 desconeguda");
			}
		}
	}
	
	private static JarEntry findPom(JarFile file) {
		
			JarEntry entry=null;
			final Enumeration enumeration= file.entries();
			
			while (enumeration.hasMoreElements()) {
				entry = (JarEntry) enumeration.nextElement();
				// The first entry ending in "/pom.xml" wins; a root-level pom.xml lacks the
				// leading slash and never matches.
				if(entry.getName().endsWith("/pom.xml")){
					return entry;
				}
			} 
				
		return null;
	}
}
