/*
 * Concrete WriterBase with no changes, usable wherever a plain default writer instance is needed.
 */
package NorvaNo;

public class DefaultWriter extends WriterBase {}
