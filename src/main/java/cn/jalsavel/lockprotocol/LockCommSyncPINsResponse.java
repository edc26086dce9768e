/*
 * Has no code of its own beyond LockCommResponse.
 */
package cn.jalsavel.lockprotocol;

public class LockCommSyncPINsResponse extends LockCommResponse {
}
