/*
 * An empty LockCommResponse subclass; getCmdName returns its simple class name.
 */
package cn.jalsavel.lockprotocol;

public class LockCommGetGwDeviceNameResponse extends LockCommResponse {
}
