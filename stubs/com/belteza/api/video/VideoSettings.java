// Stand-in for the Belteza viewer's VideoSettings: the recording settings that the animation engine reads.
package com.belteza.api.video;

public class VideoSettings {

    public static boolean enabled = false;
    public static int fps = 25;
    /** Seconds of video for the whole animation; 0 keeps the animation's own length. */
    public static double duration = 0;
    /** Metres per second along the path; 0 keeps the key frames' timing. */
    public static double speed = 0;
    /** 1 = an image sequence into a folder, else an .mp4 file. */
    public static int format = 0;
    /** Degrees; 0 leaves the view's own. */
    public static double fov = 0;
    public static double heading = 0;
    public static double pitch = 0;
}
