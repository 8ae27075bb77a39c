/*
 * Reports the lazyj compiler version as 0.1.0 under the name lazyj, as returned by
 * ExtensionInfo.version().
 */
package polyglot.ext.lazyj;

public class Version extends polyglot.main.Version {

    @Override
    public int major() {
        return 0;
    }

    @Override
    public int minor() {
        return 1;
    }

    @Override
    public int patch_level() {
        return 0;
    }

    @Override
    public String name() {
        return "lazyj";
    }

}
