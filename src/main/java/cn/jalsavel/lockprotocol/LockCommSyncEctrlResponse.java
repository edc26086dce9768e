/*
 * An empty subclass whose class name is what getCmdName returns.
 */
package cn.jalsavel.lockprotocol;

public class LockCommSyncEctrlResponse extends LockCommResponse {
}
