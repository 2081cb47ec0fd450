/*
 * Runs as a started background service that reports device events to an HTTP alarm server and
 * keeps a periodic polling heartbeat. onCreate schedules a repeating AlarmManager broadcast that
 * runs SendPolling at the configured interval. It also registers receivers for battery
 * temperature, low battery and an SOS action, and one second later sends a PollingRest message.
 * onStart registers an accelerometer listener that posts an alarm when acceleration exceeds a
 * threshold, sending at most one such alarm every few seconds. Every alarm path builds the same
 * twelve POST fields, fills the position from _getLocation or _getLocationW3, posts to
 * create_alarm.php and then broadcasts LAST_ALARM inside the app. The fields latitud, longitud,
 * localTime and prefs are shared and are overwritten by whichever path runs last.
 */
package es.weltario.satyatec_v_1_0;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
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
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.StrictMode;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Toast;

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

//Servicio activo:
//En su OnCreate se seleccionan las propiedades Shared del usuario y se envia el primer polling,
public class ActiveService extends Service {
	// JSON Node names
    private static final String TAG_SUCCESS = "success";
    /**
     * Last position read from a location provider, kept static and shared by every alarm path;
     * both set to -1 means no fix was available, which is what triggers the network fallback.
     */
    static double longitud = -1;
    static double latitud = -1;
	/**
	 * Set at the end of onCreate and cleared in onDestroy, so isRunning reports whether a live
	 * service object exists.
	 */
	private static ActiveService instance = null;
	//Direccion del servidor de alarmas: propiedad "servidor" del sistema
	private static String servidor = System.getProperty("servidor", "203.0.113.10");
	/**
	 * Both URLs are concatenated once, when the class is loaded, so setting the "servidor"
	 * property later does not change them.
	 */
	private static String url_create_alarm = "http://" + servidor + "/satyatec/create_alarm.php";
	private static String url_info_polling = "http://" + servidor + "/satyatec/info_polling.php";
	private final float NOISE = 2.0f;
	/**
	 * Magnitudes below this value, in m/s² as the accelerometer reports them, are only logged as
	 * free fall and never send an alarm.
	 */
	private final float LOWERTHRESHOLD = 3.0f; //free fall
	/**
	 * Previous per-axis accelerometer sample, seeded by the first event after mInitialized is
	 * reset and replaced on every later event.
	 */
	private float mLastX;
    private float mLastY;
    private float mLastZ;
    /**
     * Reset to false in onCreate so that the first sensor event only stores the axis values.
     */
    private boolean mInitialized;
    private SensorManager mSensorManager;
    private SensorEventListener mSensorListener;
    /**
     * Smoothed change in acceleration magnitude: each event multiplies it by 0.9 and adds the
     * latest change, so with mAccel at 1.0 and a change of 0.5 it becomes 1.4.
     */
    private float mAccel;
    private float mAccelCurrent;
    private float mAccelLast;
    Handler hand = new Handler();
    public SharedPreferences prefs;
	/**
	 * Action of the SOS broadcast that mSosButtReceiver listens for; it is registered in onCreate.
	 */
	public final String INTENT_FILTER = "com.Toughshield.Main.SOSDown";		
    /**
     * Created by setup, which must run before onCreate calls setRepeating; onDestroy cancels pi
     * and unregisters br.
     */
    PendingIntent pi;
    BroadcastReceiver br;
    AlarmManager am;
    /**
     * Time string written by getDateTime from the main thread and read later in background work,
     * so its value belongs to whichever call ran last.
     */
    String localTime;
    Location location;
    /**
     * Hold the one listener currently registered for each provider, so that the next location
     * request and onDestroy can remove it.
     */
    LocationListener escuchaGps, escuchaRedes;
    /**
     * Polling period in minutes, stored as text; Long.parseLong in onCreate throws
     * NumberFormatException if the preference is not a whole number.
     */
    String valorPolling;
    
    /**
     * A single parser is shared by every sending path, including several worker threads at once.
     */
    JSONParser jsonParser = new JSONParser();
    
    /**
     * Scans the running-services list for a matching class name; it is used to start SoundService
     * only when it is not already running.
     */
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }            
        }       
        return false;
    }  
 
    
    
    /**
     * Each time the repeating alarm fires, its PendingIntent broadcasts the action
     * "es.weltario.satyatec_v_1_0", and this receiver runs a new SendPolling task.
     */
    private void setup() {
        br = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                new SendPolling().execute();
                }
            };
        // The receiver is registered on the service context, so it only exists between setup and
        // the unregisterReceiver call in onDestroy.
        registerReceiver(br, new IntentFilter("es.weltario.satyatec_v_1_0"));
        pi = PendingIntent.getBroadcast( this, 0, new Intent("es.weltario.satyatec_v_1_0"),0);
        am = (AlarmManager)getSystemService(Context.ALARM_SERVICE);      
    }
    
    

	// Generar mensaje de error
	public void sendBroadcastMessage(int visible) {
		// Sent only through LocalBroadcastManager, so only receivers inside this app process see
		// it; SendPolling passes 1 when the host check fails and 0 when it succeeds.
		Intent intent = new Intent();
		intent.setAction("POLLING ERROR");
		intent.putExtra("visible", visible);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

    
    /**
     * True from the end of onCreate until onDestroy runs.
     */
    public static boolean isRunning(){
    	return instance != null;
    }
    
	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means the service cannot be bound and works only through start requests.
		return null;
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(){
	    super.onCreate();
	    // Relaxes StrictMode for the calling (main) thread, so the disk and network checks that
	    // StrictMode flags there do not fire.
	    StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
	 	StrictMode.setThreadPolicy(policy); 
	    mInitialized = false; 
 	    mSensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
 	    //Obtenemos de los ajustes los datos necesarios para el envío de alarmas,cargando los ajustes almacenados y obteniendo su valor(o uno por defecto)
 	    prefs = PreferenceManager.getDefaultSharedPreferences(this);		
 		// The "30" default means polling every 30 minutes when the user has never set a value.
 		valorPolling = prefs.getString("polling", "30");
 		//Realizamos el polling cada x minutos (tiempo seleccionado en ajustes)
 		setup();
 		// Interval is minutes × 60,000 ms, so 30 gives 1,800,000 ms; the first trigger time is
 		// now, so a poll fires at once, and the WAKEUP type wakes the device for each trigger.
 		am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(),Long.parseLong(valorPolling) * 1000 * 60, pi);
 		//Establecemos los "oyentes" para SOS y bateria
 		registerReceiver(mBatteryTempReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        // ACTION_BATTERY_CHANGED, registered on the line above, is a sticky broadcast, so the
        // temperature receiver runs once at registration and again on every battery update; the
        // low-battery receiver only runs when the system sends that event.
        registerReceiver(mPowerLowReceiver, new IntentFilter(Intent.ACTION_BATTERY_LOW));
        registerReceiver(mSosButtReceiver, new IntentFilter(INTENT_FILTER));
        System.out.println("Servicio ACTIVO creado");
	    instance = this;
	    Handler handler = new Handler();
		// After a 1000 ms delay on this thread's Handler, PollingRest sends its one-off message;
		// this runs once per service creation, not on each start request.
		handler.postDelayed(
		new Runnable() {
		    public void run() {
		    	new PollingRest().execute();
		    }
		}, 1000);
		
	  }
	  
	@Override
	public void onDestroy(){
	    super.onDestroy();
	    // Removes only the listener now held in mSensorListener, the one registered by the most
	    // recent onStart.
	    mSensorManager.unregisterListener(mSensorListener);
	    unregisterReceiver(mBatteryTempReceiver);
	    unregisterReceiver(mPowerLowReceiver);
	    unregisterReceiver(mSosButtReceiver);
	    System.out.println("Servicio ACTIVO destruido");
	    instance = null;
	    // Cancelling with the same PendingIntent stops the repeating polling alarm scheduled in
	    // onCreate.
	    am.cancel(pi);
	    unregisterReceiver(br);
	    LocationManager locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
	    // The null checks cover a service that is destroyed before any location request has stored
	    // a listener.
	    if (escuchaGps != null) locationManager.removeUpdates(escuchaGps);
	    if (escuchaRedes != null) locationManager.removeUpdates(escuchaRedes);
	  }
	

	  
	/**
	 * Runs for every start request: it marks the service as "activo", resets "ultimoacel" to
	 * "NULL" so that the next strong movement is reported without a wait, and then registers a new
	 * accelerometer listener.
	 */
	@Override
	public void onStart(Intent intent, int startid) {
		//Guardamos que el servicio está activo
		SharedPreferences setting = PreferenceManager.getDefaultSharedPreferences(getApplicationContext ());
		SharedPreferences.Editor editor = setting.edit();
		editor.putString("servicio", "activo");
		editor.putString("ultimoacel", "NULL");
		// commit writes synchronously, so the reset timestamp is already stored before any sensor
		// event can read it.
		editor.commit();
		
		mSensorListener = new SensorEventListener(){

            // Runs on the main thread for each accelerometer sample; events from other sensor
            // types return at once.
            public void onSensorChanged(SensorEvent se) {
                if (se.sensor.getType() != Sensor.TYPE_ACCELEROMETER) {
                    return;
                }
                float x = se.values[0];
                float y = se.values[1];
                float z = se.values[2];
                mAccelLast = mAccelCurrent;
                // Magnitude of the acceleration vector; a device lying still reads about 9.81
                // because of gravity, which is above the free-fall limit and below the default
                // alarm threshold.
                mAccelCurrent = (float) Math.sqrt(x*x + y*y + z*z);
                float delta = mAccelCurrent - mAccelLast;
                mAccel = mAccel * 0.9f + delta;
                // The first event only seeds the previous axis values; later events compute
                // per-axis changes and then replace the stored values.
                if (!mInitialized) {
                    // value not initialized yet
                    mLastX = x;
                    mLastY = y;
                    mLastZ = z;
                    mInitialized = true;
                } else {
                    float deltaX = Math.abs(mLastX - x);
                    float deltaY = Math.abs(mLastY - y);
                    float deltaZ = Math.abs(mLastZ - z);
                    mLastX = x;
                    mLastY = y;
                    mLastZ = z;
                }
	           
                // Preferences are read again on each event, so a changed threshold takes effect
                // without restarting the service.
                prefs = PreferenceManager.getDefaultSharedPreferences(ActiveService.this);
                // Threshold defaults to 20; a value that is not a number makes Float.parseFloat
                // throw inside the sensor callback.
                String acelRef = prefs.getString("acelerometro", "20");
                // Three outcomes: below 3 only logs free fall, at or above the threshold builds an
                // alarm, and anything in between does nothing; for example, 25 with the default 20
                // raises an alarm, and 9.8 is ignored.
                if (mAccelCurrent < LOWERTHRESHOLD) {
                	Log.i("SHAKE", "FREE FALL..!! "+String.valueOf(mAccelCurrent));
				} else if (mAccelCurrent >= Float.parseFloat(acelRef)) {
					Log.i("SHAKE", "LANDING..!! "+String.valueOf(mAccelCurrent));
					//Ha cambiado bruscamente la acelericion del dispositivo
					String tipoAlarma;
					String momento;
					String datoAbonado;
					String botonSos;
					String bateriaBaja;
					String temperaturaBateria;
					String cambiosAcelerometro;
					String estadoOk;
					String longActual;
					String latActual;
					String longCt;
					String latCt;
					
					String tiempoUltAcel;
					String stTiempo;
					long tiempoUltAcelLong;
				    long ahora;
				    long difference = 0;
					
					// The GPS last-known position is tried first, and the network provider is
					// asked only when GPS left both coordinates at -1.
					_getLocation();
					// The single & evaluates both comparisons; the fallback runs only when both
					// values are -1.
					if (longitud == -1 & latitud == -1) {
						_getLocationW3();
					}
					localTime = getDateTime();
					
					// Alarm type for this path; cambioAcelerometro is the only flag set to "1",
					// and the remaining flags stay "0".
					tipoAlarma = "E208";
					momento = localTime;
					datoAbonado = prefs.getString("abonado", "NULL");
					botonSos = "0";
					bateriaBaja = "0";
					temperaturaBateria = "0";
					cambiosAcelerometro = "1";
					estadoOk = "0";
					longActual = String.valueOf(longitud);
					latActual = String.valueOf(latitud);
					// These two fields are always sent as the fixed text "00.00" on every path.
					longCt = "00.00";
					latCt = "00.00";
					
					//Para evitar muchas alarmas, la información del la alarma de cambio de acelerómetro se enviará 1 vez cada 10 segundos como minimo.
					//Para ello se sigue el siguiente algoritmo, se guardan los distinos instantes en una variable de SharePreferences, y en caso de
					//encontrar anterioridad, se compara al instante actual, para ver si ha superado los 10seg minimos.
					
					tiempoUltAcel = prefs.getString("ultimoacel", "NULL");
					// "ultimoacel" holds the send time in milliseconds as text, or "NULL" after
					// onStart.
					Log.i("ult acel", tiempoUltAcel);
					// When a previous send time exists, difference is the milliseconds since then;
					// otherwise it stays 0.
					if(!tiempoUltAcel.equals("NULL")){
						tiempoUltAcelLong = Long.parseLong(tiempoUltAcel);
						System.out.println("llego");
					    ahora = System.currentTimeMillis();
					    difference = ahora - tiempoUltAcelLong;
					}
				    // Integer division truncates to whole seconds, so 10,999 ms gives 10 and is
				    // blocked, while 11,000 ms gives 11 and is sent; in effect at least 11 seconds
				    // must pass.
				    if(tiempoUltAcel.equals("NULL") || ((difference / 1000) > 10)){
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
					    // The timestamp is stored before the network work starts, so the wait
					    // window counts from the attempt, whether or not the request later
					    // succeeds.
					    stTiempo = Long.toString(System.currentTimeMillis());
					    SharedPreferences setting = PreferenceManager.getDefaultSharedPreferences(getApplicationContext ());
						SharedPreferences.Editor editor = setting.edit();
					    editor.putString("ultimoacel", stTiempo);
						editor.commit();
						
					    //El envío espera al servidor en otro hilo, sin bloquear el hilo principal
					    new Thread(new Runnable() { public void run() {
					    // Keeps trying a TCP connection to port 80 on the server, sleeping 5 s
					    // after each failure, with no limit; the worker thread stays here until
					    // the server accepts a connection.
					    while (true){
						    try {
					        	Log.i("Create Response", "reintento");
					        	Socket s = new Socket(servidor, 80);
					        	s.close();
								// The Socket constructor either returns a connected socket or
								// throws, so reaching this check means the connection worked, and
								// the loop exits.
								if (s != null)
									break;
							} catch (IOException e) {
								try {
									Thread.sleep(5000);
								} catch (InterruptedException e1) {
									e1.printStackTrace();
								}						
							}
					    }
						// The alarm is posted only after the reachability loop succeeds, with the
						// parameter list captured from the sensor callback.
						JSONObject json = jsonParser.makeHttpRequest(url_create_alarm,"POST", params);
					    // LAST_ALARM is broadcast after every request, whatever the value of
					    // success in the reply.
					    sendLastAlarm();
						Log.i("Create Response", json.toString());
					    
						// SoundService is started from this worker thread only when the service
						// list does not already show it running.
						if(isMyServiceRunning(es.weltario.satyatec_v_1_0.SoundService.class) == false){
				    		Intent intent = new Intent(ActiveService.this, SoundService.class);
							startService(intent);
				    	}
					  // Comprobación OK (ESTADO ACIVO)
					    try {
							// A missing "success" key throws JSONException, which is caught and
							// printed; any value other than 1 prints the error line.
							int success = json.getInt(TAG_SUCCESS);
							if (success == 1) {
								System.out.println("Notificación de cambio brusco en ACELEROMETRO enviada");
								Log.i("Acelerómetro ", "ACELEROMETRO");
							} else {
								System.out.println("error al crear la alarma");
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}    
					    } }).start();
				     }
			    }                
            }

            public void onAccuracyChanged(Sensor sensor, int accuracy) {}

         };
         // SENSOR_DELAY_NORMAL sets the sample rate, and callbacks arrive on the main thread
         // because no Handler is given.
         mSensorManager.registerListener(mSensorListener,
                 mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                 SensorManager.SENSOR_DELAY_NORMAL);
		
		// Takes an initial position when the service starts, and leaves listeners registered for
		// both providers when GPS has no fix.
		_getLocation();
        if(longitud == -1 & latitud == -1){
        	_getLocationW3();
        }

		//Cogemos y mostramos por el log los datos almacenados.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Logs each stored setting, with "NULL" shown for any key the user has not saved.
        String c2 = prefs.getString("abonado", "NULL");
        Log.i("ARRAYLIST_PREFS", c2);
        c2 = prefs.getString("url", "NULL");
        Log.i("ARRAYLIST_PREFS", c2);
        c2 = prefs.getString("bateria", "NULL");
        Log.i("ARRAYLIST_PREFS", c2);
        c2 = prefs.getString("acelerometro", "NULL");
        Log.i("ARRAYLIST_PREFS", c2);
        c2 = prefs.getString("polling", "NULL");
        Log.i("ARRAYLIST_PREFS", c2);
        
	    System.out.println("Servicio ACTIVO iniciado");
	    
        // The field is set by its initializer, so this branch only matters if something assigns
        // null to it.
        if (jsonParser == null) {
        	System.out.println(jsonParser+" null");
        }
	}
	
	/**
	 * Low-battery alarm: it posts at once on a new thread, with no reachability loop and no rate
	 * limit.
	 */
	private BroadcastReceiver mPowerLowReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context ctxt, Intent intent){
        //Aviso de batería baja
        	String tipoAlarma;
			String momento;
			String datoAbonado;
			String botonSos;
			String bateriaBaja;
			String temperaturaBateria;
			String cambiosAcelerometro;
			String estadoOk;
			String longActual;
			String latActual;
			String longCt;
			String latCt;
			
        	Log.i("Battery Level: ", "LOW");
        	
        	// prefs is the shared field, so this assignment also changes what other paths read
        	// afterwards.
        	prefs = PreferenceManager.getDefaultSharedPreferences(ctxt);
        	
        	_getLocation();
			if (longitud == -1 & latitud == -1) {
				_getLocationW3();
			}
			localTime = getDateTime();
			
			// Alarm type for this path; bateriaBaja is the only flag set to "1".
			tipoAlarma = "E301";
			momento = localTime;
			datoAbonado = prefs.getString("abonado", "NULL");
			botonSos = "0";
			bateriaBaja = "1";
			temperaturaBateria = "0";
			cambiosAcelerometro = "0";
			estadoOk = "0";
			longActual = String.valueOf(longitud);
			latActual = String.valueOf(latitud);
			longCt = "00.00";
			latCt = "00.00";
        	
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

		    // The Runnable captures params, which is effectively final, and sends the request from
		    // its own thread.
		    new Thread(new Runnable() { public void run() {
		    JSONObject json = jsonParser.makeHttpRequest(url_create_alarm,"POST", params);
		    sendLastAlarm();
			Log.i("Create Response", json.toString());
		    
		    if(isMyServiceRunning(es.weltario.satyatec_v_1_0.SoundService.class) == false){
	    		Intent intent2 = new Intent(ActiveService.this, SoundService.class);
				startService(intent2);
	    	}
		    	
		  // Comprobación OK (ESTADO ACIVO)
		    try {
				int success = json.getInt(TAG_SUCCESS);
				if (success == 1) {
					System.out.println("Notificación de estado de carga de batería enviada");
					Log.i("Battery LOW ", "Carga de batería");
				} else {
					System.out.println("error al crear la alarma");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}    
		    } }).start();
        }
    };
    
    /**
     * Runs on every ACTION_BATTERY_CHANGED broadcast, including the sticky one at registration;
     * each broadcast at or above the temperature limit posts a new alarm, with no rate limit.
     */
    private BroadcastReceiver mBatteryTempReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctxt, Intent intent) {
        	String tipoAlarma;
			String momento;
			String datoAbonado;
			String botonSos;
			String bateriaBaja;
			String temperaturaBateria;
			String cambiosAcelerometro;
			String estadoOk;
			String longActual;
			String latActual;
			String longCt;
			String latCt;
        	
        	prefs = PreferenceManager.getDefaultSharedPreferences(ctxt);
    		// Limit in °C, default 60; it is parsed with Float.parseFloat, so non-numeric text
    		// throws inside the receiver.
    		String tempRef = prefs.getString("bateria", "60");
    		
        	// EXTRA_TEMPERATURE is in tenths of a degree, so 415 becomes 41.5 °C; a missing extra
        	// gives 0, which never reaches the limit.
        	int temp = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);
        	float tempDecimal = temp / 10.f;
        	Log.i("Battery Temp: ", String.valueOf(tempDecimal));
        	
        	// The location lookup and alarm happen only when the temperature reaches the stored
        	// limit.
        	if(tempDecimal >= Float.parseFloat(tempRef)){
        		_getLocation();
    			if (longitud == -1 & latitud == -1) {
    				_getLocationW3();
    			}
    			localTime = getDateTime();
    		
    			// Alarm type for this path; temperaturaBateria is the only flag set to "1".
    			tipoAlarma = "E158";
    			momento = localTime;
    			datoAbonado = prefs.getString("abonado", "NULL");
    			botonSos = "0";
    			bateriaBaja = "0";
    			temperaturaBateria = "1";
    			cambiosAcelerometro = "0";
    			estadoOk = "0";
    			longActual = String.valueOf(longitud);
    			latActual = String.valueOf(latitud);
    			longCt = "00.00";
    			latCt = "00.00";
        	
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

    		    new Thread(new Runnable() { public void run() {
    		    JSONObject json = jsonParser.makeHttpRequest(url_create_alarm,"POST", params);
    		    sendLastAlarm();
    			Log.i("Create Response", json.toString());
    		    
    		    if(isMyServiceRunning(es.weltario.satyatec_v_1_0.SoundService.class) == false){
    	    		Intent intent2 = new Intent(ActiveService.this, SoundService.class);
    				startService(intent2);
    	    	}
    		    	
    		  // Comprobación OK (ESTADO ACIVO)
    		    try {
    				int success = json.getInt(TAG_SUCCESS);
    				if (success == 1) {
    					System.out.println("Notificación de temperatura de batería enviada");
    					Log.i("Battery TEMP ", "Temperatura de batería");
    				} else {
    					System.out.println("error al crear la alarma");
    				}
    			} catch (JSONException e) {
    				e.printStackTrace();
    				}
    		    } }).start();
        	}
        }
    };
          
    /**
     * SOS alarm: unlike the battery paths, it waits for the server to accept a connection before
     * posting.
     */
    private BroadcastReceiver mSosButtReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context ctxt, Intent intent){
        	String tipoAlarma;
			String momento;
			String datoAbonado;
			String botonSos;
			String bateriaBaja;
			String temperaturaBateria;
			String cambiosAcelerometro;
			String estadoOk;
			String longActual;
			String latActual;
			String longCt;
			String latCt;
        	
        	Log.i("SOS Button ", "BOTON SOS");
        	      	
        	prefs = PreferenceManager.getDefaultSharedPreferences(ctxt);
        	_getLocation();
			if (longitud == -1 & latitud == -1) {
				_getLocationW3();
			}
			localTime = getDateTime();
			
			// Alarm type for this path; botonSos is the only flag set to "1".
			tipoAlarma = "E120";
			momento = localTime;
			datoAbonado = prefs.getString("abonado", "NULL");
			botonSos = "1";
			bateriaBaja = "0";
			temperaturaBateria = "0";
			cambiosAcelerometro = "0";
			estadoOk = "0";
			longActual = String.valueOf(longitud);
			latActual = String.valueOf(latitud);
			longCt = "00.00";
			latCt = "00.00";
        	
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

		    new Thread(new Runnable() { public void run() {
		    // Same unlimited retry loop as the accelerometer path: connect to port 80, and sleep 5
		    // s after each failure.
		    while (true){
		    	try {
		        	Log.i("Create Response", "reintento");
		        	Socket s = new Socket(servidor, 80);
		        	s.close();
					if (s != null)
						break;
				} catch (IOException e) {
					try {
						Thread.sleep(5000);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}						
				}
		    }
		    
		    JSONObject json = jsonParser.makeHttpRequest(url_create_alarm,"POST", params);
		    sendLastAlarm();
			Log.i("Create Response", json.toString());
		    
		    if(isMyServiceRunning(es.weltario.satyatec_v_1_0.SoundService.class) == false){
	    		Intent intent2 = new Intent(ActiveService.this, SoundService.class);
				startService(intent2);
	    	}
		    	
		  // Comprobación OK (ESTADO ACIVO)
		    try {
				int success = json.getInt(TAG_SUCCESS);
				if (success == 1) {
					System.out.println("Notificación de botón SOS enviada");
					Log.i("SOS Button ", "BOTON SOS");
				} else {
					System.out.println("error al crear la alarma");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}    
		    } }).start();
        }
    };
    
    // Recoge la ultima localización disponible mediante el provider del GPS.
    private void _getLocation() {

		// Every caller runs on the main thread, whose Looper delivers the callbacks of the
		// listener registered below.
		LocationManager locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
        Location l = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        
        // The listener ignores position updates and only logs provider changes; the coordinates
        // come from getLastKnownLocation alone.
        LocationListener loc_listener = new LocationListener() {

			public void onLocationChanged(Location l) {
				
			}

			@Override
			public void onProviderEnabled(String provider) {
				Log.i("LOCATION", "Provider ENABLED");
				
			}

			@Override
			public void onProviderDisabled(String provider) {
				Log.i("LOCATION", "Provider DISABLED");
				
			}

			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {
				Log.i("LOCATION", "Provider Status: " + status);
				
			}
		};

        //Un solo oyente a la vez: el anterior se quita antes de pedir de nuevo
        if (escuchaGps != null) locationManager.removeUpdates(escuchaGps);
        // The listener is stored so that the next call or onDestroy can remove it.
        escuchaGps = loc_listener;
        // Minimum time and distance of 0 ask for updates as often as the GPS provider produces
        // them; the call needs location permission.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, loc_listener);

        // Read again after the request; with no cached fix this returns null, the
        // NullPointerException is caught, and both coordinates become -1.
        l = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        try{
			latitud = l.getLatitude();
			longitud = l.getLongitude();
        }
        catch(NullPointerException e)
        {
        	latitud = -1;
        	longitud = -1;
        }
		
    }
    // Recoge la ultima localización disponible mediante el provider de las redes.
    private void _getLocationW3() {

		// Same flow as _getLocation, but for the network provider; it is called only when GPS gave
		// no fix.
		LocationManager locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
        Location l = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        
        LocationListener loc_listener = new LocationListener() {

			public void onLocationChanged(Location l) {
				
			}

			@Override
			public void onProviderEnabled(String provider) {
				Log.i("LOCATION", "Provider ENABLED");
				
			}

			@Override
			public void onProviderDisabled(String provider) {
				Log.i("LOCATION", "Provider DISABLED");
				
			}

			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {
				Log.i("LOCATION", "Provider Status: " + status);
				
			}
		};

        // The previous network listener is removed first, so at most one listener stays
        // registered.
        if (escuchaRedes != null) locationManager.removeUpdates(escuchaRedes);
        escuchaRedes = loc_listener;
        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, loc_listener);

        // A null last-known location ends in the catch block and sets both values to -1, which
        // then go out as "-1.0".
        l = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        try{
			latitud = l.getLatitude();
			longitud = l.getLongitude();
        }
        catch(NullPointerException e)
        {
        	latitud = -1;
        	longitud = -1;
        }
		
    }
    
    //Guardamos en una variable la hora local actual en formato común, mediante los parámetros por defecto y la hora actual.
    @SuppressLint("SimpleDateFormat")
	public String getDateTime() {
        // The result uses the pattern yyyy-MM-dd HH:mm:ss in 24-hour form and the device's default
        // zone; the result is also stored in localTime.
        Calendar cal = Calendar.getInstance(TimeZone.getDefault());
        Date currentLocalTime = cal.getTime();        
	    // A new SimpleDateFormat is built on each call; instances are not thread-safe, so one per
	    // call avoids sharing one between threads.
	    DateFormat date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	    date.setTimeZone(TimeZone.getDefault());
	    localTime = date.format(currentLocalTime);
	    return localTime;
	}
    
    public void sendLastAlarm() {
		System.out.println("intent Received");
		// Local-only broadcast sent after each server request, so screens inside the app can
		// refresh the last alarm.
		Intent RTReturn = new Intent("es.weltario.satyatec_v_1_0.LAST_ALARM");
		LocalBroadcastManager.getInstance(this).sendBroadcast(RTReturn);

	}
    
    /**
     * Heartbeat task started by br each time the repeating alarm fires; onPreExecute runs on the
     * main thread and records the time before the background work.
     */
    class SendPolling extends AsyncTask<String, String, String> {
    	
 	    @Override
    	 protected void onPreExecute() {
 	    	 super.onPreExecute();
 	    	 localTime = getDateTime();
 	    	 
    	 }

 	   /**
 	    * doInBackground runs off the main thread, so the toast is posted to the main Looper, where
 	    * Toast must be shown.
 	    */
 	   public void ShowToastInIntentService(final String sText) {
 	        final Context MyContext = getApplicationContext();

 	        Handler handler = new Handler(Looper.getMainLooper());
 	        handler.post(new Runnable(){

 	            @Override
 	            public void run() {
 	                Toast toast1 = Toast.makeText(MyContext, sText, Toast.LENGTH_LONG);
 	                toast1.show();
 	            }
 	        });
 	    }
 	   
 	   /**
 	    * True only if a TCP connection to port 80 on the server opens; the socket is closed at
 	    * once, and any IOException leaves the result false.
 	    */
 	   public boolean hostAvailabilityCheck() { 
 	        Socket s = null;
 	    	boolean result = false;
	       		try {
	       		  s=new Socket(servidor, 80);
	       		  if (s != null) {
       		       result=true;
	       		  }
	       		  s.close();
	       		} catch(IOException e) {}
	       		return result;
 	   }

		@Override
         protected String doInBackground(String... args) {
        	 
        	 // Subscriber id and interval are read from the stored preferences when the task runs,
        	 // not when it was scheduled.
        	 prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        	    
        	 String id_abonado = prefs.getString("abonado", "NULL");
        	 String momento = localTime;    
        	 String activo = "SI";
        	 String frecuencia_ref = prefs.getString("polling", "30");
        	

		    List<NameValuePair> params = new ArrayList<NameValuePair>();
		    params.add(new BasicNameValuePair("id_abonado", id_abonado));
		    params.add(new BasicNameValuePair("momento", momento));
		    params.add(new BasicNameValuePair("activo", activo));
		    params.add(new BasicNameValuePair("frecuencia_ref", frecuencia_ref));
	   		try {
	   				// An unreachable host broadcasts visible=1 and starts SoundService; a
	   				// reachable host broadcasts 0. In both cases the request below is still
	   				// attempted.
	   				if(hostAvailabilityCheck() != true){
	   				    sendBroadcastMessage(1);
						if(isMyServiceRunning(es.weltario.satyatec_v_1_0.SoundService.class) == false){
				    		Intent intent = new Intent(ActiveService.this, SoundService.class);
							startService(intent);
				    	}
	   				    	
	   				    
	   		    	}
	     		     else{
	     		    	sendBroadcastMessage(0);
	     		    	
	     		    }
					
					// Posts to info_polling.php, not create_alarm.php; any exception here or while
					// reading the reply is caught below.
					JSONObject json = jsonParser.makeHttpRequest(url_info_polling,"POST", params);
					sendLastAlarm();
					Log.i("Create Response", json.toString());
	
					    // Comprobación OK (ESTADO ACIVO)
					    int success = json.getInt(TAG_SUCCESS);
	
						if (success == 1) {
							System.out.println("Info de polling enviada O.K.");
						} else {
							System.out.println("error al realizar el polling");
						}
				    } catch (Exception e) {
				       e.printStackTrace();
				       // Shows "Server Unreachable" for any exception in this block, not only for
				       // network failures.
				       ShowToastInIntentService("Server Unreachable");
				    }
	   		
			return null;
         }

         @Override
         protected void onPostExecute(String file_url) {

     	   
         }
	
    }
	
    
    /**
     * Sends an "ESTADO_OK" record with estadoOk set to "1", after waiting until the server accepts
     * a connection.
     */
    class ConfirmOkAlarm extends AsyncTask<String, String, String> 
    {
  	    @Override
     	 protected void onPreExecute() {
     	     super.onPreExecute();
     	    
     	    	// Location is read in onPreExecute, on the main thread, because
     	    	// requestLocationUpdates needs a thread with a Looper, which the doInBackground
     	    	// worker does not have.
     	    	_getLocation();
     	     
     	    	if (longitud == -1 & latitud == -1) {
     				_getLocationW3();
     			}
     			
     	    	localTime = getDateTime();
      	 }

          @Override
          protected String doInBackground(String... args) {
        	  
        	String tipoAlarma;
      		String momento;
      		String datoAbonado;
      		String botonSos;
      		String bateriaBaja;
      		String temperaturaBateria;
      		String cambiosAcelerometro;
      		String estadoOk;
      		String longActual;
      		String latActual;
      		String longCt;
      		String latCt;
      		
              prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        	   
	      	tipoAlarma = "ESTADO_OK";
			momento = localTime;
			datoAbonado = prefs.getString("abonado", "NULL");
			botonSos = "0";
			bateriaBaja = "0";
			temperaturaBateria = "0";
			cambiosAcelerometro = "0";
			estadoOk = "1";
			longActual = String.valueOf(longitud);
			latActual = String.valueOf(latitud);
			longCt = "00.00";
			latCt = "00.00";
			
			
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
		    
		    // This loop blocks the AsyncTask worker; tasks started with execute() run one after
		    // another, so SendPolling and PollingRest tasks queue behind it until the server
		    // answers.
		    while (true){
		    	try {
		        	Log.i("Create Response", "reintento");
		        	Socket s = new Socket(servidor, 80);
		        	s.close();
					if (s != null)
						break;
				} catch (IOException e) {
					try {
						Thread.sleep(5000);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}						
				}
		    }
					
			JSONObject json = jsonParser.makeHttpRequest(url_create_alarm,"POST", params);
		    sendLastAlarm();
			Log.i("Create Response", json.toString());
			
		  // Comprobación OK (ESTADO ACIVO)
		    try {
				int success = json.getInt(TAG_SUCCESS);
				if (success == 1) {
					System.out.println("Notificación de estado O.K. enviada");
				} else {
					System.out.println("error al crear la alarma");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}    

              return null;
          }

          @Override
          protected void onPostExecute(String file_url) {

          }

      }
    
    /**
     * Runs once, one second after onCreate, and sends type "R913" with estadoOk set to "1";
     * position and time are taken in onPreExecute on the main thread.
     */
    class PollingRest extends AsyncTask<String, String, String> 
    {
  	    @Override
     	 protected void onPreExecute() {
     	     super.onPreExecute();
     	    
     	    	_getLocation();
     	     
     	    	if (longitud == -1 & latitud == -1) {
     				_getLocationW3();
     			}
     			
     	    	localTime = getDateTime();
      	 }

          @Override
          protected String doInBackground(String... args) {
        	  
        	String tipoAlarma;
      		String momento;
      		String datoAbonado;
      		String botonSos;
      		String bateriaBaja;
      		String temperaturaBateria;
      		String cambiosAcelerometro;
      		String estadoOk;
      		String longActual;
      		String latActual;
      		String longCt;
      		String latCt;
      		
              prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        	   
	      	tipoAlarma = "R913";
			momento = localTime;
			datoAbonado = prefs.getString("abonado", "NULL");
			botonSos = "0";
			bateriaBaja = "0";
			temperaturaBateria = "0";
			cambiosAcelerometro = "0";
			estadoOk = "1";
			longActual = String.valueOf(longitud);
			latActual = String.valueOf(latitud);
			longCt = "00.00";
			latCt = "00.00";
			
			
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
					
			// Unlike ConfirmOkAlarm, this posts at once with no reachability loop.
			JSONObject json = jsonParser.makeHttpRequest(url_create_alarm,"POST", params);
		    sendLastAlarm();
			Log.i("Create Response", json.toString());
			
		  // Comprobación OK (ESTADO ACIVO)
		    try {
				int success = json.getInt(TAG_SUCCESS);
				if (success == 1) {
					System.out.println("Notificación de restauración de polling enviada");
				} else {
					System.out.println("error al crear la alarma");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}    

              return null;
          }

          @Override
          protected void onPostExecute(String file_url) {

          }

      }
}
