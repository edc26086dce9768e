/*
 * Adds no members; callers use the inherited result code and fields.
 */
package cn.jalsavel.lockprotocol;

public class LockCommSetProfileForIotResponse extends LockCommResponse {
}
