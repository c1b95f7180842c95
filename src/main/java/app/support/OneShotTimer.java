package app.support;

import java.util.Timer;
import java.util.TimerTask;

public abstract class OneShotTimer {
	private long delayMs = 1000L;
	
	private Timer timer;
	
	private final class DelayedRunner extends TimerTask {
		private final Timer owner;
		
		DelayedRunner(final Timer owner){
			this.owner = owner;
		}//DelayedRunner()
		
		@Override public final void run() {
			onFire();
			synchronized(OneShotTimer.this){
				// A start() during onFire has already put a newer timer in the field: keep that one
				if(timer == owner) timer = null;
			}//synchronized
			// Ends the timer's thread, which would otherwise wait on for tasks that never come
			owner.cancel();
		}//run()
	}//DelayedRunner
	
	public abstract void onFire();
	
	/**
	 * Cancels any pending run first, so onFire runs once, delayMs after the most recent call.
	 */
	public final synchronized void start(){
		//STOP
		if(timer != null){
			timer.cancel();
			timer = null;
		}//if
		
		//START
		timer = new Timer();
		timer.schedule(new DelayedRunner(timer), delayMs);
	}//start()
}//OneShotTimer
