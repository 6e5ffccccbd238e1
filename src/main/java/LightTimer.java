import com.siemens.mp.game.Light;

import java.util.Timer;
import java.util.TimerTask;

public class LightTimer extends TimerTask {
    public static Timer timer = null;
    
    public static long lastActivity;
    /**
     * Schedules only when no timer is pending; a pending timer rechecks lastActivity when it
     * fires.
     */
    public static synchronized void touch() {
        lastActivity = System.currentTimeMillis();
        if(timer == null) {
            scheduleOff(15000);
        }
    }
    
    public static synchronized void stop() {
        if(timer != null) {
            timer.cancel();
            timer = null;
        }
        Light.setLightOff();
    }
    
    public static synchronized void scheduleOff(long delay) {
        timer = new Timer();
        Light.setLightOff();
        Light.setLightOn();
        timer.schedule(new LightTimer(), delay);
    }
    public final void run() {
        // touch and stop wait while the timer is replaced, so only one timer runs at a time.
        synchronized(LightTimer.class) {
            // stop() came first: the light stays off.
            if(timer == null)
                return;
            // Ends the fired timer's thread.
            timer.cancel();
            timer = null;
            // Time left of the 15 s after the last touch; if positive, wait out the rest.
            long time = lastActivity + 15000 - System.currentTimeMillis();
            if(time > 0) {
                scheduleOff(time);
                return;
            }
            Light.setLightOff();
        }
        PageReader.instance.saveOffsetsIfOpen();
    }
}
