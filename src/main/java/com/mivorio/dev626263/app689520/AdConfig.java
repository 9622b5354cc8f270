/*
 * Declares one ad format, BANNER, in a nested enum.
 */
package com.mivorio.dev626263.app689520;

/** Stand-in for the ad network's ad formats. */
public class AdConfig {
    public enum Type { BANNER }
}
