/*
 * Names the ValueSink2 contract for firewall use without adding any members.
 */
package NorvaNo;

public interface FirewallContext extends ValueSink2 {
}
