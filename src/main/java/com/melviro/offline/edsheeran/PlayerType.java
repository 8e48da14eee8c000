/*
 * Names the ways the player runs; STREAM is the only one.
 */
package com.melviro.offline.edsheeran;

/**
 * How the player is run. Intents carry it as the ordinal in the PLAYER_TYPE extra, so 0 is STREAM.
 */
public enum PlayerType {
    STREAM
}
