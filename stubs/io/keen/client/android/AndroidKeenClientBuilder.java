/*
 * Stand-in for Keen's Android library, which no registry here serves; it is not Keen's own code.
 * It builds the real KeenClient of keen-client-java-core and writes events with Android's org.json.
 * When the system property keen.base.url is set, the client sends there instead of Keen's host.
 */
package io.keen.client.android;

import android.content.Context;

import io.keen.client.java.KeenClient;
import io.keen.client.java.KeenJsonHandler;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.Map;

import org.json.JSONObject;

public class AndroidKeenClientBuilder extends KeenClient.Builder {

    /**
     * Context goes unused here; Keen's own builder uses it to store queued events.
     */
    public AndroidKeenClientBuilder(Context context) {
    }

    @Override
    protected KeenJsonHandler getDefaultJsonHandler() {
        return new KeenJsonHandler() {
            @Override
            public Map<String, Object> readJson(Reader reader) {
                throw new UnsupportedOperationException("This stand-in only writes events");
            }

            @Override
            public void writeJson(Writer writer, Map<String, ?> value) throws IOException {
                // JSONObject keeps the JSONObject and JSONArray values that the event map holds.
                writer.write(new JSONObject(value).toString());
                writer.close();
            }
        };
    }

    @Override
    public KeenClient build() {
        KeenClient client = super.build();
        String baseUrl = System.getProperty("keen.base.url");
        if (baseUrl != null) {
            client.setBaseUrl(baseUrl);
        }
        return client;
    }
}
