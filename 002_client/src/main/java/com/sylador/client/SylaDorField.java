package com.sylador.client;

import java.io.Serializable;

/**
 * A name/value pair carried in the fields of a {@link SylaDorMessage}.
 */
public class SylaDorField implements Serializable {

    private final String name;
    private final String value;

    public SylaDorField(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return name + "=" + value;
    }
}
