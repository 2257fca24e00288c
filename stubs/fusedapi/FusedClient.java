/*
 * Stand-in for Play services' fused location client type (a device service).
 */
package fusedapi;

public interface FusedClient {
}
