/*
 * A single Robolectric test of PasiveService with a stored configuration. It stores the service
 * mode as "pasivo", turns a 30 reading into E208, sends nothing for a second shake that follows
 * right after, and turns the SOS key into E120. It still delivers both alarms when the server is
 * briefly gone. The two location listeners it registers are removed when it is destroyed.
 */
package es.weltario.satyatec_v_1_0;

import static es.weltario.satyatec_v_1_0.Pruebas.esperar;
import static es.weltario.satyatec_v_1_0.Pruebas.tipos;
import static es.weltario.satyatec_v_1_0.Pruebas.ultimaAlarma;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.location.LocationManager;
import android.preference.PreferenceManager;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import stubs.ServidorAlarmas;

@RunWith(RobolectricTestRunner.class)
public class PasiveServiceTest {

	@Test
	public void guardaPasivoYEnviaLosGolpesYLaTeclaSos() throws Exception {
		Pruebas.arrancarServidor();
		Pruebas.configurar();
		Application app = RuntimeEnvironment.getApplication();
		Sensor acelerometro = Pruebas.acelerometro();
		ServiceController<PasiveService> servicio = Robolectric.buildService(PasiveService.class).create().startCommand(0, 1);
		assertEquals("pasivo", PreferenceManager.getDefaultSharedPreferences(app).getString("servicio", null));

		Pruebas.agitar(acelerometro, 30);
		Pruebas.esperarAlarma("E208");
		ServidorAlarmas.alarmas.clear();
		Pruebas.agitar(acelerometro, 30);

		app.sendBroadcast(new Intent("com.Toughshield.Main.SOSDown"));
		esperar(() -> "E120".equals(ultimaAlarma("A1")));
		assertEquals(List.of("E120"), tipos("A1"));

		ServidorAlarmas.alarmas.clear();
		// The offline check below expects its shake to reach the server as E208 even though it
		// follows the shakes above. ultimoacel is written as NULL before it, and commit makes the
		// write synchronous.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("ultimoacel", "NULL").commit();
		Pruebas.golpeYTeclaSosSinServidor(acelerometro);

		LocationManager ubicacion = (LocationManager) servicio.get().getSystemService(Context.LOCATION_SERVICE);
		assertEquals(2, shadowOf(ubicacion).getLocationUpdateListeners().size());
		servicio.destroy();
		// Destroying the service leaves no location listener registered.
		assertEquals(0, shadowOf(ubicacion).getLocationUpdateListeners().size());
	}
}
