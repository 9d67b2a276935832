/*
 * Fetches a server's redirect exceptions on a background thread and merges them into a shared
 * URLException. run calls getExceptions, which sends a GET to baseAddress +
 * "/e/serverInfo/redirectExceptions" and returns the body, or "" on any failure. A non-empty body
 * is parsed as a JSON array and passed to addException, which takes the array's first element as
 * the domain that the remaining entries apply to. Parse or merge errors are dropped, so the
 * existing exceptions stay as they were.
 */
package com.selbevan.eunitymobile;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;

class ExceptionsUpdater extends Thread {
		
	private String baseAddress;
	private URLException urlExceptions;
	
	public ExceptionsUpdater(String baseAddress, URLException urlExceptions) {
		this.baseAddress = baseAddress;
		this.urlExceptions = urlExceptions;
	}
	
	@Override
	public void run() {
		String newExceptions = getExceptions();
		// An empty result covers both a failed request and an empty body, so in either case
		// nothing is merged.
		if (newExceptions != null && !newExceptions.isEmpty()) {
			try {
				JSONArray exceptionsJSON = new JSONArray(newExceptions);
				urlExceptions.addException(exceptionsJSON);
			} catch (Exception e) {}
		}
	}
	
	public String getExceptions() {
        String response = "";
		try {
			String urlString = baseAddress + "/e/serverInfo/redirectExceptions";
			
            URL url = null;
            HttpURLConnection urlConnection = null;
            try {
                url = new URL(urlString);

                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("GET");
                InputStream inputStream = urlConnection.getInputStream();
                int statusCode = urlConnection.getResponseCode();
                if (statusCode != HttpURLConnection.HTTP_OK) {
                    response = "";
                } else {
					BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
					String line = null;
					while ((line = bufferedReader.readLine()) != null) {
						// Lines are joined without separators, which does not change the meaning
						// of a JSON body.
						response += line;
					}
					bufferedReader.close();
                }

            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
        } catch(Exception e) {
			// Any error in building the URL, connecting or reading gives "", the same as a non-200
			// status.
			return "";
        }
        return response;
    }
}
