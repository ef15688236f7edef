/**
 * Receives the raw bytes of a server reply, which HighscoreCanvas.onResponse parses.
 */
public interface ResponseListener {
    public void onResponse(byte data[]);
}
