package NorvaNo;

/**
 * A node of a tree that carries a value; callbacks such as {@link NamedValueCallback} are handed
 * one with its name.
 */
interface ValueNode {
}
