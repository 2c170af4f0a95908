/*
 * Robolectric tests that drive a GameCapture through consumer start and stop calls and Vulkan
 * texture frames. They check consumer counters, isStopped, the errors collected from the EventBus,
 * and whether Bridge still accepts a game frame. Each test registers errorSink on the shared bus.
 * tearDown unregisters it, stops both consumers, feeds one more frame so a pending renderer stop
 * can finish, then releases the capture and stops Bridge. Two further tests cover re-entrant
 * posting on an EventBus, and a GlesRendererCapture init under shadows of GLES10 and GLES20.
 */
package com.bytedance.ttgame.record.video;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.opengl.EGLContext;
import android.opengl.GLES10;
import android.opengl.GLES20;
import android.os.Looper;

import com.bytedance.ttgame.record.video.base.UlienCaptureError;
import com.bytedance.ttgame.record.video.codec.Quality;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jaldalix.optional.screenrecord.CaptureConsumerDispatcherImpl;
import jaldalix.optional.screenrecord.EventBus;
import jaldalix.optional.screenrecord.GlesRendererCapture;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * GameCaptureImpl's states: armed on start, capturing from the first frame (a Vulkan renderer's,
 * whose capture needs no GL of its own), stopped by its last consumer, an error, or no frame in time.
 */
@RunWith(RobolectricTestRunner.class)
public class GameCaptureImplTest {
    /**
     * One config serves every start, as well as the GlesRendererCapture built in the framebuffer
     * test.
     */
    private final CaptureConfig config = new DefaultCaptureConfigImpl(Quality.High, VFrameRate.GAME_ORIGINAL);
    private final Consumer first = new Consumer();
    private final Consumer second = new Consumer();
    private final List<UlienCaptureError> errors = new ArrayList<>();
    /**
     * The cast holds because the subscriber is registered for UlienCaptureError only.
     */
    private final EventBus.Subscriber errorSink = event -> errors.add((UlienCaptureError) event);
    private GameCapture capture;

    @Before
    public void setUp() {
        capture = GameCapture.create(RuntimeEnvironment.getApplication());
        EventBus.getInstance().register(errorSink, UlienCaptureError.class);
    }

    @After
    public void tearDown() {
        EventBus.getInstance().unregister(errorSink);
        // Both consumers are stopped whatever the test left running. The frame after that gives a
        // requested renderer stop its chance to release before the capture itself is released.
        capture.stopCapture(first);
        capture.stopCapture(second);
        frame();
        capture.release();
        Bridge.stop(0);
    }

    @Test
    public void aConsumerStartedTwiceIsKeptOnceSoItsOneStopEndsTheCapture() {
        capture.startCapture(config, first);
        assertFalse(capture.isStopped());
        // Starting the same consumer again must not add a second entry; otherwise the single stop
        // below would leave the capture running.
        capture.startCapture(config, first);

        capture.stopCapture(first);

        assertEquals(1, first.stops);
        assertTrue(capture.isStopped());
        assertHookDisarmed();
    }

    @Test
    public void stoppingOneConsumerKeepsCapturingForTheOthers() {
        capture.startCapture(config, first);
        capture.startCapture(config, second);
        frame();
        assertEquals(1, second.frames);

        capture.stopCapture(first);
        assertFalse(capture.isStopped());
        // This frame reaches only the second consumer: the first keeps its 1 while the second
        // reaches 2.
        frame();
        assertEquals(1, first.frames);
        assertEquals(2, second.frames);

        // The last consumer's stop asks the renderer capture to stop; it releases on its next frame.
        capture.stopCapture(second);
        assertTrue(capture.isStopped());
        frame();
        // The frame after the last stop is where the renderer capture releases, and it is
        // delivered to no one, so the count stays at 2.
        assertEquals(2, second.frames);
        assertHookDisarmed();
    }

    @Test
    public void aTimedStopEndsTheCaptureByItsDeadlineWhenNoFurtherFrameComes() {
        capture.startCapture(config, first);
        frame();

        capture.stopCaptureWithTimeoutMs(first, 100);
        // No frame follows the timed stop, so the 100 ms deadline run on the main looper is what
        // disarms the hook.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

        assertHookDisarmed();
        // The timed stop leaves the capture able to start again.
        capture.startCapture(config, first);
        assertFalse("a later start captures again", capture.isStopped());
    }

    @Test
    public void noFirstFrameWithinTheTimeoutStopsWithError106() {
        capture.startCapture(config, first);
        // At 499 ms the first-frame timeout has not yet passed; the single millisecond below
        // crosses it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(499));
        assertFalse(capture.isStopped());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));

        // The timeout posts error 106 on the bus, which errorSink collects, and the consumer is
        // stopped once.
        assertEquals(106, errors.get(0).code);
        assertTrue(capture.isStopped());
        assertEquals(1, first.stops);
        assertHookDisarmed();
    }

    @Test
    public void aCaptureErrorStopsTheCaptureForEveryConsumer() {
        capture.startCapture(config, first);
        capture.startCapture(config, second);
        frame();

        // A capture error posted on the bus stops every consumer at once, not only the one that
        // was running longest.
        EventBus.getInstance().post(UlienCaptureError.create(105));

        assertTrue(capture.isStopped());
        assertTrue(first.stops > 0 && second.stops > 0);
        frame();
        // The frame after the error reaches no consumer, so the first keeps the 1 it had before.
        assertEquals(1, first.frames);
        assertHookDisarmed();
        capture.startCapture(config, first);
        assertFalse("a later start captures again", capture.isStopped());
    }

    @Test
    public void anEventPostedByAHandlerLeavesTheFirstEventReachingEverySubscriber() {
        // A private bus keeps this check apart from the shared instance and its subscribers.
        EventBus bus = new EventBus();
        List<Object> heard = new ArrayList<>();
        List<EventBus.Subscriber> subscribers = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            subscribers.add(event -> {
                heard.add(event);
                // Each handler posts an Integer while it is handling. No subscriber listens for
                // Integer, so the check is that the first String still reaches the second
                // subscriber in order.
                bus.post(heard.size());
            });
            bus.register(subscribers.get(i), String.class);
        }

        bus.post("error");

        assertEquals(Arrays.asList("error", "error"), heard);
    }

    @Test
    @Config(shadows = {GlesThree.class, IncompleteFramebuffer.class})
    public void aGlesFramebufferThatDoesNotCompleteFailsTheInitWith101AndStartsNoConsumer() {
        CaptureConsumerDispatcherImpl dispatcher = new CaptureConsumerDispatcherImpl();
        dispatcher.addCaptureConsumer(first);

        // The shadowed driver reports GL ES 3.0 and a framebuffer that never completes, so init at
        // 1920x1080 returns false.
        assertFalse(new GlesRendererCapture(config, 1, dispatcher)
                .init(RuntimeEnvironment.getApplication(), 1920, 1080, 0, 0));

        assertEquals(101, errors.get(0).code);
        // The consumer added to the dispatcher never gets onCaptureStart when init fails.
        assertEquals(0, first.starts);
    }

    /** The game presents a Vulkan frame; the hook calls this on the render thread (here, the test's). */
    private void frame() {
        capture.onTextureFrame(RendererType.VULKAN, true, false, 0, 1920, 1080, 0);
    }

    private static void assertHookDisarmed() {
        // The assertion message shows that a true answer from onGameFrame means the hook is still
        // armed.
        assertFalse("the render hook is still armed", Bridge.onGameFrame(1920, 1080));
    }

    /**
     * Counts each callback so tests can check how many starts, frames and stops a consumer
     * received.
     */
    private static final class Consumer implements CaptureConsumer {
        int starts;
        int frames;
        int stops;

        @Override
        public void onCaptureStart(EGLContext context, int texture, int width, int height, int rotation, int flags) {
            starts++;
        }

        @Override
        public void onCaptureRecv(int textureId, int width, int height, int rotation) {
            frames++;
        }

        @Override
        public void onCaptureStop() {
            stops++;
        }
    }

    /** The driver reports GL ES 3.0. */
    @Implements(GLES10.class)
    public static class GlesThree {
        @Implementation
        protected static String glGetString(int name) {
            return "OpenGL ES 3.0";
        }
    }

    /** The driver never completes a framebuffer. */
    @Implements(GLES20.class)
    public static class IncompleteFramebuffer {
        @Implementation
        protected static int glCheckFramebufferStatus(int target) {
            return GLES20.GL_FRAMEBUFFER_INCOMPLETE_ATTACHMENT;
        }
    }
}
