/*
 * Callback that takes an integer command id and an argument and returns an optional result.
 */
package pelnora.christo;

public interface ChRunnable {
	Object run(int id, Object arg);
}
