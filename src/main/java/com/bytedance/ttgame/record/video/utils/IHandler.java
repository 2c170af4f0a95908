package com.bytedance.ttgame.record.video.utils;

/**
 * Runs commands on a worker thread, in the order sent.
 */
public interface IHandler {

    void sendCmd(Cmd cmd);

    /**
     * A command: what to do and its arguments. Taken from a small pool by {@link #obtain} and
     * given back by {@link #recycle} once handled.
     */
    final class Cmd {
        private static final int MAX_POOL_SIZE = 16;
        private static final Object POOL_LOCK = new Object();
        private static Cmd pool;
        private static int poolSize;

        public int what;
        public int arg1;
        public int arg2;
        public Object obj;
        private Cmd next;

        private Cmd() {
        }

        public static Cmd obtain(int what, int arg1, int arg2, Object obj) {
            Cmd cmd = null;
            synchronized (POOL_LOCK) {
                if (pool != null) {
                    cmd = pool;
                    pool = cmd.next;
                    cmd.next = null;
                    poolSize--;
                }
            }
            if (cmd == null) {
                cmd = new Cmd();
            }
            cmd.what = what;
            cmd.arg1 = arg1;
            cmd.arg2 = arg2;
            cmd.obj = obj;
            return cmd;
        }

        /** Clears the command and returns it to the pool; it must not be used afterwards. */
        public void recycle() {
            what = 0;
            arg1 = 0;
            arg2 = 0;
            obj = null;
            synchronized (POOL_LOCK) {
                if (poolSize < MAX_POOL_SIZE) {
                    next = pool;
                    pool = this;
                    poolSize++;
                }
            }
        }

        @Override
        public String toString() {
            return "Cmd{what=" + what + ", arg1=" + arg1 + ", arg2=" + arg2 + ", obj=" + obj + "}";
        }
    }
}
