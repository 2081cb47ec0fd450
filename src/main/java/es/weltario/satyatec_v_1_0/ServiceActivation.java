/*
 * Drives the screen where a subscriber chooses between two background monitoring services, sends
 * SOS and OK alarms, and sees the server's last alarm. onCreate reads settings from default shared
 * preferences and starts or stops ActiveService and PasiveService to match the stored "servicio"
 * value. It also starts a worker thread that downloads an XML configuration and writes its three
 * values back to the preferences; onResume repeats that download. Each alarm is posted as
 * name-value pairs to a PHP endpoint, by an AsyncTask or, for a notification SOS, by a plain
 * thread; the AsyncTasks first wait until a TCP connection to the server opens. Coordinates come
 * from the last known GPS or network fix and live in two static fields, where -1 for both means
 * none. Receivers registered in onCreate refresh the last-alarm text and the polling-error label,
 * and onDestroy unregisters them.
 */
package es.weltario.satyatec_v_1_0;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

@SuppressWarnings("deprecation")
public class ServiceActivation extends Activity {

	/**
	 * One parser instance serves every HTTP request made here, from AsyncTasks and plain threads
	 * alike.
	 */
	JSONParser jsonParser = new JSONParser();

	/**
	 * Timestamp written by getDateTime. The alarm tasks set it in onPreExecute on the UI thread
	 * and read it back in doInBackground as the "momento" parameter.
	 */
	String localTime;
	/**
	 * Filled by the configuration download from the XML text content, then stored in preferences
	 * under "bateria", "acelerometro" and "polling".
	 */
	private String valorAcel, valorBat, valorPoll;
	private Switch serviceOnOff;
	private Button serviceOk, serviceSos;
	private TextView pollingError, infoLastAlarm, periodoLaboral;
	/**
	 * Assigned inline inside the registerReceiver call in onCreate, so onDestroy can unregister
	 * the same instance.
	 */
	private BroadcastReceiver mPollingErrorReceiver;

	//VALORES DATOS ALARMA
	String datetime;
	/**
	 * Static, so the coordinates outlive this activity instance. Every caller tests both values
	 * for -1 before falling back to the network provider.
	 */
	static double longitud = -1;
	static double latitud = -1;
	Location location = null;
	/**
	 * The listener currently registered for each provider, kept so a new request can replace it
	 * and onDestroy can remove it.
	 */
	LocationListener escuchaGps, escuchaRedes;

	/**
	 * Action of the global broadcast for the notification SOS button; mSosButtReceiver is
	 * registered with it in onCreate.
	 */
	public final String INTENT_FILTER = "com.Toughshield.Main.SOSDown";

	public SharedPreferences prefs;
	String valorAbonado, valorUrl, alarma;
	private ProgressDialog pDialog;

	//DIRECCION DEL SERVIDOR DE ALARMAS: PROPIEDAD "servidor" DEL SISTEMA
	private static String servidor = System.getProperty("servidor", "203.0.113.10");
	/**
	 * The endpoint URLs are built once, at class load, from servidor, so later changes to that
	 * system property do not reach them. Plain http matches the port 80 that the retry loops
	 * probe.
	 */
	private static String url_create_alarm = "http://" + servidor + "/satyatec/create_alarm.php";
	private static String url_request_alarm = "http://" + servidor + "/satyatec/request_last_alarm.php";
	private static String url_info_polling = "http://" + servidor + "/satyatec/info_polling.php";

	/**
	 * Key every endpoint reply is expected to carry, with 1 meaning the server accepted the
	 * request.
	 */
	private static final String TAG_SUCCESS = "success";
	private static final String TAG_SUCCESS_PASARELA = "success_prueba";
	private static final String TAG_ALARM = "alarm";
	private static final String TAG_DATETIME = "datetime";
	/**
	 * Local broadcast action. Any sender inside the app can make this screen re-query the last
	 * alarm through mLastAlarmReceiver.
	 */
	public static final String LAST_ALARM = "es.weltario.satyatec_v_1_0.LAST_ALARM";

	//METODO DE COMPROBACION DEL ESTADO DEL SERVICIO
	private boolean isMyServiceRunning(Class<?> serviceClass) {
		// Scans the running services the system reports and compares fully qualified class names.
		// Integer.MAX_VALUE lifts the count limit, so no listed service is skipped.
		ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (serviceClass.getName().equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	//ALERTA SI SE PULSA ACTIVAR SERVICIO SIN HABER ARRANCADO EL GPS DEL MOVIL
	public void onActiveServiceActivation() {
		// Informational dialog whose OK button only closes it. It is shown when active mode starts
		// with no location fix.
		AlertDialog alertDialog = new AlertDialog.Builder(this)
		.setIcon(android.R.drawable.ic_dialog_info)
		.setTitle(" Atención!")
		.setMessage("Debe activar el sensor GPS del teléfono")
		.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {


			}
		})
		.show();
		// The message view exists only once show() has built the dialog, so it is looked up
		// afterwards to change its text size and padding.
		TextView textView = (TextView) alertDialog.findViewById(android.R.id.message);
		textView.setTextSize(15); //medida en SP
		textView.setPadding(20, 20, 20, 20);
	}

	//-------------------//COMPROBACION DE LONGITUD Y LATITUD//-----------------------//
	//-------------------------------------------------------------------------------//
	private void _getLocation() {
		//INICIALIZACION DE LOCATION MANAGER
		LocationManager locManager = (LocationManager)this.getSystemService(Context.LOCATION_SERVICE);
		Location location = locManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);

		// LISTENER PARA COMPROBAR CADA 0 TIEMPO O 0 METROS
		LocationListener loc_listener = new LocationListener() {

			// Empty: updates delivered here are ignored, so coordinates come only from the
			// getLastKnownLocation call below.
			public void onLocationChanged(Location location) {
			}

			public void onProviderDisabled(String provider){
				Log.i("LOCATION", "Provider DISABLED");
			}


			public void onProviderEnabled(String provider){
				Log.i("LOCATION", "Provider ENABLED");
			}


			public void onStatusChanged(String provider, int status, Bundle extras){
				Log.i("LOCATION", "Provider Status: " + status);
			}

		};

		// IMPORTANTE PARA LA ACTUALIZACION DE LA COORDENADAS CADA 0 TIEMPO O 0 METROS
		//UN SOLO OYENTE A LA VEZ: EL ANTERIOR SE QUITA ANTES DE PEDIR DE NUEVO
		if (escuchaGps != null) locManager.removeUpdates(escuchaGps);
		escuchaGps = loc_listener;
		// A minimum time and distance of 0 ask for every update. This must run on a thread with a
		// Looper; callers reach it from onCreate, onPreExecute, a receiver's onReceive or the
		// switch listener, all on the UI thread.
		locManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, loc_listener);
		Location loc = locManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		// With no fix, getLastKnownLocation returns null and the dereference throws; the catch
		// turns that into the -1 pair the callers test. Example: GPS never used since boot gives
		// loc null, latitud and longitud become -1, and the caller tries _getLocationW3.
		try {
			latitud = loc.getLatitude();
			longitud = loc.getLongitude();
		} catch (NullPointerException e) {
			latitud = -1;
			longitud = -1;
		}

	}

	//---------//COMPROBACION DE LONGITUD Y LATITUD POR REDES MOVILES//-----------------//
	//-------------------------------------------------------------------------------//
	private void _getLocationW3() {
		//INICIALIZACION DE LOCATION MANAGER
		LocationManager locManager = (LocationManager)this.getSystemService(Context.LOCATION_SERVICE);
		Location location = locManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);


		// LISTENER PARA COMPROBAR CADA 0 TIEMPO O 0 METROS
		LocationListener loc_listener = new LocationListener() {

			public void onLocationChanged(Location location) {
			}

			public void onProviderDisabled(String provider){
				Log.i("LOCATION", "Provider DISABLED");
			}


			public void onProviderEnabled(String provider){
				Log.i("LOCATION", "Provider ENABLED");
			}


			public void onStatusChanged(String provider, int status, Bundle extras){
				Log.i("LOCATION", "Provider Status: " + status);
			}

		};

		// IMPORTANTE PARA LA ACTUALIZACION DE LA COORDENADAS CADA 0 TIEMPO O 0 METROS
		if (escuchaRedes != null) locManager.removeUpdates(escuchaRedes);
		escuchaRedes = loc_listener;
		// Same scheme as _getLocation but on the network provider, overwriting the same static
		// pair. If this provider also has no fix, the pair stays -1 and is sent as the text
		// "-1.0".
		locManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, loc_listener);
		Location loc = locManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		try {
			latitud = loc.getLatitude();
			longitud = loc.getLongitude();
		} catch (NullPointerException e) {
			latitud = -1;
			longitud = -1;
		}

	}

	//OBTENCION DE FECHA
	@SuppressLint("SimpleDateFormat")
	public String getDateTime() {
		// get date time in custom format
		final Calendar cal = Calendar.getInstance(TimeZone.getDefault());
		// Current instant, formatted below in the device's default zone.
		final Date currentLocalTime = cal.getTime();

		// Produces 24-hour local text in year-month-day hour:minute:second order, the form sent as
		// "momento" to the server.
		DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		sdf.setTimeZone(TimeZone.getDefault());
		// Also stored in the field, so callers that assign the result to localTime store the same
		// value twice.
		localTime = sdf.format(currentLocalTime);
		return localTime;
	}

	//BROADCAST RECEIVER PARA EL BOTON SOS DE LA BARRA DE NOTIFICACION EN PASIVE SERVICE
	private BroadcastReceiver mSosButtReceiver = new BroadcastReceiver() {
		// Handles the notification SOS. With neither monitoring service running it builds and
		// posts the SOS alarm itself; otherwise it only refreshes the last-alarm text.
		@SuppressLint("SimpleDateFormat")
		public void onReceive(final Context context, Intent intent) {
			//HACEMOS ACCION DEL SOS SI NINGÚN SERVICIO HA ARRANCADO, SI LO HA HECHO SOLO ACTUALIZAMOS ESTADO
			if(!(isMyServiceRunning(ActiveService.class)) && (!(isMyServiceRunning(PasiveService.class))) ){
				prefs = PreferenceManager.getDefaultSharedPreferences(context);

				//INFORMACION PARA PASARLE A LA CLASE PARA ENVIAR DATOS SOS
				_getLocation();
				// The network provider is consulted only when GPS produced no fix.
				if ((longitud == -1) & (latitud == -1)){
					_getLocationW3();
				}


				//OBTENCIÓN DE FECHA
				localTime = getDateTime();

				// Same payload as SosAlarm: type "E120", SOS flag "1", the other flags "0", and
				// reference coordinates fixed at "00.00".
				String tipoAlarma = "E120";
				String momento = localTime;
				String datoAbonado = prefs.getString("abonado", "NULL");
				String botonSos = "1";
				String bateriaBaja = "0";
				String temperaturaBateria = "0";
				String cambioAcelerometro = "0";
				String estadoOk = "0";
				String longActual = String.valueOf(longitud);
				String latActual = String.valueOf(latitud);
				String longCt = "00.00";
				String latCt = "00.00";

				// Building Parameters
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				// Parameter names and order match SosAlarm and ConfirmOkAlarm, which post to the
				// same create_alarm endpoint.
				params.add(new BasicNameValuePair("tipoAlarma", tipoAlarma));
				params.add(new BasicNameValuePair("momento", momento));
				params.add(new BasicNameValuePair("datoAbonado", datoAbonado));
				params.add(new BasicNameValuePair("botonSos", botonSos));
				params.add(new BasicNameValuePair("bateriaBaja", bateriaBaja));
				params.add(new BasicNameValuePair("temperaturaBateria", temperaturaBateria));
				params.add(new BasicNameValuePair("cambioAcelerometro", cambioAcelerometro));
				params.add(new BasicNameValuePair("estadoOk", estadoOk));
				params.add(new BasicNameValuePair("longActual", longActual));

				params.add(new BasicNameValuePair("latActual", latActual));
				params.add(new BasicNameValuePair("longCt", longCt));
				params.add(new BasicNameValuePair("latCt", latCt));

				//EL ENVIO VA EN OTRO HILO, FUERA DEL HILO PRINCIPAL
				new Thread(new Runnable() { public void run() {
				// getting JSON Object
				JSONObject json = jsonParser.makeHttpRequest(url_create_alarm, "POST", params);

				// check log cat fro response
				Log.i("Create Response", json.toString());

				// check for success tag
				try {

					// No reachability loop runs before this post, unlike SosAlarm, so the request
					// is tried once. A reply without "success" ends in the JSONException catch and
					// is only logged.
					int success = json.getInt(TAG_SUCCESS);

					if (success == 1) {
						// The refresh is requested only when the server reported success.
						new getLastAlarm().execute();
					} else {
						System.out.println("error al crear la alarma");

					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				} }).start();




			}
			else{
				//ACTUALIZACION DEL ESTADO DE LA ALARMA DE LA ACTIVIDAD PRINCIPAL
				new getLastAlarm().execute();
			}
		}
	};

	//RECEIVER PARA EL FILTRO LOCALBROADCAST DE ULTIMA ALARMA.
	private BroadcastReceiver mLastAlarmReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Each delivery re-queries the server; no alarm data is taken from the intent itself.
			if (intent.getAction().equals(LAST_ALARM)) {
				//ACTUALIZACION DE LA ACTIVIDAD PRINCIPAL
				new getLastAlarm().execute();
			}
		}
	};

	@SuppressWarnings("unused")
	@SuppressLint("SimpleDateFormat")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The SOS receiver is global because it is bound to INTENT_FILTER through
		// registerReceiver, while the last-alarm and polling-error receivers go through
		// LocalBroadcastManager. onDestroy releases each one through the manager that registered
		// it.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.service_activation);

		//REGISTRAMOS EL RECEIVER PARA EL BOTÓN DE SOS AL PULSARLO DESDE LA BARRA DE NOTIFICACION.
		registerReceiver(mSosButtReceiver, new IntentFilter(INTENT_FILTER));

		LocalBroadcastManager bManager = LocalBroadcastManager.getInstance(this);
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(LAST_ALARM);
		bManager.registerReceiver(mLastAlarmReceiver, intentFilter);

		//LINKAMOS LAS VARIABLES A LOS OBJETOS
		serviceOnOff = (Switch) findViewById(R.id.switchPasive);
		serviceOk = (Button) findViewById(R.id.buttonOK);
		serviceSos = (Button) findViewById(R.id.buttonSOS);
		infoLastAlarm = (TextView) findViewById(R.id.lastAlarmInfo);
		periodoLaboral = (TextView) findViewById (R.id.switchTitle);
		pollingError = (TextView) findViewById(R.id.pollingError);
		// pollingError is assigned above before this registration because onReceive uses it.
		LocalBroadcastManager.getInstance(this).registerReceiver(
				mPollingErrorReceiver = new BroadcastReceiver() {

					@Override
					public void onReceive(Context context, Intent intent) {
						// A missing "visible" extra defaults to 1, so a bare "POLLING ERROR"
						// broadcast shows the label; only an explicit value other than 1 hides it.
						if( intent.getIntExtra("visible", 1)==1) 
							pollingError.setVisibility(TextView.VISIBLE);
						else
							pollingError.setVisibility(TextView.INVISIBLE);
						
					}
				}, new IntentFilter("POLLING ERROR")
				);

		// Starts filling the last-alarm text at once; the result reaches the view later, on the UI
		// thread.
		new getLastAlarm().execute();

		//COMPROBACION DEL ESTADO Y ASIGNACION DE LAS COORDENADAS GPS
		_getLocation();

		if ((longitud == -1) & (latitud == -1)){
			_getLocationW3();
		}

		// Default preferences are the same store the tasks and receivers read. The string defaults
		// below apply when a key was never saved.
		prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		//VARIABLES DE CONFIGURACION EXTRAIDAS DE SHARED PREFERENCES
		String valorServicio = prefs.getString("servicio", "");
		// With no saved values, the literal "NULL" becomes the subscriber id sent to the server
		// and the URL parsed below.
		valorAbonado = prefs.getString("abonado", "NULL");
		valorUrl  = prefs.getString("url", "NULL");
		String valorBateria = prefs.getString("bateria", "1000");
		String valorAcelerometro = prefs.getString("acelerometro", "30");
		String valorPolling = prefs.getString("polling", "30");


		Log.i("PREF","ABONADO "+valorAbonado);
		Log.i("PREF","URL "+ valorUrl);
		Log.i("PREF","BATERIA "+ valorBateria);
		Log.i("PREF","ACELEROMETRO "+ valorAcelerometro);
		Log.i("PREF","POLLING "+ valorPolling);

		// Shown until the worker below ends. Its error branches and its success path dismiss it on
		// the UI thread, and onResume's worker reuses this instance; setCancelable(true) also lets
		// the user close it.
		pDialog = new ProgressDialog(ServiceActivation.this);
		pDialog.setMessage("Verificando datos");
		pDialog.setIndeterminate(false);
		pDialog.setCancelable(true);
		pDialog.show();
		// Runs off the UI thread because it opens a network stream; dialogs are posted back with
		// runOnUiThread.
		Runnable r = new Runnable() {
			public void run() {  

				URL url = null;
				// A bad URL leaves url null, which is rethrown below as MalformedURLException, a
				// subclass of IOException. Example: with no saved "url" the text "NULL" has no
				// protocol, parsing fails here, and the IOException branch shows the
				// communication-error dialog.
				try {
					url = new URL(valorUrl);
				} catch (MalformedURLException e) {
					e.printStackTrace();

				}

				// setFeature failures are only logged, so parsing goes on with the platform
				// parser's own entity handling.
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				try {
					//SIN ENTIDADES EXTERNAS EN EL XML; EL PARSER PUEDE NO SOPORTAR ESTAS OPCIONES
					dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
					dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				} catch (ParserConfigurationException e) {
					e.printStackTrace();
				}
				// Stays null if the builder cannot be created; the check below then ends the
				// thread after the error dialog was posted.
				DocumentBuilder db = null;
				try {
					db = dbf.newDocumentBuilder();
				} catch (ParserConfigurationException e) {
					e.printStackTrace();
					runOnUiThread (new Runnable() {
						@Override
						public void run() {
							pDialog.dismiss();
							new AlertDialog.Builder(ServiceActivation.this)
							.setIcon(android.R.drawable.ic_dialog_alert)
							.setTitle(" ¡ERROR!")
							.setMessage("No se puede acceder a los datos de configuración de la aplicación")
							.setNeutralButton("Cerrar", null)
							.show();
						}
					});

				}
				catch (Exception e) {
					e.printStackTrace();
					runOnUiThread (new Runnable() {
						@Override
						public void run() {
							pDialog.dismiss();
							new AlertDialog.Builder(ServiceActivation.this)
							.setIcon(android.R.drawable.ic_dialog_alert)
							.setTitle(" ¡ERROR!")
							.setMessage("No se puede acceder a los datos de configuración de la aplicación")
							.setNeutralButton("Cerrar", null)
							.show();
						}
					});
				}
				if (db == null) {
					return;
				}
				Document doc = null;
				try {
					if (url == null) {
						throw new MalformedURLException(valorUrl);
					}
					// Parse and stream failures both leave doc null. SAXException means the
					// content is not well-formed XML; IOException covers connection failures and
					// the rethrown bad URL.
					doc = db.parse(new InputSource(url.openStream()));
				} catch (SAXException e) {
					e.printStackTrace();
					runOnUiThread (new Runnable() {
						@Override
						public void run() {
							pDialog.dismiss();
							new AlertDialog.Builder(ServiceActivation.this)
							.setIcon(android.R.drawable.ic_dialog_alert)
							.setTitle(" ¡ERROR!")
							.setMessage("El fichero de valores de configuración de la aplicación no es válido")
							.setNeutralButton("Cerrar", null)
							.show();
						}
					});

				} catch (IOException e) {
					e.printStackTrace();
					runOnUiThread (new Runnable() {
						@Override
						public void run() {
							pDialog.dismiss();
							new AlertDialog.Builder(ServiceActivation.this)
							.setIcon(android.R.drawable.ic_dialog_alert)
							.setTitle(" ¡ERROR!")
							.setMessage("Existe un problema de comunicación de datos\n\nRevise la URL de acceso")
							.setNeutralButton("Cerrar", null)
							.show();
						}
					});

				}
				if (doc == null) {
					return;
				}

				doc.getDocumentElement().normalize();

				NodeList bateriaData = doc.getElementsByTagName("max_temp_bateria"); 
				NodeList acelerometroData = doc.getElementsByTagName("max_a_inercia"); 
				NodeList pollingData = doc.getElementsByTagName("t_polling_minutos"); 

				// Only the first element with each name is used, wherever it sits in the document;
				// later duplicates are ignored.
				Node bat = bateriaData.item(0); 
				Node acel = acelerometroData.item(0); 
				Node poll = pollingData.item(0);
				// If any one of the three is missing, the whole file is rejected, so the
				// preferences never receive a partial set.
				if (bat == null || acel == null || poll == null) {
					runOnUiThread (new Runnable() {
						@Override
						public void run() {
							pDialog.dismiss();
							new AlertDialog.Builder(ServiceActivation.this)
							.setIcon(android.R.drawable.ic_dialog_alert)
							.setTitle(" ¡ERROR!")
							.setMessage("El fichero de valores de configuración de la aplicación no es válido")
							.setNeutralButton("Cerrar", null)
							.show();
						}
					});
					return;
				}

				// Values are stored as raw text, surrounding whitespace included, with no numeric
				// check.
				valorBat = bat.getTextContent();
				valorAcel = acel.getTextContent();
				valorPoll = poll.getTextContent();

				//GUARDAMOS EN PREFS LOS VALORES DE CONFIG MODIFICABLES
				SharedPreferences.Editor editor = prefs.edit();

				// Subscriber id and URL are written back unchanged from the values read in
				// onCreate; only the three server values can change here.
				editor.putString("abonado", valorAbonado);
				editor.putString("url", valorUrl);
				editor.putString("bateria", valorBat);
				editor.putString("acelerometro", valorAcel);
				editor.putString("polling", valorPoll);
				// commit writes synchronously on this worker thread, so the log reads below see
				// the new values.
				editor.commit();

				Log.i("ARRAYLIST_PREFS",prefs.getString("abonado", "NULL"));
				Log.i("ARRAYLIST_PREFS",prefs.getString("url", "NULL"));
				Log.i("ARRAYLIST_PREFS",prefs.getString("bateria", "NULL"));
				Log.i("ARRAYLIST_PREFS",prefs.getString("acelerometro", "NULL"));
				Log.i("ARRAYLIST_PREFS",prefs.getString("polling", "NULL"));




				runOnUiThread (new Runnable() {
					@Override
					public void run() {
						pDialog.dismiss(); 
					}
				});

			}   
		};
		// The download runs alongside the service setup below; onCreate does not wait for it.
		new Thread (r).start();



		//ARRANQUE DEL SERVICIO SEGUN PREFERENCIAS
		if (valorServicio.equals("activo")){

			// Active mode: the passive service is stopped unconditionally before the active one
			// starts.
			final Intent intentPasive = new Intent(this, PasiveService.class);
			final Intent intentActive = new Intent(this, ActiveService.class);
			serviceOnOff.setChecked(true);
			periodoLaboral.setText("PERIODO LABORAL ACTIVADO");

			//ARRANCAMOS EL SERVICIO ACTIVE Y PARAMOS EL PASIVE EN CASO DE QUE ESTE ARRANCADO
			stopService(intentPasive);
			startService(intentActive);

			// If the passive service is still listed after stopService, it is stopped again and
			// the server is told that polling is off.
			if(isMyServiceRunning(PasiveService.class)){
				stopService(intentPasive);
				new SendPollingOFF().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}

			if(!(isMyServiceRunning(ActiveService.class))){
				startService(intentActive);
			}

		}

		// Passive mode sends the polling-off notice only when it has to start the passive service;
		// if that service was already running, nothing is sent.
		if (valorServicio.equals("pasivo")){

			final Intent intentPasive = new Intent(this, PasiveService.class);
			final Intent intentActive = new Intent(this, ActiveService.class);
			serviceOnOff.setChecked(false);
			periodoLaboral.setText("PERIODO LABORAL DESACTIVADO");
			//ARRANCAMOS EL SERVICIO PASIVE Y PARAMOS EL ACTIVE EN CASO DE QUE ESTE ARRANCADO
			if(isMyServiceRunning(ActiveService.class)){
				stopService(intentActive);
			}

			if(!(isMyServiceRunning(PasiveService.class))){
				startService(intentPasive);
				new SendPollingOFF().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		}
		
		// An empty value, which is also the result when "servicio" was never saved, stops both
		// services. Values other than "activo", "pasivo" and "" match no branch and leave the
		// services as they are.
		if (valorServicio.equals("")){

			final Intent intentPasive = new Intent(this, PasiveService.class);
			final Intent intentActive = new Intent(this, ActiveService.class);
			
			periodoLaboral.setText("NINGUN SERVICIO INICIADO");
			
			//PARAMOS EL ACTIVE EN CASO DE QUE ESTE ARRANCADO
			if(isMyServiceRunning(ActiveService.class)){
				stopService(intentActive);
			}
			//PARAMOS EL PASIVE EN CASO DE QUE ESTE ARRANCADO
			if(isMyServiceRunning(PasiveService.class)){
				stopService(intentPasive);
				new SendPollingOFF().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		}

		//ACTUALIZACION DEL ESTADO MOSTRADO SEGUN LOS SERVICIOS EN MARCHA
		if(isMyServiceRunning(ActiveService.class)){
			// The final display depends on what is actually running and overrides the switch and
			// title set above. With active running, or nothing running, the switch is unchecked;
			// otherwise (passive running) it is checked. It runs before the listener is attached,
			// so these setChecked calls start or stop nothing.
			serviceOnOff.setChecked(false);
			periodoLaboral.setText("PERIODO LABORAL ACTIVADO");
		} else if (!(isMyServiceRunning(ActiveService.class)) && (!(isMyServiceRunning(PasiveService.class)))){
			serviceOnOff.setChecked(false);
			periodoLaboral.setText("NINGUN SERVICIO INICIADO");
		} else {
			serviceOnOff.setChecked(true);
			periodoLaboral.setText("PERIODO LABORAL DESACTIVADO");
		}

		//CONFIGURACION DEL BOTÓN ON/OFF
		serviceOnOff.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Checked selects passive mode; unchecked selects active mode.
				if(isChecked){
					final Intent intentPasive = new Intent(ServiceActivation.this, PasiveService.class);
					final Intent intentActive = new Intent(ServiceActivation.this, ActiveService.class);

					//PARAMOS EL ACTIVE EN CASO DE ESTAR CORRIENDO Y ARRANCAMOS EL PASIVE
					if(isMyServiceRunning(ActiveService.class)){
						stopService(intentActive);

						// Leaving active mode is the one switch change that sends the polling-off
						// notice.
						new SendPollingOFF().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						periodoLaboral.setText("PERIODO LABORAL DESACTIVADO");

					}
					if(!(isMyServiceRunning(PasiveService.class))){
						startService(intentPasive);
						periodoLaboral.setText("PERIODO LABORAL DESACTIVADO");
					}
				}else{
					final Intent intentPasive = new Intent(ServiceActivation.this, PasiveService.class);
					final Intent intentActive = new Intent(ServiceActivation.this, ActiveService.class);
					//PARAMOS EL PASIVE EN CASO DE ESTAR CORRIENDO Y ARRANCAMOS EL ACTIVE
					if(isMyServiceRunning(PasiveService.class)){
						stopService(intentPasive);
						periodoLaboral.setText("PERIODO LABORAL ACTIVADO");

					}
					// Starting active mode checks for a fix. Without one from GPS, the user is
					// asked to enable the GPS sensor and the network provider is tried.
					if(!(isMyServiceRunning(ActiveService.class))){
						startService(intentActive);
						periodoLaboral.setText("PERIODO LABORAL ACTIVADO");
						_getLocation();
						if((latitud == -1) && (longitud == -1)){
							onActiveServiceActivation();
							_getLocationW3();
						}
					}
				}


			}
		}); 

		//CONFIGURACION DEL BOTÓN OK
		serviceOk.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// With the serial executor that AsyncTask.execute uses, getLastAlarm runs only
				// after ConfirmOkAlarm, including its wait for the server, has finished, so the
				// refresh follows the post.
				new ConfirmOkAlarm().execute();
				new getLastAlarm().execute();

				// Any alarm sound still playing is stopped at once, without waiting for the post's
				// result.
				if (isMyServiceRunning(SoundService.class)){
					Intent stopIntent = new Intent(ServiceActivation.this, SoundService.class);
					stopService(stopIntent);
				}
			}
		});

		//CONFIGURACION DEL BOTÓN SOS
		serviceSos.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Same ordering as the OK button: the refresh waits behind SosAlarm on the serial
				// executor.
				new SosAlarm().execute();
				new getLastAlarm().execute();
			}
		});

	}


	@Override
	protected void onPause() {
		super.onPause();



	}

	@Override
	protected void onResume() {
		// Repeats the onCreate configuration download on every resume, using the valorUrl and
		// valorAbonado read in onCreate. On first launch it runs right after onCreate, so two
		// downloads may overlap and write the same keys.
		super.onResume();

		new Thread (new Runnable() {
			public void run() {  
				URL url = null;
				try {
					url = new URL(valorUrl);
				} catch (MalformedURLException e) {
					e.printStackTrace();
				}

				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				try {
					//SIN ENTIDADES EXTERNAS EN EL XML; EL PARSER PUEDE NO SOPORTAR ESTAS OPCIONES
					dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
					dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				} catch (ParserConfigurationException e) {
					e.printStackTrace();
				}
				DocumentBuilder db = null;
				try {
					db = dbf.newDocumentBuilder();
				} catch (ParserConfigurationException e) {
					e.printStackTrace();
					runOnUiThread (new Runnable() {
						@Override
						public void run() {
							// pDialog is the instance built in onCreate, which always runs before
							// onResume, so it is non-null here; this worker never shows it.
							pDialog.dismiss();
							new AlertDialog.Builder(ServiceActivation.this)
							.setIcon(android.R.drawable.ic_dialog_alert)
							.setTitle(" ¡ERROR!")
							.setMessage("No se puede acceder a los datos de configuración de la aplicación")
							.setNeutralButton("Cerrar", null)
							.show();
						}
					});

				}
				catch (Exception e) {
					e.printStackTrace();
					runOnUiThread (new Runnable() {
						@Override
						public void run() {
							pDialog.dismiss();
							new AlertDialog.Builder(ServiceActivation.this)
							.setIcon(android.R.drawable.ic_dialog_alert)
							.setTitle(" ¡ERROR!")
							.setMessage("No se puede acceder a los datos de configuración de la aplicación")
							.setNeutralButton("Cerrar", null)
							.show();
						}
					});
				}
				if (db == null) {
					return;
				}
				Document doc = null;
				try {
					if (url == null) {
						throw new MalformedURLException(valorUrl);
					}
					doc = db.parse(new InputSource(url.openStream()));
				} catch (SAXException e) {
					e.printStackTrace();
					runOnUiThread (new Runnable() {
						@Override
						public void run() {
							pDialog.dismiss();
							new AlertDialog.Builder(ServiceActivation.this)
							.setIcon(android.R.drawable.ic_dialog_alert)
							.setTitle(" ¡ERROR!")
							.setMessage("El fichero de valores de configuración de la aplicación no es válido")
							.setNeutralButton("Cerrar", null)
							.show();
						}
					});

				} catch (IOException e) {
					e.printStackTrace();
					runOnUiThread (new Runnable() {
						@Override
						public void run() {
							pDialog.dismiss();
							new AlertDialog.Builder(ServiceActivation.this)
							.setIcon(android.R.drawable.ic_dialog_alert)
							.setTitle(" ¡ERROR!")
							.setMessage("Existe un problema de comunicación de datos\n\nRevise la URL de acceso")
							.setNeutralButton("Cerrar", null)
							.show();
						}
					});

				}
				if (doc == null) {
					return;
				}

				doc.getDocumentElement().normalize();

				NodeList bateriaData = doc.getElementsByTagName("max_temp_bateria"); 
				NodeList acelerometroData = doc.getElementsByTagName("max_a_inercia"); 
				NodeList pollingData = doc.getElementsByTagName("t_polling_minutos"); 

				Node bat = bateriaData.item(0); 
				Node acel = acelerometroData.item(0); 
				Node poll = pollingData.item(0);
				if (bat == null || acel == null || poll == null) {
					runOnUiThread (new Runnable() {
						@Override
						public void run() {
							pDialog.dismiss();
							new AlertDialog.Builder(ServiceActivation.this)
							.setIcon(android.R.drawable.ic_dialog_alert)
							.setTitle(" ¡ERROR!")
							.setMessage("El fichero de valores de configuración de la aplicación no es válido")
							.setNeutralButton("Cerrar", null)
							.show();
						}
					});
					return;
				}

				valorBat = bat.getTextContent();
				valorAcel = acel.getTextContent();
				valorPoll = poll.getTextContent();

				//GUARDAMOS EN PREFS LOS VALORES DE CONFIG MODIFICABLES
				SharedPreferences.Editor editor = prefs.edit();

				editor.putString("abonado", valorAbonado);
				editor.putString("url", valorUrl);
				editor.putString("bateria", valorBat);
				editor.putString("acelerometro", valorAcel);
				editor.putString("polling", valorPoll);
				editor.commit();

				Log.i("ARRAYLIST_PREFS",prefs.getString("abonado", "NULL"));
				Log.i("ARRAYLIST_PREFS",prefs.getString("url", "NULL"));
				Log.i("ARRAYLIST_PREFS",prefs.getString("bateria", "NULL"));
				Log.i("ARRAYLIST_PREFS",prefs.getString("acelerometro", "NULL"));
				Log.i("ARRAYLIST_PREFS",prefs.getString("polling", "NULL"));




				runOnUiThread (new Runnable() {
					@Override
					public void run() {
						pDialog.dismiss(); 
					}
				});
			}
		}).start();

		// Refreshes the last alarm on every return to the screen.
		new getLastAlarm().execute();
	}

	@Override
	protected void onStop() {
		super.onStop();

	}

	@Override
	public void onDestroy() {
		//AL LLAMARSE EL ONDESTROY PODRIA NO HABERSE DESTRUIDO EL BR DEL BOTON SOS
		unregisterReceiver(mSosButtReceiver);
		// Removing the location listeners ends the zero-interval updates requested by _getLocation
		// and _getLocationW3.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mLastAlarmReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mPollingErrorReceiver);
		LocationManager locManager = (LocationManager)this.getSystemService(Context.LOCATION_SERVICE);
		if (escuchaGps != null) locManager.removeUpdates(escuchaGps);
		if (escuchaRedes != null) locManager.removeUpdates(escuchaRedes);
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// disable going back to the Main_Screen
		Intent startMain = new Intent(Intent.ACTION_MAIN);
		// Sends the user to the home screen instead of finishing, so Back does not destroy this
		// activity.
		startMain.addCategory(Intent.CATEGORY_HOME); 
		startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
		startActivity(startMain);
	}

	//----- MANDAR POLLING OFF AL SERVIDOR ----//
	//SE LANZA EN EL POOL DE HILOS: SU BUCLE DE REINTENTO NO DEBE PARAR LAS DEMAS TAREAS

	class SendPollingOFF extends AsyncTask<String, String, String> {

		/**
		 * The timestamp is taken on the UI thread when the task starts, not when the server
		 * becomes reachable, so after a long wait the earlier time is sent.
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			//OBTENCIÓN DE FECHA
			localTime = getDateTime();

		}

		@Override
		protected String doInBackground(String... args) {
			// Preferences are re-read here so the values reflect the latest commit, including one
			// made by the configuration download.
			prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			String id_abonado = prefs.getString("abonado", "NULL");
			String momento = localTime;
			// Fixed "NO" marks polling as off; the stored polling interval goes along as the
			// reference frequency, "30" if none was saved.
			String activo = "NO";
			String frecuencia_ref = prefs.getString("polling", "30");


			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("id_abonado", id_abonado));
			params.add(new BasicNameValuePair("momento", momento));
			params.add(new BasicNameValuePair("activo", activo));
			params.add(new BasicNameValuePair("frecuencia_ref", frecuencia_ref));
			//BUCLE DE REINTENTO HASTA PODER ABRIR EL SOCKET CON EL SERVIDOR
			//-------------------------------------------------------------
			while(true) {
				// Blocks until a TCP connection to the server on port 80 succeeds, then closes it
				// at once; the socket only proves the server is reachable. Example: with the
				// server down for 12 s and quick failures, three attempts fail, each followed by a
				// 5000 ms sleep, before the POST. There is no upper bound while the server stays
				// unreachable.
				try {
					Log.i("Create Response", "reintento");
					Socket sock = new Socket(servidor, 80);
					sock.close();
					if(sock != null){
						break;
					}
				} catch (IOException e2) {
					try {
						// An interrupt is only logged, so the loop keeps retrying.
						Thread.sleep(5000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

				}
			}
			//-------------------------------------------------------------

			// getting JSON Object
			JSONObject json = jsonParser.makeHttpRequest(url_info_polling, "POST", params);

			// check log cat fro response
			Log.i("Create Response", json.toString());

			// check for success tag
			try {

				// The result is only logged; the POST itself is not retried.
				int success = json.getInt(TAG_SUCCESS);

				if (success == 1) {
					System.out.println("Info de polling enviada O.K.");
				} else {
					System.out.println("error al realizar el polling");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return null;
		}
		protected void onPostExecute(String file_url) {
		}

	}

	//   ------- EVENTO DE SOS ENVIO DE ALARMA AL SERVIDOR ------ 
	class SosAlarm extends AsyncTask<String, String, String> {

		/**
		 * Location and time are captured on the UI thread before doInBackground reads them from
		 * the shared fields.
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			//LOCATION UPDATE PARA EL GPS
			_getLocation();
			if ((longitud == -1) & (latitud == -1)){
				_getLocationW3();
			}

			//OBTENCIÓN DE FECHA
			localTime = getDateTime();

		}

		@Override
		protected String doInBackground(String... args) {
			// SOS payload: botonSos "1", estadoOk "0", current coordinates as text (for example
			// "-1.0" with no fix), and reference coordinates fixed at "00.00".
			prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			//VALORES DE LA ALARMA SOS	
			String tipoAlarma = "E120";
			String momento = localTime;
			String datoAbonado = prefs.getString("abonado", "NULL");
			String botonSos = "1";
			String bateriaBaja = "0";
			String temperaturaBateria = "0";
			String cambioAcelerometro = "0";
			String estadoOk = "0";
			String longActual = String.valueOf(longitud);
			String latActual = String.valueOf(latitud);

			String longCt = "00.00";
			String latCt = "00.00";

			// Building Parameters
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("tipoAlarma", tipoAlarma));
			params.add(new BasicNameValuePair("momento", momento));
			params.add(new BasicNameValuePair("datoAbonado", datoAbonado));
			params.add(new BasicNameValuePair("botonSos", botonSos));
			params.add(new BasicNameValuePair("bateriaBaja", bateriaBaja));
			params.add(new BasicNameValuePair("temperaturaBateria", temperaturaBateria));
			params.add(new BasicNameValuePair("cambioAcelerometro", cambioAcelerometro));
			params.add(new BasicNameValuePair("estadoOk", estadoOk));
			params.add(new BasicNameValuePair("longActual", longActual));

			params.add(new BasicNameValuePair("latActual", latActual));
			params.add(new BasicNameValuePair("longCt", longCt));
			params.add(new BasicNameValuePair("latCt", latCt));


			//BUCLE DE REINTENTO HASTA PODER ABRIR EL SOCKET CON EL SERVIDOR
			//-------------------------------------------------------------
			while(true) {
				try {
					Log.i("Create Response", "reintento");
					// Same reachability wait as SendPollingOFF. Since execute() runs tasks one at
					// a time, any task queued after this one waits for it as well.
					Socket sock = new Socket(servidor, 80);
					sock.close();
					if(sock != null){
						break;
					}
				} catch (IOException e2) {
					try {
						Thread.sleep(5000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

				}
			}
			//-------------------------------------------------------------

			// getting JSON Object
			JSONObject json = jsonParser.makeHttpRequest(url_create_alarm, "POST", params);
			//CUANDO EL SERVICIO ACTIVE SE ENCUENTRA ENCENDIDO SE ENCIENDE EL SERVICIO DE SONIDO
			if(isMyServiceRunning(ActiveService.class) && (!(isMyServiceRunning(SoundService.class)))){
				// Sound starts after the POST whatever its result, but only while a monitoring
				// service runs.
				Intent startIntent = new Intent(ServiceActivation.this, SoundService.class);
				startService(startIntent);
			}

			//CUANDO EL SERVICIO PASIVE SE ENCUENTRA ENCENDIDO SE ENCIENDE EL SERVICIO DE SONIDO
			if(isMyServiceRunning(PasiveService.class) && (!(isMyServiceRunning(SoundService.class)))){
				Intent startIntent = new Intent(ServiceActivation.this, SoundService.class);
				startService(startIntent);
			}

			// check log cat fro response
			Log.i("Create Response", json.toString());

			// check for success tag
			try {

				// A reply without "success" lands in the catch and is only logged.
				int success = json.getInt(TAG_SUCCESS);

				if (success == 1) {
					System.out.println("Notificación de sos enviada");

				} else {
					System.out.println("error al crear la alarma");

				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return null;
		}
		protected void onPostExecute(String file_url) {

		}

	}

	//OK ALARM TO SERVER
	class ConfirmOkAlarm extends AsyncTask<String, String, String> {

		/**
		 * Same flow as SosAlarm, but the payload is type "ESTADO_OK" with estadoOk "1" and
		 * botonSos "0", and a rejected reply is also shown to the user.
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			//LOCATION UPDATE PARA EL GPS
			_getLocation();
			if ((longitud == -1) & (latitud == -1)){
				_getLocationW3();
			}

			//OBTENCIÓN DE FECHA
			localTime = getDateTime();

		}

		@Override
		protected String doInBackground(String... args) {
			prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			//VALORES DE LA ALARMA OK	
			String tipoAlarma = "ESTADO_OK";
			String momento = localTime;
			String datoAbonado = prefs.getString("abonado", "NULL");
			String botonSos = "0";
			String bateriaBaja = "0";
			String temperaturaBateria = "0";
			String cambioAcelerometro = "0";
			String estadoOk = "1";
			String longActual = String.valueOf(longitud);
			String latActual = String.valueOf(latitud);

			String longCt = "00.00";
			String latCt = "00.00";

			// Building Parameters
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("tipoAlarma", tipoAlarma));
			params.add(new BasicNameValuePair("momento", momento));
			params.add(new BasicNameValuePair("datoAbonado", datoAbonado));
			params.add(new BasicNameValuePair("botonSos", botonSos));
			params.add(new BasicNameValuePair("bateriaBaja", bateriaBaja));
			params.add(new BasicNameValuePair("temperaturaBateria", temperaturaBateria));
			params.add(new BasicNameValuePair("cambioAcelerometro", cambioAcelerometro));
			params.add(new BasicNameValuePair("estadoOk", estadoOk));
			params.add(new BasicNameValuePair("longActual", longActual));

			params.add(new BasicNameValuePair("latActual", latActual));
			params.add(new BasicNameValuePair("longCt", longCt));
			params.add(new BasicNameValuePair("latCt", latCt));

			//BUCLE DE REINTENTO HASTA PODER ABRIR EL SOCKET CON EL SERVIDOR
			//-------------------------------------------------------------
			while(true) {
				try {
					Log.i("Create Response", "reintento");
					Socket sock = new Socket(servidor, 80);
					sock.close();
					if(sock != null){
						break;
					}
				} catch (IOException e2) {
					try {
						Thread.sleep(5000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

				}
			}
			//-------------------------------------------------------------

			// getting JSON Object
			JSONObject json = jsonParser.makeHttpRequest(url_create_alarm, "POST", params);
			// check log cat fro response
			Log.i("Create Response", json.toString());

			// check for success tag
			try {

				int success = json.getInt(TAG_SUCCESS);

				if (success == 1) {
					System.out.println("Notificación de estado O.K. enviada");


				} else {
					System.out.println("error al crear la alarma");

					// Toast needs the UI thread, hence runOnUiThread from doInBackground.
					runOnUiThread (new Runnable() {
						@Override
						public void run() {
							Toast.makeText(getApplicationContext(), "ERROR al enviar la alarma",
									Toast.LENGTH_LONG).show();           
						}
					});
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return null;
		}
		protected void onPostExecute(String file_url) {

		}

	}

	//    Background Async Task que consulta la ultima alarma del abonado
	class getLastAlarm extends AsyncTask<String, String, String> {

		/**
		 * Posts only the subscriber id to the last-alarm endpoint and shows "datetime - alarm"
		 * from the reply.
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();

		}

		/**
		 * Pide la ultima alarma al servidor y la muestra en pantalla
		 * */
		protected String doInBackground(String... args) {
			// Building Parameters
			prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			// Preferences are re-read on each run, so a subscriber id saved after onCreate is
			// used.
			String datoAbonado = prefs.getString("abonado", "NULL");
			Log.i("Abonado LAST ALARM",datoAbonado);
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("datoAbonado", datoAbonado));

			// getting JSON string from URL
			JSONObject json = jsonParser.makeHttpRequest(url_request_alarm, "POST", params);

			// Check your log cat for JSON reponse
			Log.i("Create Response LAST ALARM", json.toString());

			try {
				// Checking for SUCCESS TAG
				int success = json.getInt(TAG_SUCCESS);
				// alarm and datetime are read before success is checked. A reply missing either
				// key goes to the catch and leaves the text unchanged, even when success is 1.
				alarma = json.getString(TAG_ALARM);
				datetime = json.getString(TAG_DATETIME);


				if (success == 1) {

					// The posted Runnable reads the alarma and datetime fields when it runs;
					// TextView changes must happen on the UI thread.
					runOnUiThread (new Runnable() {
						@Override
						public void run() {
							infoLastAlarm.setText(datetime + " - " + alarma);
						} 
					});

				} else {
					System.out.println("error al actualizar la última alarma");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return null;
		}

		/**
		 * Nothing left to do here, since doInBackground already posted the UI update.
		 */
		protected void onPostExecute(String file_url) {
		}

	}

}
