/*
 * Records one connector session: its owner, configuration name, the connector's session id, a
 * generated UUID, a Clock, and mutable active and version fields that start as false and 0.
 */
package NorvaNo;

import java.util.UUID;

public class TrackedSession {

  /**
   * The session id, a random GUID.
   */
  public final String id;

  public final String name;

  public final String sessionId;

  public final Clock timestamp;

  public boolean active;

  public long version;

  private final Object owner;

  public TrackedSession(BaseConnector connection, Clock timestamp) {
    this(connection, connection.getConfiguration().getName(), connection.getSession().getId(), generateId(), timestamp, false, 0);
  }

  private TrackedSession(
      Object owner,
      String name,
      String sessionId,
      String id,
      Clock timestamp,
      boolean active,
      long version) {

    this.owner = owner;
    this.id = id;
    this.timestamp = timestamp;
    this.active = active;
    this.version = version;
    this.name = name;
    this.sessionId = sessionId;
  }

  public Object getOwner() {
    return owner;
  }

  /**
   * Keeps the same generated id and owner rather than drawing a new UUID, and shares the Clock
   * reference; clone returns this copy.
   */
  public TrackedSession copy() {
    return new TrackedSession(
        this.owner,
        this.name,
        this.sessionId,
        this.id,
        this.timestamp,
        this.active,
        this.version);
  }

  private static String generateId() {
    return UUID.randomUUID().toString();
  }

  @Override
  public Object clone() throws CloneNotSupportedException {
    return copy();
  }
}
