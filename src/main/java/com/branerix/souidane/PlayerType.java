/*
 * Names the kinds of player; STREAM is its only value.
 */
package com.branerix.souidane;

public enum PlayerType {
    STREAM
}
