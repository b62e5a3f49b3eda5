// Stand-in for ksoap2-android's org.ksoap2.transport.HttpTransportSE: POSTs the envelope over
// HttpURLConnection (Content-Type text/xml; charset=utf-8, SOAPAction header, extra headers) and
// hands the reply to the envelope; a non-200 status is an IOException.
package org.ksoap2.transport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.ksoap2.HeaderProperty;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.xmlpull.v1.XmlPullParserException;

public class HttpTransportSE {
	private final String url;
	/** Set by the app; kept for source compatibility, this stand-in keeps no dumps. */
	public boolean debug;

	public HttpTransportSE(String url) {
		this.url = url;
	}

	public void call(String soapAction, SoapSerializationEnvelope envelope)
			throws IOException, XmlPullParserException {
		call(soapAction, envelope, null);
	}

	public void call(String soapAction, SoapSerializationEnvelope envelope, List headers)
			throws IOException, XmlPullParserException {
		byte[] request = envelope.requestBytes();
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		try {
			c.setConnectTimeout(20000);
			c.setReadTimeout(20000);
			c.setRequestMethod("POST");
			c.setDoOutput(true);
			// Content-Type is text/xml whatever the envelope's version, whereas ksoap2 sends
			// application/soap+xml for a SOAP 1.2 envelope.
			c.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
			c.setRequestProperty("SOAPAction", soapAction == null ? "" : soapAction);
			if (headers != null) {
				for (Object h : headers) {
					HeaderProperty hp = (HeaderProperty) h;
					c.setRequestProperty(hp.getKey(), hp.getValue());
				}
			}
			c.setFixedLengthStreamingMode(request.length);
			try (OutputStream out = c.getOutputStream()) {
				out.write(request);
			}
			int code = c.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + code + " from " + url);
			}
			try (InputStream in = c.getInputStream()) {
				envelope.parseResponse(in);
			}
		} finally {
			c.disconnect();
		}
	}
}
