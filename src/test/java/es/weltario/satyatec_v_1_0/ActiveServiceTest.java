/*
 * Robolectric tests of ActiveService against the local alarm server stub. Before each test the
 * stub's records are cleared, the subscriber A1 is stored with limits 45, 25 and 5, an
 * accelerometer is added, and the service is created and started. After each test the service is
 * destroyed. Tests feed it sensor readings, battery and SOS-key broadcasts, and its polling
 * PendingIntent. They then wait on what the stub recorded and on the service starts the app
 * requested.
 */
package es.weltario.satyatec_v_1_0;

import static es.weltario.satyatec_v_1_0.Pruebas.esperar;
import static es.weltario.satyatec_v_1_0.Pruebas.esperarAlarma;
import static es.weltario.satyatec_v_1_0.Pruebas.servicioArrancado;
import static es.weltario.satyatec_v_1_0.Pruebas.tipos;
import static es.weltario.satyatec_v_1_0.Pruebas.ultimaAlarma;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import stubs.ServidorAlarmas;

@RunWith(RobolectricTestRunner.class)
public class ActiveServiceTest {

	private Application app;
	private Sensor acelerometro;
	private ServiceController<ActiveService> servicio;

	@Before
	public void arrancar() throws Exception {
		// The stub runs on a static server shared by every test, and this call clears its alarm
		// and polling maps so that one test never sees another's alarms.
		Pruebas.arrancarServidor();
		Pruebas.configurar();
		app = RuntimeEnvironment.getApplication();
		acelerometro = Pruebas.acelerometro();
		servicio = Robolectric.buildService(ActiveService.class).create().startCommand(0, 1);
	}

	@After
	public void parar() {
		servicio.destroy();
	}

	@Test
	public void alArrancarGuardaActivoEnviaR913YHacePolling() throws Exception {
		assertEquals("activo", PreferenceManager.getDefaultSharedPreferences(app).getString("servicio", null));
		// Advances the main looper's clock by one second, so messages the service posted with up
		// to that delay run before the wait for R913.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		esperar(() -> "R913".equals(ultimaAlarma("A1")));
		assertEquals("R913", ultimaAlarma("A1"));

		// Records the "visible" extra of each POLLING ERROR local broadcast. A value of -1 would
		// mean the extra was missing.
		List<Integer> avisos = new ArrayList<>();
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				avisos.add(intent.getIntExtra("visible", -1));
			}
		}, new IntentFilter("POLLING ERROR"));
		ShadowAlarmManager alarmas = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm polling = alarmas.peekNextScheduledAlarm();
		// The stored polling value "5" is in minutes: 5 × 60 × 1000 = 300000 ms between pollings.
		assertEquals(5 * 60 * 1000, polling.interval);

		// Sending the scheduled PendingIntent fires one polling now, without waiting out the
		// interval.
		polling.operation.send();
		esperar(() -> ServidorAlarmas.pollings.containsKey("A1") && !avisos.isEmpty());
		assertEquals("SI", ServidorAlarmas.pollings.get("A1").get("activo"));
		assertEquals(List.of(0), avisos);

		// With the server stopped, the second polling fails and should report visible 1. The
		// finally block restarts the server so later tests find it even if this wait fails.
		Pruebas.pararServidor();
		try {
			polling.operation.send();
			esperar(() -> avisos.size() > 1);
		} finally {
			Pruebas.arrancarServidor();
		}
		assertEquals(List.of(0, 1), avisos);
		assertEquals(SoundService.class.getName(), servicioArrancado());
	}

	@Test
	public void unGolpeEnviaE208UnaVezCadaDiezSegundos() throws Exception {
		Pruebas.agitar(acelerometro, 30);
		esperarAlarma("E208");

		// The 9.8 reading and the second 30 arrive right after the first shake. Because only E120
		// is found afterwards, the second shake sent nothing.
		ServidorAlarmas.alarmas.clear();
		Pruebas.agitar(acelerometro, 9.8f);
		Pruebas.agitar(acelerometro, 30);
		app.sendBroadcast(new Intent("com.Toughshield.Main.SOSDown"));
		esperar(() -> "E120".equals(ultimaAlarma("A1")));
		assertEquals(List.of("E120"), tipos("A1"));
	}

	@Test
	public void sinServidorElGolpeYLaTeclaSosNoParanElTelefonoYSeEnvianAlVolver() throws Exception {
		Pruebas.golpeYTeclaSosSinServidor(acelerometro);
	}

	@Test
	public void laTemperaturaDeLaBateriaEnElLimiteEnviaE158() throws Exception {
		// The temperature extra is in tenths of a degree, so against the stored limit "45", 449
		// stays below it and 450 reaches it.
		app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_TEMPERATURE, 449));
		// Runs the broadcast's handling before the check that nothing was sent.
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(ultimaAlarma("A1"));

		app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_TEMPERATURE, 450));
		esperarAlarma("E158");
	}

	@Test
	public void laBateriaBajaEnviaE301() throws Exception {
		app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_LOW));
		esperarAlarma("E301");
	}

	@Test
	public void laTeclaSosEnviaE120YLaLocalizacionGuardaUnOyentePorProveedor() throws Exception {
		app.sendBroadcast(new Intent("com.Toughshield.Main.SOSDown"));
		esperarAlarma("E120");
		LocationManager ubicacion = (LocationManager) servicio.get().getSystemService(Context.LOCATION_SERVICE);
		assertEquals(2, shadowOf(ubicacion).getLocationUpdateListeners().size());
	}
}
