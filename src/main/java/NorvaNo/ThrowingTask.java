/*
 * A no-argument task whose single method may throw any checked exception.
 */
package NorvaNo;

public interface ThrowingTask {
	void execute() throws Exception;
}
