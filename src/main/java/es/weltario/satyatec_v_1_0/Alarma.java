/*
 * Holds one alarm record as plain mutable state: an int id, two strings, five boolean flags and
 * two pairs of double coordinates, each field with its own setter and getter. Nothing is validated
 * or derived. Values enter through the full constructor or the setters and come back unchanged,
 * and a fresh instance can be filled in any order.
 */
package es.weltario.satyatec_v_1_0;

public class Alarma {

    private int id;
    private String tipo;
    private String abonado;
    private boolean sos;
    private boolean bateria;
    private boolean temperatura;
    private boolean acelerometro;
    /**
     * Stored on its own, since no code here ties ok to the other four flags.
     */
    private boolean ok;
    /**
     * Both coordinate pairs are raw doubles with no range check, so values outside normal latitude
     * or longitude bounds are kept as given.
     */
    private double longActual;
    private double latActual;
    private double longCT;
    private double latCT;

    /**
     * Leaves id at 0, both strings null, every flag false and all coordinates 0.0 until setters
     * are called.
     */
    public Alarma(){
    }

    /**
     * Each pair is passed longitude first, then latitude. All four are doubles, so a swapped call
     * compiles and is stored without complaint.
     */
    public Alarma(int id, String tipo, String abonado, boolean sos, boolean bateria, boolean temperatura, boolean acelerometro, boolean ok, double longActual, double latActual, double longCT, double latCT) {
        this.id = id;
        this.tipo = tipo;
        this.abonado = abonado;
        this.sos = sos;
        this.bateria = bateria;
        this.temperatura = temperatura;
        this.acelerometro = acelerometro;
        this.ok = ok;
        this.longActual = longActual;
        this.latActual = latActual;
        this.longCT = longCT;
        this.latCT = latCT;

    }

    public void setId(int id) {
        this.id = id;
    }

    public void setTipo(String tipo) {
        this.tipo = tipo;
    }

    public void setAbonado(String abonado) {
        this.abonado = abonado;
    }

    public void setSos(boolean sos) {
        this.sos = sos;
    }

    public void setBateria(boolean bateria) {
        this.bateria = bateria;
    }

    public void setTemperatura(boolean temperatura) {
        this.temperatura = temperatura;
    }

    public void setAcelerometro(boolean acelerometro) {
        this.acelerometro = acelerometro;
    }

    public void setOk(boolean ok) {
        this.ok = ok;
    }

    public void setLongActual(double longActual) {
        this.longActual = longActual;
    }

    public void setLatActual(double latActual) {
        this.latActual = latActual;
    }

    public void setLongCT(double longCT) {
        this.longCT = longCT;
    }

    public void setLatCT(double latCT) {
        this.latCT = latCT;
    }

    public int getId(){
        return id;
    }

    public String getTipo(){
        return tipo;
    }

    public String getAbonado(){
        return abonado;
    }

    public boolean isSos(){
        return sos;
    }

    public boolean isBateria(){
        return bateria;
    }

    public boolean isTemperatura(){
        return temperatura;
    }

    public boolean isAcelerometro(){
        return acelerometro;
    }

    public boolean isOk(){
        return ok;
    }

    public double getLongActual(){
        return longActual;
    }

    public double getLatActual(){
        return latActual;
    }

    public double getLongCT(){
        return longCT;
    }

    public double getLatCT(){
        return latCT;
    }
}
