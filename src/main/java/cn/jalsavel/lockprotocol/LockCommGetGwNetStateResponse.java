/*
 * Defines no accessors; the result code comes from the inherited getResultCode.
 */
package cn.jalsavel.lockprotocol;

public class LockCommGetGwNetStateResponse extends LockCommResponse {
}
