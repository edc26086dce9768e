package cn.jalsavel.lockprotocol;

/**
 * Reply to command 3; only the result code.
 */
public class LockCommOpenResponse extends LockCommResponse {
}
