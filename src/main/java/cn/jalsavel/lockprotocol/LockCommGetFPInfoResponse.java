/*
 * Has no methods; values are read through the inherited field list.
 */
package cn.jalsavel.lockprotocol;

public class LockCommGetFPInfoResponse extends LockCommResponse {
}
