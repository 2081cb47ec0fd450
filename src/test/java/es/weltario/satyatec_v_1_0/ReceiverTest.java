/*
 * Sends BOOT_COMPLETED to the app and checks which service start, if any, the app requested, with
 * and without a stored configuration.
 */
package es.weltario.satyatec_v_1_0;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReceiverTest {

	/**
	 * Idling lets the boot receiver run. The result is the class name of the next requested
	 * service start, or null.
	 */
	private String arrancarTelefono() {
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		return Pruebas.servicioArrancado();
	}

	@Test
	public void alArrancarElTelefonoConConfiguracionArrancaElServicioActivo() {
		Pruebas.configurar();
		assertEquals(ActiveService.class.getName(), arrancarTelefono());
	}

	@Test
	public void alArrancarElTelefonoSinConfiguracionNoArrancaNada() {
		// This test stores no configuration first, so nothing should be started.
		assertNull(arrancarTelefono());
	}
}
