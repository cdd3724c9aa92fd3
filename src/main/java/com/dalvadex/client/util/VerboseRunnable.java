/*
 * Wraps a Runnable, Callable or JavaFX Task so that a RuntimeException or Error thrown in run is
 * logged and, depending on the swallow flag, either rethrown or dropped.
 */
package com.dalvadex.client.util;

import java.util.concurrent.Callable;

import javafx.concurrent.Task;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class VerboseRunnable
  implements Runnable
{
  private static final Logger logger = LoggerFactory.getLogger(VerboseRunnable.class);
  private final transient Runnable origin;
  private final transient boolean rethrow;
  private final transient boolean verbose;
  
  public VerboseRunnable(Runnable runnable)
  {
    // With swallow false, failures are rethrown after logging.
    this(runnable, false);
  }
  
  public VerboseRunnable(Callable<?> callable)
  {
    this(callable, false);
  }
  
  public VerboseRunnable(Task<?> task)
  {
    this(task, false);
  }
  
  public VerboseRunnable(final Callable<?> callable, boolean swallow)
  {
    this(callable, swallow, true);
  }
  
  /**
   * Checked exceptions from the Callable become IllegalStateException so they fit Runnable.run. An
   * InterruptedException first restores the thread's interrupt flag.
   */
  public VerboseRunnable(final Callable<?> callable, boolean swallow, boolean vrbs)
  {
    this(new Runnable()
    {
      public void run()
      {
        try
        {
          callable.call();
        }
        catch (InterruptedException ex)
        {
          Thread.currentThread().interrupt();
          throw new IllegalStateException(ex);
        }
        catch (Exception ex)
        {
          throw new IllegalStateException(ex);
        }
      }
      
      // Delegates toString so the wrapper prints as the wrapped callable.
      public String toString()
      {
        return callable.toString();
      }
    }, swallow, vrbs);
  }
  
  public VerboseRunnable(final Task<?> task, boolean swallow, boolean vrbs)
  {
    this(new Runnable()
    {
      public void run()
      {
        try
        {
          task.run();
        }
        catch (Exception ex)
        {
          throw new IllegalStateException(ex);
        }
      }
      
      public String toString()
      {
        return task.toString();
      }
    }, swallow, vrbs);
  }
  
  public VerboseRunnable(Runnable runnable, boolean swallow)
  {
    this(runnable, swallow, true);
  }
  
  /**
   * Stores the inverse of swallow as rethrow, which is the flag run checks.
   */
  public VerboseRunnable(Runnable runnable, boolean swallow, boolean vrbs)
  {
    this.origin = runnable;
    this.rethrow = (!swallow);
    this.verbose = vrbs;
  }
  
  public void run()
  {
    try
    {
      this.origin.run();
    }
    catch (RuntimeException ex)
    {
      // The exception is logged at warn before being rethrown, so the logs record it even if a
      // caller up the stack drops it.
      if (this.rethrow)
      {
        logger.warn("escalated exception", ex);
        throw ex;
      }
      logger.warn("swallowed exception", ex);
    }
    catch (Error error)
    {
      if (this.rethrow)
      {
        logger.error("escalated error", error);
        throw error;
      }
      logger.error("swallowed error", error);
    }
  }
}
