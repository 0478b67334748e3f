/*
 * Stand-in for the games SDK's type a text input connection is built with (the SDK can't be had
 * here); the callers call it the listener, and it is one.
 */
package E0;

public interface d_2 extends c_2 {
}
