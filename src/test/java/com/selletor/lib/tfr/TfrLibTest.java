/*
 * Checks the native handwriting recogniser through its Java binding. stroke builds straight ink
 * lines, and recognize sizes a direct buffer, starts the engine on it and reads the top candidate.
 * The test then compares the candidates given for two stroke sets. Each recognize call starts the
 * engine afresh on a buffer of its own, so the two calls in a test share no engine state.
 */
package com.selletor.lib.tfr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Runs in Robolectric's class loader, where the keyboard tests load libtfr too (a JNI library binds to one loader). */
@RunWith(RobolectricTestRunner.class)
public class TfrLibTest {

    /**
     * Gives five evenly spaced points from (x0,y0) to (x1,y1) using integer arithmetic; for x from
     * 20 to 80 the x values are 20, 35, 50, 65 and 80.
     */
    private static ArrayList<TfrInkPoint> stroke(int x0, int y0, int x1, int y1) {
        ArrayList<TfrInkPoint> s = new ArrayList<>();
        for (int i = 0; i <= 4; i++) {
            TfrInkPoint p = new TfrInkPoint();
            p.x = x0 + (x1 - x0) * i / 4;
            p.y = y0 + (y1 - y0) * i / 4;
            s.add(p);
        }
        return s;
    }

    /** Recognises the strokes as the handwriting keyboard does and returns the first candidate. */
    private static String recognize(TfrLib lib, ArrayList<ArrayList<TfrInkPoint>> strokes) {
        // A direct buffer, sized by the library itself for these two arguments, is what the native
        // start and recognition calls receive.
        ByteBuffer buffer = ByteBuffer.allocateDirect(lib.TfrGetMemArraySize(128, 16384));
        // A return of 0 means the engine started on the buffer, which the recognition call below
        // needs.
        assertEquals(0, lib.TfrFreeStart(buffer));
        TfrCand cand = new TfrCand();
        // A positive return means at least one candidate was written into cand, so index 0 exists.
        assertTrue(lib.TfrOneLineRecogWithFrame(buffer, strokes, (short) 0, (short) 100, (short) 50, '\0', cand) > 0);
        return cand.getUNIString(0);
    }

    @Test
    public void differentStrokesGiveDifferentCandidates() {
        TfrLib lib = new TfrLib();
        ArrayList<ArrayList<TfrInkPoint>> two = new ArrayList<>();
        two.add(stroke(20, 30, 80, 30));
        two.add(stroke(10, 70, 90, 70));
        ArrayList<ArrayList<TfrInkPoint>> cross = new ArrayList<>();
        cross.add(stroke(10, 50, 90, 50));
        cross.add(stroke(50, 10, 50, 90));
        // Two horizontal strokes, one above the other, must read as 二, and the cross must give a
        // different top candidate.
        assertEquals("二", recognize(lib, two));
        assertNotEquals(recognize(lib, two), recognize(lib, cross));
    }
}
