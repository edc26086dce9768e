/*
 * Adds no members; its data is read through LockCommResponse.
 */
package cn.jalsavel.lockprotocol;

public class LockCommSyncZOTPProfileResponse extends LockCommResponse {
}
