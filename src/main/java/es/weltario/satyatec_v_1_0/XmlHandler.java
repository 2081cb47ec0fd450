/*
 * Gathers element text through SAX callbacks. startDocument makes a fresh holder and buffer, each
 * start tag empties the buffer, character chunks accumulate in it, and each end tag copies the
 * buffer into the matching setter. Elements are matched by name alone, whatever their nesting. An
 * absent element leaves its setter uncalled.
 */
package es.weltario.satyatec_v_1_0;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

//Lee de parametros.xml los tres valores de configuracion: max_temp_bateria, max_a_inercia y t_polling_minutos.
public class XmlHandler extends DefaultHandler {

	private ParametrosSensibles parametros;
	private StringBuilder texto;

	public ParametrosSensibles getParametros() {
		return parametros;
	}

	@Override
	public void startDocument() {
		parametros = new ParametrosSensibles();
		texto = new StringBuilder();
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		texto.setLength(0);
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		// One text node can arrive in several chunks, so the chunks are appended rather than
		// assigned.
		texto.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		// localName is empty when the parser is not namespace-aware, so the qualified name is used
		// instead.
		String nombre = localName.length() > 0 ? localName : qName;
		if (nombre.equals("max_temp_bateria")) {
			parametros.setBateria(texto.toString());
		} else if (nombre.equals("max_a_inercia")) {
			parametros.setAcelerometro(texto.toString());
		} else if (nombre.equals("t_polling_minutos")) {
			parametros.setPolling(texto.toString());
		}
	}
}
