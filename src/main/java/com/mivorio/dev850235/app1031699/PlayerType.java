package com.mivorio.dev850235.app1031699;

/**
 * How the screens' tracks are played (the only kind is streaming through AudioService).
 */
enum PlayerType {
    /**
     * The only constant, so every playlist screen plays its tracks the same way.
     */
    STREAM
}
