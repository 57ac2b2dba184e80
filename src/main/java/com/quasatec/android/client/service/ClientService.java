/*
 * Base Android service that owns one client for its lifetime and hands it to subclasses and to
 * bound components. onCreate builds the client from the subclass's configuration and then runs the
 * subclass creation hook. Each start command first tells the client that the service started and
 * then runs the subclass start hook. Binding returns a binder whose getService yields this
 * service, through which callers start, stop and query the client. When the task is removed, an
 * alarm restarts the same service about one second later.
 */
package com.quasatec.android.client.service;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.annotation.Nullable;

import com.quasatec.android.client.CcsClientFactory;
import com.quasatec.android.client.CcsClientInt;
import com.quasatec.android.client.Configuration;
import com.quasatec.android.client.call.CallClient;
import com.quasatec.android.client.call.listener.CallbackResults;
import com.quasatec.android.client.utils.Log;

public abstract class ClientService extends Service {

    final static String TAG = ClientService.class.getSimpleName();

    private CcsClientInt ccsClient;

    protected abstract void onCreateService();
    protected abstract void onStartCommandService(Intent intent, int flags, int startId);
    protected abstract boolean onUnbindService(Intent intent);
    protected abstract void onDestroyService();
    protected abstract Configuration getConfiguration();

//region LifeCycle region
    /**
     * Must be called on every extend classes!!
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // The null check keeps the client and the subclass creation hook from being set up twice.
        // getConfiguration runs before the client exists, so inside it getCcsClient still returns
        // null.
        if (ccsClient == null) {

            Configuration configuration = getConfiguration();

            ccsClient = CcsClientFactory
                .getBuilder()
                .configuration(configuration)
                .loggingEnabled(false)
                .build();

            onCreateService();
        }
    }

    /**
     * Must be called on every extend classes!!
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        onDestroyService();
    }

    /**
     * Must be called on every extend classes!!
     * @param intent Intent
     * @param flags int
     * @param startId int
     * @return int
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        //
        // Notify the CcsClient about it
        //
        ccsClient.onServiceStarted();

        // The subclass hook runs only after the client has had onServiceStarted, so it sees a
        // client that already knows the service is running.
        onStartCommandService(intent, flags, startId);

        // START_STICKY asks the system to recreate the service after it is killed; onStartCommand
        // may then receive a null intent, which the subclass hook must accept.
        return START_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {

        return getBinder();
    }

    protected IBinder getBinder() {

        // Each bind gets a new binder, and every one points back to this same service instance.
        return new ClientBinder();
    }

    /** The binder that hands a bound component this service. */
    public class ClientBinder extends Binder {

        public ClientService getService() {

            return ClientService.this;
        }
    }

    protected void onStartedService() {

    }

    @Override
    public boolean onUnbind(Intent intent) {
        return onUnbindService(intent);
    }

    // callback when user toggles clear application button
    @Override
    public void onTaskRemoved(Intent rootIntent) {

        // The intent targets the runtime subclass, so the restart recreates the concrete service
        // rather than this abstract base.
        Intent restartServiceIntent = new Intent(getApplicationContext(),this.getClass());
        restartServiceIntent.setPackage(getPackageName());

        // With FLAG_ONE_SHOT the pending intent can be sent only once, so each task removal
        // schedules at most one restart.
        PendingIntent restartServicePendingIntent = PendingIntent.getService(getApplicationContext(), 1, restartServiceIntent, PendingIntent.FLAG_ONE_SHOT);
        AlarmManager alarmService = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        // ELAPSED_REALTIME counts from boot, including sleep, but does not wake the device, so the
        // restart fires 1000 ms later or at the next wake.
        alarmService.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 1000, restartServicePendingIntent);

        super.onTaskRemoved(rootIntent);
    }
//endregion

//region Lib region
    public void startCcsClient(String user, String password, String gcm_token, CallbackResults startClientListener) {

        Log.d(TAG, "startCcsClient", Log.SDK);
        // Unlike stopCcsClient and isCcsClientStarted, this and the other delegating methods have
        // no null check and rely on onCreate having already built the client.
        ccsClient.start(user, password, gcm_token, startClientListener);
    }

    public void stopCcsClient() {

        if (ccsClient != null) {
            ccsClient.stop();
        }
    }

    public CcsClientInt getCcsClient() {

        return ccsClient;
    }

    public Configuration getCcsClientConfiguration() {

        return ccsClient.getConfiguration();
    }

    public CallClient getCallClient(Activity activity) {

        return ccsClient.getCallClient(activity);
    }

    public boolean isCcsClientStarted() {

        return ccsClient != null && ccsClient.isStarted();
    }
//endregion
}
