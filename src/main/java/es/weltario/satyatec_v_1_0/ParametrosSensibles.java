/*
 * Holds three configuration values, bateria, acelerometro and polling, all as strings. A
 * constructor takes them in that order, each has a getter and setter, and nothing is parsed or
 * checked.
 */
package es.weltario.satyatec_v_1_0;

public class ParametrosSensibles {

    private String bateria;
    private String acelerometro;
    private String polling;

    /**
     * Leaves all three values null until they are set.
     */
    public ParametrosSensibles(){
    }

    public ParametrosSensibles(String bateria, String acelerometro, String polling) {
        this.bateria = bateria;
        this.acelerometro = acelerometro;
        this.polling = polling;
    }

    public void setBateria(String bateria) {
        this.bateria = bateria;
    }

    public void setAcelerometro(String acelerometro) {
        this.acelerometro = acelerometro;
    }

    public void setPolling(String polling) {
        this.polling = polling;
    }

    public String getBateria(){
        return bateria;
    }

    public String getAcelerometro(){
        return acelerometro;
    }

    public String getPolling(){
        return polling;
    }
}
