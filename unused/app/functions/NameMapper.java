package app.functions;

import app.functions.d_2;

import qo.l_2;

import xq.o2_2;

/**
 * Stateless singleton adapter forwarding an o2_2 to d_2.c.
 */
public class NameMapper implements l_2 {

    public static final NameMapper INSTANCE = new NameMapper();

    @Override
    public Object invoke(Object obj) {
        o2_2 config = (o2_2) obj;
        return d_2.c(config);
    }
}
