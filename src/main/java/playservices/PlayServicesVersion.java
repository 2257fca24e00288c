/*
 * The lowest version of the Play services package that the fused location path accepts.
 */
package playservices;

public final class PlayServicesVersion {
    public static final int REQUIRED = 12451000;

    private PlayServicesVersion() {
    }
}
