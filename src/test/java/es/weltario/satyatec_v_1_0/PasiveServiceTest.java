package es.weltario.satyatec_v_1_0;

import static es.weltario.satyatec_v_1_0.Pruebas.ultimaAlarma;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.hardware.Sensor;
import android.os.Looper;
import android.preference.PreferenceManager;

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
		assertEquals("E208", ultimaAlarma("A1"));
		assertEquals(SoundService.class.getName(), Pruebas.servicioArrancado());
		ServidorAlarmas.alarmas.clear();
		Pruebas.agitar(acelerometro, 30);
		assertNull(ultimaAlarma("A1"));

		app.sendBroadcast(new Intent("com.Toughshield.Main.SOSDown"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("E120", ultimaAlarma("A1"));
		servicio.destroy();
	}
}
