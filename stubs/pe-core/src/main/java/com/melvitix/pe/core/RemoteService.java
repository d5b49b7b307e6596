/* Stand-in for PE's remote transport: a service that posts the context's data to a controller served
   by a CoreServer and takes back the data it ends with. */
package com.melvitix.pe.core;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class RemoteService implements Service {
	private final String url;

	public RemoteService(String url) {
		this.url = url;
	}

	public void execute(Context context) throws PeException {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setDoOutput(true);
			ObjectOutputStream out = new ObjectOutputStream(connection.getOutputStream());
			out.writeObject(context.getDataMap());
			out.close();
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new PeException(connection.getResponseMessage());
			}
			ObjectInputStream in = new ObjectInputStream(connection.getInputStream());
			context.getDataMap().putAll((Map<String, Object>) in.readObject());
			in.close();
		} catch (IOException e) {
			throw new PeException(e.toString());
		} catch (ClassNotFoundException e) {
			throw new PeException(e.toString());
		}
	}
}
