/*
 * Runs a callback after a delay, one pending callback per task type, so repeated requests of one
 * type collapse into the last. put wraps the listener in an Item due liveTime milliseconds from
 * now and replaces any pending Item of that type in a shared DelayQueue. One background thread
 * started by the static block takes each Item as it falls due and calls its listener there, not on
 * the JavaFX thread. Example: put(EDIT_PROTECT, 500, a), then put(EDIT_PROTECT, 500, b) 200 ms
 * later, fires only b, about 700 ms after the first call.
 */
package com.dalvadex.client.util;

import com.dalvadex.common.util.concurrent.NamedThreadFactory;

import java.util.concurrent.DelayQueue;
import java.util.concurrent.Delayed;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class DelayTaskHelper {
    /**
     * A single thread runs the endless take loop, so due listeners fire one after another and a
     * slow listener holds back every later one.
     */
    private static final ExecutorService executorService = Executors
            .newSingleThreadExecutor(new NamedThreadFactory("DelayTaskUpdater", true));
    private static final DelayQueue<Item> queue = new DelayQueue<Item>();

    static {
        DelayTaskHelper.executorService.submit(() -> {
            dameonCheckOverdueKey();
        });
    }

    public static void put(TaskType type, long liveTime, DelayTaskListener delayTaskListener) {
        Item tmpItem = new Item(type, liveTime, delayTaskListener);
        // Removal matches by task type alone, so this drops the pending item of the same type
        // before the new one goes in with a fresh deadline.
        queue.remove(tmpItem);
        queue.put(tmpItem);
    }

    public static void dameonCheckOverdueKey() {
        while (true) {
            try {
                // take blocks until the head item's delay has reached zero or less.
                Item delayedItem = queue.take();
                if (delayedItem == null || delayedItem.getListener() == null) {
                    continue;
                }
                DelayTaskListener listener = delayedItem.getListener();
                listener.fire();
            } catch (InterruptedException e) {
                // Both catch blocks print and go round the loop again, so a listener that throws
                // does not stop later callbacks.
                e.printStackTrace();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    }

    public enum TaskType {
        ORDER_MOVE_BAR, EDIT_PROTECT, QUICK_ORDER_PRODUCT
    }

    public interface DelayTaskListener {
        public void fire();
    }

    /**
     * A pending callback, due liveTime milliseconds after it was made. Items are equal by task type
     * alone, so a new put replaces the pending item of the same type.
     */
    static class Item implements Delayed {
        private final TaskType type;
        private final DelayTaskListener listener;
        private final long removeTime;

        Item(TaskType type, long liveTime, DelayTaskListener listener) {
            this.type = type;
            this.listener = listener;
            // A monotonic nanosecond deadline, so changes to the wall clock do not shift when the
            // item falls due.
            this.removeTime = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(liveTime);
        }

        public DelayTaskListener getListener() {
            return listener;
        }

        @Override
        public long getDelay(TimeUnit unit) {
            // Negative once the deadline has passed, which is what lets the queue release the
            // item.
            return unit.convert(removeTime - System.nanoTime(), TimeUnit.NANOSECONDS);
        }

        @Override
        public int compareTo(Delayed o) {
            // Orders by time left, so the earliest deadline heads the queue.
            return Long.compare(getDelay(TimeUnit.NANOSECONDS), o.getDelay(TimeUnit.NANOSECONDS));
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Item && type == ((Item) o).type;
        }

        @Override
        public int hashCode() {
            return type.hashCode();
        }
    }


}
