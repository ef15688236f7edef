import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * one http transaction runs on its own thread, body is xor encrypted
 * using key. reply gets handed to ResponseListener when done
 */
public class ServerRequest extends Thread {

    private static ResponseListener listener;

    private HttpConnection connection;
    private ByteArrayOutputStream buffer;
    private DataOutputStream out;
    public String xorKey = null;

    // set to the send time so the callback can match responses
    private long requestId = -1L;

    // bodyOffset is where encrypted portion starts in the buffer
    // everything before that is the plaintext header
    private int bodyOffset = 0;

    public ServerRequest(String url, int gameId, String tableName,
                         String containerName, String playerName,
                         String scoreGroup, String score) throws Exception {

        // buffer body in memory first so we can encrypt then measure
        buffer = new ByteArrayOutputStream();
        out = new DataOutputStream(buffer);

        connection = (HttpConnection) Connector.open(url);

        // header (plaintext)
        out.writeInt(gameId);
        out.writeUTF(containerName);
        out.writeUTF(tableName);

        // mark where body starts
        bodyOffset = buffer.size();

        // body fields (xor encrypted on send)
        out.writeUTF("playerName");
        out.writeUTF(playerName);

        if (!scoreGroup.equals("")) {
            out.writeUTF("scoreGroup");
            out.writeUTF(scoreGroup);
        }

        out.writeUTF("score");
        out.writeUTF(score);
    }

    public void addParameter(String key, String val) throws Exception {
        if (key.indexOf(' ') != -1)
            throw new Exception("Key must not contain spaces");
        out.writeUTF("ap-" + key);
        out.writeUTF(val);
    }

    public static void setListener(ResponseListener l) {
        listener = l;
    }

    public long send() throws Exception {
        requestId = System.currentTimeMillis();
        out.writeUTF("requestId");
        out.writeUTF("" + requestId);
        start();
        return requestId;
    }

    // build a local error packet when the request fails,
    // laid out like a server response so the listener can parse it
    private byte[] buildErrorPacket(int code, String message) {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            dos.writeLong(requestId);   // same requestId as outgoing
            dos.writeInt(-1);           // error marker
            dos.writeInt(code);         // error code
            dos.writeUTF(message);      // err desc
            return bos.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public void run() {
        byte[] response = null;
        DataInputStream in = null;
        try {
            byte[] request = buffer.toByteArray();

            // xor body with key repeating
            if (xorKey != null && xorKey.length() > 0) {
                byte[] key = xorKey.getBytes();
                for (int i = bodyOffset; i < request.length; i++) {
                    request[i] ^= key[i % key.length];
                }
            }

            buffer.close();
            out.close();

            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Length",
                    Integer.toString(request.length));
            connection.setRequestProperty("Connection", "close");
            OutputStream os = connection.openOutputStream();
            os.write(request);
            os.flush();
            os.close();
            in = connection.openDataInputStream();
            int status = connection.getResponseCode();
            if (status != HttpConnection.HTTP_OK) {
                throw new Exception("Server error: " + status);
            }

            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            int data;
            while ((data = in.read()) != -1)
                bos.write(data);

            response = bos.toByteArray();
            bos.close();

        } catch (Exception e) {
            // request failed — hand a local error packet to the listener instead
            response = buildErrorPacket(1001, String.valueOf(e.getMessage()));
            e.printStackTrace();
        } finally {
            try {
                if (in != null)
                    in.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (connection != null) {
                try {
                    connection.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        if (listener != null)
            listener.onResponse(response);
    }
}
