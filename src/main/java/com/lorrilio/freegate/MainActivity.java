/*
 * Runs a one-button VPN client. onCreate binds to the strongSwan state service and runs
 * VPNService.getServersList on a new thread. The delegate callbacks only post messages 1 to 3 to
 * the handler, and the handler does the view work. A button press disconnects, waits for account
 * data, shows a loaded interstitial whose close calls connect(), or connects at once. connect()
 * gets the profile bundle for the chosen server and asks for VPN consent, and onActivityResult
 * then starts CharonVpnService. Each state change reported by the bound service repaints the
 * button through sendVPNStatus, which also records last_state for the next press.
 */
package com.lorrilio.freegate;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.drawable.GradientDrawable;
import android.net.VpnService;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lorrilio.freegate.animation.LoadActivityIndicatorView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import org.json.JSONArray;
import org.json.JSONObject;
import org.strongswan.android.logic.CharonVpnService;
import org.strongswan.android.logic.VpnStateService;
import org.strongswan.android.logic.VpnStateService.ErrorState;
import org.strongswan.android.logic.VpnStateService.State;

public class MainActivity extends AppCompatActivity implements VpnStateService.VpnStateListener, VPNServiceDelegate, AdapterView.OnItemClickListener
{

    public static final String CA =
            "-----BEGIN CERTIFICATE-----\n" +
                    "MIIDKjCCAhKgAwIBAgIID1FtbeHwue8wDQYJKoZIhvcNAQEFBQAwMzEMMAoGA1UE\n" +
                    "BhMDY29tMQ8wDQYDVQQKEwZIYXRWUE4xEjAQBgNVBAMTCUhhdFZQTiBDQTAeFw0x\n" +
                    "NTExMTQwNzU1MThaFw0xODExMTMwNzU1MThaMDMxDDAKBgNVBAYTA2NvbTEPMA0G\n" +
                    "A1UEChMGSGF0VlBOMRIwEAYDVQQDEwlIYXRWUE4gQ0EwggEiMA0GCSqGSIb3DQEB\n" +
                    "AQUAA4IBDwAwggEKAoIBAQDaeearb3Rnxt8/E6AyuvTlOtMkH8NzFplujjj3OOPJ\n" +
                    "dEHG85YyqS7AMX2+B+sUxDJmcRdystuorcOpf1OrtBELeKZop8dJ5u6tFfmxcC5D\n" +
                    "Ade6rA2nbRnaRHIbFOM5rebxbrhlV/xSWhrCj83S12We7SiZxoUCt3iRcpWKSnbG\n" +
                    "MpsQBU+4R4hdckJ3YB7wbTKr6lXokw1nMJE+aAH2n++y3GRVQK/etbxIdAy6BEmd\n" +
                    "7t1KujSJVbkLULm8dWPUGr0QW+PvkbTIT4UN50xM8qdMLtb7uIUWsdH+flRmEiLP\n" +
                    "mOFDrkBHixT0zUM7jEArSs2yhgxwOuiURYqdn4lrSCRlAgMBAAGjQjBAMA8GA1Ud\n" +
                    "EwEB/wQFMAMBAf8wDgYDVR0PAQH/BAQDAgEGMB0GA1UdDgQWBBT7Q61eIE1Peu0y\n" +
                    "U/Z10gvB9M44oDANBgkqhkiG9w0BAQUFAAOCAQEA0IPp09TOvYwa7qctfWAjv61+\n" +
                    "rZ47oRQtzPsx0VmeKt9Q/NdMLjuaNgt0P65D1e2sFq8AYo6WWJkr/t2bJmuErypI\n" +
                    "TP47/jZKVGia7zCupkH4Q24QRgnLtXvG6ZeHDT5H7/YUPnJ6Wl+vhLqpvt4unzzo\n" +
                    "YPtKvvZ+aNBMstbLQdhumf0XIgMz5DE134ofvxDq4esqqnbNrC1zbhS2JXUevjMy\n" +
                    "XqON2cHjCTtafa0d+uUi7Wq1qAnd55xLXGgIlsfNGn7jag1OnQH138e5qe3l8UO+\n" +
                    "qRpLCpCyNEPcZ1ZqFvco5SBCL4Ouy/e4BI7w5ROzhGNjfwBy0uknacn8xvrXzQ==\n" +
                    "-----END CERTIFICATE-----\n";

    public static final String TAG = "HatVPN";

    /**
     * Request code for the consent dialog, also used when connect() calls onActivityResult
     * directly; onActivityResult does not compare it.
     */
    private static final int PREPARE_VPN_SERVICE = 0;

    private static final String PROFILE_NAME = "com.lorrilio.freegate.MainActivity.PROFILE_NAME";
    private static final String PROFILE_REQUIRES_PASSWORD = "com.lorrilio.freegate.MainActivity.REQUIRES_PASSWORD";
    private static final String PROFILE_RECONNECT = "com.lorrilio.freegate.MainActivity.RECONNECT";
    /**
     * Profile extras for the chosen server, set by connect() before consent is asked so
     * onActivityResult can use them after the dialog returns; while null, onActivityResult only
     * hides the spinner.
     */
    private Bundle mProfileInfo;

    private View bgView;
    private TextView buttonTitleView;
    final private static String DIALOG_TAG = "Dialog";

    private VpnStateService mService;
    /**
     * Holds the bound state service from the bind in onCreate until a disconnect.
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            mService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // The local binder hands over the service object itself, since the service runs in
            // this process.
            mService = ((VpnStateService.LocalBinder)service).getService();
            mService.registerListener(MainActivity.this);
            // Paints the current state at once, because no stateChanged call may come until the
            // state next moves.
            sendVPNStatus(null);
        }
    };
    /**
     * State seen on the previous sendVPNStatus call; it starts null, so a press before the service
     * connects takes the connect branch of btnConnectPressed.
     */
    State last_state;

    private VPNService accountService;
    public static Boolean USE_BYOD = false;
    ListView serverListView;
    ListAdapter listAdapter;

    @Override
    public void stateChanged()
    {
        // Called by the service for each change after registerListener; repaints from the
        // service's current state.
        sendVPNStatus(null);
    }

    /**
     * Maps the service state onto the button's text, spinner and background colour. DISCONNECTING
     * repaints only when the previous state was CONNECTED, so an attempt going from CONNECTING to
     * DISCONNECTING keeps the connecting look until DISABLED arrives.
     */
    public void sendVPNStatus(Context callbackContext)
    {
        State state = mService.getState();
        ErrorState error = mService.getErrorState();
        Log.i(">>>>>>>>>>>>", "状态改变" + state.toString());

        if(state == State.DISABLED)
        {
            // The spinner is hidden only on DISABLED and CONNECTED; during CONNECTING it stays as
            // btnConnectPressed set it.
            loadingView.setVisibility(View.INVISIBLE);
            buttonTitleView.setText(R.string.connect_vpn);
            // The cast needs bgView's background to be a GradientDrawable; setColor recolours that
            // drawable in place.
            GradientDrawable myGrad = (GradientDrawable)bgView.getBackground();
            myGrad.setColor(getResources().getColor(R.color.disconnected));
        }
        else if(state == State.CONNECTED)
        {
            loadingView.setVisibility(View.INVISIBLE);
            buttonTitleView.setText(R.string.disconnect_vpn);
            GradientDrawable myGrad = (GradientDrawable)bgView.getBackground();
            myGrad.setColor(getResources().getColor(R.color.connected));
        }
        else if(state == State.DISCONNECTING)
        {
            if(last_state == State.CONNECTED)
            {
                buttonTitleView.setText(R.string.disconnecting);
                GradientDrawable myGrad = (GradientDrawable)bgView.getBackground();
                myGrad.setColor(getResources().getColor(R.color.processing));
            }
        }
        else if(state == State.CONNECTING)
        {
            buttonTitleView.setText(R.string.connecting);
            GradientDrawable myGrad = (GradientDrawable)bgView.getBackground();
            myGrad.setColor(getResources().getColor(R.color.processing));
        }

        // Any reported error asks the service to disconnect, whatever state was just painted.
        if (error != ErrorState.NO_ERROR && mService!=null)
        {
            mService.disconnect();
        }
        // Stored after painting, so the DISCONNECTING check above compares with the state before
        // this one.
        last_state = state;
    }

    private View viewNeedFlip;
    private LoadActivityIndicatorView loadingView;
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Intent serviceIntent = new Intent(this, VpnStateService.class);
        // BIND_AUTO_CREATE creates the state service if needed; mService stays null until
        // onServiceConnected runs.
        this.bindService(serviceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);

        loadingView= findViewById(R.id.loadActivityViewId);
        viewNeedFlip = findViewById(R.id.viewNeedFlipId);
        bgView = findViewById(R.id.bgView);
        buttonTitleView = findViewById(R.id.button_title_textview);

        // This activity is both context and delegate, so fetch results come back through the
        // vpnServer_ callbacks below.
        accountService = new VPNService(this, this);
        // The server list is fetched off the main thread so onCreate is not held up; the list view
        // gets its adapter only when message 1 arrives.
        new Thread(new Runnable() {
            @Override
            public void run() {
                accountService.getServersList();
            }
        }).start();

        serverListView = findViewById(R.id.servers_list_viewId);
        serverListView.setOnItemClickListener(this);

        mAdView = findViewById(R.id.adView);
        mAdView.loadAd(new AdRequest.Builder().build());

        // Loading the interstitial here lets it be ready by the first connect press; adListener
        // reloads it after each close.
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(getString(R.string.interstitial_ad_unit_id));
        mInterstitialAd.setAdListener(adListener);
        requestNewInterstitial();


    }

    /**
     * Releases what onCreate bound, so the service no longer calls back into a destroyed activity.
     */
    @Override
    protected void onDestroy()
    {
        // mService is still null if the bind never completed.
        if (mService != null)
        {
            mService.unregisterListener(this);
        }
        this.unbindService(mServiceConnection);
        super.onDestroy();
    }

    /**
     * A Handler built with no arguments binds to the looper of the thread creating the activity,
     * which is the main thread, so view changes from delegate callbacks run here. In message 1 the
     * server list is ready, in message 2 the account is ready, and in message 3 obj carries error
     * text.
     */
    public Handler handler = new Handler()
    {

        @Override
        public void handleMessage(android.os.Message msg)
        {
            switch (msg.what)
            {
                case 1:

                    // The adapter reads VPNService directly, so its rows follow whatever list that
                    // object holds.
                    listAdapter = new ServerAdapter(MainActivity.this,accountService);
                    serverListView.setAdapter(listAdapter);
                    break;

                case 2:
                    // Only a press made before the account arrived turns this message into a
                    // connection.
                    if(needConnectWhenAccountGot)
                    {
                        connect();
                    }
                    break;

                case 3:
                    // Ends a wait for the account, which no longer comes.
                    if(needConnectWhenAccountGot)
                    {
                        needConnectWhenAccountGot = false;
                        loadingView.setVisibility(View.INVISIBLE);
                    }
                    // The dialog appears for every error, whether or not a press was waiting, with
                    // msg.obj appended to the error prefix string.
                    new AlertDialog.Builder(MainActivity.this)
                            .setTitle(R.string.prompt)
                            .setMessage(getResources().getString(R.string.error)+msg.obj)
                            .setPositiveButton(R.string.ok, null)
                            .show();
                default:
                    break;

            }
            super.handleMessage(msg);
        };

    };

    @Override
    public void vpnServer_didGetVPNServerList(VPNService vpnServer, JSONArray vpnServers)
    {
        this.handler.sendEmptyMessage(1);
    }

    @Override
    public void vpnServer_didGetVPN(VPNService vpnServer, JSONObject vpnAccountDict)
    {
        this.handler.sendEmptyMessage(2);
    }

    @Override
    public void vpnServer_errorMessage(VPNService vpnServer, String error_msg)
    {
        Message msg = new Message();
        msg.what = 3;
        // The text travels in obj so the handler can show it in the dialog.
        msg.obj = error_msg;
        this.handler.sendMessage(msg);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // child views are indexed relative to the first visible row
        View previousRow = serverListView.getChildAt(accountService.indexServer - serverListView.getFirstVisiblePosition());
        if (previousRow != null)
        {
            previousRow.findViewById(R.id.checkmark_server_in_cell).setVisibility(View.INVISIBLE);
        }

        view.findViewById(R.id.checkmark_server_in_cell).setVisibility(View.VISIBLE);
        // getView reads indexServer to place the checkmark on bound rows, and connect() reads it
        // to pick the server.
        accountService.indexServer = position;
    }

    private InterstitialAd mInterstitialAd;

    /**
     * One button toggles the connection: CONNECTED disconnects, CONNECTING or DISCONNECTING
     * ignores the press, and any other state, null included, starts a connect.
     */
    public void btnConnectPressed(View view)
    {
        if(last_state == State.CONNECTED)
        {
            // The spinner stays up until sendVPNStatus sees DISABLED or CONNECTED.
            loadingView.setVisibility(View.VISIBLE);
            if(mService!=null)
            {
                mService.disconnect();
            }
        }
        else if (last_state == State.CONNECTING || last_state == State.DISCONNECTING)
        {

        }
        else
        {
            if(needConnectWhenAccountGot)
            {
                //already waiting
            }
            else if(accountService.accountInfoObject == null)
            {
                loadingView.setVisibility(View.VISIBLE);
                // Message 2 picks up this flag when the account arrives, and message 3 clears it
                // on error.
                needConnectWhenAccountGot = true;
            }
            else
            {
                loadingView.setVisibility(View.VISIBLE);
                // When an ad is shown, onAdClosed does the connecting, so the connection starts
                // only after the ad is dismissed.
                if (mInterstitialAd != null && mInterstitialAd.isLoaded())
                {
                    mInterstitialAd.show();
                }
                else
                {
                    connect();
                }
            }
        }
    }

    /**
     * True while a press waits for account data; connect() and message 3 clear it.
     */
    private boolean needConnectWhenAccountGot;
    /**
     * Gets the profile for indexServer before asking for consent; any exception is printed and no
     * service is started.
     */
    private void connect() {
        needConnectWhenAccountGot = false;
        try {
            mProfileInfo = accountService.getVPNBundle(accountService.indexServer);

            // prepare returns the system consent Intent when this app is not yet the approved VPN
            // app, or null when it already is.
            Intent intent = VpnService.prepare(MainActivity.this);
            if(intent != null)
            {
                this.startActivityForResult(intent, PREPARE_VPN_SERVICE);
                Log.i(">>>>>>>>>>>>","请求授权vpn连接");
            }
            else
            {
                //already prepared, start connection directly
                onActivityResult(PREPARE_VPN_SERVICE, Activity.RESULT_OK, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void btnDisconnectPressed(View view)
    {
        Log.i(">>>>>>>>>>>>","断开按钮点击 不需要此按钮 一个按钮管理开关即可");
    }

    /**
     * Starts the strongSwan service with the selected profile's extras. A cancelled consent dialog
     * leaves the connection untouched and hides the spinner.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        // the user has already allowed the use of VpnService
        if (resultCode == Activity.RESULT_OK && mProfileInfo != null)
        {
            Log.i(">>>>>>>>>>>>","启动vpn连接服务");
            Intent vpnServiceIntent = new Intent(this, CharonVpnService.class);
            // The profile extras become the start intent's extras, which is how CharonVpnService
            // receives the chosen profile.
            vpnServiceIntent.putExtras(mProfileInfo);
            startService(vpnServiceIntent);
        }
        else
        {
            loadingView.setVisibility(View.INVISIBLE);
        }
    }


    private AdView mAdView;

    private void requestNewInterstitial() {
        // Each call requests a fresh ad, so the next press can show a new one after the last was
        // closed.
        mInterstitialAd.loadAd(new AdRequest.Builder().build());
    }

    /**
     * onAdClosed links the ad back to the connection: it reloads for the next press and then runs
     * connect().
     */
    private AdListener adListener = new AdListener() {
        @Override
        public void onAdClosed() {
            requestNewInterstitial();
            connect();
        }

        @Override
        public void onAdFailedToLoad(int error) {
            Log.i("-=-=-=--=-=-=","onAdFailedToLoad");
        }

        @Override
        public void onAdLeftApplication() {
        }

        @Override
        public void onAdOpened() {
            Log.i("-=-=-=--=-=-=","onAdOpened");
        }

        @Override
        public void onAdLoaded() {
            Log.i("-=-=-=--=-=-=","onAdLoaded");
        }
    };

}
