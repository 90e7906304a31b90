package com.lorrilio.freegate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVpnService;
import org.strongswan.android.logic.CharonVpnService;
import org.strongswan.android.logic.VpnStateService;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import okhttp3.FormBody;
import stubserver.ApiServer;

/** Runs MainActivity as Android starts it, against the stub API server and the strongSwan stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The preferences file where tests set the two server addresses and read back the caches and
     * uuid that end up stored there.
     */
    private final SharedPreferences defaults = app.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
    private HttpServer server;
    private String stubAddress;
    private VpnStateService vpnState;

    @Before
    public void setUp() throws Exception
    {
        // Port 0 lets the system pick a free port; the real one is read back from the bound
        // address.
        server = ApiServer.start(0);
        stubAddress = "127.0.0.1:" + server.getAddress().getPort();
        pointAt(stubAddress, stubAddress);
        // The host's part: bindService hands over the real VpnStateService binder, and VPN consent is held.
        ShadowVpnService.setPrepareResult(null);
        vpnState = Robolectric.buildService(VpnStateService.class).create().get();
        // Binding VpnStateService now yields this one instance's binder, so the states
        // CharonVpnService reports are the ones the activity listens to.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, VpnStateService.class), vpnState.onBind(null));
    }

    @After
    public void tearDown()
    {
        // Each test gets a new server and with it an empty account map, so accounts made in one
        // test never reach the next.
        server.stop(0);
    }

    private void pointAt(String freeVpnAddress, String apiAddress)
    {
        defaults.edit().putString("freevpn_address", freeVpnAddress).putString("vpnapiserver", apiAddress).commit();
    }

    /** An address where nothing listens. */
    private static String closedAddress() throws IOException
    {
        // Port 0 gets a free port, released when the try block closes the socket, so a connection
        // to it is refused.
        try (ServerSocket socket = new ServerSocket(0))
        {
            return "127.0.0.1:" + socket.getLocalPort();
        }
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException
    {
        // At most 2000 rounds, up to about 20 s of real sleep and 20 s of looper time, ending as
        // soon as the condition holds.
        for (int i = 0; i < 2000 && !condition.getAsBoolean(); i++)
        {
            // The real sleep lets network threads progress; the looper step then runs what they
            // posted to the main thread, including delayed messages that fall due.
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        // Checking once more after the loop makes a timeout fail the test here.
        assertTrue(condition.getAsBoolean());
    }

    private static String buttonText(Activity activity)
    {
        return ((TextView) activity.findViewById(R.id.button_title_textview)).getText().toString();
    }

    /** The button at rest: its text and colour, the spinner hidden. */
    private static void assertButton(Activity activity, int text, int colour)
    {
        assertEquals(activity.getString(text), buttonText(activity));
        assertEquals(activity.getColor(colour), ((GradientDrawable) activity.findViewById(R.id.bgView).getBackground()).getColor().getDefaultColor());
        assertEquals(View.INVISIBLE, spinner(activity).getVisibility());
    }

    private static void press(Activity activity)
    {
        activity.findViewById(R.id.viewNeedFlipId).performClick();
    }

    private static View spinner(Activity activity)
    {
        return activity.findViewById(R.id.loadActivityViewId);
    }

    /** Answers the getapi request held on the socket with the address. */
    private static void answerGetapi(Socket getapi, String freeip) throws IOException
    {
        InputStream in = getapi.getInputStream();
        StringBuilder request = new StringBuilder();
        // Reads one byte at a time, each taken as a char, until platform=android has arrived or
        // the stream ends; the client keeps the connection open for the reply, so reading to the
        // end would block.
        for (int c; !request.toString().contains("platform=android") && (c = in.read()) != -1; )
        {
            request.append((char) c);
        }
        // The request read so far is the failure message, so a wrong path shows what came instead.
        assertTrue(request.toString(), request.toString().startsWith("POST /service/getapi"));
        String body = "{\"freeip\": \"" + freeip + "\"}";
        OutputStream out = getapi.getOutputStream();
        // Content-Length equals body.length() here because the body is ASCII; Connection: close
        // tells the client not to reuse the socket.
        out.write(("HTTP/1.1 200 OK\r\nContent-Length: " + body.length() + "\r\nConnection: close\r\n\r\n" + body).getBytes());
        out.flush();
    }

    private MainActivity startWithAccount() throws InterruptedException
    {
        // setup() takes the activity through create, start and resume and attaches it to a window,
        // so list rows get laid out as children.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.servers_list_viewId);
        // More than one child means rows were laid out from a fetched list; the cached account
        // means sync has answered.
        waitFor(() -> defaults.contains("vpn_account_cache") && list.getChildCount() > 1);
        return activity;
    }

    /** The next service started, passing over the recorded bindings of VpnStateService. */
    private Intent nextStartedService()
    {
        Intent intent = shadowOf(app).getNextStartedService();
        // Skips any number of VpnStateService intents and gives null once nothing else is
        // recorded.
        while (intent != null && intent.getComponent().getClassName().equals(VpnStateService.class.getName()))
        {
            intent = shadowOf(app).getNextStartedService();
        }
        return intent;
    }

    /** The host's part: runs the CharonVpnService that startService recorded. */
    private Intent runStartedVpnService()
    {
        Intent intent = nextStartedService();
        assertEquals(CharonVpnService.class.getName(), intent.getComponent().getClassName());
        // Building the service with the recorded intent passes its extras, the profile, to
        // onStartCommand.
        Robolectric.buildService(CharonVpnService.class, intent).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        return intent;
    }

    @Test
    public void startShowsConnectInTheDisconnectedColour()
    {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertButton(activity, R.string.connect_vpn, R.color.disconnected);
    }

    @Test
    public void listShowsValidServersWithFlagsAndATapMovesTheCheckmark() throws Exception
    {
        MainActivity activity = startWithAccount();
        ListView list = activity.findViewById(R.id.servers_list_viewId);

        // The list is cached exactly as the server sent it, which is the file's bytes unchanged.
        assertEquals(new String(Files.readAllBytes(Paths.get("stubs/server/servers.json"))), defaults.getString("vpn_servers_cache", null));
        assertEquals(8, list.getAdapter().getCount());
        View newYork = list.getChildAt(1);
        // A row title is the server name, a CRLF line break, then its address.
        assertEquals("New York\r\n127.0.0.12", ((TextView) newYork.findViewById(R.id.title_server_in_cell)).getText().toString());
        assertEquals(R.drawable.flag_us, shadowOf(((ImageView) newYork.findViewById(R.id.image_icon_in_cell)).getDrawable()).getCreatedFromResId());
        // Row 7 is built straight from the adapter because it may not be laid out as a child of
        // the list.
        View paris = list.getAdapter().getView(7, null, list);
        assertEquals(R.drawable.flag_cn, shadowOf(((ImageView) paris.findViewById(R.id.image_icon_in_cell)).getDrawable()).getCreatedFromResId());
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.checkmark_server_in_cell).getVisibility());
        assertEquals(View.INVISIBLE, newYork.findViewById(R.id.checkmark_server_in_cell).getVisibility());

        // Position 1 with id 1, as a tap on the second row reports.
        list.performItemClick(newYork, 1, 1);

        assertEquals(View.INVISIBLE, list.getChildAt(0).findViewById(R.id.checkmark_server_in_cell).getVisibility());
        assertEquals(View.VISIBLE, newYork.findViewById(R.id.checkmark_server_in_cell).getVisibility());
        assertEquals(View.INVISIBLE, paris.findViewById(R.id.checkmark_server_in_cell).getVisibility());
        // A view newly built for row 1 also shows the mark, so the selection is kept beyond the
        // tapped view.
        assertEquals(View.VISIBLE, list.getAdapter().getView(1, null, list).findViewById(R.id.checkmark_server_in_cell).getVisibility());
    }

    @Test
    public void anExpiredAccountIsSyncedWithItsFirstTaskAndTheValidOneIsCached() throws Exception
    {
        MainActivity activity = startWithAccount();
        VPNService service = new VPNService(activity, activity);

        String uuid = defaults.getString("uuid_for_vpn", "");
        // hatvpn_ followed by 16 lowercase hex digits.
        assertTrue(uuid, uuid.matches("hatvpn_[0-9a-f]{16}"));
        assertEquals(uuid, service.getUUID());
        JSONObject account = new JSONObject(defaults.getString("vpn_account_cache", null));
        // The stub creates accounts expired by one second; marking the first task done sets
        // expiration to max(now - 1 s, now) + 24 h = now + 24 h, hence a time in the future.
        assertTrue(account.getJSONArray("tasks").getJSONObject(0).getBoolean("done"));
        assertTrue(service.utctounixtime(account.getString("expiration")) > System.currentTimeMillis());
    }

    @Test
    public void aFailedSyncShowsTheErrorDialog() throws Exception
    {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        VPNService service = new VPNService(activity, activity);
        // The sync goes to a closed port, so the connection is refused and the message names
        // ConnectException.
        service.freevpn = closedAddress();

        service.requestVPNAccount(new FormBody.Builder().add("uuid", service.getUUID()).build());

        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.prompt), ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        assertTrue(message, message.startsWith(activity.getString(R.string.error)) && message.contains("ConnectException"));
        assertEquals(activity.getString(R.string.ok), ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
    }

    @Test
    public void pressedBeforeTheAccountConnectsWhenTheListArrivesThroughTheFallbackAddress() throws Exception
    {
        // A backlog of one on loopback is enough for the single getapi connection; accepting it
        // without answering keeps the fallback request waiting.
        try (ServerSocket api = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
        {
            // The free VPN address refuses connections, so the list can only come through the
            // fallback.
            pointAt(closedAddress(), "127.0.0.1:" + api.getLocalPort());
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            try (Socket getapi = api.accept())
            {
                press(activity);
                // The press comes before any account exists, so the spinner shows during the wait.
                assertEquals(View.VISIBLE, spinner(activity).getVisibility());

                // The list failed at the free VPN address; getapi, held until now, names the stub server.
                answerGetapi(getapi, stubAddress);
                // Right after the answer nothing has started; the list and account still have to
                // come from the stub server.
                assertNull(nextStartedService());

                // peek leaves the recorded intent in place for runStartedVpnService to take.
                waitFor(() -> shadowOf(app).peekNextStartedService() != null);
            }
            assertEquals(8, ((ListView) activity.findViewById(R.id.servers_list_viewId)).getAdapter().getCount());
            assertEquals("127.0.0.11", runStartedVpnService().getStringExtra("gateway"));
            assertEquals(activity.getString(R.string.disconnect_vpn), buttonText(activity));
        }
    }

    @Test
    public void theFallbackFetchesNoMoreWhenItNamesTheAddressThatFailed() throws Exception
    {
        try (ServerSocket api = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
        {
            String closed = closedAddress();
            pointAt(closed, "127.0.0.1:" + api.getLocalPort());
            Robolectric.buildActivity(MainActivity.class).setup();
            try (Socket getapi = api.accept())
            {
                // The answer names the closed address again, the one the list already failed at.
                answerGetapi(getapi, closed);
            }

            // With a one-second timeout, accept throwing shows no second getapi connection came.
            api.setSoTimeout(1000);
            assertThrows(SocketTimeoutException.class, api::accept);
        }
    }

    @Test
    public void pressedBeforeTheAccountAFailedFetchShowsTheErrorAndEndsTheWait() throws Exception
    {
        // Not in try-with-resources, because both sockets are closed mid-test to make getapi fail.
        ServerSocket api = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        pointAt(closedAddress(), "127.0.0.1:" + api.getLocalPort());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Socket getapi = api.accept();
        press(activity);
        assertEquals(View.VISIBLE, spinner(activity).getVisibility());

        // getapi, held until now, fails, so no account comes.
        api.close();
        getapi.close();

        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        // With the error dialog up the spinner is hidden again, so the wait has ended.
        assertEquals(View.INVISIBLE, spinner(activity).getVisibility());
    }

    @Test
    public void connectShowsTheAdThenStartsTheSelectedServerAndShowsDisconnect() throws Exception
    {
        MainActivity activity = startWithAccount();
        ListView list = activity.findViewById(R.id.servers_list_viewId);
        // Selects row 1, whose address is 127.0.0.12.
        list.performItemClick(list.getChildAt(1), 1, 1);

        press(activity);

        assertEquals(View.VISIBLE, spinner(activity).getVisibility());
        Intent started = runStartedVpnService();
        String nickname = new JSONObject(defaults.getString("vpn_account_cache", null)).getString("nickname");
        assertEquals("127.0.0.12", started.getStringExtra("gateway"));
        assertEquals(nickname, started.getStringExtra("username"));
        // The stub's nickname is member plus 32 hex digits, 38 characters, so the password is its
        // first 20.
        assertEquals(nickname.substring(0, 20), started.getStringExtra("password"));
        assertButton(activity, R.string.disconnect_vpn, R.color.connected);
    }

    @Test
    public void pressingWhileConnectedDisconnects() throws Exception
    {
        MainActivity activity = startWithAccount();
        press(activity);
        // Runs the service so the activity sees CONNECTED before the second press.
        runStartedVpnService();

        press(activity);

        // The spinner shows at once, before any posted report runs.
        assertEquals(View.VISIBLE, spinner(activity).getVisibility());
        // Runs the DISCONNECTING and DISABLED reports that disconnect posted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(VpnStateService.State.DISABLED, vpnState.getState());
        assertButton(activity, R.string.connect_vpn, R.color.disconnected);
    }

    @Test
    public void nothingStartsUntilVpnConsentIsGiven() throws Exception
    {
        // A non-null prepare result means consent is still needed.
        ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.PREPARE"));
        MainActivity activity = startWithAccount();

        press(activity);
        ShadowActivity.IntentForResult consent = shadowOf(activity).getNextStartedActivityForResult();
        assertNull(nextStartedService());

        // A refusal starts nothing; only RESULT_OK leads to CharonVpnService.
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_CANCELED, null);
        assertNull(nextStartedService());

        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, null);
        assertEquals(CharonVpnService.class.getName(), nextStartedService().getComponent().getClassName());
    }

    @Test
    public void anErrorStateMakesTheAppDisconnect()
    {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // A profile without gateway, username and password makes the VPN service report an error.
        Robolectric.buildService(CharonVpnService.class, new Intent()).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(VpnStateService.ErrorState.NO_ERROR, vpnState.getErrorState());
        assertEquals(VpnStateService.State.DISABLED, vpnState.getState());
        assertEquals(activity.getString(R.string.connect_vpn), buttonText(activity));
    }

    @Test
    public void aDestroyedActivityReleasesTheServiceAndHearsNoMoreStates()
    {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().destroy().get();
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());

        Intent profile = new Intent().putExtra("gateway", "127.0.0.11").putExtra("username", "member").putExtra("password", "member");
        Robolectric.buildService(CharonVpnService.class, profile).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(VpnStateService.State.CONNECTED, vpnState.getState());
        // Connected, yet the button still says connect: the destroyed activity got no state
        // callback.
        assertEquals(activity.getString(R.string.connect_vpn), buttonText(activity));
    }

    @Test
    public void theSpinnerTurnsOnlyWhileVisible()
    {
        View spinner = spinner(Robolectric.buildActivity(MainActivity.class).setup().get());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // The spinner starts hidden, so the animator never started and rotation stays 0.
        assertEquals(0f, spinner.getRotation(), 0f);

        spinner.setVisibility(View.VISIBLE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // Once visible, 300 ms of a linear 1000 ms turn is about 108 degrees; the test only checks
        // it moved.
        assertNotEquals(0f, spinner.getRotation(), 0f);
    }
}
