/*
 * Collects the abonado and URL fields, downloads an XML file from that URL, and saves three values
 * from it in the default shared preferences along with both inputs before opening
 * ServiceActivation. onCreate reads the saved preferences first and moves straight on when the
 * bateria and acelerometro values both differ from their "1000" default. Pressing the button runs
 * the download and parsing on a new thread. Each exit from that thread posts back with
 * runOnUiThread, which dismisses the progress dialog and, on failure, shows an alert. The default
 * uncaught-exception handler set in onCreate turns an unexpected failure on that worker into the
 * same kind of alert.
 */
package es.weltario.satyatec_v_1_0;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class MainActivity extends Activity {

    public static List<ParametrosSensibles> parametrosRef;
    private Button indexAceptar;
    private EditText indexAbonado, indexUrl;
    /**
     * Replaced by a new dialog on every click. The worker's callbacks and the error handler
     * dismiss whichever dialog the field holds when they run on the UI thread.
     */
    private ProgressDialog pDialog;
    /**
     * Working copies of the stored preferences, loaded in onCreate and again after each save.
     */
    private String valorAbonado, valorUrl, valorBateria, valorAcelerometro, valorPolling;
    /**
     * Raw text taken from the three XML tags, kept only long enough to be written to preferences.
     */
    private String valorBat, valorAcel, valorPoll;

    public SharedPreferences prefs;
    // The handler the system had before this screen's own, kept once.
    private static Thread.UncaughtExceptionHandler anterior;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Created here so the error handler has a dialog to dismiss even before the first click.
        pDialog = new ProgressDialog(this);
        pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pDialog.setMessage("Cargando datos...");

        // Lifts every StrictMode check for the UI thread, where onCreate runs. The download itself
        // happens on the worker started per click.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        indexAbonado = (EditText) findViewById(R.id.editTextAbonado);
        indexUrl = (EditText) findViewById(R.id.editTextUrl);
        indexAceptar = (Button) findViewById(R.id.indexAceptar);

        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // A missing key comes back as the text "NULL" for abonado and url and as "1000" for both
        // bateria and acelerometro. The check below treats "1000" as not yet configured.
        valorAbonado = prefs.getString("abonado", "NULL");
        valorUrl = prefs.getString("url", "NULL");
        valorBateria = prefs.getString("bateria", "1000");
        valorAcelerometro = prefs.getString("acelerometro", "1000");
        valorPolling = prefs.getString("polling", "30");

        // On a first launch both values read "1000" and the form stays. Once a download has
        // stored, say, "45" and "2", the next launch goes straight on. Polling is not tested here,
        // unlike on the click path.
        if (valorAbonado != null && valorUrl != null && !"1000".equals(valorBateria) && !"1000".equals(valorAcelerometro)) {
            Log.i("SHARED PREFERENCES", "DATOS RECIBIDOS");
            Intent intent = new Intent(this, ServiceActivation.class);
            // This activity is not finished, so the form stays beneath ServiceActivation in the
            // back stack.
            startActivity(intent);
        }

        // Covers every thread without its own handler, including the worker started on each click.
        // An exception thrown there ends up here and is shown on the UI thread. One on the UI thread
        // itself goes on to the handler that was there before, since its looper has stopped.
        if (anterior == null) {
            anterior = Thread.getDefaultUncaughtExceptionHandler();
        }
        // Each onCreate installs a new handler bound to the current activity, replacing the last
        // one. Because anterior is captured only on the first creation, the fallback stays the
        // earlier handler rather than a previous copy of this one.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            public void uncaughtException(Thread t, Throwable e) {
                if (t == Looper.getMainLooper().getThread()) {
                    anterior.uncaughtException(t, e);
                    return;
                }
                runOnUiThread(new Runnable() {
                    public void run() {
                        // Dismissed first so the spinner does not stay behind the alert.
                        pDialog.dismiss();
                        new AlertDialog.Builder(MainActivity.this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(" ¡ERROR!").setMessage("Se ha producido un error con los datos introducidos").setNeutralButton("Cerrar", null).show();
                    }
                });
            }
        });

        indexAceptar.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {

                // Cancelable, so Back closes the spinner. The worker keeps running, though, and
                // can still store values and open ServiceActivation.
                pDialog = new ProgressDialog(MainActivity.this);
                pDialog.setMessage("Verificando datos");
                pDialog.setIndeterminate(false);
                pDialog.setCancelable(true);
                pDialog.show();

                // Network access and XML parsing run here, off the UI thread.
                new Thread(new Runnable() {
                    public void run() {

                        // matches("") is true only for an empty string. A field holding just
                        // spaces counts as filled and goes on to the URL check.
                        if (indexAbonado.getText().toString().matches("") || indexUrl.getText().toString().matches("")) {

                            runOnUiThread(new Runnable() {
                                public void run() {
                                    pDialog.dismiss();
                                    new AlertDialog.Builder(MainActivity.this).setIcon(android.R.drawable.ic_dialog_info).setTitle(" ¡ATENCION!").setMessage("Debe completar los campos del formulario de acceso").setNeutralButton("Cerrar", null).show();
                                }
                            });

                        } else {
                            URL urlConnect = null;
                            DocumentBuilder db = null;
                            Document doc = null;

                            try {
                                // Only checks the syntax and that the protocol is known, without
                                // connecting. Text such as "ejemplo.com" with no protocol throws
                                // MalformedURLException.
                                urlConnect = new URL(indexUrl.getText().toString());
                            } catch (MalformedURLException mue) {
                                mue.printStackTrace();
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        pDialog.dismiss();
                                        new AlertDialog.Builder(MainActivity.this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(" ¡ERROR!").setMessage("Debe introducir un dirección URL correcta").setNeutralButton("Cerrar", null).show();
                                    }
                                });
                                // Ends the worker without touching preferences. The same holds for
                                // every early return below.
                                return;
                            } catch (Exception e) {
                                e.printStackTrace();
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        pDialog.dismiss();
                                        new AlertDialog.Builder(MainActivity.this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(" ¡ERROR!").setMessage("Debe introducir una dirección URL correcta").setNeutralButton("Cerrar", null).show();
                                    }
                                });
                                return;
                            }

                            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                            // The configuration file comes from a user-supplied URL: keep DTDs and entities out
                            dbf.setExpandEntityReferences(false);
                            try {
                                // With this feature on, a file containing a DOCTYPE fails to
                                // parse. A parser that rejects the feature throws here, and
                                // parsing then goes ahead with only entity expansion turned off.
                                dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                            } catch (ParserConfigurationException ignored) {
                                // Parser without this feature
                            }
                            try {
                                db = dbf.newDocumentBuilder();
                            } catch (ParserConfigurationException pce) {
                                pce.printStackTrace();
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        pDialog.dismiss();
                                        new AlertDialog.Builder(MainActivity.this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(" ¡ERROR!").setMessage("No se puede acceder a los datos de configuración de la aplicación").setNeutralButton("Cerrar", null).show();
                                    }
                                });
                                return;
                            } catch (Exception e) {
                                e.printStackTrace();
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        pDialog.dismiss();
                                        new AlertDialog.Builder(MainActivity.this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(" ¡ERROR!").setMessage("No se puede acceder a los datos de configuración de la aplicación").setNeutralButton("Cerrar", null).show();
                                    }
                                });
                                return;
                            }

                            try {
                                // openStream makes the connection and the parser reads from it.
                                // Malformed XML, or a DOCTYPE refused above, gives SAXException,
                                // while network failures give IOException. Any other exception is
                                // left to the default handler set in onCreate, which shows the
                                // generic error.
                                doc = db.parse(new InputSource(urlConnect.openStream()));
                            } catch (SAXException sae) {
                                sae.printStackTrace();
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        pDialog.dismiss();
                                        new AlertDialog.Builder(MainActivity.this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(" ¡ERROR!").setMessage("El fichero de valores de configuración de la aplicación no es válido").setNeutralButton("Cerrar", null).show();
                                    }
                                });
                                return;
                            } catch (IOException ioe) {
                                ioe.printStackTrace();
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        pDialog.dismiss();
                                        new AlertDialog.Builder(MainActivity.this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(" ¡ERROR!").setMessage("Existe un problema de comunicación de datos\n\nRevise la URL de acceso").setNeutralButton("Cerrar", null).show();
                                    }
                                });
                                return;
                            }

                            // Merges adjacent text nodes and drops empty ones across the whole
                            // tree before the tags are read.
                            doc.getDocumentElement().normalize();

                            // Each search covers the whole document at any depth, in document
                            // order, so the tags need not sit directly under the root.
                            NodeList bateriaData = doc.getElementsByTagName("max_temp_bateria");
                            NodeList acelerometroData = doc.getElementsByTagName("max_a_inercia");
                            NodeList pollingData = doc.getElementsByTagName("t_polling_minutos");

                            // Only the first occurrence of each tag is read. item(0) is null when
                            // a tag is absent, and such a file is refused like an invalid one.
                            Node bat = bateriaData.item(0);
                            Node acel = acelerometroData.item(0);
                            Node poll = pollingData.item(0);
                            if (bat == null || acel == null || poll == null) {
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        pDialog.dismiss();
                                        new AlertDialog.Builder(MainActivity.this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(" ¡ERROR!").setMessage("El fichero de valores de configuración de la aplicación no es válido").setNeutralButton("Cerrar", null).show();
                                    }
                                });
                                return;
                            }

                            // getTextContent returns all text inside the element untrimmed, so
                            // <max_temp_bateria> 45 </max_temp_bateria> stores " 45 ". No number
                            // parsing happens here.
                            valorBat = bat.getTextContent();
                            valorAcel = acel.getTextContent();
                            valorPoll = poll.getTextContent();

                            // The two form fields are saved exactly as typed, together with the
                            // three tag values.
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putString("abonado", indexAbonado.getText().toString());
                            editor.putString("url", indexUrl.getText().toString());
                            editor.putString("bateria", valorBat);
                            editor.putString("acelerometro", valorAcel);
                            editor.putString("polling", valorPoll);
                            // commit writes synchronously, which is acceptable because this runs
                            // on the worker thread. The values are then read back below.
                            editor.commit();

                            Log.i("ARRAYLIST_PREFS", prefs.getString("abonado", "NULL"));
                            Log.i("ARRAYLIST_PREFS", prefs.getString("url", "NULL"));
                            Log.i("ARRAYLIST_PREFS", prefs.getString("bateria", "NULL"));
                            Log.i("ARRAYLIST_PREFS", prefs.getString("acelerometro", "NULL"));
                            Log.i("ARRAYLIST_PREFS", prefs.getString("polling", "NULL"));

                            // Success closes the spinner without any message; whether to move on
                            // is decided below.
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    pDialog.dismiss();
                                }
                            });

                            // The keys were just written, so the defaults do not apply here and
                            // the values read back are the ones saved.
                            prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                            valorAbonado = prefs.getString("abonado", "NULL");
                            valorUrl = prefs.getString("url", "NULL");
                            valorBateria = prefs.getString("bateria", "1000");
                            valorAcelerometro = prefs.getString("acelerometro", "1000");
                            valorPolling = prefs.getString("polling", "30");

                            // Only exact text is compared. A file giving "1000" for
                            // max_temp_bateria, or "0" for polling, is stored but leaves the user
                            // on the form with no message, while " 1000 " with spaces passes.
                            if (!"1000".equals(valorBateria) && !"1000".equals(valorAcelerometro) && !"0".equals(valorPolling)) {
                                Log.i("PULSACION", "ACEPTAR PULSADO");
                                Intent intent = new Intent(MainActivity.this, ServiceActivation.class);
                                startActivity(intent);
                            }
                        }
                    }
                }).start();
            }
        });

    }

}
