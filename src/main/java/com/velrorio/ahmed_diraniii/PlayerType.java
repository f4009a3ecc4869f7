package com.velrorio.ahmed_diraniii;

/** How the player gets its audio. The screens send its ordinal as the PLAYER_TYPE extra (0). */
public enum PlayerType {
    STREAM
}
