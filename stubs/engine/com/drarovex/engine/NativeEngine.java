/*
 * Stand-in for the game's native engine, which can't be had here. The Shadow* classes beside this
 * one are Robolectric shadows that receive the project's native calls; each call is recorded here,
 * with its arguments, and logged.
 */
package com.drarovex.engine;

import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class NativeEngine {
    private static final List<Object[]> calls = new ArrayList<Object[]>();

    static synchronized void record(String name, Object... args) {
        Log.i("NativeEngine", name + Arrays.toString(args));
        Object[] call = new Object[args.length + 1];
        call[0] = name;
        System.arraycopy(args, 0, call, 1, args.length);
        calls.add(call);
    }

    /**
     * @return The arguments of each call of that name received so far, oldest first.
     */
    public static synchronized List<Object[]> calls(String name) {
        List<Object[]> named = new ArrayList<Object[]>();
        for (Object[] call : calls) {
            if (call[0].equals(name)) {
                named.add(Arrays.copyOfRange(call, 1, call.length));
            }
        }
        return named;
    }

    public static synchronized void clear() {
        calls.clear();
    }
}
