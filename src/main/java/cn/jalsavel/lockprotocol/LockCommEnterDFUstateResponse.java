/*
 * An empty subclass; its result code and fields come from LockCommResponse.
 */
package cn.jalsavel.lockprotocol;

public class LockCommEnterDFUstateResponse extends LockCommResponse {
}
