import java.util.TimerTask;

public class PollTask extends TimerTask {
    public PageReader owner;
    public PollTask(PageReader owner) { this.owner = owner; }
    
    public final void run()
    {
        // Does nothing unless timerActive; then turns the page and saves the offsets.
        if(owner.timerActive) {
            if(owner.nextPage(true))
                owner.startRepeat();
            Book.instance.applyBacklight();

            owner.saveOffsets(false, false);
        }
    }
}
