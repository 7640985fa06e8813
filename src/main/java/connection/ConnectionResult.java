package connection;

/** What a Connector's connect returns. */
public class ConnectionResult {
}
