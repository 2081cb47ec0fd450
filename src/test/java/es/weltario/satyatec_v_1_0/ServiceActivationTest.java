/*
 * Robolectric tests of ServiceActivation, the screen that shows the last alarm and switches
 * between the passive and active services. Before each test the server stub is cleared and a
 * configuration is stored whose limits (60, 30, 30) differ from the XML file's (45, 25, 5), so a
 * refresh shows up in the preferences. One E301 alarm is also seeded at the server. abrir waits
 * until the screen has shown an alarm and polling has become "5". enMarcha sets which services the
 * phone reports as running, and the title and switch behaviour follow that list.
 */
package es.weltario.satyatec_v_1_0;

import static es.weltario.satyatec_v_1_0.Pruebas.esperar;
import static es.weltario.satyatec_v_1_0.Pruebas.servicioArrancado;
import static es.weltario.satyatec_v_1_0.Pruebas.ultimaAlarma;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Switch;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import stubs.ServidorAlarmas;

@RunWith(RobolectricTestRunner.class)
public class ServiceActivationTest {

	private Application app;
	private SharedPreferences prefs;

	@Before
	public void configurar() throws Exception {
		Pruebas.arrancarServidor();
		app = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
		// These values differ from the file's 45, 25 and 5, so the later asserts can tell that
		// opening the screen rewrote them.
		prefs.edit().putString("abonado", "A1").putString("url", "http://127.0.0.1/parametros.xml")
				.putString("bateria", "60").putString("acelerometro", "30").putString("polling", "30").commit();
		// Seeds one alarm so the screen has a last alarm to show.
		alarmaEnServidor("E301", "2026-12-16 10:00:00");
	}

	/** The phone's list of running services. */
	private void enMarcha(Class<?>... servicios) {
		List<ActivityManager.RunningServiceInfo> lista = new ArrayList<>();
		for (Class<?> servicio : servicios) {
			ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
			info.service = new ComponentName(app, servicio);
			lista.add(info);
		}
		// Replaces the whole list, so each call drops the services named by the call before.
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(lista);
	}

	private void alarmaEnServidor(String tipo, String momento) {
		// A copy-on-write list can be read by one thread while the server's thread adds to it.
		ServidorAlarmas.alarmas.computeIfAbsent("A1", k -> new CopyOnWriteArrayList<>())
				.add(Map.of("tipoAlarma", tipo, "momento", momento));
	}

	private ServiceActivation abrir() throws Exception {
		ServiceActivation pantalla = Robolectric.setupActivity(ServiceActivation.class);
		// Both conditions are needed: the alarm line can appear before the configuration refresh
		// has stored polling "5".
		esperar(() -> texto(pantalla, R.id.lastAlarmInfo).length() > 0 && "5".equals(prefs.getString("polling", "")));
		return pantalla;
	}

	private static String texto(ServiceActivation pantalla, int id) {
		return ((TextView) pantalla.findViewById(id)).getText().toString();
	}

	@Test
	public void abrirMuestraLaUltimaAlarmaRefrescaLaConfiguracionYArrancaElServicioGuardado() throws Exception {
		prefs.edit().putString("servicio", "activo").commit();

		ServiceActivation pantalla = abrir();

		assertEquals("2026-12-16 10:00:00 - E301", texto(pantalla, R.id.lastAlarmInfo));
		assertEquals("45", prefs.getString("bateria", null));
		assertEquals("25", prefs.getString("acelerometro", null));
		assertEquals(ActiveService.class.getName(), servicioArrancado());
		// The ActiveService start was only requested. The running list is empty here, so the title
		// still reports that no service is running.
		assertEquals("NINGUN SERVICIO INICIADO", texto(pantalla, R.id.switchTitle));
	}

	@Test
	public void elEstadoMostradoSigueALosServiciosEnMarcha() throws Exception {
		enMarcha(ActiveService.class);
		assertEquals("PERIODO LABORAL ACTIVADO", texto(abrir(), R.id.switchTitle));
		enMarcha(PasiveService.class);
		assertEquals("PERIODO LABORAL DESACTIVADO", texto(abrir(), R.id.switchTitle));
	}

	@Test
	public void elInterruptorAlternaEntreServicioPasivoYActivo() throws Exception {
		enMarcha(ActiveService.class);
		Switch interruptor = abrir().findViewById(R.id.switchPasive);
		// Empties the stopped-service queue, so the next assertion sees only the stop caused by
		// the switch.
		while (shadowOf(app).getNextStoppedService() != null) {
			// onCreate stopped ActiveService as the stored servicio, none, says
		}

		// Checking the switch should stop ActiveService, start PasiveService and send a polling
		// marked activo "NO".
		interruptor.setChecked(true);
		esperar(() -> ServidorAlarmas.pollings.containsKey("A1"));
		assertEquals(ActiveService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertEquals(PasiveService.class.getName(), servicioArrancado());
		assertEquals("NO", ServidorAlarmas.pollings.get("A1").get("activo"));

		// The running list is updated before unchecking, so the screen sees PasiveService as the
		// one to stop.
		enMarcha(PasiveService.class);
		interruptor.setChecked(false);
		assertEquals(PasiveService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertEquals(ActiveService.class.getName(), servicioArrancado());
		assertEquals("Debe activar el sensor GPS del teléfono",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void elPollingOffQueEsperaAlServidorNoRetrasaElOk() throws Exception {
		enMarcha(ActiveService.class);
		ServiceActivation pantalla = abrir();
		// With the server down, the polling sent by the switch has to wait. The sleep gives it
		// time to start before the server returns, and the OK must still reach the server within
		// 3000 ms.
		Pruebas.pararServidor();
		((Switch) pantalla.findViewById(R.id.switchPasive)).setChecked(true);
		Thread.sleep(500);
		Pruebas.arrancarServidor();

		long inicio = System.currentTimeMillis();
		pantalla.findViewById(R.id.buttonOK).performClick();
		esperar(() -> "ESTADO_OK".equals(ultimaAlarma("A1")));
		assertTrue(System.currentTimeMillis() - inicio < 3000);
	}

	@Test
	public void unFicheroSinUnValorMuestraElErrorYCierraLaEspera() throws Exception {
		// The file lacks t_polling_minutos, so the load must fail and polling must keep the "30"
		// stored by configurar.
		Path fichero = Files.createTempFile("parametros", ".xml");
		Files.writeString(fichero, MainActivityTest.XML.replace("<t_polling_minutos>5</t_polling_minutos>", ""));
		prefs.edit().putString("url", fichero.toUri().toString()).commit();

		Robolectric.setupActivity(ServiceActivation.class);
		esperar(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));

		assertEquals("El fichero de valores de configuración de la aplicación no es válido",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// The first dialog shown is the loading one, and the failure must have closed it.
		assertFalse(ShadowDialog.getShownDialogs().get(0).isShowing());
		assertEquals("30", prefs.getString("polling", null));
	}

	@Test
	public void okEnviaEstadoOkYLoMuestra() throws Exception {
		ServiceActivation pantalla = abrir();

		pantalla.findViewById(R.id.buttonOK).performClick();
		esperar(() -> texto(pantalla, R.id.lastAlarmInfo).endsWith(" - ESTADO_OK"));

		assertEquals("ESTADO_OK", ultimaAlarma("A1"));
		assertTrue(texto(pantalla, R.id.lastAlarmInfo).endsWith(" - ESTADO_OK"));
		LocationManager ubicacion = (LocationManager) pantalla.getSystemService(Context.LOCATION_SERVICE);
		// Pressing OK leaves two location listeners registered.
		assertEquals(2, shadowOf(ubicacion).getLocationUpdateListeners().size());
	}

	@Test
	public void sosEnviaE120YHaceSonarLaAlarmaConUnServicioEnMarcha() throws Exception {
		enMarcha(ActiveService.class);
		ServiceActivation pantalla = abrir();

		pantalla.findViewById(R.id.buttonSOS).performClick();
		esperar(() -> texto(pantalla, R.id.lastAlarmInfo).endsWith(" - E120"));

		assertEquals("E120", ultimaAlarma("A1"));
		// A running service makes SOS also start SoundService.
		assertEquals(SoundService.class.getName(), servicioArrancado());
	}

	@Test
	public void laTeclaSosSinServicioEnviaE120() throws Exception {
		ServiceActivation pantalla = abrir();

		app.sendBroadcast(new Intent("com.Toughshield.Main.SOSDown"));
		esperar(() -> texto(pantalla, R.id.lastAlarmInfo).endsWith(" - E120"));

		assertEquals("E120", ultimaAlarma("A1"));
	}

	@Test
	public void losAvisosDeLosServiciosActualizanLaPantalla() throws Exception {
		ServiceActivation pantalla = abrir();
		LocalBroadcastManager avisos = LocalBroadcastManager.getInstance(app);
		TextView errorPolling = pantalla.findViewById(R.id.pollingError);

		alarmaEnServidor("E208", "2026-12-16 11:00:00");
		// A LAST_ALARM local broadcast makes the screen fetch the newest alarm again, so the alarm
		// added just before replaces E301 on screen.
		avisos.sendBroadcast(new Intent(ServiceActivation.LAST_ALARM));
		esperar(() -> texto(pantalla, R.id.lastAlarmInfo).equals("2026-12-16 11:00:00 - E208"));
		assertEquals("2026-12-16 11:00:00 - E208", texto(pantalla, R.id.lastAlarmInfo));

		// visible 1 shows the polling error line and visible 0 hides it. Idling delivers each
		// broadcast before it is checked.
		avisos.sendBroadcast(new Intent("POLLING ERROR").putExtra("visible", 1));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(TextView.VISIBLE, errorPolling.getVisibility());
		avisos.sendBroadcast(new Intent("POLLING ERROR").putExtra("visible", 0));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(TextView.INVISIBLE, errorPolling.getVisibility());
	}

	@Test
	public void atrasVaAlInicioDelTelefono() throws Exception {
		ServiceActivation pantalla = abrir();

		pantalla.onBackPressed();

		// Back starts an intent carrying the HOME category instead of returning to the
		// configuration screen.
		assertTrue(shadowOf(pantalla).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
	}
}
