package cn.jalsavel.lockprotocol;

/**
 * Reply to command 10; only the result code.
 */
public class LockCommSyncPwdResponse extends LockCommResponse {
}
