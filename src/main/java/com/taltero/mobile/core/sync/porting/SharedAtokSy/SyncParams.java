package com.taltero.mobile.core.sync.porting.SharedAtokSy;

import java.io.File;

/**
 * What a sync task works on: the step kind and counts kept between runs, the file whose words
 * the task reflects, and the task state.
 */
public final class SyncParams {
    final int kind;
    final String name;
    final int total;
    final int done;
    public final File sourceFile;
    final int state;

    SyncParams(int kind, String name, int total, int done, File sourceFile, int state) {
        this.kind = kind;
        this.name = name;
        this.total = total;
        this.done = done;
        this.sourceFile = sourceFile;
        this.state = state;
    }
}
