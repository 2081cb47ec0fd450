package es.weltario.satyatec_v_1_0;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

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
}
