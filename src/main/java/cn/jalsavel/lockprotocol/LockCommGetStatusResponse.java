/*
 * Adds no members; result code and fields are read via LockCommResponse.
 */
package cn.jalsavel.lockprotocol;

public class LockCommGetStatusResponse extends LockCommResponse {
}
