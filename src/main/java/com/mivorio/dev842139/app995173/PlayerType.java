/*
 * A one-value enum: STREAM is the only playing mode it can name.
 */
package com.mivorio.dev842139.app995173;

/** How podcast episodes are played: streamed from the server. */
enum PlayerType {
    STREAM
}
