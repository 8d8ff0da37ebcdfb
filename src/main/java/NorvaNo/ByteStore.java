/*
 * Named byte-array storage: store and fetch by name, and list names by index.
 */
package NorvaNo;

interface ByteStore {
    String nameAt(int index);

    void put(String name, byte[] data);

    byte[] get(String name);
}
