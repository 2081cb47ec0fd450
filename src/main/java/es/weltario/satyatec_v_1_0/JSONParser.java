/*
 * Joins the name/value pairs into one URL-encoded form string, then either writes it as the body
 * of a POST or appends it to the URL as a query for any other method. It reads the whole reply
 * into memory and parses it as a single JSON object. Any failure is logged, and the method then
 * falls through to its empty-object return.
 */
package es.weltario.satyatec_v_1_0;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

//Envia los parametros al servidor (POST en el cuerpo, GET en la consulta) y devuelve la respuesta como JSON.
//Si el servidor no responde o la respuesta no es JSON devuelve un JSONObject vacio.
public class JSONParser {

	public JSONObject makeHttpRequest(String url, String method, List<NameValuePair> params) {
		try {
			StringBuilder datos = new StringBuilder();
			for (NameValuePair param : params) {
				// Puts '&' only between pairs, so the pairs a=1 and b=2 give "a=1&b=2". An empty
				// list gives an empty string.
				if (datos.length() > 0) {
					datos.append('&');
				}
				// Names and values are both encoded, so a value holding '&' or '=' cannot split
				// into extra pairs. Spaces become '+'.
				datos.append(URLEncoder.encode(param.getName(), "UTF-8")).append('=');
				datos.append(URLEncoder.encode(param.getValue(), "UTF-8"));
			}

			HttpURLConnection conexion;
			// The comparison is case-sensitive, so "post" takes the GET branch.
			if (method.equals("POST")) {
				conexion = (HttpURLConnection) new URL(url).openConnection();
				conexion.setRequestMethod("POST");
				// This must be set before getOutputStream, or the body cannot be written.
				conexion.setDoOutput(true);
				conexion.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				OutputStream os = conexion.getOutputStream();
				os.write(datos.toString().getBytes("UTF-8"));
				os.close();
			} else {
				// With no pairs, the URL still ends in a bare '?'.
				conexion = (HttpURLConnection) new URL(url + "?" + datos).openConnection();
			}

			// HttpURLConnection throws here for error statuses such as 404 or 500, and the generic
			// catch handles that.
			InputStream is = conexion.getInputStream();
			ByteArrayOutputStream respuesta = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int leidos;
			while ((leidos = is.read(buffer)) != -1) {
				respuesta.write(buffer, 0, leidos);
			}
			is.close();
			conexion.disconnect();
			// The reply is decoded only after every chunk is read, so a UTF-8 character split
			// across two 4096-byte reads stays intact.
			return new JSONObject(respuesta.toString("UTF-8"));
		} catch (JSONException e) {
			Log.e("JSON Parser", "Error al leer la respuesta " + e.toString());
		} catch (Exception e) {
			Log.e("JSON Parser", "Error de conexion " + e.toString());
		}
		return new JSONObject();
	}
}
