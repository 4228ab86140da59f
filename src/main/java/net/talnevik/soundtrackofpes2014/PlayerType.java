/*
 * The player kinds; STREAM is the only one.
 */
package net.talnevik.soundtrackofpes2014;

public enum PlayerType {
    STREAM
}
