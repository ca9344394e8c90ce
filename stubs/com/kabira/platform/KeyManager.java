// Stand-in for the node platform's key manager: makes the queries on a class's @Key.
package com.kabira.platform;

public final class KeyManager<T> {

    public KeyQuery<T> createKeyQuery(
        Class<T> type,
        String keyName)
    {
        return new KeyQuery<>(type, keyName);
    }
}
