/*
 * Defines nothing; send reads the token reply's field 2 through the inherited list.
 */
package cn.jalsavel.lockprotocol;

public class LockCommSessionTokenResponse extends LockCommResponse {
}
