/*
 * A package-private class that adds nothing to BaseProcessState.
 */
package NorvaNo;

class SessionHelper extends BaseProcessState {
}
