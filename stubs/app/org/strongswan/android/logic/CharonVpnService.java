/*
 * Stand-in for strongSwan's CharonVpnService: no tunnel is built. It binds VpnStateService and
 * reports CONNECTING, then CONNECTED for a profile with gateway, username and password, else an
 * error.
 */
package org.strongswan.android.logic;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.VpnService;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;

public class CharonVpnService extends VpnService
{
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        final Bundle profile = intent.getExtras() != null ? intent.getExtras() : new Bundle();
        bindService(new Intent(this, VpnStateService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service)
            {
                VpnStateService state = ((VpnStateService.LocalBinder)service).getService();
                state.report(VpnStateService.State.CONNECTING, VpnStateService.ErrorState.NO_ERROR);
                // Only a non-empty gateway, username and password are checked here, and no gateway
                // is contacted, unlike strongSwan, which runs an IKEv2 exchange with the gateway
                // and verifies the credentials before reporting CONNECTED.
                if (TextUtils.isEmpty(profile.getString("gateway")) || TextUtils.isEmpty(profile.getString("username"))
                        || TextUtils.isEmpty(profile.getString("password")))
                {
                    state.report(VpnStateService.State.CONNECTING, VpnStateService.ErrorState.GENERIC_ERROR);
                }
                else
                {
                    state.report(VpnStateService.State.CONNECTED, VpnStateService.ErrorState.NO_ERROR);
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name)
            {
            }
        }, BIND_AUTO_CREATE);
        return START_NOT_STICKY;
    }
}
