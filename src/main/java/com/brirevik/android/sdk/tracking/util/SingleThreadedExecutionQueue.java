package com.brirevik.android.sdk.tracking.util;

import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Runs added tasks one at a time, in insertion order, on a single background thread that the first
 * add() starts (and that a new one replaces after a task fails).
 */
public class SingleThreadedExecutionQueue {
    private Lock lock;
    private Condition conditionNotEmpty;
    private Queue<Runnable> queue;
    private boolean stopped;
    private boolean waiting;

    public SingleThreadedExecutionQueue() {
        this.lock = new ReentrantLock();
        this.conditionNotEmpty = lock.newCondition();
    }

    public void add(Runnable task) {
        lock.lock();
        try {
            if (stopped) {
                throw new IllegalStateException("This execution queue has been stopped, no further items can be added");
            }
            // A null queue means no worker exists yet, so only the first add() creates a thread.
            if (queue == null) {
                queue = new LinkedList<Runnable>();
                Thread thread = new ProcessorThread();
                thread.start();
            }
            queue.add(task);
            // Signalling is needed only while the worker is parked in await().
            if (waiting) {
                conditionNotEmpty.signal();
            }
        }
        finally {
            lock.unlock();
        }
    }

    /**
     * Tasks already queued still run, and the worker exits once the queue is empty. Any later
     * add() throws.
     */
    public void stop() {
        lock.lock();
        try {
            stopped = true;
            if (waiting) {
                conditionNotEmpty.signal();
            }
        }
        finally {
            lock.unlock();
        }
    }

    private Runnable getNextTask() {
        lock.lock();
        try {
            Runnable task = null;

            boolean run = true;
            // The queue is polled again after every wake-up, so spurious wake-ups and interrupts
            // just lead to another wait.
            while (run) {
                task = queue.poll();
                if (task == null) {
                    if (stopped) {
                        run = false;
                    }
                    else {
                        try {
                            waiting = true;
                            conditionNotEmpty.await();
                        }
                        catch (InterruptedException e) {}
                        finally {
                            waiting = false;
                        }
                    }
                }
                else {
                    run = false;
                }
            }

            // Null is returned only after stop() with an empty queue, which ends ProcessorThread.
            return task;
        }
        finally {
            lock.unlock();
        }
    }

    private class ProcessorThread extends Thread {
        public void run() {
            Runnable task = getNextTask();
            while (task != null) {
                try {
                    task.run();
                } catch (RuntimeException e) {
                    // A failing task ends this worker, so a new one takes over the tasks after it.
                    new ProcessorThread().start();
                    throw e;
                }
                task = getNextTask();
            }
        }
    }
}
