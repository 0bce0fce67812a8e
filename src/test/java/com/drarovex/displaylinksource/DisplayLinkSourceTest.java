/*
 * Checks that a display-link source's thread reports a start to the engine, then frames that carry
 * its number and a positive time delta. It also checks that frames stop after invalidate, and that
 * a source invalidated before it starts does nothing.
 */
package com.drarovex.displaylinksource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.drarovex.app.Game;
import com.drarovex.engine.NativeEngine;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DisplayLinkSourceTest {
    @Test
    public void framesReachTheEngineUntilInvalidated() throws Exception {
        Game.start();
        DisplayLinkSource displayLink = new DisplayLinkSource(42);
        displayLink.start();
        Game.await("frames", () -> NativeEngine.calls("nativeDoFrame").size() >= 4);
        displayLink.invalidate();
        displayLink.join(5000);
        assertFalse(displayLink.isAlive());

        assertEquals(42, NativeEngine.calls("nativeDoStart").get(0)[0]);
        List<Object[]> frames = NativeEngine.calls("nativeDoFrame");
        // The first recorded frame is skipped; each later frame must carry 42 and a delta above
        // zero.
        for (Object[] frame : frames.subList(1, frames.size())) {
            assertEquals(42, frame[0]);
            assertTrue("delta " + frame[1], (Double) frame[1] > 0);
        }
        int framesBefore = frames.size();
        // A 100 ms pause after the join shows that no frame arrives once the thread has ended.
        Thread.sleep(100);
        assertEquals(framesBefore, NativeEngine.calls("nativeDoFrame").size());
    }

    @Test
    public void invalidatedBeforeStartEndsAtOnce() throws Exception {
        Game.start();
        DisplayLinkSource displayLink = new DisplayLinkSource(42);
        displayLink.invalidate();
        displayLink.start();
        displayLink.join(5000);
        assertFalse(displayLink.isAlive());
        // Invalidated before start, the thread exits without ever calling nativeDoStart.
        assertTrue(NativeEngine.calls("nativeDoStart").isEmpty());
    }
}
