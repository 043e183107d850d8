/*
 * Answers the consent form can give.
 */
package com.google.ads.consent;

/**
 * Stand-in for the ad-consent SDK, which is not served here: the answers its form can give.
 */
public enum ConsentStatus
{
    UNKNOWN,
    NON_PERSONALIZED,
    PERSONALIZED
}
