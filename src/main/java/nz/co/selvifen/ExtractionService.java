/*
 * A started service whose onStartCommand checks whether the shared DataManager database is in use
 * and asks setNextExecution for the delay to the next run. The delay is POLL_TIME, picked once in
 * onCreate from the dev resource flag, or REPOLL_TIME when the database is busy. setNextExecution
 * only logs the time it is given, and hitServer only logs; pauseExec removes any queued hitServer
 * callbacks from the service's Handler.
 */
package nz.co.selvifen;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import java.util.Calendar;

import nz.co.selvifen.db.DataManager;
import nz.co.selvifen.util.APP_CONSTANTS;
import nz.co.selvifen.util.LogSelviFen;
import nz.co.wicked.R;

public class ExtractionService extends Service {

    private int POLL_TIME;
    private boolean serviceActive = true;
    private boolean devMode = false;
    long stopTime = 0;
    long startTime = 0;
    Calendar c = Calendar.getInstance();
    Handler handler = new Handler();
    AlarmManager am;
    Intent alarmIntent;
    PendingIntent pendingIntent;


    Runnable hitServer = new Runnable() {
        public void run() {
            Log.i("", "my service starting extractor");
        }
    };

    public void setNextExecution(long time) {
        Log.i("", "my service setNextExecution " + time);
    }

    public void pauseExec() {
        // Removes only callbacks already queued on this service's handler for the hitServer
        // instance; it does nothing when none are queued.
        handler.removeCallbacks(hitServer);
        Log.i("", "my service pauseExec");
    }

    private void startService(Context ctx) {

        LogSelviFen.d(ExtractionService.class.getName(), "my service Waking up service");
        if (!DataManager.GetInstance().isDbInUse()) {
            LogSelviFen.d(ExtractionService.class.getName(), "my service EXTRACTOR db not in use  - polling");
        } else {
            LogSelviFen.d(ExtractionService.class.getName(), "my service EXTRACTOR db in use  - polling in  " + APP_CONSTANTS.REPOLL_TIME + "ms");
        }

    }

    private void releaseWakeLocks() {
        // Passes the dev or production poll interval chosen in onCreate, so onCreate must have run
        // first.
        setNextExecution(POLL_TIME);
        Log.i("", "my service next execution set for  " + POLL_TIME);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i("", "my service onCreate");
        devMode = SelviFenApplication.getAppContext().getResources().getBoolean(R.bool.dev);
        // The dev flag comes from a boolean resource, so builds with different resources poll at
        // different rates without any code change.
        POLL_TIME = (devMode) ? APP_CONSTANTS.POLL_TIME_DEV : APP_CONSTANTS.POLL_TIME;

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        Log.i("", "my service onStartCommand");
        // Both branches schedule the next execution through releaseWakeLocks. When the database is
        // in use, queued hitServer callbacks are dropped first and the next execution is set again
        // to REPOLL_TIME.
        if (!DataManager.GetInstance().isDbInUse()) {
            LogSelviFen.d(ExtractionService.class.getName(), "my service EXTRACTOR db not in use  - polling");
            releaseWakeLocks();
        } else {
            LogSelviFen.d(ExtractionService.class.getName(), "my service EXTRACTOR db in use  - polling in  " + APP_CONSTANTS.REPOLL_TIME + "ms");
            pauseExec();
            releaseWakeLocks();
            setNextExecution(APP_CONSTANTS.REPOLL_TIME);
        }
        // START_NOT_STICKY means the system does not recreate the service after killing it;
        // another startService call is needed to run it again.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null refuses binding, so the service can only be started, never bound.
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        pendingIntent = null;
        // Drops any hitServer callbacks still queued so that nothing runs on the handler after the
        // service is gone.
        pauseExec();
        stopSelf();
        LogSelviFen.d(ExtractionService.class.getName(), "myservice Extraction service destroyed ");

    }


}
