package unnamed;

public final class LazyCache implements KeyData {

    private CacheData cache;
    public KeyData provider;

    public final CacheData getCache() {
        if (this.cache == null)
        {
            this.cache = new CacheData();
        }
        return this.cache;
    }
}
