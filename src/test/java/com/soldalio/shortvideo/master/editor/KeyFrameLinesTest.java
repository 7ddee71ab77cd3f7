/*
 * Checks the keyframe line classes through their public methods: a coordinate line interpolates
 * between two keyframes, and the opacity, rotation and scale lines each drop their only keyframe
 * when it is removed by its time of zero. Each test sets the video duration before adding
 * keyframes.
 */
package com.soldalio.shortvideo.master.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.soldalio.shortvideo.master.manager.LSCoordinatePointLine;
import com.soldalio.shortvideo.master.manager.LSOpacityLine;
import com.soldalio.shortvideo.master.manager.LSRotationLine;
import com.soldalio.shortvideo.master.manager.LSScaleValueLine;

import org.junit.Test;

/** The keyframe lines that move a clip between its keyframes: interpolation and removal by time. */
public class KeyFrameLinesTest {

    @Test
    public void positionsBetweenKeyframesKeepFractionalSteps() {
        LSCoordinatePointLine line = new LSCoordinatePointLine();
        line.setVideoDuration(2_000_000);
        line.addCoordinatePointAtTime(0, 0, 0);
        line.addCoordinatePointAtTime(10.5f, 0.8f, 1_000_000);
        // 500 000 µs is halfway between the keyframes at 0 and 1 000 000, so linear interpolation
        // gives 10.5 × 0.5 = 5.25 for x and 0.8 × 0.5 = 0.4 for y; whole-number steps would fail
        // the 0.001 tolerance.
        float[] half = line.getCoordinatePointAtTimeUs(500_000);
        assertEquals(5.25f, half[0], 0.001f);
        assertEquals(0.4f, half[1], 0.001f);
    }

    @Test
    public void theFirstKeyframeCanBeRemovedByTime() {
        LSOpacityLine opacity = new LSOpacityLine();
        LSRotationLine rotation = new LSRotationLine();
        LSScaleValueLine scale = new LSScaleValueLine();
        opacity.setVideoDuration(2_000_000);
        rotation.setVideoDuration(2_000_000);
        scale.setVideoDuration(2_000_000);
        opacity.addOpacityValueAtTimeUs(0.5f, 0);
        rotation.addRotationValueAtTime(90, 0);
        scale.addScaleValuePointAtTime(2f, 0);
        // The long argument picks the time-based removal, and time zero is the edge case, since
        // each line holds just this one keyframe and must end up empty.
        opacity.removePointAtTime(0L);
        rotation.removePointAtTime(0L);
        scale.removePointAtTime(0L);
        assertTrue(opacity.getOpacityValueList().isEmpty());
        assertTrue(rotation.getRotationValueList().isEmpty());
        assertTrue(scale.getScaleValueList().isEmpty());
    }
}
