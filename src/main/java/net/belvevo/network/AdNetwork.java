/*
 * Ad network names, each with a lowercase string identifier. OTHER carries an empty string.
 */
package net.belvevo.network;

public enum AdNetwork {
    ADMOB("admob"),
    UNITY("unity"),
    MOPUB("mopub"),
    COCOS2DX("cocos2dx"),
    OTHER("");

    private final String identifier;

    AdNetwork(String identifier) {
        this.identifier = identifier;
    }

    public String getIdentifier() {
        return identifier;
    }
}
