package connection;

/** The settings a Connector opens its connection with. */
public class ConnectorConfig {
}
