package NorvaNo;

/**
 * The base of the classes that keep the state of a running process; a subclass adds the state it
 * keeps.
 */
class BaseProcessState {
}
