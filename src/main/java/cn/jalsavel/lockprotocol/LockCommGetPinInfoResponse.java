/*
 * Holds no code of its own beyond what LockCommResponse provides.
 */
package cn.jalsavel.lockprotocol;

public class LockCommGetPinInfoResponse extends LockCommResponse {
}
