/*
 * Stand-in for the alarm centre's server, which can't be had here: a small working replacement
 * that keeps in memory what the app sends it and answers from what it holds. Start it before the
 * app, from the project's folder, as: java stubs/ServidorAlarmas.java
 * It listens on 127.0.0.1 port 80 (run the app with -Dservidor=127.0.0.1) and prints each request.
 *   POST /satyatec/create_alarm.php        stores the alarm under datoAbonado
 *   POST /satyatec/request_last_alarm.php  the newest alarm stored for datoAbonado
 *   POST /satyatec/info_polling.php        stores the polling info under id_abonado
 *   GET  any other path                    the file of that name in stubs/, such as /parametros.xml
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

public class ServidorAlarmas {

	// Alarmas recibidas por abonado, en orden de llegada
	public static final Map<String, List<Map<String, String>>> alarmas = new ConcurrentHashMap<>();
	// Ultima informacion de polling por abonado
	public static final Map<String, Map<String, String>> pollings = new ConcurrentHashMap<>();

	public static void main(String[] args) throws IOException {
		arrancar();
		System.out.println("Servidor de alarmas en http://127.0.0.1:80");
	}

	public static HttpServer arrancar() throws IOException {
		HttpServer servidor = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		servidor.createContext("/", ServidorAlarmas::atender);
		servidor.setExecutor(Executors.newCachedThreadPool());
		servidor.start();
		return servidor;
	}

	private static void atender(HttpExchange intercambio) throws IOException {
		String ruta = intercambio.getRequestURI().getPath();
		Map<String, String> datos = leerFormulario(new String(intercambio.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		System.out.println(intercambio.getRequestMethod() + " " + ruta + " " + datos);

		if (intercambio.getRequestMethod().equals("POST")) {
			responder(intercambio, 200, "application/json", json(tratar(ruta, datos)).getBytes(StandardCharsets.UTF_8));
			return;
		}
		Path fichero = Paths.get("stubs", ruta);
		if (Files.isRegularFile(fichero)) {
			responder(intercambio, 200, "text/xml", Files.readAllBytes(fichero));
		} else {
			responder(intercambio, 404, "text/plain", "No existe".getBytes(StandardCharsets.UTF_8));
		}
	}

	private static Map<String, String> tratar(String ruta, Map<String, String> datos) {
		Map<String, String> respuesta = new HashMap<>();
		respuesta.put("success", "0");
		if (ruta.equals("/satyatec/create_alarm.php")) {
			if (datos.containsKey("tipoAlarma") && datos.containsKey("datoAbonado")) {
				alarmas.computeIfAbsent(datos.get("datoAbonado"), k -> new CopyOnWriteArrayList<>()).add(datos);
				respuesta.put("success", "1");
			}
		} else if (ruta.equals("/satyatec/request_last_alarm.php")) {
			List<Map<String, String>> delAbonado = alarmas.getOrDefault(String.valueOf(datos.get("datoAbonado")), new ArrayList<>());
			if (!delAbonado.isEmpty()) {
				Map<String, String> ultima = delAbonado.get(delAbonado.size() - 1);
				respuesta.put("success", "1");
				respuesta.put("alarm", ultima.get("tipoAlarma"));
				respuesta.put("datetime", String.valueOf(ultima.get("momento")));
			}
		} else if (ruta.equals("/satyatec/info_polling.php")) {
			if (datos.containsKey("id_abonado")) {
				pollings.put(datos.get("id_abonado"), datos);
				respuesta.put("success", "1");
			}
		}
		return respuesta;
	}

	private static Map<String, String> leerFormulario(String cuerpo) {
		Map<String, String> datos = new HashMap<>();
		for (String par : cuerpo.split("&")) {
			int igual = par.indexOf('=');
			if (igual > 0) {
				datos.put(URLDecoder.decode(par.substring(0, igual), StandardCharsets.UTF_8),
						URLDecoder.decode(par.substring(igual + 1), StandardCharsets.UTF_8));
			}
		}
		return datos;
	}

	// success va como numero; el resto como texto
	private static String json(Map<String, String> valores) {
		StringBuilder json = new StringBuilder("{");
		for (Map.Entry<String, String> valor : valores.entrySet()) {
			if (json.length() > 1) {
				json.append(',');
			}
			json.append('"').append(valor.getKey()).append("\":");
			if (valor.getKey().equals("success")) {
				json.append(valor.getValue());
			} else {
				json.append('"').append(valor.getValue().replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
			}
		}
		return json.append('}').toString();
	}

	private static void responder(HttpExchange intercambio, int codigo, String tipo, byte[] cuerpo) throws IOException {
		intercambio.getResponseHeaders().set("Content-Type", tipo);
		intercambio.sendResponseHeaders(codigo, cuerpo.length);
		try (OutputStream os = intercambio.getResponseBody()) {
			os.write(cuerpo);
		}
	}
}
