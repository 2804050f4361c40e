package fr.renrenix.rp.client.ui.engine.script.security;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;

/** Clock used for script time-limit checks. */
@FunctionalInterface
public interface ScriptClock {
  long nanoTime();

  /** Uses per-thread CPU time when it is enabled, falling back to a monotonic wall clock. */
  static ScriptClock system() {
    ThreadMXBean threads = ManagementFactory.getThreadMXBean();
    // Support alone is not enough. Measurement must also be enabled.
    if (threads.isCurrentThreadCpuTimeSupported() && threads.isThreadCpuTimeEnabled()) {
      return () -> {
        long cpuTime = threads.getCurrentThreadCpuTime();
        // A negative reading means CPU time is unavailable for this thread, so wall time is used
        // instead.
        return cpuTime >= 0L ? cpuTime : System.nanoTime();
      };
    }
    return System::nanoTime;
  }
}
