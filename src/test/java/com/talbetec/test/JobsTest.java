/*
 * Drives the app's screens under Robolectric in one process, against a StubServers instance
 * started once for the whole class. Each test launches SplashScreen, then follows each started
 * Intent by building the next activity from it with next(). It fills fields and presses buttons by
 * their text, then checks the latest toast, the screen started next, the "token" shared
 * preferences and the Device table read through MyHelper. The servers and the captured console
 * output are static and shared by all tests, and each test starts with MyHelper.commonURL and the
 * device id set again. next() and assertOpened each take one Intent off Robolectric's queue of
 * started activities, so they must be called in the order the app starts screens.
 */
package com.talbetec.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;


import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.security.KeyStore;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowToast;

import stubs.StubServers;

/**
 * Each job of the app, run from SplashScreen as a user would, against the stand-in servers. The
 * JDK's TLS serves HTTPS here: with Robolectric's Conscrypt in front it can't set up its curves.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class JobsTest {
    /**
     * Created once in startStub and shared by every test, so its issued tokens and pending OTPs
     * carry over between tests.
     */
    static StubServers stub;
    /**
     * Receives everything StubServers prints, which is where one-time passwords appear; it only
     * grows, so lastOtp relies on the newest line being last.
     */
    static final ByteArrayOutputStream sms = new ByteArrayOutputStream();
    final Application app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startStub() throws Exception {
        // Autoflush is on so each println reaches the buffer at once, before the test reads it.
        stub = new StubServers(new PrintStream(sms, true));
        // The device trusts the auth service's certificate, as it would trust a real one.
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        // The PKCS12 file StubServers just generated holds its self-signed certificate.
        try (InputStream in = new FileInputStream(stub.keystore)) {
            trusted.load(in, StubServers.KEYSTORE_PASSWORD.toCharArray());
        }
        // A trust manager built from this store accepts only the certificates in it, not the
        // platform's usual roots.
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(trusted);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, trust.getTrustManagers(), null);
        // Every HttpsURLConnection opened afterwards uses this factory, so the app's calls to the
        // HTTPS auth URL succeed; it must be set before any test runs.
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
    }

    @Before
    public void device() {
        // commonURL is static, so it is set again before every test, in case a test changed it.
        MyHelper.commonURL = stub.authURL;
        // The app reads this as its device id; it shows up later in the Device table's DeviceId
        // column.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
    }

    @Test
    public void firstLaunchOpensInstance() {
        // setup() runs create, start and resume; on a fresh install the splash is expected to
        // finish at once and start Instance.
        Activity splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        assertTrue(splash.isFinishing());
        assertOpened(Instance.class);
    }

    @Test
    public void chooseInstance() {
        Robolectric.buildActivity(SplashScreen.class).setup();
        Activity instance = next();
        click(instance, "Submit");
        // The empty-name check comes before any network check.
        assertEquals("Please Enter Instance Name.", ShadowToast.getTextOfLatestToast());
        type(instance, R.id.txtInstance, "Nowhere");
        click(instance, "Submit");
        assertEquals("Invalid Instance Name.", ShadowToast.getTextOfLatestToast());
        // The current network info is kept so it can be restored below; setting it to null makes
        // the app see no connection.
        ConnectivityManager network = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = network.getActiveNetworkInfo();
        shadowOf(network).setActiveNetworkInfo(null);
        type(instance, R.id.txtInstance, "Demo");
        click(instance, "Submit");
        assertEquals("No Internet Connection", ShadowToast.getTextOfLatestToast());
        // While offline, Submit must not start any screen.
        assertNull(shadowOf(app).getNextStartedActivity());
        shadowOf(network).setActiveNetworkInfo(online);
        // "Demo" is still in the field, so this is the same request, now with the network back.
        click(instance, "Submit");
        assertEquals(stub.instanceURL, prefs().getString("URL", null));
        assertEquals("Demo", prefs().getString("Instance", null));
        // IsValidate is still 0 here because no client has been chosen yet.
        assertEquals("Demo|" + stub.instanceURL + "|device-1|0", device("Instance", "URL", "DeviceId", "IsValidate"));
        assertOpened(LoginActivity.class);
    }

    @Test
    public void signIn() {
        Activity login = toLogin("Demo");
        click(login, "Login");
        assertEquals("Please Enter LoginID.", ShadowToast.getTextOfLatestToast());
        type(login, R.id.txtLoginId, "single");
        click(login, "Login");
        assertEquals("Please Enter Password.", ShadowToast.getTextOfLatestToast());
        type(login, R.id.txtPassword, "wrong");
        click(login, "Login");
        assertEquals("Invalid LoginID or Password.", ShadowToast.getTextOfLatestToast());
        type(login, R.id.txtPassword, "Single@123");
        click(login, "Login");
        // The Password column holds the value from LoginActivity.convertPassMd5, not the typed
        // text; ID, GUID and RoleID come from the login reply.
        assertEquals("single|" + LoginActivity.convertPassMd5("Single@123") + "|2|6f1e0c52-4b1a-4d6e-9a01-000000000002|2",
                device("LoginId", "Password", "ID", "GUID", "RoleID"));
        assertEquals("2", prefs().getString("ID", null));
        assertOpened(ClientSelection.class);
        // A new LoginActivity is expected to fill in the login id already saved on the device.
        Activity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals("single", ((EditText) again.findViewById(R.id.txtLoginId)).getText().toString());
    }

    @Test
    public void oneTimePassword() {
        Activity otp = signIn("ClientTest", "otpuser", "Otp@123");
        assertTrue(otp instanceof OTPActivity);
        String sent = lastOtp();
        View resend = otp.findViewById(R.id.cirSendOTPButton);
        click(otp, "Verify");
        assertEquals("Please Enter OTP.", ShadowToast.getTextOfLatestToast());
        // Picks a code that always differs from the one sent, e.g. sent "000000" gives "111111".
        String wrong = sent.equals("000000") ? "111111" : "000000";
        // Three wrong codes: for i = 0 and 1 the toast is "Invalid OTP." and resend stays hidden;
        // the third one, at i = 2, uses up the tries.
        for (int i = 0; i < 3; i++) {
            assertEquals(View.GONE, resend.getVisibility());
            type(otp, R.id.txtOTP, wrong);
            click(otp, "Verify");
            if (i < 2) {
                assertEquals("Invalid OTP.", ShadowToast.getTextOfLatestToast());
            }
        }
        assertEquals("Too many wrong OTPs. Please send a new OTP.", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, resend.getVisibility());
        // Asking for a new OTP hides the resend button again and prints a fresh code to sms.
        resend.performClick();
        assertEquals(View.GONE, resend.getVisibility());
        String resent = lastOtp();
        type(otp, R.id.txtOTP, resent);
        click(otp, "Verify");
        assertOpened(ClientSelection.class);
    }

    @Test
    public void chooseTheOnlyClient() {
        // With exactly one client, ClientSelection is expected to pick it and finish without user
        // input.
        Activity single = signIn("Demo", "single", "Single@123");
        assertTrue(single.isFinishing());
        assertEquals("C010", prefs().getString("LocationCode", null));
        assertEquals("C010|1", device("LocationCode", "IsValidate"));
        assertOpened(MainActivity.class);
    }

    @Test
    public void chooseOneOfSeveralClients() {
        Activity several = signIn("Demo", "several", "Several@123");
        Spinner clients = several.findViewById(R.id.drpClient);
        // A count of 3 is the "Select Client" placeholder at position 0 plus the user's two client
        // codes.
        assertEquals(3, clients.getAdapter().getCount());
        assertEquals("Select Client", clients.getAdapter().getItem(0));
        assertEquals("C021", clients.getAdapter().getItem(2));
        // Position 0 is the placeholder, so Submit must be refused.
        select(clients, 0);
        click(several, "Submit");
        assertEquals("Please Select Client.", ShadowToast.getTextOfLatestToast());
        select(clients, 2);
        click(several, "Submit");
        assertEquals("C021", prefs().getString("LocationCode", null));
        assertEquals("C021|1", device("LocationCode", "IsValidate"));
        assertOpened(MainActivity.class);
    }

    @Test
    public void userWithoutClientsSeesTheServersMessage() {
        // The server's clientmessage is shown as the toast, and the empty spinner still blocks
        // Submit.
        Activity none = signIn("Demo", "noclient", "None@123");
        assertEquals("No client is assigned to this user.", ShadowToast.getTextOfLatestToast());
        click(none, "Submit");
        assertEquals("Please Select Client.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void returnOnValidatedDevice() throws Exception {
        signIn("ClientTest", "single", "Single@123");
        assertOpened(MainActivity.class);
        relaunch();
        assertOpened(MainActivity.class);
        assertEquals("2", device("ID"));

        ContentValues stale = new ContentValues();
        stale.put("Password", LoginActivity.convertPassMd5("Changed@123"));
        // Changes the stored password hash on every Device row so the splash screen's
        // re-validation no longer matches, which should send the user back to Instance.
        new MyHelper(app).getWritableDatabase().update("Device", stale, null, null);
        relaunch();
        assertOpened(Instance.class);
    }

    /** Starts SplashScreen and waits for its re-validation. */
    private void relaunch() throws InterruptedException {
        Activity splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        // At most 500 rounds of 10 ms, so about 5 seconds. Each sleep gives background work time,
        // and idle() runs what it posted to the main looper; if the splash never finishes, the
        // loop just ends and the next assertOpened fails.
        for (int i = 0; i < 500 && !splash.isFinishing(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private Activity toLogin(String instanceName) {
        // Same first steps as chooseInstance, without the error checks.
        Robolectric.buildActivity(SplashScreen.class).setup();
        Activity instance = next();
        type(instance, R.id.txtInstance, instanceName);
        click(instance, "Submit");
        return next();
    }

    private Activity signIn(String instanceName, String loginId, String password) {
        Activity login = toLogin(instanceName);
        type(login, R.id.txtLoginId, loginId);
        type(login, R.id.txtPassword, password);
        click(login, "Login");
        // Returns whichever screen Login started, e.g. OTPActivity when the user needs an OTP,
        // ClientSelection otherwise.
        return next();
    }

    /** Builds the activity that was started last, as the system would. */
    private Activity next() {
        // This takes the Intent off the queue; if nothing was started it is null and the next line
        // throws NullPointerException.
        Intent intent = shadowOf(app).getNextStartedActivity();
        try {
            Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // The real Intent is passed so the screen sees the extras its caller set.
            return Robolectric.buildActivity(screen, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private void assertOpened(Class<? extends Activity> screen) {
        // Takes the next started Intent off the queue, so two calls check two separate launches in
        // order.
        assertEquals(screen.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    private SharedPreferences prefs() {
        // Mode 0 is MODE_PRIVATE, the same "token" file the app writes.
        return app.getSharedPreferences("token", 0);
    }

    private String device(String... columns) {
        // Only the first row is read, and moveToFirst fails the test if the table is empty. Values
        // are joined with '|', e.g. ("LocationCode", "IsValidate") gives "C010|1".
        try (Cursor row = new MyHelper(app).getReadableDatabase().query("Device", columns, null, null, null, null, null)) {
            assertTrue(row.moveToFirst());
            StringBuilder values = new StringBuilder();
            for (int i = 0; i < columns.length; i++) {
                values.append(i == 0 ? "" : "|").append(row.getString(i));
            }
            return values.toString();
        }
    }

    private String lastOtp() {
        // Without MULTILINE, $ matches only at the end of the whole buffer, so only a code on the
        // last printed line is found, which is the most recently sent one.
        Matcher otp = Pattern.compile("your OTP is (\\d{6})\\s*$").matcher(sms.toString());
        assertTrue(otp.find());
        return otp.group(1);
    }

    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    private static void select(Spinner spinner, int position) {
        spinner.setSelection(position);
        // The spinner's selection callback is posted to the main looper; idling runs it so the
        // activity sees the choice before Submit.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks the button with that word on it, as its layout binds it. */
    private static void click(Activity screen, String word) {
        // The search starts at the activity's content root; the assertion message is the word, so
        // a failure names the button that was not found or not handled.
        assertTrue(word, click((ViewGroup) screen.findViewById(android.R.id.content), word));
    }

    /**
     * Depth-first, in child order; the first Button whose text equals the word exactly is clicked.
     */
    private static boolean click(ViewGroup group, String word) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof Button && word.equals(((Button) child).getText().toString())) {
                // performClick returns false when no click listener is set, and the search stops
                // there with false rather than looking further.
                return child.performClick();
            }
            // A nested group returns true only if it found and clicked the button; otherwise the
            // search goes on with the next sibling.
            if (child instanceof ViewGroup && click((ViewGroup) child, word)) {
                return true;
            }
        }
        return false;
    }
}
