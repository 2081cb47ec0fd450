/*
 * Robolectric tests of the configuration screen. Each test types a subscriber and a URL and clicks
 * accept. The activity then loads the parameters XML from that URL, which here is a local file
 * given as a file: URI. On success it stores five preferences and opens ServiceActivation. Each
 * failure shows an alert with its own message, stores nothing and starts no activity. A stored
 * configuration makes the screen forward at once.
 */
package es.weltario.satyatec_v_1_0;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static es.weltario.satyatec_v_1_0.Pruebas.esperar;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.EditText;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * This XML is shared with ServiceActivationTest and XmlParserSaxTest. Its 45, 25 and 5 are the
	 * values the tests expect in the preferences.
	 */
	static final String XML = "<parametros><max_temp_bateria>45</max_temp_bateria>"
			+ "<max_a_inercia>25</max_a_inercia><t_polling_minutos>5</t_polling_minutos></parametros>";

	@Rule
	public TemporaryFolder carpeta = new TemporaryFolder();

	/**
	 * Returns a file: URI string, which the app opens like any other URL.
	 */
	private String fichero(String contenido) throws Exception {
		File f = carpeta.newFile();
		Files.write(f.toPath(), contenido.getBytes("UTF-8"));
		return f.toURI().toString();
	}

	private MainActivity aceptar(String abonado, String url) {
		// setupActivity runs the whole create/start/resume sequence before the fields are filled.
		MainActivity actividad = Robolectric.setupActivity(MainActivity.class);
		((EditText) actividad.findViewById(R.id.editTextAbonado)).setText(abonado);
		((EditText) actividad.findViewById(R.id.editTextUrl)).setText(url);
		actividad.findViewById(R.id.indexAceptar).performClick();
		return actividad;
	}

	@Test
	public void aceptarGuardaLaConfiguracionYAbreLaPantallaPrincipal() throws Exception {
		String url = fichero(XML);
		MainActivity actividad = aceptar("A1", url);
		// Accepting finishes asynchronously, so the test keeps idling the main looper until a
		// started activity is queued.
		esperar(() -> shadowOf(actividad).peekNextStartedActivity() != null);

		Intent siguiente = shadowOf(actividad).getNextStartedActivity();
		assertEquals(ServiceActivation.class.getName(), siguiente.getComponent().getClassName());
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(actividad);
		assertEquals("A1", prefs.getString("abonado", null));
		assertEquals(url, prefs.getString("url", null));
		assertEquals("45", prefs.getString("bateria", null));
		assertEquals("25", prefs.getString("acelerometro", null));
		assertEquals("5", prefs.getString("polling", null));
	}

	@Test
	public void cadaErrorMuestraSuMensajeYNoGuardaNada() throws Exception {
		// Each row holds the subscriber, the URL and the expected message. The cases are an empty
		// subscriber, a malformed URL, an unreachable URL, a non-XML file, and XML without
		// max_a_inercia.
		String[][] casos = {
				{"", fichero(XML), "Debe completar los campos del formulario de acceso"},
				{"A1", "no es una url", "Debe introducir un dirección URL correcta"},
				{"A1", "http://127.0.0.1:9/parametros.xml", "Existe un problema de comunicación de datos\n\nRevise la URL de acceso"},
				{"A1", fichero("esto no es xml"), "El fichero de valores de configuración de la aplicación no es válido"},
				{"A1", fichero(XML.replace("<max_a_inercia>25</max_a_inercia>", "")), "El fichero de valores de configuración de la aplicación no es válido"},
		};
		for (String[] caso : casos) {
			// Forgets the dialogs of earlier cases, so the latest dialog belongs to this case.
			ShadowDialog.reset();
			MainActivity actividad = aceptar(caso[0], caso[1]);
			// A ProgressDialog counts as an AlertDialog, so the wait ends only once a dialog other
			// than the loading one has been shown.
			esperar(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));

			assertEquals(caso[2], shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
			assertFalse(PreferenceManager.getDefaultSharedPreferences(actividad).contains("abonado"));
			// A null here means no activity was started for this case.
			assertEquals(null, shadowOf(actividad).getNextStartedActivity());
		}
	}

	@Test
	public void conConfiguracionGuardadaAbreDirectamenteLaPantallaPrincipal() {
		// No click is made: the stored configuration alone makes onCreate start ServiceActivation.
		Pruebas.configurar();

		MainActivity actividad = Robolectric.setupActivity(MainActivity.class);

		assertEquals(ServiceActivation.class.getName(),
				shadowOf(actividad).getNextStartedActivity().getComponent().getClassName());
	}
}
