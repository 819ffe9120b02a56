/*
 * Represents a half-open integer interval [from, to) that can be iterated, tested for containment
 * and overlap, shifted, and scaled down by a divisor.
 */
package ket.kdb;

import java.util.Iterator;
import java.util.NoSuchElementException;

final class Range implements Iterable<Integer> {

  public final int from, to;

  private class RangeIterator implements Iterator<Integer> {

    private int index;

    private RangeIterator() {
      index = from;
    }

    @Override
    public boolean hasNext() {
      return index < to;
    }

    @Override
    public Integer next() {
      if (index >= to) {
        throw new NoSuchElementException();
      }
      // Returns the current value and then advances, so iteration stops just before to.
      return index++;
    }

    @Override
    public void remove() {
      throw new UnsupportedOperationException();
    }

  }

  /**
   * Rejects from > to with an Error, so size() is never negative; from == to gives an empty range.
   */
  public Range(int from, int to) {
    if (from > to) {
      throw new Error();
    }
    this.from = from;
    this.to = to;
  }

  public int size() {
    return to - from;
  }

  public boolean isEmpty() {
    return from == to;
  }

  public boolean contains(Range other) {
    return from <= other.from && to >= other.to;
  }

  public boolean contains(int i) {
    return from <= i && i < to;
  }

  /**
   * Walks every value of other and tests each one here, so an empty other never intersects.
   */
  public boolean intersect(Range other) {
    for (int x : other) {
      if (contains(x)) {
        return true;
      }
    }
    return false;
  }

  public Range add(int d) {
    return new Range(from + d, to + d);
  }

  /**
   * For non-negative bounds, from is rounded down and to is rounded up, so the result covers every
   * quotient: [5, 13) div 4 gives [1, 4), since (13 + 3) / 4 = 4.
   */
  public Range div(int i) {
    return new Range(from / i, (to + i - 1) / i);
  }

  @Override
  public boolean equals(Object other) {
    return other != null && from == ((Range) other).from && to == ((Range) other).to;
  }

  @Override
  public String toString() {
    return new StringBuilder().append("[").append(from).append(", ").append(to).append(")").toString();
  }

  @Override
  public Iterator<Integer> iterator() {
    return new RangeIterator();
  }

}
