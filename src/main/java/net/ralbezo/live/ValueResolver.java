/*
 * Single-method contract that turns a URL string into a value and may throw any exception.
 */
package net.ralbezo.live;

public interface ValueResolver {
    Object evaluate(String url) throws Exception;
}
