/*
 * Reads parametros.xml from the root of external storage with a SAX parser, lets XmlHandler
 * collect the values and returns them as ParametrosSensibles.
 */
package es.weltario.satyatec_v_1_0;

import android.annotation.SuppressLint;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

public class XmlParserSax {
	
	
	public ParametrosSensibles parse() {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		try {
			SAXParser parser = factory.newSAXParser();
			XmlHandler handler = new XmlHandler();
			parser.parse(this.getInputStream(), handler);
			return handler.getParametros();
		} catch (Exception e) {
			// Any failure, including a missing file or malformed XML, is rethrown as an unchecked
			// RuntimeException.
			throw new RuntimeException(e);
		}
	}

	@SuppressLint("SimpleDateFormat")
	private InputStream getInputStream() {
		try {
			

			File ruta_sd_global = Environment.getExternalStorageDirectory();
			
			// The path is fixed: the external storage root plus "parametros.xml".
			File f = new File(ruta_sd_global.getAbsolutePath(), "parametros.xml");
			return new FileInputStream(f);
			
		} catch (IOException ex) {
			throw new RuntimeException(ex);
		}
	}
}
