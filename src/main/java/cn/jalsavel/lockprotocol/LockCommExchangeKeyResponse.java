/*
 * Declares nothing of its own, relying on LockCommResponse for parsing and field access.
 */
package cn.jalsavel.lockprotocol;

public class LockCommExchangeKeyResponse extends LockCommResponse {
}
