package cn.jalsavel.lockprotocol;

/**
 * A failure talking to the lock: a broken frame or a lost connection.
 */
public class LockException extends Exception {
    public LockException(String message) {
        super(message);
    }
}
