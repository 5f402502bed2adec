/*
 * Fetches search suggestions for a query off the UI thread and hands them to a listener.
 * doInBackground passes its first argument to the static fetch method. That method sends the query
 * to the suggest service, parses the XML reply and collects each suggestion element's data
 * attribute. onPostExecute then gives the list to the listener on the main thread. Errors are
 * logged, not thrown, so the listener always gets a list.
 */
package com.drarivia.app.tasks;

import android.os.AsyncTask;
import android.util.Log;

import com.drarivia.app.interfaces.IGetSuggestionsListener;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class GetSuggestionsTask extends
		AsyncTask<String, Integer, ArrayList<String>> {
	IGetSuggestionsListener _listener;

	public GetSuggestionsTask(IGetSuggestionsListener listener) {
		_listener = listener;
	}

	@Override
	protected ArrayList<String> doInBackground(String... params) {
		// Only the first argument is used, so execute needs at least one string, and it must not
		// be null.
		return GetGoogleSuggestions(params[0]);
	}

	@Override
	protected void onPostExecute(ArrayList<String> result) {
		_listener.onGetSuggestionsComplete(result);
	}

	private static ArrayList<String> GetGoogleSuggestions(String query) {

		ArrayList<String> results = new ArrayList<String>();

		// An empty query makes no request and yields an empty list.
		if (!query.isEmpty()) {
			try {
				// Decoding first means the query is percent-encoded once in the URL, so "a%20b"
				// becomes "a b" and then "a+b".
				query = URLDecoder.decode(query, "UTF-8");
				DocumentBuilderFactory domFactory = DocumentBuilderFactory
						.newInstance();
				// do not expand entities declared by the remote document
				domFactory.setExpandEntityReferences(false);
				DocumentBuilder builder = domFactory.newDocumentBuilder();

				URL url = new URL(
						com.drarivia.app.classes.Constants.SUGGEST_URL + "/complete/search?output=toolbar&q="
								+ URLEncoder.encode(query, "UTF-8"));
				URLConnection connection = url.openConnection();
				InputStream in = connection.getInputStream();
				// read the result from the server
				InputStreamReader rd = new InputStreamReader(
						in, Charset.forName("ISO-8859-1"));
				// Because the parser reads characters from this reader, the bytes are decoded as
				// ISO-8859-1 whatever encoding the XML declares.
				InputSource source = new InputSource(rd);

				Document parsedData = builder.parse(source);
				NodeList nl = parsedData.getElementsByTagName("suggestion");
				int count = nl.getLength();
				for (int i = 0; i < count; i++) {
					Element elem = (Element) nl.item(i);
					results.add(elem.getAttribute("data"));
				}
			} catch (Exception e) {
				// On any failure the list returned may be empty or partly filled.
				if (e.toString().contains("400 for URL")) {
					Log.e("Getter", "GetGoogleSuggestions, 400 error.");
				} else {
					Log.e("Getter2", "GetGoogleSuggestions2: " + e.getMessage());
				}
			}
		}

		return results;
	}

}
