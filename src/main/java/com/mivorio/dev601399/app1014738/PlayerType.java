/*
 * Lists the audio screen's play modes; streaming is the only one.
 */
package com.mivorio.dev601399.app1014738;

/**
 * How the audio screen plays its tracks: streamed from where they are.
 */
public enum PlayerType
{
    STREAM
}
