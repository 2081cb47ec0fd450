package es.weltario.satyatec_v_1_0;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class SoundServiceTest {

	@Test
	public void suenaLaAlarmaHastaQueSePara() {
		Application app = RuntimeEnvironment.getApplication();
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)),
				new ShadowMediaPlayer.MediaInfo(60000, 0));
		// The phone has an alarm sound, and the ringtone it gives plays on the ring stream, with its volume up
		((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_RING, 5, 0);

		ServiceController<SoundService> servicio = Robolectric.buildService(SoundService.class).create().startCommand(0, 1);
		Ringtone primero = servicio.get().ringtone;
		assertTrue(primero.isPlaying());

		// Started again while it sounds: one tone keeps sounding, and stopping the service silences it
		servicio.startCommand(0, 2);
		assertFalse(primero.isPlaying());
		assertTrue(servicio.get().ringtone.isPlaying());

		servicio.destroy();
		assertFalse(servicio.get().ringtone.isPlaying());
	}
}
