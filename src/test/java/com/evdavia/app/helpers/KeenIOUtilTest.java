/*
 * Checks the Keen events KeenIOUtil sends by pointing the Keen client at a local HTTP event
 * receiver and reading back each posted collection and JSON body. Each test builds a KeenIOUtil
 * from a document, a URL or raw text, runs one send method, and asserts on fields such as keen,
 * user, document, device, link and applabel. The base-URL system property and User's static email
 * are process-wide state, so both are reset after every test.
 */
package com.evdavia.app.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.location.Location;
import android.os.Build;

import com.evdavia.app.model.EvdaviaDocument;
import com.evdavia.app.model.User;
import com.evdavia.app.stubs.KeenEventApi;

import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Robolectric supplies the application Context, Location and Build values on the JVM, and applies
 * the sw600dp qualifier the tablet test relies on.
 */
@RunWith(RobolectricTestRunner.class)
public class KeenIOUtilTest {

    /**
     * Both documents use this URL, so assertDocument can always expect it as the sent url.
     */
    private static final String URL = "https://example.org/doc/7";

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * assertDocument expects "7" and "Menu" for this shared document.
     */
    private final EvdaviaDocument document = new EvdaviaDocument("7", "Menu", URL);
    private KeenEventApi api;

    @Before
    public void startEventApi() throws Exception {
        // Port 0 lets the system pick a free port, so concurrent or repeated runs don't collide.
        api = new KeenEventApi(0);
        // The client builder reads this property in build(), so setting it here sends the test's
        // events to api rather than Keen's host.
        System.setProperty("keen.base.url", api.url());
    }

    @After
    public void stopEventApi() {
        System.clearProperty("keen.base.url");
        // User's map is static and outlives the test, so an email set in one test would otherwise
        // leak into the next one's user object.
        User.setData("user_email", null);
        // stop(0) frees the port immediately.
        api.close();
    }

    /** Runs the job on the given KeenIOUtil and returns the event that arrived at the stand-in. */
    private JSONObject send(String collection, KeenIOUtil util, Consumer<KeenIOUtil> job) throws Exception {
        job.accept(util);
        // Waits up to 5 seconds, since the event may be posted off the calling thread; take
        // returns null on timeout, which fails the next assertion.
        KeenEventApi.Event event = api.take(5);
        assertNotNull("no " + collection + " event arrived", event);
        // The receiver records the last path segment as the collection.
        assertEquals(collection, event.collection);
        return new JSONObject(event.body);
    }

    @Test
    public void scanCodeSendsLocationAsKeenProperty() throws Exception {
        Location location = new Location("gps");
        location.setLongitude(-46.6333099);
        location.setLatitude(-23.5505199);
        JSONObject keen = send("scan-code", KeenIOUtil.with(context, URL),
                u -> u.sendScanEvdaviaEvent(location)).getJSONObject("keen");
        // Coordinates are longitude first, then latitude.
        JSONArray coordinates = keen.getJSONObject("location").getJSONArray("coordinates");
        // The 1e-9 tolerance is far tighter than the 1e-7 gap from the input, so the test expects
        // rounding to six decimals: -46.6333099 becomes -46.633310 and -23.5505199 becomes
        // -23.550520.
        assertEquals(-46.633310, coordinates.getDouble(0), 1e-9);
        assertEquals(-23.550520, coordinates.getDouble(1), 1e-9);
        assertTrue(keen.has("timestamp"));

        // A null location must drop the location key but still send a timestamp.
        keen = send("scan-code", KeenIOUtil.with(context, URL), u -> u.sendScanEvdaviaEvent(null)).getJSONObject("keen");
        assertFalse(keen.has("location"));
        assertTrue(keen.has("timestamp"));
    }

    @Test
    public void requestNotifiedAndShareSendTheCommonFields() throws Exception {
        User.setData("user_email", "ana@example.org");
        JSONObject request = send("request-doc", KeenIOUtil.with(context, document), KeenIOUtil::sendRequestDocumentEvent);
        assertEquals("ana@example.org", request.getJSONObject("user").getString("email"));
        assertEquals(URL, request.getJSONObject("document").getString("url"));
        JSONObject device = request.getJSONObject("device");
        assertEquals("android", device.getJSONObject("platform").getString("name"));
        // Robolectric provides Build.VERSION.RELEASE, so the expected version follows the emulated
        // SDK.
        assertEquals(Build.VERSION.RELEASE, device.getJSONObject("platform").getString("version"));
        assertEquals("1.23.0 (301)", device.getString("app_version"));
        // The default screen is expected to count as a phone; see the sw600dp test for the tablet
        // case.
        assertEquals("phone", device.getString("type"));
        assertEquals("evdavia", request.getString("applabel"));

        User.setData("user_email", null);
        JSONObject notified = send("notified-doc", KeenIOUtil.with(context, document), KeenIOUtil::sendNotifiedEvent);
        // With no email the user object is still sent, but it is empty rather than absent.
        assertEquals(0, notified.getJSONObject("user").length());
        assertEquals(URL, notified.getJSONObject("document").getString("url"));
        // The email is still null here, so share-doc is only checked for its document url.
        JSONObject share = send("share-doc", KeenIOUtil.with(context, document), KeenIOUtil::sendShareDocumentEvent);
        assertEquals(URL, share.getJSONObject("document").getString("url"));
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void deviceTypeIsTabletOnLargeScreens() throws Exception {
        JSONObject event = send("share-doc", KeenIOUtil.with(context, document), KeenIOUtil::sendShareDocumentEvent);
        assertEquals("tablet", event.getJSONObject("device").getString("type"));
    }

    /**
     * Checks id, title and url together, so a document sent without one of them fails here.
     */
    private static void assertDocument(String id, String title, JSONObject event) throws Exception {
        JSONObject sent = event.getJSONObject("document");
        assertEquals(id, sent.getString("id"));
        assertEquals(title, sent.getString("title"));
        assertEquals(URL, sent.getString("url"));
    }

    @Test
    public void readDocSendsEitherModelsDocument() throws Exception {
        assertDocument("7", "Menu", send("read-doc", KeenIOUtil.with(context, document), KeenIOUtil::sendReadDocumentEvent));
        // Fully qualified because both document classes share a simple name; with() must accept
        // either and send the same id, title and url fields.
        com.evdavia.app.newmodel.EvdaviaDocument newDocument = new com.evdavia.app.newmodel.EvdaviaDocument("8", "Bill", URL);
        assertDocument("8", "Bill", send("read-doc", KeenIOUtil.with(context, newDocument), KeenIOUtil::sendReadDocumentEvent));
    }

    @Test
    public void deleteDocSendsTheDocument() throws Exception {
        assertDocument("7", "Menu", send("delete-doc", KeenIOUtil.with(context, document), KeenIOUtil::sendDeleteDocumentEvent));
    }

    @Test
    public void clickLinkSendsTypeAndUrl() throws Exception {
        JSONObject link = send("click-link", KeenIOUtil.with(context, document),
                u -> u.sendClickLinkEvent("pdf", "https://example.org/a.pdf")).getJSONObject("link");
        assertEquals("pdf", link.getString("type"));
        assertEquals("https://example.org/a.pdf", link.getString("url"));
    }

    @Test
    public void scannedTextEventsSendTheRawText() throws Exception {
        // Raw scanned text goes under qr-code-type, and no document object is sent.
        JSONObject unrecognized = send("scan-unrecognized-code", KeenIOUtil.with(context, "WIFI:S:cafe;;"),
                KeenIOUtil::sendUnrecognizedCode);
        assertEquals("WIFI:S:cafe;;", unrecognized.getString("qr-code-type"));
        assertFalse(unrecognized.has("document"));

        // A scanned non-document link is sent as link.url.
        JSONObject other = send("scan-others-links", KeenIOUtil.with(context, "https://other.example/x"),
                KeenIOUtil::sendScanOtherLinks);
        assertEquals("https://other.example/x", other.getJSONObject("link").getString("url"));
    }

    @Test
    public void exportEventSendsTheParsedDocumentWhenTextIsJson() throws Exception {
        // JSON text is parsed and sent as the document object.
        JSONObject event = send("export-event-activity", KeenIOUtil.with(context, "{\"name\":\"Launch\"}"),
                KeenIOUtil::sendAddToCalendarEvent);
        assertEquals("Launch", event.getJSONObject("document").getString("name"));

        // Text that isn't JSON still sends the event, just without a document key, so a parse
        // failure must not stop sending.
        event = send("export-event-activity", KeenIOUtil.with(context, "not json"), KeenIOUtil::sendAddToCalendarEvent);
        assertFalse(event.has("document"));
        assertEquals("evdavia", event.getString("applabel"));
    }
}
