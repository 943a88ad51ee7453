package com.soltetia.sdk;

public final class R {

    private R() {
    }
}
