/*
 * Lets an object report the half-open Range of integer positions it covers.
 */
package ket.kdb;

public interface RangeIndexed {

  Range range();

}
