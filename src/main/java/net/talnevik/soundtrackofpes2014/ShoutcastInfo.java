/*
 * Plain holder for the values of a SHOUTcast status line, filled in by ShoutcastInfoTask's parser;
 * one shared instance stands for no data.
 */
package net.talnevik.soundtrackofpes2014;

/**
 * Status of a SHOUTcast stream, as its server's status page reports it.
 */
public class ShoutcastInfo {
    /**
     * Every number in it is zero and its title is null, so getName gives "".
     */
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

    public int online; // stream status: 1 when the source is connected
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    public String title; // the song or stream title

    /** The title, "" when none. */
    public String getName() {
        return title != null ? title : "";
    }

    /** One shared instance for "no info": compare it by reference. */
    public static ShoutcastInfo empty() {
        return EMPTY;
    }
}
