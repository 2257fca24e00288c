/*
 * Stand-in for Play services' completion listener of a location request.
 */
package fusedapi;

public interface RequestListener {
    void onComplete(boolean success);
}
