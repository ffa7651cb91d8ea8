// Stand-in for the Belteza viewer's VideoMaker: encodes no video; writes each grabbed view as a numbered PNG
// into the chosen folder (for an .mp4 file, into a folder named after it).
package com.belteza.api.video;

import com.belteza.api.rendering.RenderSettings;
import com.belteza.api.rendering.local.LocalViewer;
import com.belteza.api.ui.helpers.LogHelper;

import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.osgi.framework.BundleContext;

public class VideoMaker {

    private File folder;
    private int frameCount = 0;

    public VideoMaker(BundleContext context) {
    }

    public void init(File output) {
        folder = output.isDirectory() ? output : new File(output.getParentFile(), output.getName().replaceFirst("\\.mp4$", ""));
        folder.mkdirs();
    }

    public void resetFrameCount() {
        frameCount = 0;
    }

    public void grabImage(int frameNo) {
        try {
            ImageIO.write(((LocalViewer) RenderSettings.getRenderingComponent()).grabFrame(true), "png", new File(folder, String.format("frame_%05d.png", frameNo)));
            frameCount++;
        } catch (IOException e) {
            LogHelper.logError(getClass(), e.getStackTrace());
        }
    }

    public void finishVideo() {
        System.out.println(frameCount + " frames written to " + folder);
    }
}
