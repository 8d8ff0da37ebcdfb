/*
 * A public, concrete BaseResult that adds no members of its own.
 */
package NorvaNo;

public class DefaultRestResult extends BaseResult {
}
