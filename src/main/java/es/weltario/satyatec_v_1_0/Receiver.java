/*
 * Starts ActiveService when this receiver fires, unless it is already running. The start also
 * needs both the "abonado" and "url" preferences to differ from the "NULL" default returned for a
 * missing key.
 */
package es.weltario.satyatec_v_1_0;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class Receiver extends BroadcastReceiver {
	
	private String valorAbonado;
	public SharedPreferences prefs;
	private String valorUrl;
	@Override
	public void onReceive(Context context, Intent intent) {
		 
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
	    valorAbonado = prefs.getString("abonado","NULL");
	    valorUrl = prefs.getString("url","NULL");
	    
	    Intent svc = new Intent(context,ActiveService.class);
	    // A missing key returns the same "NULL" literal passed as the default, which is what these
	    // reference comparisons detect.
	    if (!ActiveService.isRunning() && valorAbonado != "NULL"&& valorUrl != "NULL")
	    {
	    	context.startService(svc);
	    	System.out.println(ActiveService.isRunning());
			System.out.println("SERVICIO ARRANCADO AL INICAR EL SISTEMA");
		
		}else{
			System.out.println(ActiveService.isRunning());
			System.out.println("SERVICIO NO ARRANCADO AL INICAR EL SISTEMA");
		}
	    
	}

}
