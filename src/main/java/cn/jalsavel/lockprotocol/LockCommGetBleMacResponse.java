/*
 * Adds nothing; the mapper's choice of class is its only role.
 */
package cn.jalsavel.lockprotocol;

public class LockCommGetBleMacResponse extends LockCommResponse {
}
