package com.belteza.animator.data.camera;

import com.belteza.animator.data.Animation;
import com.belteza.animator.data.AnimationEngine;
import com.belteza.animator.data.KeyFrame;

import java.awt.Graphics;
import java.awt.event.MouseEvent;

import javax.swing.JSlider;
import javax.swing.plaf.basic.BasicSliderUI;

public class CameraSlider extends BasicSliderUI {

    private final AnimationEngine animationEngine;

    public CameraSlider(JSlider slider, AnimationEngine animationEngine) {
        super(slider);
        this.animationEngine = animationEngine;
    }

    /* A tick where each key frame falls, in place of the slider's own ticks */
    @Override
    public void paintTicks(Graphics g) {
        Animation animation = animationEngine.getCurrentAnimation();
        if (animation != null) {
            g.setColor(slider.isEnabled() ? slider.getForeground() : slider.getForeground().brighter());
            double totalDuration = animation.GetAnimationDuration();
            double currentDuration = 0.0d;
            for (KeyFrame frame : animation.getKeyFrames()) {
                currentDuration += frame.getDuration();
                // Key frame end times become a percentage of the whole animation, e.g. durations
                // 0, 5000, 5000 give ticks at 0, 50 and 100.
                int x = xPositionForValue((int) Math.round((currentDuration / totalDuration) * 100));
                // Each mark is 3 pixels wide and centred on the key frame's position, spanning the
                // full tick band.
                g.fillRect(x - 1, tickRect.y, 3, tickRect.height);
            }
        }
    }

    /* The slider's value under x while the point is in the band of the ticks, else -1 */
    public int isOnTick(int x, int y) {
        if (y >= tickRect.y && y < tickRect.y + tickRect.height) {
            // -1 is reserved for "not on a tick", so callers must not read it as a slider value.
            return valueForXPosition(x);
        }
        return -1;
    }

    @Override
    protected TrackListener createTrackListener(JSlider slider) {
        return new TrackListener() {
            @Override
            public void mousePressed(MouseEvent e) {
                // A press among the ticks drags a key frame, not the thumb
                if (isOnTick(e.getX(), e.getY()) == -1) {
                    super.mousePressed(e);
                }
            }
        };
    }
}
