/*
 * Abstract base for ClientInterface implementations built on BinderStub, constructed with null and
 * 0.
 */
package playservices.common;

public abstract class BaseClient extends BinderStub implements ClientInterface {
    public static final int CODE_OK = 0;

    protected BaseClient() {
        super(null, 0);
    }
}
