/*
 * Damps rapid changes of watched parameter values, keyed by oid. The caller asks
 * shouldIgnoreNewValue about each incoming value. A value that differs from the last is pushed
 * onto that oid's stack buffer, and a one-shot task is scheduled again on the shared Timer. While
 * a burst has more than one value buffered, the caller is told to ignore it. After a quiet period,
 * the task passes the latest held value to the owner and empties the buffer, so the maps are
 * touched from both the caller and the timer thread.
 */
package com.tallarix.rice.dashboard.device;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.Timer;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class used to create and handle parameter hysteresis functionality in the DashBoard SYSTEM.
 *
 */
public class HysteresisUtil {

  /**
   * The quiet period, in milliseconds, after the last differing value before a held value is
   * applied.
   */
  private static final long HYSTERESIS_TIMEOUT = 1000;

  private Timer timer = new Timer();

  private Map<String, TimerTask> timerTasks = new HashMap<>();

  private Map<String, Stack<Object>> buffers = new HashMap<>();

  private Map<String, Integer> samplingSizes = new HashMap<>();

  public static final int DEFAULT_SAMPLING_SIZE = 5;

  private DashBoardSystemDevice owner;

  private static Logger log = LoggerFactory.getLogger(HysteresisUtil.class);

  public HysteresisUtil(DashBoardSystemDevice owner, List<String> oIDs) {
    this.owner = owner;
    for (String oid : oIDs) {
      buffers.put(oid, new Stack<>());
    }
  }

  public HysteresisUtil(DashBoardSystemDevice owner, Map<String, Integer> oIDSamplingMap) {
    this.owner = owner;
    for (Map.Entry<String, Integer> entry : oIDSamplingMap.entrySet()) {
      buffers.put(entry.getKey(), new Stack<>());
      samplingSizes.put(entry.getKey(), entry.getValue());
    }
  }

  public void removeParameterBuffer(String oid) {
    buffers.remove(oid);
    samplingSizes.remove(oid);
    // A pending task would find no buffer, so it goes with it.
    TimerTask timerTask = timerTasks.remove(oid);
    if (timerTask != null) {
      timerTask.cancel();
    }
  }

  public void setSamplingSize(String oid, int samplingSize) {
    // A size of one or less is rejected, so the oid keeps its earlier size or the default.
    if (!(buffers.containsKey(oid)) || samplingSize <= 1) {
      return;
    }
    samplingSizes.put(oid, samplingSize);
  }

  public boolean shouldIgnoreNewValue(final String oid, final Object newValue) {
    if (!(buffers.containsKey(oid)) || newValue == null) {
      return false;
    }

    Integer samplingSize = samplingSizes.get(oid);
    if (samplingSize == null) {
      samplingSize = DEFAULT_SAMPLING_SIZE;
    }

    // A value equal to the top of a non-full buffer skips this block and returns false without
    // restarting the timer.
    if ((buffers.get(oid).size() == samplingSize) || (buffers.get(oid).empty())
        || !(newValue.equals(buffers.get(oid).peek()))) {

      // Cancel previous timer task.
      if (timerTasks.containsKey(oid)) {
        timerTasks.get(oid).cancel();
        timer.purge();
      }

      // A full buffer restarts from the new value and lets it through with no task scheduled. With
      // the default size, the sixth differing value in a burst passes.
      if (buffers.get(oid).size() == samplingSize) {
        buffers.get(oid).clear();
        buffers.get(oid).add(newValue);
        return false;
      }

      // Add new value to the buffer.
      buffers.get(oid).add(newValue);
      log.debug("[shouldIgnoreNewValue] adding new value {} for oid {} to its buffer", newValue, oid);

      TimerTask timerTask = new TimerTask() {
        @Override
        public void run() {
          // A lone buffered value was already let through by the caller, so only a value held back
          // during a burst is applied here.
          if (buffers.get(oid).size() != 1) {
            log.debug(
                "[shouldIgnoreNewValue] IGNORE new value (timeout) for oid: {}, calling applyEditForHysteresisWatchedComponent()",
                oid);
            owner.applyEditForHysteresisWatchedComponent(oid, newValue);
          }
          this.cancel();
          buffers.get(oid).clear();
        }
      };
      timerTasks.put(oid, timerTask);

      try {
        timer.schedule(timerTasks.get(oid), HYSTERESIS_TIMEOUT);
      } catch (IllegalStateException e) {
        // The timer can no longer apply a held value later, so this one is let through now.
        return false;
      }

      // For example, A on an empty buffer gives size 1 and returns false. A differing B then gives
      // size 2 and returns true, and B is applied after a second with no further differing value.
      if (buffers.get(oid).size() != 1) {
        // We got multiple values. Ignore new value.
        return true;
      }
    }

    return false;
  }
}
