/*
 * Runs queued steps one at a time. then only adds a step to the queue. Each call to done stores a
 * value and starts the next step, which receives the chain and must call done itself. Nothing runs
 * until the first done, and cancel drops only the steps not yet started.
 */
package com.torrenix.panoptic.api;

import java.util.ArrayDeque;
import java.util.Queue;

public class Chain<T> {

  private Queue<Chainable<T>> queue = new ArrayDeque<>();

  private Runnable next = new Runnable() {
    @Override
    public void run() {
      Chainable<T> n = queue.poll();
      if (n != null) {
        n.run(Chain.this);
      }
    }
  };

  interface Chainable<T> {
    void run(Chain<T> chain);
  }

  private T value;

  public Chain<T> then(Chainable<T> fn) {
    queue.add(fn);
    return this;
  }

  public void done(T value) {
    this.value = value;
    next.run();
  }

  public void done() {
    done(null);
  }

  public T result() {
    return value;
  }

  //cancel all pending tasks
  public void cancel() {
    queue.clear();
  }
}
