package nz.co.selvifen;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.util.Calendar;

import nz.co.selvifen.deal.DealManager;
import nz.co.selvifen.preference.SelviFenPreferences;
import nz.co.selvifen.task.TaskCallback;
import nz.co.selvifen.util.APP_CONSTANTS;
import nz.co.selvifen.util.AppWatcher;
import nz.co.selvifen.util.Utilities;
import nz.co.wicked.R;

/**
 * Schedules Extractor polls on a Handler. In the foreground, polls repeat every INTERVAL. In the
 * background, polls only follow a location change and are limited by last-active age and time of
 * day.
 */
public class PollManager {
	private static PollManager pollManager = null;
	/**
	 * Singleton. Only the first caller's context is kept, and later contexts are ignored.
	 */
	private static boolean instantiated = false;
	Context appContext;
	Handler dealHandler = new Handler();
	private boolean allowPolling = true;
	private boolean isPollAgain = false;
	
	private final long maxDelayTime = 2 * 1000;
	private final long firstTimeDelay = 7 * 1000;
	/**
	 * All times are in ms: 2 * 3600 * 1000 = 7,200,000 (2 h), and 1800 * 1000 = 1,800,000 (30
	 * min).
	 */
	private final long intervalAfterNotification = 2 * 3600 * 1000;
	private final long intervalBgPolling = 1800 * 1000;
	
	/**
	 * 2 days = 172,800,000 and 10 days = 864,000,000. Both are computed in int arithmetic and both
	 * fit below Integer.MAX_VALUE.
	 */
	private final long lastActiveMinValue = 2 * 24 * 3600 * 1000;
	private final long lastActiveMaxValue = 10 * 24 * 3600 * 1000;
	
	private boolean serviceRunning =false;
	private boolean isFirstRun = true;
	
	private long timeLastPoll = 0;
	private long timeLastNotification = 0;
	/**
	 * Compared directly with the distance passed to startWithLocationChange. A value of 20000 or
	 * more polls at once.
	 */
	private final long locationChangeTrigger = 20 * 1000;
	
	private final long nightTimeCutOff = 22;
	
	Runnable mHandlerTask = new Runnable() {

		@Override
		public void run() {
			if (allowPolling) {
				serviceRunning = true;
				Extractor poll = new Extractor(appContext, executorCallback);
				poll.execute();
				Log.i("PollManager", "PollManager Polling server");
			}

		}

	};
	TaskCallback callback;

	public void setCallback(TaskCallback callback) {
		this.callback = callback;
	}

	/**
	 * Runs after every poll. It records the poll time, and the notification time when deals came
	 * back, then clears serviceRunning before start(). That order lets start() schedule the next
	 * foreground poll. In the background, start() schedules nothing.
	 */
	private TaskCallback executorCallback = new TaskCallback() {

		@Override
		public void taskComplete(boolean success) {
			timeLastPoll = System.currentTimeMillis();
			if (DealManager.GetInstance().serverResponseContainedDeals()) {
				timeLastNotification = System.currentTimeMillis();
			}
			
			
			serviceRunning = false;
			if (callback != null)
				callback.taskComplete(success);
			
			//determine next poll time
			start();
		}

	};

	private int INTERVAL;

	private PollManager(Context context) {
		INTERVAL = context.getResources().getBoolean(R.bool.dev) ? 
					APP_CONSTANTS.POLL_TIME_DEV : APP_CONSTANTS.POLL_TIME;
		appContext = context;
	}

	public static synchronized PollManager GetInstance(Context context) {
		if (!instantiated) {
			pollManager = new PollManager(context);
			instantiated = true;
		}
		return pollManager;
	}

	/**
	 * Start Poll Job
	 */
	public void start() {
		boolean isInBackground = AppWatcher.GetInstance().isInBackGround();
		// Foreground only, and never while a poll is running.
		if (!serviceRunning && !isInBackground )
			checkPollTimeAndStartForeground();
	}
	/**
	 * Start background poll job when location changed by certain value
	 * @param distance
	 */
	public void startWithLocationChange(float distance) {
		boolean isInBackground = AppWatcher.GetInstance().isInBackGround();
		if (!serviceRunning && isInBackground )
			checkPollTimeAndStartBackground(distance);
	}

	private void startPollingWithDelay(long delay){
		// Any new schedule re-enables polling after endPolling().
		allowPolling = true;
		long delayTime;
		delayTime = delayPoll(delay);
		dealHandler.postDelayed(mHandlerTask, delayTime);
	}

	/**
	 * End Poll Job
	 */
	public void endPolling() {
		// Unlike stop(), this also makes an already-dispatched task skip its poll.
		allowPolling = false;
		dealHandler.removeCallbacks(mHandlerTask);
	}

	/**
	 * Stop Poll Job
	 */
	public void stop() {
		dealHandler.removeCallbacks(mHandlerTask);
	}

	/**
	 * Retrieve polling interval
	 * 
	 * @return polling interval
	 */
	public int getPollInterval() {
		return INTERVAL;
	}
	
	
	public void checkPollTimeAndStartForeground(){
		long delay;

		// The first call in the process waits 7 s. Later calls wait the time left in the interval,
		// and an overdue poll (<= 0) runs at once.
		if ( isFirstPoll() ) {
			delay = firstTimeDelay;				
		} else{
			delay = timeSinceLastPoll();
			//more than poll_interval since last poll
			if (	isTimeToPollInForeground(delay) )
				delay = 0;
		}
		startPollingWithDelay(delay);
	}
	
	//SCREEN OFF OR ON HOME SCREEN
	public void checkPollTimeAndStartBackground(float locationChangeDistance){
		long delay = 0;
		
		//a) more than two days since app use
		if ( isLastActiveTimeMoreThan( lastActiveMinValue ) ){					
			 //b)  but less than 10 days since last use
			if( ! isLastActiveTimeMoreThan(lastActiveMaxValue) ){
				//delay to next poll time
				delay = getTimeToNextPoll();
				startPollingWithDelay( delay );
			}		
		} 
		//less than 2 days
		else{
			if ( isNightTime() ){
				//earliest: poll @7am
				stop();
				delay = timeTo7am();
				startPollingWithDelay( delay );
			}
			else{
				stop(); //cancel any pending poll
				
				//if change in location greater than threshold value, poll immediately
				if ( locationChangeDistance >= locationChangeTrigger ){
					delay = 0;
					startPollingWithDelay( delay );
				}
				else {
					// Example: last poll 13:00 and last notification 12:00 give max(14:00, 13:30)
					// = 14:00. No poll is set if that time is 22:00 or later. A time already past
					// gives a negative delay, which the Handler runs at once.
					long maxTime = getMaxDelayTime();
					if ( isTimeBeforeCutoff( maxTime ) ){
						delay = maxTime - System.currentTimeMillis();
						startPollingWithDelay( delay );
					}
				} 
			}
		}	
	}
	
	private long getMaxDelayTime(){
		// later of last notification + 2 hours and last poll + 30 minutes
		return Math.max(timeLastNotification + intervalAfterNotification, timeLastPoll + intervalBgPolling);		
	}

	private boolean isFirstPoll(){
		boolean result = false;
		if (isFirstRun){
			isFirstRun = !isFirstRun;
			result = true;
		}		
		return result;
	}
	
	private long delayPoll(long delay){
		long time = delay;
		// When set, the flag is consumed and the delay capped at 2 s.
		if (isPollAgain){
			isPollAgain = !isPollAgain;
			
			if (time > maxDelayTime){
				time = maxDelayTime;			
			}
		}
	
		return time;
		
	}
	//while in foreground
	private long timeSinceLastPoll(){
		//time remaining until the next scheduled poll
		long delay;
		// Example: last poll at T, interval I, now T + I - 5000 gives 5000. A negative result
		// means the poll is overdue.
		delay = timeLastPoll + getPollInterval() - System.currentTimeMillis(); 
		return delay;
	}
	
	private boolean isTimeToPollInForeground(long time){
		boolean result = false;
		if( time <= 0 ) //poll is due
			result = true;
		
		return result;
	}
	
	
	//Functions for app in background
	
	//whether the app was last active more than the given interval ago
	private boolean isLastActiveTimeMoreThan(long interval){
		return ( System.currentTimeMillis() - SelviFenPreferences.getLastActiveDateInMillisec(appContext) > interval );		
	}
	
	//determine night time : before 7am or from 11pm
	private boolean isNightTime(){
		Calendar cal = Calendar.getInstance();
		int hourNow = cal.get( Calendar.HOUR_OF_DAY );
		if ( hourNow < 7 || hourNow > 22)
			return true;
		else
			return false;
	}
	
	//is the time before cutoff of 10pm
	private boolean isTimeBeforeCutoff(long time){
		boolean result = false;
		Calendar cal = Calendar.getInstance();
		// Compares only the hour, so 06:00 the next day also counts as before the cutoff.
		cal.setTimeInMillis(time);
        if( cal.get(Calendar.HOUR_OF_DAY) < nightTimeCutOff  )
        	result = true;

		 return result;
	}
	
	//between 8am and 6pm schedule the next poll at 10am, 2pm or 6pm
	private long getTimeToNextPoll(){
		long delay = 0;
		Calendar cal_calc;
		Calendar cal = Calendar.getInstance();
        int hourNow = cal.get(Calendar.HOUR_OF_DAY);
        long timeToCalc = cal.getTimeInMillis();
	
        cal_calc = Calendar.getInstance();
        cal_calc.setTimeInMillis(timeToCalc);
        // Only the hour is replaced, so minutes carry over: at 08:25 the target is 10:25, a 2 h
        // delay. During hour 10, 14 or 18 the delay is 0. Outside 08–18 only the random part is
        // returned.
        if ( hourNow > 7 && hourNow <= 18 ){
  
	        if ( hourNow > 7 && hourNow <=10){
	        	cal_calc.set(Calendar.HOUR_OF_DAY, 10);
	        }
	        else if ( hourNow >10 && hourNow <= 14){
	        	cal_calc.set(Calendar.HOUR_OF_DAY, 14);        	
	        }
	        else if ( hourNow > 14 && hourNow <= 18){
	        	cal_calc.set(Calendar.HOUR_OF_DAY, 18);           
	        }
        	delay = cal_calc.getTimeInMillis() - timeToCalc;
        }
        
        //apply random: randomly add 0-30mins to delay
        return delay + Utilities.randLong(0, intervalBgPolling);	
	}	
	
	private long timeTo7am() {

		long currentTimeMS = System.currentTimeMillis();

		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(currentTimeMS);

		int timeOfDay = calendar.get(Calendar.HOUR_OF_DAY);

		// From 07:00 onward, add an hour to move into the next day before setting 07:00. At 23:30
		// this gives 00:30, then 07:00, a 7.5 h delay. At 03:00 it gives 4 h. Seconds are not
		// reset.
		if (7 - timeOfDay < 1)
			calendar.add(Calendar.HOUR_OF_DAY, 1);

		calendar.set(Calendar.HOUR_OF_DAY, 7);
		calendar.set(Calendar.MINUTE, 0);
        //apply random: randomly add 0-30mins to delay
        return (calendar.getTimeInMillis() - currentTimeMS) + Utilities.randLong(0, intervalBgPolling);
	}
}
