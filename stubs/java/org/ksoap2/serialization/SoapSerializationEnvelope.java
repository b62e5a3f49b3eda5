// Stand-in for ksoap2-android's org.ksoap2.serialization.SoapSerializationEnvelope: writes the request
// SoapObject as a SOAP 1.1 envelope and reads the reply's Body element back into SoapObjects
// (elements with child elements become SoapObjects, text-only elements become Strings).
package org.ksoap2.serialization;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.ksoap2.SoapEnvelope;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class SoapSerializationEnvelope extends SoapEnvelope {
	static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
	final int version;
	SoapObject bodyOut;
	SoapObject bodyIn;

	public SoapSerializationEnvelope(int version) {
		// The version is stored but never read, so requestBytes always writes the SOAP 1.1
		// envelope namespace, whereas ksoap2 writes the SOAP 1.2 namespace for a VER12 envelope.
		this.version = version;
	}

	public void setOutputSoapObject(SoapObject request) {
		bodyOut = request;
	}

	/** The first property of the reply's body element (ksoap convention), or null when there is none. */
	public Object getResponse() {
		if (bodyIn == null || bodyIn.getPropertyCount() == 0) {
			return null;
		}
		// With several properties this stub returns only the first, where ksoap2 returns them all
		// in a Vector; a text-only value comes back as a String rather than ksoap2's
		// SoapPrimitive.
		return bodyIn.getProperty(0);
	}

	/** The request as UTF-8 bytes: Envelope/Body/&lt;name xmlns=namespace&gt;&lt;prop&gt;value&lt;/prop&gt;...&lt;/name&gt;. */
	public byte[] requestBytes() {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		sb.append("<v:Envelope xmlns:v=\"").append(ENV).append("\"><v:Header /><v:Body>");
		sb.append('<').append(bodyOut.getName()).append(" xmlns=\"").append(escape(bodyOut.getNamespace()))
				.append("\">");
		writeProperties(sb, bodyOut);
		sb.append("</").append(bodyOut.getName()).append("></v:Body></v:Envelope>");
		return sb.toString().getBytes(StandardCharsets.UTF_8);
	}

	private static void writeProperties(StringBuilder sb, SoapObject o) {
		for (int i = 0; i < o.getPropertyCount(); i++) {
			String n = o.names.get(i);
			Object v = o.values.get(i);
			sb.append('<').append(n).append('>');
			if (v instanceof SoapObject) {
				writeProperties(sb, (SoapObject) v);
			} else if (v != null) {
				sb.append(escape(String.valueOf(v)));
			}
			sb.append("</").append(n).append('>');
		}
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/** Reads a reply envelope; a SOAP Fault in the body becomes an IOException. */
	public void parseResponse(InputStream in) throws IOException, XmlPullParserException {
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		factory.setNamespaceAware(true);
		XmlPullParser p = factory.newPullParser();
		p.setInput(in, null);
		bodyIn = null;
		p.nextTag(); // Envelope
		while (p.nextTag() == XmlPullParser.START_TAG) {
			if (!"Body".equals(p.getName())) {
				skip(p); // Header
				continue;
			}
			if (p.nextTag() == XmlPullParser.START_TAG) {
				String ns = p.getNamespace();
				String name = p.getName();
				Object body = readElement(p);
				if ("Fault".equals(name)) {
					throw new IOException("SOAP Fault: " + body);
				}
				bodyIn = body instanceof SoapObject ? (SoapObject) body : new SoapObject(ns, name);
			}
			return;
		}
	}

	private static Object readElement(XmlPullParser p) throws IOException, XmlPullParserException {
		SoapObject obj = null;
		StringBuilder text = new StringBuilder();
		String ns = p.getNamespace();
		String name = p.getName();
		while (true) {
			int ev = p.next();
			if (ev == XmlPullParser.START_TAG) {
				if (obj == null) {
					obj = new SoapObject(ns, name);
				}
				String child = p.getName();
				obj.addProperty(child, readElement(p));
			} else if (ev == XmlPullParser.TEXT) {
				text.append(p.getText());
			} else if (ev == XmlPullParser.END_TAG || ev == XmlPullParser.END_DOCUMENT) {
				return obj != null ? obj : text.toString();
			}
		}
	}

	private static void skip(XmlPullParser p) throws IOException, XmlPullParserException {
		int depth = 1;
		while (depth > 0) {
			int ev = p.next();
			if (ev == XmlPullParser.START_TAG) {
				depth++;
			} else if (ev == XmlPullParser.END_TAG) {
				depth--;
			} else if (ev == XmlPullParser.END_DOCUMENT) {
				return;
			}
		}
	}
}
