/*
 * Starts the game as a MIDlet: a 6x6 PFGrid built with this MIDlet is shown each time the
 * application starts or resumes.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class Pathfinder extends MIDlet implements CommandListener {
    private Command exitCommand;
    private Display display;


    /**
     * Field initialisers run before the constructor body, so the grid already exists when display
     * is set.
     */
    private Displayable grd=new PFGrid(6,6,this);
    
    public Pathfinder() { display = Display.getDisplay(this);}

    public void startApp() {
        display.setCurrent(grd);
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean d) {

    }

    public void commandAction(Command c,Displayable s) {
        if (c == exitCommand) {
            destroyApp(false);
            this.notifyDestroyed();
        }
    }
}
