package NorvaNo;

// Throwable that includes a coded error.
class CodedException extends ZlibFormatException {
    /**
     * Keeps the code and message given by the caller.
     */
    CodedException(int code, String msg) {
        super(code, msg);
    }
}
