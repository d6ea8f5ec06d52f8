/*
 * Starts the game: the constructor loads the intro image, which also sets ImageLoader's offset
 * table, then builds the canvas; startApp loads strings only while the game isn't running.
 */
import javax.microedition.midlet.MIDlet;

public class CMIDlet
extends MIDlet
{
    public static CMIDlet instance;
    public static GameCanvas game;

    public void startApp()
    {
        // A resume after pauseApp goes on with the running game instead of starting it again.
        if (!game.running)
            game.loadStrings();
    }

    public void pauseApp()
    {
    }

    public void destroyApp(boolean unconditional)
    {
        game.running = false;
    }

    public CMIDlet()
    {
        try
        {
            ImageLoader.loadImage("intro.pf0.png");
            game = new GameCanvas();
            instance = this;
        } catch (Throwable t) { throw rethrow(t); }
    }

    /**
     * Throws any Throwable unchecked, because the cast to the erased type parameter lets the
     * constructor pass on checked exceptions without declaring them.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable exception) throws T
    {
        throw (T) exception;
    }
}
