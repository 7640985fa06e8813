package jp.velrorio.android.stampdeco;

import java.io.File;
import java.io.IOException;

import org.junit.rules.ExternalResource;

import stampserver.StampServer;

/** Runs the stub stamp server (stubs/server) on the port the app's URLs name, for one test class. */
public class ServerRule extends ExternalResource {
    private StampServer server;

    @Override
    protected void before() throws Throwable {
        start();
    }

    public void start() throws IOException {
        // Port 18080 is the one the app's URLs name. The data path is relative to the working
        // directory.
        server = StampServer.start(18080, new File("stubs/server/data"));
    }

    @Override
    protected void after() {
        stop();
    }

    public void stop() {
        // Stopping twice does nothing. server() returns null while the server is stopped, and
        // start makes a new one.
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    public StampServer server() {
        return server;
    }
}
