/*
 * Declares the two decision sources a value can take, AUTO or PERSONAL.
 */
package cytenex.core

enum class DecisionSource { AUTO, PERSONAL }
