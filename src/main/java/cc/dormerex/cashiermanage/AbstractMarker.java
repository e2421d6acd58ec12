/*
 * Empty abstract base type with no fields or methods of its own.
 */
package cc.dormerex.cashiermanage;

public abstract class AbstractMarker {
}
