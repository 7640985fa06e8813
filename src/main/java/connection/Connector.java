/*
 * Contract for a configured connection that reports through a settable callback.
 */
package connection;

import java.io.IOException;

public interface Connector {
    ConnectorConfig getConfig();
    ConnectionResult connect() throws IOException;
    void setCallback(ConnectorCallback callback);
}
