/*
 * Declares nothing; parsing and field lookup are inherited from LockCommResponse.
 */
package cn.jalsavel.lockprotocol;

public class LockCommSetProfileForWifiResponse extends LockCommResponse {
}
