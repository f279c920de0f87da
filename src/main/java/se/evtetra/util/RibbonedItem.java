/*
 * Flags an item exposes so RibbonHelper can choose its ribbon.
 */
package se.evtetra.util;

public interface RibbonedItem {
    boolean isPremium();
    boolean isPreview();
}
