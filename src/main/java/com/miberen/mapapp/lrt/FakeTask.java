/*
 * Simulates a long-running task by sleeping between steps and reporting progress. A notification
 * content intent opens CachedMapsFragmentActivity.
 */
package com.miberen.mapapp.lrt;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.miberen.mapapp.CachedMapsFragmentActivity;

public class FakeTask extends LongRunningTask {

	public static final String taskName = FakeTask.class.getName();
	
	final int total;
	final int step;
	final int delayMs;
	
	public FakeTask(Activity activity) {
		// Defaults to 50000 in steps of 1000 with 1000 ms sleeps, which is 50 steps or about 50
		// seconds.
		this(activity, 50000, 1000, 1000);
	}
	
	public FakeTask(Activity activity, int total, int step, int delayMs){
		super(activity, taskName);
		this.total = total;
		this.step = step;
		this.delayMs = delayMs;
		
		Context applicationContext = activity.getApplicationContext();
		
		
		Intent intent = new Intent(applicationContext, CachedMapsFragmentActivity.class);
		// FLAG_ONE_SHOT lets the pending intent be sent only once.
		PendingIntent pIntent = PendingIntent.getActivity(applicationContext, 0, intent, PendingIntent.FLAG_ONE_SHOT);
		setContentIntent(pIntent);
	}

	/* (non-Javadoc)
	 * @see com.miberen.mapapp.lrt.LongRunningTask#getTitle(android.content.Context)
	 */
	@Override
	public String getTitle(Context ctx) {
		return "A Fake...";
	}

	/* (non-Javadoc)
	 * @see com.miberen.mapapp.lrt.LongRunningTask#run()
	 */
	@Override
	public void run() {
		running = true;
		service.setMaxProgress(this, total);
		int count;
		// Sleeps before each report, so the first update shows 0 after one delay. The loop stops
		// at total or on cancellation.
		for (count = 0; count < total && !cancelled; count += step){
			SystemClock.sleep(delayMs);
			
			String sCurrent = Integer.toString(count);
			String sTotal = Integer.toString(total);
			
			service.updateProgress(this, count, "Fake " + sCurrent + " von " + sTotal + " ...");
		}
		// Counts as finished only when count lands exactly on total. For example, total 10 with
		// step 3 ends at 12 and is reported as stopped.
		boolean finished = (count == total);
		service.finishTask(this, (finished)? "Fake finished!": "Fake stopped.", count == total);
		running = false;
	}
}
