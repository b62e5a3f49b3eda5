/*
 * Lets a user pick an employee from a spinner, enter a password and authenticate against a SOAP
 * service, then stores the login state in static fields of MyApplication and updates the parent
 * activity's title. onCreate fills rawvalues, copies its names into spinnernames for the adapter
 * and wires three buttons. The auth button runs soap() in an AsyncTask and parses the reply on the
 * UI thread, the exit button clears the same state, and the refresh button only shows a toast.
 * Because getParent() is called, the activity must run hosted inside a parent activity.
 */
package info.ixtetia.carprc;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import info.ixtetia.toris.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.kobjects.base64.Base64;
import org.ksoap2.HeaderProperty;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;

public class Settings extends Activity {

	Button b_auth, b_button1, b_button2, b_exit;
	DatabaseHelper db;
	Cbx1Model pm;
	private static final String SOAP_ACTION = "";
	private static final String METHOD_NAME = "EmpList";
	private static final String NAMESPACE = "somedomain.com";
	private static final String URL = "http://192.168.1.2/restoran/ws/ws1.1cws";
	EditText tv_pswrd;
	static String spinnernames[];
	/**
	 * One row per user: column 0 is the code sent as Empcode and column 1 the name shown in the
	 * spinner and stored as MyApplication.name; being static, it is shared and rebuilt on every
	 * onCreate.
	 */
	static String[][] rawvalues;
	Spinner spinner;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.face);
		Intent intent = getIntent();
		String title = intent.getStringExtra("Настройки");
		setTitle(title);
		int userCount = 2;
		int columnCount = 2;
		// With userCount 2, both rows get the same fixed code and name, so the spinner shows two
		// identical entries.
		rawvalues = new String[userCount][columnCount];
		for (int i = 0; i < userCount; i++) {
			rawvalues[i][0] = "z";
			rawvalues[i][1] = "zzz";
		}
		spinnernames = new String[userCount];
		for (int i = 0; i < userCount; i++) {
			// Spinner position i maps back to rawvalues row i, which both click handlers rely on.
			spinnernames[i] = rawvalues[i][1];
		}
		spinner = (Spinner) findViewById(R.id.face_spinner_user);
		ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, spinnernames);
		arrayAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(arrayAdapter);
		tv_pswrd = (EditText) findViewById(R.id.face_text_password);
		Button b_auth = (Button) findViewById(R.id.face_button_auth);
		Button b_exit = (Button) findViewById(R.id.face_button_exit);
		Button b_refresh = (Button) findViewById(R.id.settings_b_refresh);
		b_auth.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Inputs are read here on the UI thread and handed over as params[0] and
				// params[1], so doInBackground touches no views.
				String v_empcode = rawvalues[spinner.getSelectedItemPosition()][0];
				String v_pswrd = tv_pswrd.getText().toString();
				new AsyncTask<String, Void, SoapObject>() {
					@Override
					protected SoapObject doInBackground(String... params) {
						SoapObject response = null;
						try {
							// Any IOException or XmlPullParserException is only printed and leaves
							// response null, which onPostExecute reports as no host connection.
							response = soap("Auth", SOAP_ACTION, NAMESPACE, URL,
									"Empcode", params[0], "Pswrd", params[1]);
						} catch (IOException e) {
							e.printStackTrace();
						} catch (XmlPullParserException e) {
							e.printStackTrace();
						}
						return response;
					}

					@Override
					protected void onPostExecute(SoapObject response) {
						if (response == null) {
							Toast.makeText(getApplicationContext(), getString(R.string.al_NoHostConnection), Toast.LENGTH_LONG).show();
							return;
						}
						// Values come as "...value=<x>;..."
						String f_auth = response.getPropertyAsString(1);
						// Skips the six characters of "value=": for "x value=true; y", beg+6
						// points at 't', end at ';', and the substring is "true".
						int beg = f_auth.indexOf("value=");
						int end = f_auth.indexOf(";", beg + 6);
						f_auth = f_auth.substring(beg + 6, end);
						// Property 2 carries the token on success and the error text on failure.
						String f_msg = response.getPropertyAsString(2);
						beg = f_msg.indexOf("value=");
						end = f_msg.indexOf(";", beg + 6);
						f_msg = f_msg.substring(beg + 6, end);
						// Only the exact string "true" counts as success; anything else takes the
						// failure branch.
						if (f_auth.equals("true")) { // Авторизация успешна
							MyApplication.fl_loggedin = true;
							MyApplication.login = v_empcode;
							MyApplication.token = f_msg;
							// The name comes from the row selected when the reply arrives, while
							// login uses the code captured at click time.
							MyApplication.name = rawvalues[spinner
									.getSelectedItemPosition()][1];
							getParent().setTitle(MyApplication.name);
							b_exit.setEnabled(true);
							Toast.makeText(getApplicationContext(),
									"Авторизация успешна", Toast.LENGTH_LONG).show();
						} else { // Авторизация не удалась
							Toast.makeText(getApplicationContext(), f_msg,
									Toast.LENGTH_LONG).show();
							MyApplication.fl_loggedin = false;
							MyApplication.login = "";
							MyApplication.token = "";
							MyApplication.name = "";
							getParent().setTitle("Вы не авторизованы");
							tv_pswrd.setText("");
							b_exit.setEnabled(false);
						}
					}
				}.execute(v_empcode, v_pswrd);
			}
			
		});
		b_exit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Resets the same four fields as a failed login and disables exit until the next
				// successful one.
				MyApplication.fl_loggedin = false;
				MyApplication.login = "";
				MyApplication.token = "";
				MyApplication.name = "";
				getParent().setTitle("Вы не авторизованы");
				tv_pswrd.setText("");
				b_exit.setEnabled(false);
			}
			
		});
		b_refresh.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Toast.makeText(getApplicationContext(),
						"Возможность обновления появится в следующей версии",
						Toast.LENGTH_LONG).show();
			}

		});
	}

	/**
	 * Builds a SOAP 1.1 request with up to two string properties, where an empty name skips its
	 * property. It posts the request with a Basic Authorization header and returns the response
	 * cast to SoapObject. The call blocks on the network, which is why the auth button runs it
	 * from doInBackground.
	 */
	public SoapObject soap(String methodName, String soapAction,
			String namespace, String url, String name1, String value1, String name2,
			String value2) throws IOException, XmlPullParserException {
		SoapObject request = new SoapObject(namespace, methodName);
		if (name1.length() > 0) {
			request.addProperty(name1, value1);
		}
		if (name2.length() > 0) {
			request.addProperty(name2, value2);
		}
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
				SoapEnvelope.VER11);
		envelope.setOutputSoapObject(request);
		HttpTransportSE httpTransport = new HttpTransportSE(url);
		httpTransport.debug = true;
		List<HeaderProperty> headerList = new ArrayList<HeaderProperty>();
		String credentials = "USERNAME:PASSWORD";
		// HTTP Basic expects the "user:password" pair as Base64.
		String encodedCredentials = Base64.encode(credentials.getBytes());
		headerList.add(new HeaderProperty("Authorization", "Basic " + encodedCredentials));
		httpTransport.call(soapAction, envelope, headerList);
		return (SoapObject) envelope.getResponse();
	}
}
