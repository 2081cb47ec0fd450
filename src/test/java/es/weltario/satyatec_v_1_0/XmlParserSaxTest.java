/*
 * Writes the shared parameters XML to parametros.xml in external storage. It then checks that
 * XmlParserSax.parse, given no arguments, reads that file and returns its three values as strings.
 */
package es.weltario.satyatec_v_1_0;

import static org.junit.Assert.assertEquals;

import android.os.Environment;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class XmlParserSaxTest {

	@Test
	public void parseLeeParametrosXmlDelAlmacenamientoExterno() throws Exception {
		File f = new File(Environment.getExternalStorageDirectory(), "parametros.xml");
		// The storage directory may not exist in Robolectric's sandbox yet, so it is created
		// before the write.
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), MainActivityTest.XML.getBytes("UTF-8"));

		ParametrosSensibles parametros = new XmlParserSax().parse();

		assertEquals("45", parametros.getBateria());
		assertEquals("25", parametros.getAcelerometro());
		assertEquals("5", parametros.getPolling());
	}
}
