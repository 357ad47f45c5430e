/*
 * Creates one SecureRandom on the first getCache call and returns that same instance afterwards.
 */
package unnamed;

import java.security.SecureRandom;

public final class LazyCache implements KeyData {

    private SecureRandom cache;
    public KeyData provider;

    public final SecureRandom getCache() {
        if (this.cache == null)
        {
            this.cache = new SecureRandom();
        }
        return this.cache;
    }
}
