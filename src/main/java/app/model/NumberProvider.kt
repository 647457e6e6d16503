/*
 * Declares a single read-only integer that implementing types expose.
 */
package app.model

interface NumberProvider {
  val number: Int
}
