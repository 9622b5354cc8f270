/*
 * Declares one ad placement, CONTENT, used for inline page ads.
 */
package com.mivorio.dev626263.app689520;

/** Stand-in for the ad network's placements. */
public class AdSettings {
    public enum Placement { CONTENT }
}
