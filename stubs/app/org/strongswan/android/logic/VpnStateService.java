/*
 * Stand-in for strongSwan's VpnStateService: the VPN engine is not part of this project. It keeps
 * the connection state that CharonVpnService reports and tells the listeners on the main thread.
 */
package org.strongswan.android.logic;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class VpnStateService extends Service
{
    public enum State { DISABLED, CONNECTING, CONNECTED, DISCONNECTING }

    public enum ErrorState { NO_ERROR, GENERIC_ERROR }

    public interface VpnStateListener
    {
        void stateChanged();
    }

    public class LocalBinder extends Binder
    {
        public VpnStateService getService()
        {
            return VpnStateService.this;
        }
    }

    private final IBinder mBinder = new LocalBinder();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<VpnStateListener> mListeners = new ArrayList<>();
    private State mState = State.DISABLED;
    private ErrorState mError = ErrorState.NO_ERROR;

    @Override
    public IBinder onBind(Intent intent)
    {
        return mBinder;
    }

    public void registerListener(VpnStateListener listener)
    {
        mListeners.add(listener);
    }

    public void unregisterListener(VpnStateListener listener)
    {
        mListeners.remove(listener);
    }

    public State getState()
    {
        return mState;
    }

    public ErrorState getErrorState()
    {
        return mError;
    }

    public void disconnect()
    {
        report(State.DISCONNECTING, ErrorState.NO_ERROR);
        report(State.DISABLED, ErrorState.NO_ERROR);
    }

    /** Sets state and error in order on the main thread, then tells every listener. */
    void report(final State state, final ErrorState error)
    {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mState = state;
                mError = error;
                for (VpnStateListener listener : mListeners)
                {
                    listener.stateChanged();
                }
            }
        });
    }
}
