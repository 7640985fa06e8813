package connection;

/** Told of a Connector's connection, as setCallback gives it. */
public interface ConnectorCallback {
}
