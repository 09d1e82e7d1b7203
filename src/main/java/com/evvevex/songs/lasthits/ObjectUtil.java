/*
 * A null-safe equality helper, under which two nulls compare equal.
 */
package com.evvevex.songs.lasthits;

final class ObjectUtil {

   private ObjectUtil() {
   }

   /** Null-safe equality. */
   static boolean equal(Object a, Object b) {
      return a == b || (a != null && a.equals(b));
   }
}
