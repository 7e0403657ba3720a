// Stand-in for Play services' Api: builds its client from the options and names their implied scopes (clientBuilder.getImpliedScopes).
package com.google.android.gms.common.api;

import java.util.List;

public final class Api {
    public interface AbstractClientBuilder {
        List getImpliedScopes(Object options);

        Object build(Object options);
    }

    public static final class ClientKey<C> {
    }

    public final AbstractClientBuilder clientBuilder;
    public final ClientKey<?> key;

    public Api(AbstractClientBuilder builder, ClientKey<?> key) {
        this.clientBuilder = builder;
        this.key = key;
    }
}
