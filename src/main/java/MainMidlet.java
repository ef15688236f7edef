/*
 * MIDlet entry point: loads translated strings, then builds the highscore canvas; lifecycle
 * callbacks set flags on the shared PlayScreen instance.
 */
import javax.microedition.midlet.MIDlet;

public class MainMidlet extends MIDlet
{
	public void destroyApp(boolean unconditional){}
	public void startApp()
	{
		// PlayScreen may not exist yet, so its flags are set only once it does.
		if (PlayScreen.instance!=null)
		{
			PlayScreen.instance.needsFullRedraw=true;
			PlayScreen.instance.exitRequested=false;
		}
	}
	
	public void pauseApp()
	{
		if (PlayScreen.instance!=null)
			PlayScreen.instance.exitRequested=true;		
	}
	
	public MainMidlet()
	{
		try
		{
			// translations
			StringTable.loadStrings("/lang.dat");

			new HighscoreCanvas(this);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
