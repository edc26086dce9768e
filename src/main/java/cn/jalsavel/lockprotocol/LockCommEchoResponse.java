/*
 * Adds no members; callers read the result code and fields through LockCommResponse.
 */
package cn.jalsavel.lockprotocol;

public class LockCommEchoResponse extends LockCommResponse {
}
