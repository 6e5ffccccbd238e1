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
    public static void touch() {
        lastActivity = System.currentTimeMillis();
        if(timer == null) {
            scheduleOff(15000);
        }
    }
    
    public static void stop() {
        if(timer != null) {
            timer.cancel();
            timer = null;
        }
        Light.setLightOff();
    }
    
    public static void scheduleOff(long delay) {
        timer = new Timer();
        Light.setLightOff();
        Light.setLightOn();
        timer.schedule(new LightTimer(), delay);
    }
    public final void run() {
        timer = null;
        // Time left of the 15 s after the last touch; if positive, wait out the rest.
        long time = lastActivity + 15000 - System.currentTimeMillis();
        if(time > 0) {
            scheduleOff(time);
        }
        else {
            Light.setLightOff();
            PageReader.instance.saveOffsetsIfOpen();
        }
    }
}
