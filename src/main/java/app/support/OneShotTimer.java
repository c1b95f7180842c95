package app.support;

import java.util.Timer;
import java.util.TimerTask;

public abstract class OneShotTimer {
	private long delayMs = 1000L;
	
	private Timer timer;
	
	private final class DelayedRunner extends TimerTask {
		@Override public final void run() {
			onFire();
			timer = null;
		}//run()
	}//DelayedRunner
	
	public abstract void onFire();
	
	/**
	 * Cancels any pending run first, so onFire runs once, delayMs after the most recent call.
	 */
	public final void start(){
		//STOP
		if(timer != null){
			timer.cancel();
			timer = null;
		}//if
		
		//START
		timer = new Timer();
		timer.schedule(new DelayedRunner(), delayMs);
	}//start()
}//OneShotTimer
