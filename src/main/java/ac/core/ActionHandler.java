/*
 * Declares an empty interface with no methods for handler types.
 */
package ac.core;

public interface ActionHandler
{
}
