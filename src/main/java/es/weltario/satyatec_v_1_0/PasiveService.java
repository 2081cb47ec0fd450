/*
 * Runs in the background, watching the accelerometer and a local SOS broadcast, and on either
 * trigger posts an alarm to the create_alarm endpoint on the alarm server. onCreate registers the
 * SOS receiver. onStart records the service mode, clears the last-accelerometer timestamp,
 * registers the accelerometer listener and takes a first location fix. onDestroy unregisters the
 * sensor listener, the receiver and any location listeners. Both triggers share the static
 * latitud/longitud, filled by _getLocation from GPS or, when that yields -1/-1, by _getLocationW3
 * from the network provider. Each alarm is sent from a new thread that retries a port-80
 * connection every 5 seconds until one opens, then posts, sends a LAST_ALARM local broadcast and
 * starts SoundService.
 */
package es.weltario.satyatec_v_1_0;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.IOException;
import java.net.Socket;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class PasiveService extends Service{
	
	/*
	 * SENSORES
	 * */
	private final float LOWERTHRESHOLD = 3.0f;
	/**
	 * Decays by 0.9 on every event and adds the latest change in magnitude, e.g. 1.0 followed by a
	 * delta of 0.5 gives 0.9 + 0.5 = 1.4.
	 */
	private float mAccel; // acceleration apart from gravity
	/**
	 * Magnitude sqrt(x²+y²+z²) in m/s², about 9.8 with the phone at rest. It is the value compared
	 * with the 3.0 free-fall threshold and with the "acelerometro" preference.
	 */
	private float mAccelCurrent; // current acceleration including gravity
	private float mAccelLast; // last acceleration including gravity
	/**
	 * Per-axis readings from the previous event, seeded by the first event while mInitialized is
	 * false.
	 */
	private float mLastX;
	private float mLastY;
	private float mLastZ;
	/**
	 * Per-axis changes smaller than this are zeroed, e.g. a change of 1.5 becomes 0.
	 */
	private final float NOISE = 2.0f;
	private SensorManager mSensorManager;
	/**
	 * False from onCreate until the first accelerometer event seeds mLastX/Y/Z.
	 */
	private boolean mInitialized;
	private SensorEventListener mSensorListener;
	/**
	 * Overwritten by each location lookup with the provider's last known fix, which may be null.
	 */
	Location location;
	/**
	 * Holds the single registered GPS and network listener, so a later lookup can replace it and
	 * onDestroy can remove it.
	 */
	LocationListener escuchaGps, escuchaRedes;
    /**
     * Static and shared by both alarm paths; -1 in both means no fix and is sent as "-1.0".
     */
    static double latitud = -1;
    static double longitud = -1;
    
	/**
	 * Set in onCreate and cleared in onDestroy, so isRunning reports whether a live instance
	 * exists.
	 */
	private static PasiveService instance = null;
	/**
	 * Action that mSosButtReceiver is registered for in onCreate.
	 */
	public final String INTENT_FILTER = "com.Toughshield.Main.SOSDown";
	/**
	 * Last timestamp produced by getDateTime; each alarm copies it into its "momento" field.
	 */
	String localTime;
	/**
	 * One parser reused by every alarm-sending thread started below.
	 */
	JSONParser jsonParser = new JSONParser();
	JSONParser jsonParserExt = new JSONParser();
	int control = 0;
	/**
	 * Key read from the server's JSON reply; the value 1 means the alarm was created.
	 */
	private static final String TAG_SUCCESS = "success";

	//*************************ALARMA ENVIADAADMIN
	//DIRECCION DEL SERVIDOR DE ALARMAS: PROPIEDAD "servidor" DEL SISTEMA
    private static String servidor = System.getProperty("servidor", "203.0.113.10");
    /**
     * Built once when the class loads, so changing the "servidor" property afterwards does not
     * change this URL.
     */
    private static String url_create_alarm="http://" + servidor + "/satyatec/create_alarm.php";
	BroadcastReceiver mReceiver;
	BroadcastReceiver mScreenStateReceiver;
	BroadcastReceiver mSosButtonReceiver; 

	/**
	 * Returning null means clients can only start this service, never bind to it.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	  /**
	   * Scans every running service and matches on fully qualified class name. Used so the
	   * accelerometer path does not restart a tone that is already playing.
	   */
	  private boolean isMyServiceRunning(Class<?> serviceClass) {
		    ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
		        if (serviceClass.getName().equals(service.service.getClassName())) {
		            return true;
		        }
		    }
		    return false;
		}
	
	/**
	 * True between onCreate and onDestroy of the current instance.
	 */
	public static boolean isRunning()
	{
		return instance != null;
	}
	@Override
	public void onCreate() {
		// Lifts the StrictMode thread checks for the calling thread, so disk or network calls made
		// there are not flagged.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);
		
		
		// Reset so that the first event after creation seeds the per-axis readings instead of
		// being compared with stale values.
		mInitialized = false;
		mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		
		// The receiver field is initialised at construction, before onCreate runs, so it is
		// already set here; onDestroy unregisters it.
		registerReceiver(mSosButtReceiver,new IntentFilter(INTENT_FILTER));
	
		System.out.println("Servicio PASIVO creado");
		instance = this;
	
	}

	@Override
	public void onDestroy() {
		
		//Eliminamos listeners del sensor de acelerometro...
		mSensorManager.unregisterListener(mSensorListener);
		// Pairs with the registration in onCreate.
		unregisterReceiver(mSosButtReceiver);
		LocationManager locationManager=(LocationManager)getSystemService(Context.LOCATION_SERVICE);
		// The null checks are needed because a location listener exists only after a lookup has
		// run.
		if (escuchaGps != null) locationManager.removeUpdates(escuchaGps);
		if (escuchaRedes != null) locationManager.removeUpdates(escuchaRedes);
		
		System.out.println("Servicio PASIVO destruido");
		instance = null;
	}

	/**
	 * Called for each start request. Each call builds a fresh listener into mSensorListener,
	 * registers it and takes a location fix.
	 */
	@Override
	public void onStart(Intent intent, int startid) {
		
		SharedPreferences setting = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()); 
		SharedPreferences.Editor editor = setting.edit();
		// "servicio" records that the passive mode is active. "ultimoacel" = "NULL" makes the
		// first impact after a start always send, since the 10-second check is skipped.
		editor.putString("servicio", "pasivo");
		editor.putString("ultimoacel", "NULL");
		editor.commit(); 
		
		
		//*********************************************************************************************
		//************************************************************************SENSOR DE ACELERACION*
		//*********************************************************************************************
		mSensorListener = new SensorEventListener() {

			// Runs on every accelerometer sample at SENSOR_DELAY_NORMAL. A reading at or above the
			// preference threshold may build and send an E208 alarm.
			@Override
			public void onSensorChanged(SensorEvent event) {
				
				Sensor sensor = event.sensor;
				if (sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
					float x = event.values[0];
					float y = event.values[1];
					float z = event.values[2];
					mAccelLast = mAccelCurrent;
					// Example: (0, 0, 9.81) gives 9.81; (3, 4, 12) gives sqrt(9+16+144) = 13.
					mAccelCurrent = (float) Math.sqrt(x * x + y * y + z * z);
					float delta = mAccelCurrent - mAccelLast;
					// mAccelLast is taken before mAccelCurrent is updated, so delta is this
					// sample's magnitude minus the previous sample's.
					mAccel = mAccel * 0.9f + delta; // perform low-cut filter

					// The first sample only seeds the axes; every later sample computes per-axis
					// deltas against the previous sample.
					if (!mInitialized) {
						mLastX = x;
						mLastY = y;
						mLastZ = z;
						mInitialized = true;
					} else {
						float deltaX = Math.abs(mLastX - x);
						float deltaY = Math.abs(mLastY - y);
						float deltaZ = Math.abs(mLastZ - z);
						// Example: x moving from 1.0 to 2.5 gives deltaX 1.5, which is zeroed for
						// being under 2.0.
						if (deltaX < NOISE)
							deltaX = 0.0f;
						if (deltaY < NOISE)
							deltaY = 0.0f;
						if (deltaZ < NOISE)
							deltaZ = 0.0f;
						mLastX = x;
						mLastY = y;
						mLastZ = z;

					}
					
					//OBTENEMOS LA SENSIBILIDAD DE LAS PREFERENCIAS, PARA COMPARARLA CON EL PARAMETRO DE ACELERACION ACTUAL OBTENIDO
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(PasiveService.this);
					// Read on every event, so a changed preference takes effect immediately. The
					// default "20" is parsed with Float.parseFloat below, so a non-numeric value
					// throws there.
					String acelRef = prefs.getString("acelerometro", "20");
					
					// SI ESTAMOS POR DEBAJO DEL UMBRAL INFERIOR (CAIDA LIBRE) SOLO LO REGISTRAMOS...
					
					if (mAccelCurrent < LOWERTHRESHOLD) {
						// Readings below 3.0 are only logged; readings between 3.0 and the
						// threshold do nothing at all.
						Log.i("SHAKE","FREE FALL..!! "+String.valueOf(mAccelCurrent));
						
						
					}
					//SI SUPERAMOS LA SENSIBILIDAD DE LAS PREFERENCIAS...
					else if(mAccelCurrent >= Float.parseFloat(acelRef)){
						// Example: with the default 20, a reading of 25 reaches this branch and 15
						// does not.
						Log.i("SHAKE","LANDING..!! "+String.valueOf(mAccelCurrent));
						
						//OBTENEMOS LA LOCALIZACION.
						_getLocation();
						// Falls back to the network provider only when GPS left both coordinates
						// at -1. The single & evaluates both sides but gives the same result as
						// &&.
						if (latitud==-1&longitud==-1) {
							_getLocationW3();
						}
						
						//OBTENEMOS LA HORA
						localTime = getDateTime();

						//DATOS PARA ENVIAR LA ALARMA
						String tipoAlarma = "E208";
						// Payload shared with the SOS path; this one differs in its type code,
						// botonSos "0" and cambioAcelerometro "1".
						String momento = localTime;
						String datoAbonado = prefs.getString("abonado", "NULL");
						String botonSos = "0";
						String bateriaBaja = "0";
						String temperaturaBateria = "0";
						String cambiosAcelerometro = "1";
						String estadoOk = "0";
						// With no fix these become "-1.0".
						String longActual = String.valueOf(longitud);
						String latActual = String.valueOf(latitud);
						String longCt = "00.00";
						String latCt = "00.00";
						
						// ***************************************
						//OBTENEMOS ULTIMO ENVIO ACEL Y LA HORA ACTUAL Y LAS COMPARAMOS...
						
						String tiempoUltAcelStr = prefs.getString("ultimoacel", "NULL");
						long tiempoUltAcelLong ;
						// Stays 0 when no previous send is stored; that case is handled by the
						// "NULL" test below.
						long diferencia = 0;
						Log.i("ult acel", tiempoUltAcelStr);
						
						if (!tiempoUltAcelStr.equals("NULL")) {
						// Stored value is System.currentTimeMillis() of the last accelerometer
						// send.
						tiempoUltAcelLong = Long.parseLong(tiempoUltAcelStr);
						System.out.println("llego");
						long ahora=System.currentTimeMillis();
						diferencia = ahora - tiempoUltAcelLong;
												
						}
						
						// The integer division floors the gap to whole seconds: 10999 ms gives 10
						// and is suppressed, while 11000 ms gives 11 and sends.
						if (tiempoUltAcelStr.equals("NULL")||diferencia/1000 > 10) {
							//SI HAN PASADO MAS DE 10 SEGUNDOS ENVIAMOS ALARMA
							System.out.println("lanzo acelerometro");
							
							//PASAMOS LOS DATOS AL METODO DE ENVIO DE NOTIFICACIONES...
			
							// Building Parameters
							List<NameValuePair> params = new ArrayList<NameValuePair>();
							params.add(new BasicNameValuePair("tipoAlarma", tipoAlarma));
							params.add(new BasicNameValuePair("momento", momento));
							params.add(new BasicNameValuePair("datoAbonado", datoAbonado));
							params.add(new BasicNameValuePair("botonSos", botonSos));
							params.add(new BasicNameValuePair("bateriaBaja", bateriaBaja));
							params.add(new BasicNameValuePair("temperaturaBateria", temperaturaBateria));
							params.add(new BasicNameValuePair("cambioAcelerometro", cambiosAcelerometro));
							params.add(new BasicNameValuePair("estadoOk", estadoOk));
							params.add(new BasicNameValuePair("longActual", longActual));
							params.add(new BasicNameValuePair("latActual", latActual));
							params.add(new BasicNameValuePair("longCt", longCt));
							params.add(new BasicNameValuePair("latCt", latCt));
							
							// ****************************************GUARDAMOS LA FECHA DE LA ALARMA
							String stTiempo = (Long.toString(System.currentTimeMillis()));
							// Saved before the send thread starts, so further impacts within 10
							// seconds are suppressed even while this send is still retrying.
							SharedPreferences prefs2 = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()); 
							SharedPreferences.Editor editor2 = prefs2.edit();
							editor2.putString("ultimoacel", stTiempo);
							editor2.commit();
							
							// EL ENVIO ESPERA AL SERVIDOR EN OTRO HILO, SIN BLOQUEAR EL HILO PRINCIPAL
							new Thread(new Runnable() { public void run() {
							// Only IOException from the connection attempt loops again; every path
							// after a successful connection breaks out.
							while (true) {
								try {
									// INTENTAMOS RECONECTAR
									Socket socket = null;
									Log.i("Create Response", "reintento");
									// Opening and closing a TCP connection to port 80 serves as
									// the reachability test before the POST.
									socket = new Socket(servidor, 80);
									socket.close();
									if (socket != null) {
										// METODO QUE ENVIA EL JSON
										JSONObject json = jsonParser.makeHttpRequest(url_create_alarm, "POST", params);
										// Broadcast after every post, whether or not the server
										// reported success.
										sendLastAlarm();
										// VISUALIZAMOS LOG DEL ENVIO...
										Log.i("Create Response", json.toString());
										
										// *************************SONIDO**************//
										//SI SONIDO ESTA APAGADO
										if(!isMyServiceRunning(SoundService.class)){
											// Started only if not already running, so repeated
											// impacts do not restart the tone.
											Intent svc = new Intent(PasiveService.this, SoundService.class);
											startService(svc);
										}
										// *********************************************//

										// CHECKEAMOS RESPUESTA DEL SERVIDOR
										try {
											// Both success and failure break; a reply without
											// "success" throws JSONException, which also breaks,
											// so none of these outcomes is retried.
											int success = json.getInt(TAG_SUCCESS);
											if (success == 1) {
												System.out.println("Notificación de cambio brusco en ACELEROMETRO enviada");
												Log.i("Acelerómetro ", "ACELEROMETRO");
												
												break;
											} else {
												System.out.println("error al crear la alarma");
												break;
											}
										} catch (JSONException e) {
											e.printStackTrace();
											break;
										}
									}
				
								} catch (IOException e) {
									try {
										// A failed connection waits 5 seconds before the next
										// attempt.
										Thread.sleep(5000);
									} catch (InterruptedException e1) {
										e1.printStackTrace();
									}
								}
							}
							} }).start();
							
						}
						
					
						
						
					}
					
				}
			}

			@Override
			public void onAccuracyChanged(Sensor sensor, int accuracy) {
			}
		};

	
		// *********************************************************************************************
		// *********************************************************************************************
		
		//REGISTRAMOS EL SENSOR DE ACELERACION
		mSensorManager.registerListener(mSensorListener, mSensorManager
				.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
				SensorManager.SENSOR_DELAY_NORMAL);
		
		//INICIAMOS LOCATION MANAGER
        
		_getLocation();
		// Takes an initial fix at start so that the first alarm has coordinates even before any
		// trigger.
		if (latitud==-1&longitud==-1) {
			_getLocationW3();
		}

		System.out.println("Servicio PASIVO iniciado");
	}

	//OBTENER EL GPS
    private void _getLocation(){
    	// Registers a GPS listener with zero minimum time and distance whose callbacks only log.
    	// The coordinates are then read back from getLastKnownLocation.
    	LocationManager locationManager=(LocationManager)getSystemService(Context.LOCATION_SERVICE);
    	
    	String provider = LocationManager.GPS_PROVIDER;
    	Location location=locationManager.getLastKnownLocation(provider);
    	
    	
    	LocationListener loc_listener = new LocationListener(){
        	
    		public void onLocationChanged(Location l){}
    		public void onProviderEnabled(String p){
    			Log.i("LOCATION","Provider ENABLED");
    		}
    		public void onProviderDisabled(String p){
    			Log.i("LOCATION","Provider DISABLED");
    		}
    		public void onStatusChanged(String p, int status, Bundle extras){
    	    	Log.i("LOCATION","Provider Status: " + status);
    		}
    	};
    	
    	//UN SOLO OYENTE A LA VEZ: EL ANTERIOR SE QUITA ANTES DE PEDIR DE NUEVO
    	if (escuchaGps != null) locationManager.removeUpdates(escuchaGps);
    	// Kept in the field so the next call and onDestroy can remove it.
    	escuchaGps = loc_listener;
    	locationManager.requestLocationUpdates(provider,
			0, 
			0.0f,
			loc_listener 	
		);
		
    	// Null when the provider has no last fix.
    	location = locationManager.getLastKnownLocation(provider);
        
        // A null fix raises NullPointerException, which resets both coordinates to -1, the
        // sentinel that makes callers try _getLocationW3.
        try {
			latitud = location.getLatitude();
            longitud = location.getLongitude();
		} catch (NullPointerException e) {
			latitud = -1;
            longitud = -1;
		}

    }
    /**
     * Same steps as _getLocation, but uses the network provider and the escuchaRedes field.
     */
    private void _getLocationW3() {
    	LocationManager locationManager=(LocationManager)getSystemService(Context.LOCATION_SERVICE);
    	
    	String provider = LocationManager.NETWORK_PROVIDER;
    	Location location=locationManager.getLastKnownLocation(provider);
    	
    	
    	LocationListener loc_listener = new LocationListener(){
        	
    		public void onLocationChanged(Location l){}
    		public void onProviderEnabled(String p){
    			Log.i("LOCATION","Provider ENABLED");
    		}
    		public void onProviderDisabled(String p){
    			Log.i("LOCATION","Provider DISABLED");
    		}
    		public void onStatusChanged(String p, int status, Bundle extras){
    	    	Log.i("LOCATION","Provider Status: " + status);
    		}
    	};
    	
    	if (escuchaRedes != null) locationManager.removeUpdates(escuchaRedes);
    	escuchaRedes = loc_listener;
    	locationManager.requestLocationUpdates(provider,
			0, 
			0.0f,
			loc_listener 	
		);
		
    	location = locationManager.getLastKnownLocation(provider);
        
        // A null fix again leaves -1/-1, so an alarm then carries "-1.0" for both coordinates.
        try {
			latitud = location.getLatitude();
            longitud = location.getLongitude();
		} catch (NullPointerException e) {
			latitud = -1;
            longitud = -1;
		}

		
	}
    //OBTENER HORA/FECHA
    @SuppressLint("SimpleDateFormat")
    public  String getDateTime() {
		// Formats the current moment in the device's default zone as "yyyy-MM-dd HH:mm:ss" with a
		// 24-hour clock, and also stores the result in localTime.
		Calendar cal = Calendar.getInstance(TimeZone.getDefault());
		Date currentLocalTime = cal.getTime();
		DateFormat date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		date.setTimeZone(TimeZone.getDefault());
		localTime = date.format(currentLocalTime);
		return localTime;
	}
    
    /**
     * Sends an E120 alarm with botonSos "1" on each SOS broadcast, with no 10-second limit. It
     * takes the location and time on the receiving thread, then sends from a new thread.
     */
    private BroadcastReceiver mSosButtReceiver = new BroadcastReceiver() {
    	@Override
    	public void onReceive(Context context, Intent intent) {
    		Log.i("SOS Button ","BOTON SOS");
    		
    		
    		//OBTENEMOS LA LOCALIZACION.
    		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    		_getLocation();
    		if (latitud==-1&longitud==-1) {
    			_getLocationW3();
    		}
    		//OBTENEMOS LA HORA
    		localTime = getDateTime();

    		//DATOS PARA ENVIAR LA ALARMA
    		String tipoAlarma = "E120";
    		String momento = localTime;
    		String datoAbonado = prefs.getString("abonado", "NULL");
    		String botonSos = "1";
    		String bateriaBaja = "0";
    		String temperaturaBateria = "0";
    		String cambiosAcelerometro = "0";
    		String estadoOk = "0";
    		String longActual = String.valueOf(longitud);
    		String latActual = String.valueOf(latitud);
    		String longCt = "00.00";
    		String latCt = "00.00";
    		
    		//PASAMOS LOS DATOS AL METODO DE ENVIO DE NOTIFICACIONES...

			// Building Parameters
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("tipoAlarma", tipoAlarma));
			params.add(new BasicNameValuePair("momento", momento));
			params.add(new BasicNameValuePair("datoAbonado", datoAbonado));
			params.add(new BasicNameValuePair("botonSos", botonSos));
			params.add(new BasicNameValuePair("bateriaBaja", bateriaBaja));
			params.add(new BasicNameValuePair("temperaturaBateria", temperaturaBateria));
			params.add(new BasicNameValuePair("cambioAcelerometro", cambiosAcelerometro));
			params.add(new BasicNameValuePair("estadoOk", estadoOk));
			params.add(new BasicNameValuePair("longActual", longActual));
			params.add(new BasicNameValuePair("latActual", latActual));
			params.add(new BasicNameValuePair("longCt", longCt));
			params.add(new BasicNameValuePair("latCt", latCt));
			
			// BUCLE HASTA QUE SE CONSIGUE CONECTAR CON EL SERVIDOR, EN OTRO HILO PARA NO BLOQUEAR EL HILO PRINCIPAL
			new Thread(new Runnable() { public void run() {
			// Same retry loop as the accelerometer path: IOException waits 5 seconds and tries
			// again, and every other outcome breaks.
			while (true) {
				try {
					// COGEMOS EL SOCKET
					Socket socket = null;
					Log.i("Create Response", "reintento");
					socket = new Socket(servidor, 80);
					socket.close();
					if (socket != null) {
						// METODO QUE ENVIA EL JSON
						JSONObject json = jsonParser.makeHttpRequest(url_create_alarm, "POST", params);
						sendLastAlarm();
						// VISUALIZAMOS LOG DEL ENVIO...
						Log.i("Create Response", json.toString());
						
						// *************************SONIDO**************//
						
							//LANZAMOS SERVICIO DE SONIDO
							Intent svc = new Intent(PasiveService.this, SoundService.class);
							// Unlike the accelerometer path, this starts SoundService without
							// checking, so a repeat SOS makes SoundService stop and replace its
							// tone.
							startService(svc);
						
						
						// *********************************************//

						// CHECKEAMOS RESPUESTA DEL SERVIDOR
						try {
							// A reply of 1 and any other value both end the loop; only the log
							// message differs.
							int success = json.getInt(TAG_SUCCESS);
							if (success == 1) {
								System.out.println("Notificación de botón SOS enviada");
								Log.i("SOS Button ","BOTON SOS");
								
								break;
							} else {
								System.out.println("error al crear la alarma");
								break;
							}
						} catch (JSONException e) {
							e.printStackTrace();
							break;
						}
					}

				} catch (IOException e) {
					try {
						Thread.sleep(5000);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
				}
			}
			} }).start();
    	}
    };

    /**
     * Delivered through LocalBroadcastManager, so only receivers in this app's process see the
     * LAST_ALARM action.
     */
    public void sendLastAlarm() {
		 System.out.println("intent Received");
		 
		    Intent RTReturn = new Intent("es.weltario.satyatec_v_1_0.LAST_ALARM");
		    LocalBroadcastManager.getInstance(this).sendBroadcast(RTReturn);
		  
	}
    
    
}
