/*
 * Singleton Function1 that casts its argument to o2_2 and returns d_2.a of it.
 */
package app.functions;

import app.functions.d_2;

import kotlin.jvm.functions.Function1;

import xq.o2_2;

public class FlagMapper implements Function1 {

    public static final FlagMapper INSTANCE = new FlagMapper();

    @Override
    public Object invoke(Object obj) {
        o2_2 config = (o2_2) obj;
        return d_2.a(config);
    }
}
