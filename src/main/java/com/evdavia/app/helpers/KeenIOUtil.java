/*
 * Builds analytics events about scanned codes, documents and links, and queues them with a Keen IO
 * client. Each instance comes from a static `with` factory, which builds a KeenClient for the
 * given Context, sets the default project, and stores either an old-model document, a new-model
 * document or a scanned string. Every send method starts from getBasicData, which collects the
 * user email, the document URL when a document is held, device details and an app label into a
 * fresh map. It then adds its own fields, calls addEventAsync with an event name and logs the
 * payload.
 */
package com.evdavia.app.helpers;

import android.content.Context;
import android.location.Location;
import android.os.Build;

import com.evdavia.app.R;
import com.evdavia.app.model.EvdaviaDocument;
import com.evdavia.app.model.User;

import io.keen.client.android.AndroidKeenClientBuilder;
import io.keen.client.java.KeenClient;
import io.keen.client.java.KeenProject;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KeenIOUtil {

    private static final String PROJECT_READ_KEY = "YOUR_KEEN_READ_KEY";
    private static final String PROJECT_WRITE_KEY = "YOUR_KEEN_WRITE_KEY";

    /**
     * Holds the project id with the write and read keys. Every factory sets it as the client's
     * default project, so addEventAsync calls need no project argument.
     */
    private static final KeenProject EVDAVIA_PROJECT =
            new KeenProject("YOUR_KEEN_PROJECT_ID",
                    PROJECT_WRITE_KEY,
                    PROJECT_READ_KEY);

    /**
     * Each factory sets only one of mcDoc, newMcDoc and strValue and leaves the others null.
     * getBasicData and the send methods pick their branches by which one is non-null.
     */
    private Context mContext = null;
    private KeenClient mClient = null;
    private EvdaviaDocument mcDoc = null;
    private com.evdavia.app.newmodel.EvdaviaDocument newMcDoc = null;
    private String strValue = null;


    /**
     * Private, so instances come only from the factories, which always set mContext and mClient
     * before returning.
     */
    private KeenIOUtil() {
    }

    /**
     * Each call builds a new KeenClient rather than sharing one across instances.
     */
    public static KeenIOUtil with(Context context, EvdaviaDocument mcDoc) {
        KeenIOUtil instance = new KeenIOUtil();
        instance.mContext = context;
        instance.mClient = new AndroidKeenClientBuilder(context).build();
        instance.mClient.setDefaultProject(EVDAVIA_PROJECT);
        instance.mcDoc = mcDoc;

        return instance;
    }

    public static KeenIOUtil with(Context context, com.evdavia.app.newmodel.EvdaviaDocument mcDoc) {
        KeenIOUtil instance = new KeenIOUtil();
        instance.mContext = context;
        instance.mClient = new AndroidKeenClientBuilder(context).build();
        instance.mClient.setDefaultProject(EVDAVIA_PROJECT);
        instance.newMcDoc= mcDoc;

        return instance;
    }
    /**
     * Both documents stay null here, so getBasicData adds no "document" entry. The methods that
     * read strValue need an instance from this factory.
     */
    public static KeenIOUtil with(Context context,String QRcontent) {
        KeenIOUtil instance = new KeenIOUtil();
        instance.mContext = context;
        instance.mClient = new AndroidKeenClientBuilder(context).build();
        instance.mClient.setDefaultProject(EVDAVIA_PROJECT);
        instance.strValue= QRcontent;
        instance.mcDoc = null;
        return instance;
    }
    /**
     * If the put fails, the error is logged and the object is still added, so every event map gets
     * a "user" key.
     */
    private void getUserData(Map<String, Object> props) {
        JSONObject user = new JSONObject();

        try {
            user.put("email", User.getData("user_email"));
        } catch (JSONException e) {
            Logger.error("KeenIOUtil - User info.: " + e.getMessage());
        }

        props.put("user", user);
    }

    private Map<String, Object> getBasicData() {
        Map<String, Object> data = new HashMap<String, Object>();
        //User info.
        getUserData(data);

        if (mcDoc != null) {
            //Document
            JSONObject document = new JSONObject();
            try {
                document.put("url", mcDoc.getDocumentURI());
            } catch (JSONException e) {
                Logger.error("KeenIOUtil - Document info.: " + e.getMessage());
            }
            data.put("document", document);
        }
        // Both document blocks write the same "document" key. Since each factory sets at most one
        // document, at most one block runs.
        if (newMcDoc != null) {
            //Document
            JSONObject document = new JSONObject();
            try {
                document.put("url", newMcDoc.getDocumentURI());
            } catch (JSONException e) {
                Logger.error("KeenIOUtil - Document info.: " + e.getMessage());
            }
            data.put("document", document);
        }

        //Device
        JSONObject device = new JSONObject();
        try {
            JSONObject platform = new JSONObject();
            platform.put("name", "android");
            platform.put("version", Build.VERSION.RELEASE);
            device.put("platform", platform);
            device.put("app_version", "1.23.0 (301)");
            // Reads a string resource through mContext, which is why every factory must store the
            // context.
            device.put("type", mContext.getString(R.string.screen_type));
        } catch (JSONException e) {
            Logger.error("KeenIOUtil - Device info.: " + e.getMessage());
        }
        data.put("device", device);

        //App
        data.put("applabel", "evdavia");

        return data;
    }

    public void sendScanEvdaviaEvent(Location location) {
        Map<String, Object> data = getBasicData();
        Map<String, Object> keenProperties = new HashMap<String, Object>();

        if (location != null) {

            JSONArray ja = new JSONArray();
            JSONObject coordinates = new JSONObject();
            // BigDecimal takes the exact binary value of the double and rounds it to 6 decimal
            // places. For example, a longitude of 2.1234567 becomes 2.123457. Longitude is put
            // into the array before latitude.
            BigDecimal dLongitude = new BigDecimal(location.getLongitude()).setScale(6, BigDecimal.ROUND_HALF_DOWN);
            BigDecimal dLatitude = new BigDecimal(location.getLatitude()).setScale(6, BigDecimal.ROUND_HALF_DOWN);

            try {
                ja.put(dLongitude);
                ja.put(dLatitude);
                coordinates.put("coordinates", ja);
                // KeenClient merges these Keen properties into the event's "keen" object, beside
                // its timestamp, so the location arrives as keen.location.coordinates. It is added
                // only when a location was given.
                keenProperties.put("location", coordinates);


            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        // This overload also passes keenProperties. When location is null, that map is empty and
        // the event carries no location.
        mClient.addEventAsync("scan-code", data, keenProperties);

        Logger.info("KeenIO event sent: scan-code = " + data.toString());
    }

    public void sendRequestDocumentEvent() {
        // getBasicData is called a second time for the log line, so the logged map is a rebuilt
        // copy with the same contents, not the map that was sent.
        mClient.addEventAsync("request-doc", getBasicData());

        Logger.info("KeenIO event sent: request-doc = " + getBasicData().toString());
    }

    public void sendNotifiedEvent() {
        mClient.addEventAsync("notified-doc", getBasicData());

        Logger.info("KeenIO event sent: notified-doc = " + getBasicData().toString());
    }

    public void sendReadDocumentEvent() {
        Map<String, Object> data = getBasicData();
        // This needs an instance made with a document. getBasicData adds "document" only when
        // mcDoc or newMcDoc is set. With neither set, this is null, and mcDoc is read in the else
        // branch.
        JSONObject document = (JSONObject) data.get("document");

        try {
            if (newMcDoc != null) {

                // These puts change the JSONObject already stored in data, so the id and title go
                // into the same object that holds the URL.
                document.put("id", newMcDoc.id);
                document.put("title", newMcDoc.title);
            } else {
                document.put("id", mcDoc.id);
                document.put("title", mcDoc.title);
            }
        } catch (JSONException e) {
            Logger.error("KeenIOUtil - Add Device info.: " + e.getMessage());
        }

        // Re-stores the same object under the same key. The map already held it, so this changes
        // nothing when a document was present.
        data.put("document", document);

        mClient.addEventAsync("read-doc", data);

        Logger.info("KeenIO event sent: read-doc = " + data.toString());
    }

    public void sendClickLinkEvent(String extension, String url) {
        Map<String, Object> data = getBasicData();

        //Link
        JSONObject link = new JSONObject();
        try {
            link.put("type", extension);
            link.put("url", url);
        } catch (JSONException e) {
            Logger.error("KeenIOUtil - Add Link info.: " + e.getMessage());
        }
        data.put("link", link);

        mClient.addEventAsync("click-link", data);

        Logger.info("KeenIO event sent: click-link = " + data.toString());
    }

    public void sendDeleteDocumentEvent() {
        Map<String, Object> data = getBasicData();
        // Follows the same steps as sendReadDocumentEvent and differs only in the event name. With
        // neither document set, document is null here as well.
        JSONObject document = (JSONObject) data.get("document");
        try {
            if (newMcDoc != null) {

                document.put("id", newMcDoc.id);
                document.put("title", newMcDoc.title);
            } else {
                document.put("id", mcDoc.id);
                document.put("title", mcDoc.title);
            }
        } catch (JSONException e) {
            Logger.error("KeenIOUtil - Add Device info.: " + e.getMessage());
        }
        data.put("document", document);

        mClient.addEventAsync("delete-doc", data);

        Logger.info("KeenIO event sent: delete-doc = " + data.toString());
    }
    public void sendUnrecognizedCode() {
        Map<String, Object> data = getBasicData();

        // Puts the raw scanned string as a top-level field. If strValue is null, the key is stored
        // with a null value.
        data.put("qr-code-type",strValue);
        mClient.addEventAsync("scan-unrecognized-code", data);

        Logger.info("KeenIO event sent: scan-unrecognized-code = " + data.toString());
    }
    public void sendScanOtherLinks() {
        Map<String, Object> data = getBasicData();

        //Link
        JSONObject link = new JSONObject();
        try {
            // The scanned string goes into a "link" object with only a "url" field, unlike
            // sendClickLinkEvent, which also sets "type".
            link.put("url",strValue );
        } catch (JSONException e) {
            Logger.error("KeenIOUtil - Add Link info.: " + e.getMessage());
        }
        data.put("link", link);


        mClient.addEventAsync("scan-others-links", data);

        Logger.info("KeenIO event sent: scan-other-links = " + data.toString());
    }
    public void sendShareDocumentEvent() {
        mClient.addEventAsync("share-doc", getBasicData());

        Logger.info("KeenIO event sent: share-doc = " + getBasicData().toString());
    }

    public void sendAddToCalendarEvent() {

        Map<String, Object> data = getBasicData();
        try {
            // Parses strValue as JSON text and replaces any "document" entry with the result. If
            // parsing fails, the stack trace is printed and the event is still sent without it.
            // Unlike the other send methods, this one writes no log line.
            data.put("document", new JSONObject(strValue));
        } catch (JSONException e) {
            e.printStackTrace();
        }



        mClient.addEventAsync("export-event-activity", data);

    }


    }
