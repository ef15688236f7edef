/*
 * Reads a string table resource into a static array and serves entries by index; loadStrings must
 * run before getString.
 */
import java.io.DataInputStream;
import java.io.InputStream;

public class StringTable
{
	public static StringTable instance=null;
	public StringTable() {instance=this;}

	public static String strings[];

	public static int loadStrings(String name) throws Exception
	{
		InputStream is=null;
		DataInputStream dis=null;

		is=(new StringTable()).getClass().getResourceAsStream(name);
		dis=new DataInputStream(is);

		strings=null;
		// The resource begins with an int count, followed by that many UTF strings.
		strings=new String[dis.readInt()];

		for (int n=0;n<strings.length;n++)
		{
			strings[n]=dis.readUTF();
		}
		dis.close();

		return(strings.length);
	}

	public static String getString(int n)
	{
		// Indices past the end give a marker text naming the index.
		if (n<strings.length) return(strings[n]);
		return("No text: "+n);
	}
}
