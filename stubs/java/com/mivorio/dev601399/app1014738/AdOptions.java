/*
 * Carries only the ad placement enum.
 */
package com.mivorio.dev601399.app1014738;

/**
 * Stand-in for the ad service's options, which are not served here: only the placement that the
 * screens name.
 */
public final class AdOptions
{
    public enum Placement
    {
        CONTENT
    }

    private AdOptions()
    {
    }
}
