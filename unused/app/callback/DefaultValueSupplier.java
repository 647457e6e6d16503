/*
 * Supplies ValueSource's default value through the Supplier interface, using one shared instance.
 */
package app.callback;

import app.function.Supplier;

/**
 * 默认值提供者
 */
public class DefaultValueSupplier implements Supplier {

    public static final DefaultValueSupplier INSTANCE = new DefaultValueSupplier();

    @Override
    public Object invoke() {
        // Read again on every call, so the result is never cached here.
        return ValueSource.getDefaultValue();
    }
}
