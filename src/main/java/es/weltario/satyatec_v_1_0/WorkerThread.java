/*
 * Declares a Thread subclass that adds nothing to Thread.
 */
package es.weltario.satyatec_v_1_0;

public class WorkerThread extends Thread {

}
