package cn.jalsavel.lockprotocol;

/**
 * The lock did not connect, or did not answer, in time.
 */
public class LockTimeoutException extends LockException {
    public LockTimeoutException(String message) {
        super(message);
    }
}
