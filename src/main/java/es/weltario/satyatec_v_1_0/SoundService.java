/*
 * Plays the device's default alarm tone each time it is started and stops it when the service is
 * destroyed. When no alarm tone is set, it falls back to the notification tone and then the
 * ringtone.
 */
package es.weltario.satyatec_v_1_0;

import android.app.Service;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.IBinder;
import android.util.Log;

public class SoundService extends Service {
    Ringtone ringtone;

	 @Override
		public IBinder onBind(Intent intent) {
			return null;
		}
	        @Override
	        public int onStartCommand(Intent intent, int flags, int startId) {
	        	
	            //Conseguimos el sonido de alarma por defecto (o notificación/tono de llamada si no hay).
	    		Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
	    			// Each fallback runs only when the previous lookup returned null.
	    			if (sound == null) {
	    				sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
	    			    if (sound == null) {
	    			    	sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
	    			    }
	    			  }
	    			
	    			//Si ya sonaba un tono, se para antes de sustituirlo
	    			if (ringtone != null) {
	    				ringtone.stop();
	    			}
	    			// The tone is held in a field so that a later start or onDestroy can stop it.
	    			ringtone = RingtoneManager.getRingtone(getApplicationContext(), sound);
	    			ringtone.play();
	    	        Log.i("SOUND","SOUND ON");
	        	
	            // START_NOT_STICKY means the system does not recreate the service, or replay the
	            // tone, if it kills the process.
	            return START_NOT_STICKY;
	        }
	    
	        @Override
	    	public void onDestroy() {
	    		ringtone.stop();
	            Log.i("SOUND","SOUND OFF");
	    	}
	    	
}
