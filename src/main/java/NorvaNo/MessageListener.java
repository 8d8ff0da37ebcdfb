package NorvaNo;

// Callback to be notified of code and message status updates.
public interface MessageListener {
    // Receive an update.
    void onMessage(int code, String message);
}
