import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * One request for Duel.Komunikacia: POSTs game.formData to game.location as a form and reads the
 * whole answer into game.result. responseReady is set at the end whatever happened, because
 * Komunikacia waits for it.
 */
public class HttpWorker implements Runnable {

    Duel game;

    public HttpWorker(Duel game) {
        this.game = game;
    }

    public void run() {
        HttpConnection c = null;
        try {
            c = (HttpConnection) Connector.open(game.location);
            c.setRequestMethod(HttpConnection.POST);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            byte[] body = game.formData.getBytes();
            OutputStream out = c.openOutputStream();
            out.write(body);
            out.close();
            InputStream in = c.openInputStream();
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            int b;
            while ((b = in.read()) != -1) {
                answer.write(b);
            }
            in.close();
            game.result = new String(answer.toByteArray());
        } catch (Exception e) {
        } finally {
            try {
                if (c != null) {
                    c.close();
                }
            } catch (Exception e) {
            }
            game.responseReady = true;
        }
    }
}
