/*
 * An empty subclass, distinguished from others only by its class name.
 */
package cn.jalsavel.lockprotocol;

public class LockCommReBootGateWayResponse extends LockCommResponse {
}
