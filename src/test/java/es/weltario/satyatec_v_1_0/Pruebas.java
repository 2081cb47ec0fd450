package es.weltario.satyatec_v_1_0;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.sun.net.httpserver.HttpServer;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import stubs.ServidorAlarmas;

/** What the tests share: the alarm server's replacement, started once, and waiting for the app's threads. */
class Pruebas {

	static HttpServer servidor;

	static void arrancarServidor() throws Exception {
		if (servidor == null) {
			servidor = ServidorAlarmas.arrancar();
		}
		ServidorAlarmas.alarmas.clear();
		ServidorAlarmas.pollings.clear();
	}

	static void pararServidor() {
		servidor.stop(0);
		servidor = null;
	}

	/** Stops the alarm server; another thread starts it again 3 s later. */
	static void cortarServidor() {
		pararServidor();
		new Thread(() -> {
			try {
				Thread.sleep(3000);
				arrancarServidor();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}).start();
	}

	/** Runs the main looper until the condition holds, or 15 s have passed. */
	static void esperar(BooleanSupplier hecho) throws InterruptedException {
		long fin = System.currentTimeMillis() + 15000;
		while (!hecho.getAsBoolean() && System.currentTimeMillis() < fin) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The type of the newest alarm the server holds for the subscriber, or null. */
	static String ultimaAlarma(String abonado) {
		List<Map<String, String>> alarmas = ServidorAlarmas.alarmas.get(abonado);
		return alarmas == null || alarmas.isEmpty() ? null : alarmas.get(alarmas.size() - 1).get("tipoAlarma");
	}

	/** Waits for the alarm at the server and for the start of the sound service that follows it. */
	static void esperarAlarma(String tipo) throws InterruptedException {
		esperar(() -> tipo.equals(ultimaAlarma("A1")) && shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
		assertEquals(tipo, ultimaAlarma("A1"));
		assertEquals(SoundService.class.getName(), servicioArrancado());
	}

	/** Without the server, a shake and the SOS key return at once, and both are sent once it is back. */
	static void golpeYTeclaSosSinServidor(Sensor acelerometro) throws InterruptedException {
		cortarServidor();
		long inicio = System.currentTimeMillis();
		agitar(acelerometro, 30);
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.Toughshield.Main.SOSDown"));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(System.currentTimeMillis() - inicio < 2000);

		esperar(() -> tipos("A1").size() == 2);
		assertEquals(Set.of("E208", "E120"), Set.copyOf(tipos("A1")));
	}

	/** The types of the alarms the server holds for the subscriber, oldest first. */
	static List<String> tipos(String abonado) {
		List<Map<String, String>> alarmas = ServidorAlarmas.alarmas.getOrDefault(abonado, List.of());
		return alarmas.stream().map(alarma -> alarma.get("tipoAlarma")).collect(Collectors.toList());
	}

	/** Stores a configuration as the configuration screen does. */
	static void configurar() {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("abonado", "A1").putString("url", "http://127.0.0.1/parametros.xml")
				.putString("bateria", "45").putString("acelerometro", "25").putString("polling", "5").commit();
	}

	/** Gives the phone an accelerometer. */
	static Sensor acelerometro() {
		Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensores()).addSensor(sensor);
		return sensor;
	}

	/** The phone's accelerometer reads the acceleration along x. */
	static void agitar(Sensor sensor, float aceleracion) {
		shadowOf(sensores()).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder().setSensor(sensor).setValues(new float[] {aceleracion, 0, 0}).build());
	}

	private static SensorManager sensores() {
		return (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
	}

	/** The class of the next service whose start the app asked for, or null. */
	static String servicioArrancado() {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		return intent == null ? null : intent.getComponent().getClassName();
	}
}
