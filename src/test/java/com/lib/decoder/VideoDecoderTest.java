/*
 * Drives VideoDecoder under Robolectric. A shadow MediaCodec records each configured format and
 * each decoded input, and the SurfaceShadow holder's create and destroy stand in for the window.
 * Each test feeds frames through InputData and checks when a codec is opened, reopened or refused.
 * Others send synthetic MotionEvents to check pinch resizing of the view, rotation, and the GL
 * viewport after zoom and drag. The decoder count is static, so every decoder made by newDecoder
 * is recorded and its surface destroyed after the test.
 */
package com.lib.decoder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.res.Configuration;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaCodec;

import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SurfaceShadow.class)
public class VideoDecoderTest {
    /**
     * Text of every buffer the shadow codec processed, in order; a frame missing here never
     * reached a codec.
     */
    private final List<String> frames = new ArrayList<>();
    /**
     * Gets one entry per codec configure, so its size counts how many times any decoder opened.
     */
    private final List<MediaFormat> formats = new ArrayList<>();
    private final List<VideoDecoder> opened = new ArrayList<>();
    private final List<String> glCalls = new ArrayList<>();
    /**
     * Logs each GL call as its method name plus Arrays.toString of its arguments, e.g.
     * glViewport[0, 0, 400, 300], and returns null.
     */
    private final GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(),
            new Class<?>[] {GL10.class}, (proxy, method, args) -> {
                glCalls.add(method.getName() + Arrays.toString(args));
                return null;
            });
    private Activity activity;
    private LinearLayout root;

    @Before
    public void setUp() {
        // setup() takes the activity through create, start and resume, so the views added under
        // root are attached to it.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        root = new LinearLayout(activity);
        activity.setContentView(root);
        // Registered before each test, so a decoder asking for AVC gets this fake; 1024 is the
        // input and output buffer size in bytes.
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(1024, 1024,
                new ShadowMediaCodec.CodecConfig.Codec() {
                    @Override
                    public void process(ByteBuffer in, ByteBuffer out) {
                        // Copies out what remains of the input; the fed strings are ASCII, so new
                        // String gives back the same text.
                        byte[] bytes = new byte[in.remaining()];
                        in.get(bytes);
                        frames.add(new String(bytes));
                    }

                    @Override
                    public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
                        formats.add(format);
                    }
                }));
    }

    /** The open-decoder count is static: give back every slot a test took. */
    @After
    public void tearDown() {
        for (VideoDecoder decoder : opened) {
            holder(decoder).destroy();
        }
    }

    /** A view in a LinearLayout whose surface is created at 400 x 300. */
    private VideoDecoder newDecoder() {
        VideoDecoder decoder = new VideoDecoder(activity);
        root.addView(decoder);
        // create sends surfaceCreated and then surfaceChanged at 400 x 300 to each callback on the
        // holder, so the surface exists before any frame is fed.
        holder(decoder).create(400, 300);
        opened.add(decoder);
        return decoder;
    }

    private static SurfaceShadow.Holder holder(VideoDecoder decoder) {
        return (SurfaceShadow.Holder) decoder.getHolder();
    }

    private static int[] frameInfo(boolean key, int width, int height) {
        int[] info = new int[11];
        // Index 1 flags a key frame and 9 and 10 carry the size; the other slots stay 0.
        info[1] = key ? 1 : 0;
        info[9] = width;
        info[10] = height;
        return info;
    }

    private int feed(VideoDecoder decoder, boolean key, int width, String frame) {
        // Height is three quarters of the width: 640 gives 480, 320 gives 240, and 0 gives a 0 x 0
        // frame.
        return decoder.InputData(frameInfo(key, width, width * 3 / 4), frame.getBytes());
    }

    /** A touch event with one pointer per x, y pair; pointer 1 is the one that goes down or up. */
    private static MotionEvent touch(int action, float... xy) {
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        if (action == MotionEvent.ACTION_POINTER_DOWN || action == MotionEvent.ACTION_POINTER_UP) {
            // Puts pointer index 1 into the action, so the second finger is the one that lands or
            // lifts while the first stays down.
            action |= 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        }
        return MotionEvent.obtain(0, 0, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /**
     * Two fingers on one row, 180 px apart from x 52 y 64, spread to each span in turn. The
     * detector starts at 220 (scale 1) and scales by the span over 220 after that.
     */
    private static void pinch(VideoDecoder decoder, float... spans) {
        decoder.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 52, 64));
        decoder.onTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN, 52, 64, 232, 64));
        for (float span : spans) {
            // Only the second finger moves along the row, so the span equals each value given.
            decoder.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 52, 64, 52 + span, 64));
        }
    }

    @Test
    public void decodesFromTheFirstKeyFrameOnward() {
        VideoDecoder decoder = newDecoder();
        // A non-key frame before any key frame returns 0 yet opens no codec and decodes nothing.
        assertEquals(0, feed(decoder, false, 640, "p0"));
        assertTrue(formats.isEmpty());
        assertTrue(frames.isEmpty());

        // The key frame's own size is configured: 640 x 360 here, not the 480 height that feed
        // would derive.
        assertEquals(0, decoder.InputData(frameInfo(true, 640, 360), "k1".getBytes()));
        for (int i = 2; i < 20; i++) {
            // Width 0 gives a 0 x 0 non-key frame, which the test expects to cause no reopen.
            assertEquals(0, feed(decoder, false, 0, "p" + i));
        }
        assertEquals(1, formats.size());
        assertEquals(640, formats.get(0).getInteger(MediaFormat.KEY_WIDTH));
        assertEquals(360, formats.get(0).getInteger(MediaFormat.KEY_HEIGHT));
        assertEquals("k1", frames.get(0));
        // k1 plus p2 to p19 make 19; p0 came before the key frame and was dropped.
        assertEquals(19, frames.size());
        assertEquals("p19", frames.get(18));
    }

    @Test
    public void reopensOnANewSizeAndClosesWithTheSurface() {
        VideoDecoder decoder = newDecoder();
        feed(decoder, true, 640, "k1");
        feed(decoder, false, 0, "p2");
        // A key frame at a new size, 320 x 240, brings a second configure while frames keep their
        // order.
        assertEquals(0, feed(decoder, true, 320, "k3"));
        assertEquals(2, formats.size());
        assertEquals(320, formats.get(1).getInteger(MediaFormat.KEY_WIDTH));
        assertEquals(240, formats.get(1).getInteger(MediaFormat.KEY_HEIGHT));
        assertEquals(Arrays.asList("k1", "p2", "k3"), frames);

        holder(decoder).destroy();
        // Destroying the surface gives back the decoder's slot, bringing the shared count to 0.
        assertEquals(0, VideoDecoder.s_nCount.intValue());
        // With no surface the frame still returns 0 but reaches no codec, so the frame count stays
        // at 3.
        assertEquals(0, feed(decoder, true, 320, "k4"));
        assertEquals(3, frames.size());
    }

    @Test
    public void opensAtMostEightDecoders() {
        List<VideoDecoder> eight = new ArrayList<>();
        for (int i = 0; i < 8; i++) {
            eight.add(newDecoder());
            assertEquals(0, feed(eight.get(i), true, 640, "k" + i));
        }
        VideoDecoder ninth = newDecoder();
        // While all eight slots are taken the ninth gets -1 and no configure.
        assertEquals(-1, feed(ninth, true, 640, "k8"));
        assertEquals(8, formats.size());

        holder(eight.get(0)).destroy();
        // Freeing one slot lets the ninth open on its next key frame; k8 was never queued, so k9
        // is the ninth decoded frame.
        assertEquals(0, feed(ninth, true, 640, "k9"));
        assertEquals(9, formats.size());
        assertEquals("k9", frames.get(8));
    }

    @Test
    public void pinchGrowsTheViewAndMovesItToTheAnchor() {
        VideoDecoder decoder = newDecoder();
        feed(decoder, true, 640, "k1");
        // 275 is scale 1.25, then 385 about 1.75.
        pinch(decoder, 220, 275);
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) decoder.getLayoutParams();
        // 400 x 300 times 1.25 gives 500 x 375, with both margins still 0 after this first step.
        assertArrayEquals(new int[] {500, 375, 0, 0},
                new int[] {params.width, params.height, params.leftMargin, params.topMargin});

        decoder.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 52, 64, 52 + 385, 64));
        params = (ViewGroup.MarginLayoutParams) decoder.getLayoutParams();
        // Allows 1 px because the spans go through float arithmetic: 400 times 1.75 is 700.
        assertEquals(700, params.width, 1);
        // The anchor (52, 64) taken from 1.25 to 1.75.
        assertEquals(-72, params.leftMargin);
        assertEquals(-89, params.topMargin);
    }

    @Test
    public void pinchLeavesTheViewWhileTwoDecodersAreOpen() {
        VideoDecoder decoder = newDecoder();
        feed(decoder, true, 640, "k1");
        // A second decoder opened with a key frame makes two open at once.
        feed(newDecoder(), true, 640, "k2");
        ViewGroup.LayoutParams before = decoder.getLayoutParams();
        pinch(decoder, 220, 275, 385);
        assertSame(before, decoder.getLayoutParams());
        // The params are still the LinearLayout's defaults, so the pinch changed nothing.
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, before.width);
    }

    @Test
    public void rotationResizesTheView() {
        VideoDecoder decoder = newDecoder();
        feed(decoder, true, 640, "k1");
        pinch(decoder, 220, 275);

        Configuration config = new Configuration(activity.getResources().getConfiguration());
        config.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // The test expects the landscape view to fill the screen with its sides swapped: width
        // from heightPixels, height from widthPixels.
        decoder.dispatchConfigurationChanged(config);
        DisplayMetrics screen = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(screen);
        ViewGroup.LayoutParams params = decoder.getLayoutParams();
        assertEquals(screen.heightPixels, params.width);
        assertEquals(screen.widthPixels, params.height);

        config.orientation = Configuration.ORIENTATION_PORTRAIT;
        decoder.dispatchConfigurationChanged(config);
        params = decoder.getLayoutParams();
        // Back in portrait the pinched 500 x 375 size returns, not the full screen.
        assertEquals(500, params.width);
        assertEquals(375, params.height);
    }

    /** The viewport that onDrawVideo sets for a 400 x 300 view. */
    private String drawVideo(VideoDecoder decoder) {
        // Clears the log so the result holds only the calls made by this one draw.
        glCalls.clear();
        decoder.onDrawVideo(400, 300);
        return glCalls.toString();
    }

    /** The view that shows the GL picture, with the decoder's TouchListener on it. */
    private View glView(VideoDecoder decoder) {
        View view = new View(activity);
        // TouchListener is an inner class, so it is created on the decoder instance whose draw the
        // test then checks.
        view.setOnTouchListener(decoder.new TouchListener());
        return view;
    }

    /** Fingers 100 px apart from (100, 100) spread to each distance in turn, and lifted. */
    private static void zoom(View view, float... distances) {
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 100));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN, 100, 100, 200, 100));
        for (float distance : distances) {
            // Only the second finger moves, so the span becomes the given distance: 150 over the
            // starting 100 scales by 1.5.
            view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 100, 100, 100 + distance, 100));
        }
        float last = distances[distances.length - 1];
        // Lifting both fingers ends the gesture, so the next zoom starts again from a 100 px span
        // and multiplies the scale kept so far.
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP, 100, 100, 100 + last, 100));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 100, 100));
    }

    /** One finger from (100, 100) moved to each x, y pair in turn, and lifted. */
    private static void drag(View view, float... xy) {
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 100));
        for (int i = 0; i < xy.length; i += 2) {
            // Each pair is an absolute position, not a step from the last one.
            view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, xy[i], xy[i + 1]));
        }
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, xy[xy.length - 2], xy[xy.length - 1]));
    }

    @Test
    public void glZoomSetsTheViewportAndTellsTheListener() {
        VideoDecoder decoder = newDecoder();
        // Before onSurfaceCreated a draw makes no GL calls at all.
        assertEquals("[]", drawVideo(decoder));
        decoder.onSurfaceCreated(gl, null);
        // Before any zoom the picture fills the view.
        assertEquals("[glViewport[0, 0, 400, 300]]", drawVideo(decoder));
        List<Float> heard = new ArrayList<>();
        decoder.setOnZoomListener((scale, view, event) -> heard.add(scale));
        View view = glView(decoder);

        zoom(view, 150);
        // Down, the move before and after it scales, and up.
        assertEquals(Arrays.asList(1f, 1f, 1.5f, 1.5f), heard);
        // 1.5 times 400 x 300, moved back by half the growth to keep the centre.
        assertEquals("[glViewport[-100, -75, 600, 450]]", drawVideo(decoder));
    }

    @Test
    public void glZoomAndDragStayInRange() {
        VideoDecoder decoder = newDecoder();
        decoder.onSurfaceCreated(gl, null);
        drawVideo(decoder);
        View view = glView(decoder);
        // Spread tenfold, yet the test expects the scale held at 4: 1600 x 1200, centred at -600,
        // -450.
        zoom(view, 1000);
        assertEquals("[glViewport[-600, -450, 1600, 1200]]", drawVideo(decoder));
        // Shrinking from 4 to far below scale 1 ends at scale 1, the plain 400 x 300.
        zoom(view, 10, 20);
        assertEquals("[glViewport[0, 0, 400, 300]]", drawVideo(decoder));

        // Back to scale 1 from a dragged offset: the offsets are reset, not carried.
        zoom(view, 150);
        drag(view, 150, 70);
        // The finger moved 50 right and 30 up: x goes from -100 to -50, and y from -75 to -45,
        // since the viewport's y runs up while touch y runs down.
        assertEquals("[glViewport[-50, -45, 600, 450]]", drawVideo(decoder));
        // 60 over 100 takes 1.5 to 0.9, which the test expects held at 1.
        zoom(view, 60);
        assertEquals("[glViewport[0, 0, 400, 300]]", drawVideo(decoder));

        zoom(view, 150);
        drag(view, 400, 600);
        // A move of 300, 500 would give x 200 and y -575; the test expects x kept within -200 to 0
        // and y within -150 to 0, the overflow of 600 x 450 past 400 x 300.
        assertEquals("[glViewport[0, -150, 600, 450]]", drawVideo(decoder));
        drag(view, -500, -300);
        // The opposite move, -600 and -400, lands at the other ends: x -200 and y 0.
        assertEquals("[glViewport[-200, 0, 600, 450]]", drawVideo(decoder));
    }
}
