/*
 * Holds the single package-private string constant KEY for use elsewhere in the package.
 */
package org.garlevo.app;

/** 红包相关算法使用的密钥。 */
final class RedpacketSecret {
    static final String KEY = "REDPACKET_SECRET_KEY_PLACEHOLDER";
}
